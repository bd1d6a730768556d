// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * Loads the playlists on a background thread, keeps a playback clock on
 * SystemClock.elapsedRealtime() and tells its listeners on the main looper.
 */
public final class ExoPlayer implements Player {
    private final DefaultRenderersFactory renderersFactory;
    private final DefaultLoadControl loadControl;
    /**
     * Callbacks always run on the main looper; media3 by default uses the building thread's
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new ArrayList<>();
    private final Runnable endCheck = this::checkEnded;
    private final Runnable behindLiveWindowCheck = this::checkBehindLiveWindow;

    private SurfaceView surface;
    private HlsMediaSource source;
    private HlsMediaSource.Loaded loaded;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private TrackSelectionParameters trackSelectionParameters =
            new TrackSelectionParameters(new HashMap<>());
    private Tracks tracks = new Tracks(new ArrayList<>());
    /** Where the next load starts; C.TIME_UNSET: the default position. */
    private long startPositionMs = C.TIME_UNSET;
    /** The position at baseTimeMs; it moves on from there while playing. */
    private long basePositionMs, baseTimeMs;
    private long loadTimeMs, playedMs;
    /** Null until the first frame. */
    private DecoderCounters decoderCounters;
    /** Bumped by each prepare, stop and release, so that an overtaken load is dropped. */
    private int loadGeneration;

    private ExoPlayer(Builder builder) {
        renderersFactory = builder.renderersFactory;
        loadControl = builder.loadControl;
    }

    public static final class Builder {
        private final DefaultRenderersFactory renderersFactory;
        private DefaultLoadControl loadControl = new DefaultLoadControl.Builder().build();

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        /**
         * Ignored, like the noisy and wake-mode settings below; media3 uses them for audio focus,
         * unplugged outputs and wake locks.
         */
        public Builder setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handle) { return this; }

        public Builder setWakeMode(int wakeMode) { return this; }

