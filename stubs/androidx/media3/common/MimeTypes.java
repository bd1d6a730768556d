// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
}
