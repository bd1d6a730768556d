// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

public final class VideoSize {
    public final int width, height;
    public final float pixelWidthHeightRatio = 1f;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
