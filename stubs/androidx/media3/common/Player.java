// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

/**
 * Declares no playback methods, unlike media3's Player, which declares play, pause, seek and more.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int state) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onRenderedFirstFrame() {}

        default void onPlayerError(PlaybackException error) {}
    }
}
