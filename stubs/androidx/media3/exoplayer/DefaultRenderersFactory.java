// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public final class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    /** Asked for the video decoders once the video format is known. */
    MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;

    public DefaultRenderersFactory(Context context) {}

    /**
     * Ignored, as is decoder fallback below; media3 applies both when it builds renderers.
     */
    public DefaultRenderersFactory setExtensionRendererMode(int mode) { return this; }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { return this; }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector selector) {
        mediaCodecSelector = selector;
        return this;
    }
}