        public ExoPlayer build() { return new ExoPlayer(this); }
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) { surface = surfaceView; }

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void setMediaSource(HlsMediaSource mediaSource, boolean resetPosition) {
        setMediaSource(mediaSource, resetPosition ? C.TIME_UNSET : getCurrentPosition());
    }

    public void setMediaSource(HlsMediaSource mediaSource, long startPositionMs) {
        source = mediaSource;
        loaded = null;
        tracks = new Tracks(new ArrayList<>());
        decoderCounters = null;
        playedMs = 0;
        this.startPositionMs = startPositionMs;
        basePositionMs = startPositionMs == C.TIME_UNSET ? 0 : startPositionMs;
    }

    public void clearMediaItems() { setMediaSource(null, C.TIME_UNSET); }

    public void prepare() {
        if (source == null || state != STATE_IDLE) return;
        loaded = null;
        setState(STATE_BUFFERING);
        int generation = ++loadGeneration;
        HlsMediaSource loading = source;
        new Thread(() -> {
            Object result;
            try {
                result = loading.load();
            } catch (Throwable t) {
                result = t;
            }
            Object done = result;
            handler.post(() -> {
                if (generation != loadGeneration) return;
                if (done instanceof HlsMediaSource.Loaded) onLoaded((HlsMediaSource.Loaded) done);
                else fail(playbackException((Throwable) done));
            });
        }, "HlsMediaSource").start();
    }

    private void onLoaded(HlsMediaSource.Loaded result) {
        loaded = result;
        loadTimeMs = baseTimeMs = SystemClock.elapsedRealtime();
        basePositionMs = startPositionMs == C.TIME_UNSET ? defaultPosition()
                : Math.max(0, Math.min(startPositionMs, end()));
        updateTracks();
        Format video = result.video;
        if (video != null && video.width > 0 && video.height > 0) {
            each(l -> l.onVideoSizeChanged(new VideoSize(video.width, video.height)));
        }
        if (video != null && video.sampleMimeType != null) {
            List<MediaCodecInfo> decoders = renderersFactory.mediaCodecSelector
                    .getDecoderInfos(video.sampleMimeType, false, false);
            if (!decoders.isEmpty()) {
                for (AnalyticsListener l : new ArrayList<>(analyticsListeners)) {
                    l.onVideoDecoderInitialized(new AnalyticsListener.EventTime(loadTimeMs),
                            decoders.get(0).name, loadTimeMs, 0);
                }
            }
        }
        setState(STATE_READY);
        // First frame and decoder setup are reported as soon as the state is ready, with an init
        // time of 0; media3 reports them when decoding happens.
        if (video != null && surface != null && decoderCounters == null && loaded == result) {
            decoderCounters = new DecoderCounters();
            each(Player.Listener::onRenderedFirstFrame);
        }
    }

    private static PlaybackException playbackException(Throwable t) {
        // Any throwable that is not an IOException counts as a malformed manifest, though media3
        // gives other codes to runtime errors.
        int code = t instanceof HttpDataSource.InvalidResponseCodeException
                ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                : t instanceof SocketTimeoutException
                ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                : t instanceof IOException
                ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                : PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
        return new PlaybackException(t.getMessage(), t, code);
    }

    private void fail(PlaybackException error) {
        toIdle();
        each(l -> l.onPlayerError(error));
    }

    /** Stops loading and playing; the source stays and a new prepare() loads it again. */
    public void stop() { toIdle(); }

    private void toIdle() {
        loadGeneration++;
        if (loaded != null) startPositionMs = getCurrentPosition();
        setState(STATE_IDLE);
    }

    public void release() {
        loadGeneration++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        analyticsListeners.clear();
        source = null;
        state = STATE_IDLE;
    }

    public void play() { setPlayWhenReady(true); }

    public void pause() { setPlayWhenReady(false); }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        boolean wasPlaying = isPlaying();
        anchor();
        this.playWhenReady = playWhenReady;
        each(l -> l.onPlayWhenReadyChanged(playWhenReady, 1));
        playingChanged(wasPlaying);
    }

    /**
     * No position discontinuity is reported, unlike media3, which reports one for each seek.
     */
    public void seekTo(long positionMs) {
        boolean wasPlaying = isPlaying();
        anchor();
        startPositionMs = positionMs;
        basePositionMs = loaded == null ? positionMs : Math.max(0, Math.min(positionMs, end()));
        playingChanged(wasPlaying);
    }

    /** The live edge less the target offset, not before the window start; 0 for VOD. */
    public void seekToDefaultPosition() {
        if (loaded == null || state == STATE_IDLE) startPositionMs = C.TIME_UNSET;
        else seekTo(defaultPosition());
    }

    public void setVolume(float volume) { this.volume = volume; }

    public int getPlaybackState() { return state; }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public boolean isPlaying() { return state == STATE_READY && playWhenReady; }

    public long getCurrentPosition() {
        long position = basePositionMs + sinceBaseMs();
        return loaded == null ? position : Math.min(position, end());
    }

    public long getDuration() {
        // Gives C.TIME_UNSET for live, where media3 gives the live window's length.
        return loaded == null || loaded.live ? C.TIME_UNSET : loaded.durationMs;
    }

    public long getBufferedPosition() {
        long position = getCurrentPosition();
        // Counts the buffer as always full: at 10 000 ms with the 50 000 ms default on a 30 000 ms
        // VOD, 30 000.
        return loaded == null ? position : Math.min(end(), position + loadControl.maxBufferMs);
    }

    public long getCurrentLiveOffset() {
        return loaded == null || !loaded.live ? C.TIME_UNSET : end() - getCurrentPosition();
    }

    public Format getVideoFormat() { return loaded == null ? null : loaded.video; }

    /** Rendered output buffers: the time played so far at the stream's frame rate. */
    public DecoderCounters getVideoDecoderCounters() {
        if (decoderCounters != null && loaded != null) {
            // At 30 fps, 2 000 ms played gives 60.
            decoderCounters.renderedOutputBufferCount =
                    (int) ((playedMs + sinceBaseMs()) * loaded.video.frameRate / 1000);
        }
        return decoderCounters;
    }

    public Tracks getCurrentTracks() { return tracks; }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
        updateTracks();
    }

    /**
     * Lists only the audio group, while media3 also lists video.
     */
    private void updateTracks() {
        List<Tracks.Group> groups = new ArrayList<>();
        if (loaded != null && loaded.audio != null) {
            TrackSelectionOverride o = trackSelectionParameters.overrides.get(C.TRACK_TYPE_AUDIO);
            // Matched by identity, so after a reload an earlier override stops applying; media3
            // compares groups with equals.
            boolean chosen = o != null && o.mediaTrackGroup == loaded.audio;
            groups.add(new Tracks.Group(loaded.audio, chosen ? o.trackIndex : loaded.defaultAudio));
        }
        tracks = new Tracks(groups);
        each(l -> l.onTracksChanged(tracks));
    }

    /** Where the stream ends now: the duration, or the live edge, which moves on with the clock. */
    private long end() {
        // The playlist is loaded once and its edge moved on with the clock; media3 reloads a live
        // playlist.
        return loaded.durationMs + (loaded.live ? SystemClock.elapsedRealtime() - loadTimeMs : 0);
    }

    private long defaultPosition() {
        if (!loaded.live) return 0;
        long target = source.mediaItem.liveConfiguration == null
                ? 0 : source.mediaItem.liveConfiguration.targetOffsetMs;
        return Math.max(windowStart(), end() - target);
    }

    /** The live window is as long as the playlist and moves on with its edge. */
    private long windowStart() { return end() - loaded.durationMs; }

    /** Time played since the clock's base: 0 unless playing. */
    private long sinceBaseMs() {
        return isPlaying() ? SystemClock.elapsedRealtime() - baseTimeMs : 0;
    }

    /** Moves the clock's base to now, before anything that starts or stops it. */
    private void anchor() {
        long position = getCurrentPosition();
        playedMs += sinceBaseMs();
        basePositionMs = position;
        baseTimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (state == newState) return;
        boolean wasPlaying = isPlaying();
        anchor();
        state = newState;
        each(l -> l.onPlaybackStateChanged(newState));
        playingChanged(wasPlaying);
    }

    private void playingChanged(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (wasPlaying != playing) each(l -> l.onIsPlayingChanged(playing));
        if (playing && !wasPlaying) handler.post(behindLiveWindowCheck);
        handler.removeCallbacks(endCheck);
        if (playing && !loaded.live) {
            handler.postDelayed(endCheck, Math.max(0, loaded.durationMs - getCurrentPosition()));
        }
    }

    private void checkEnded() {
        if (isPlaying() && !loaded.live && getCurrentPosition() >= loaded.durationMs) {
            setState(STATE_ENDED);
        } else {
            playingChanged(isPlaying());
        }
    }

    /** A live position that fell out of the window while paused cannot be played. */
    private void checkBehindLiveWindow() {
        if (isPlaying() && loaded.live && getCurrentPosition() < windowStart()) {
            fail(new PlaybackException("Behind live window", null,
                    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
        }
    }

    private void each(Consumer<Player.Listener> call) {
        for (Player.Listener l : new ArrayList<>(listeners)) call.accept(l);
    }
}
