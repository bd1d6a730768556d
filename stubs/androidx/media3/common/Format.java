// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

public final class Format {
    public final String sampleMimeType, language, label;
    public final int bitrate, width, height;
    public final float frameRate;

    /**
     * A public constructor; media3 builds Format only through Format.Builder.
     */
    public Format(String sampleMimeType, int bitrate, int width, int height, float frameRate,
                  String language, String label) {
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.language = language;
        this.label = label;
    }
}
