// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public final String name;

    /**
     * Holds only the name; media3 builds these through newInstance, with the mime type and
     * capabilities.
     */
    public MediaCodecInfo(String name) { this.name = name; }
}
