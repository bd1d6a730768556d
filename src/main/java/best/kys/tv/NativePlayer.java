/*
 * Plays HLS streams with a media3 ExoPlayer that renders onto a SurfaceView, and reports player
 * state to the host as JSON strings. The constructor builds the player once, or records why it
 * could not. play() builds cookie-aware HTTP sources and an HLS media source and starts playback,
 * and stop() drops the stream and hides the surface. The shared flags active, live and
 * pausedByHost gate most other calls, which do nothing while no stream is active. State reaches
 * the listener through stateChanged() on player events and through a 500 ms ticker on the main
 * looper; stateJson() lets other threads poll it and falls back to the last cached snapshot.
 */
package best.kys.tv;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Natywny odtwarzacz ExoPlayer (media3) dla strumieni HLS.
 *
 * Obraz trafia na SurfaceView; play/stop decyduje, czy odtwarzacz gra
 * i czy kanwa wideo jest widoczna. Stan (pozycja, bufor, dekoder,
 * ścieżki audio) jest wysyłany jako JSON przez EventListener oraz
 * dostępny na żądanie przez stateJson().
 */
public final class NativePlayer {

    // ------------------------------------------------------------------
    // Strojenie
    // ------------------------------------------------------------------
    /** Docelowy dystans od "żywej krawędzi" strumienia. */
    private static final long LIVE_TARGET_OFFSET_MS = 15_000L;
    /** Maksymalny dystans od "żywej krawędzi" strumienia. */
    private static final long LIVE_MAX_OFFSET_MS = 25_000L;
    /** Wewnętrzny tik wysyłania stanu (pozycja, bufor, bitrate). */
    private static final long TICK_MS = 500L;

    /**
     * Used only by audioName, so audio tracks are listed with their language names in Polish.
     */
    private static final Locale PL = Locale.forLanguageTag("pl");

    // ------------------------------------------------------------------
    // Wywołania zwrotne
    // ------------------------------------------------------------------

    /** Odbiera zdarzenia natywne jako gotowy JSON (String). */
    public interface EventListener {
        /**
         * Each JSON object carries a "t" field, which this class sets to "state", "error", "ended"
         * or "firstframe".
         */
        void onEvent(String json);
    }

    // ------------------------------------------------------------------
    // Wybór dekodera
    // ------------------------------------------------------------------
    /**
     * Selektor dekoderów: ta sama lista co domyślna, ale dekodery
     * sprzętowe ustawione przed programowymi.
     */
    private static final MediaCodecSelector HW_FIRST =
            (mime, secure, tunneling) -> {
                // Boolean.compare orders false (hardware) before true (software), and
                // Collections.sort is stable, so each class keeps its default order; for example
                // [c2.android.avc, c2.qti.avc] becomes [c2.qti.avc, c2.android.avc].
                List<MediaCodecInfo> infos =
                        MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling);
                // The list is copied so the sort never reorders the list returned by the default
                // selector.
                List<MediaCodecInfo> sorted = new ArrayList<>(infos);
                Collections.sort(sorted, (a, b) -> Boolean.compare(
                        isSw(a.name), isSw(b.name)));
                return sorted;
            };

    /**
     * Matches case-insensitively, so "OMX.Google.h264" counts as software; a null name also counts
     * as software, which makes the "hw" state field false.
     */
    private static boolean isSw(String n) {
        if (n == null) return true;
        String s = n.toLowerCase(Locale.ROOT);
        // C2.Android.*, OMX.Google.*, dekodery ".sw." oraz c2.goldfish
        // traktujemy jako programowe.
        return s.startsWith("c2.android.") || s.startsWith("omx.google.")
                || s.contains(".sw.") || s.startsWith("c2.goldfish");
    }

    // ------------------------------------------------------------------
    // Stan
    // ------------------------------------------------------------------
    private final Activity activity;
    private final SurfaceView surface;
    private final EventListener listener;
    private ExoPlayer player;

    /**
     * Bound to the main looper, so the ticker and the snapshots posted by stateJson() run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays empty unless the constructor failed.
     */
    private String unavailableReason = "";
    /**
     * Set when a video decoder initializes; play() does not clear it, so it keeps the last
     * decoder's name until a new one reports.
     */
    private String decoderName = "";
    private boolean live;
    /**
     * Makes sure the jump to the live edge happens only once per play().
     */
    private boolean liveSeekDone;
    /**
     * Filled by onVideoSizeChanged and zeroed by play() and stop(); reported as the "w" and "h"
     * fields.
     */
    private int videoW, videoH;
    /**
     * Volatile because stateJson() reads it from other threads as a fallback when a fresh snapshot
     * is late.
     */
    private volatile String lastStateJson = "{\"t\":\"state\"}";
    /**
     * Baseline for the measured fps: the wall time and rendered-frame count at the last sample,
     * where a time of 0 means no sample has been taken yet.
     */
    private long fpsLastTime, fpsLastRendered;
    private float measuredFps;
    /**
     * Muting sends 0 to the player but keeps this value, so unmuting restores the previous level.
     */
    private float volume = 1f;
    private boolean muted;

    /** Czy bieżący strumień jest aktywny (między play a stop). */
    private boolean active;
    /** Czy WE pauzowaliśmy przy onHostPause (do wznowienia przy onHostResume). */
    private boolean pausedByHost;
    /** Ile razy dociągnęliśmy do live po BEHIND_LIVE_WINDOW. */
    private int behindLiveRetries;

    // Własny tik — cyklicznie wysyła stan odtwarzacza, dopóki shouldTick().
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The chain stops by itself once the stream is stopped or the player released;
            // scheduleTick() reposts only while shouldTick() holds.
            if (!active || player == null) return;
            emit(buildState());
            scheduleTick();
        }
    };

    public NativePlayer(Activity activity, SurfaceView surface, EventListener listener) {
        this.activity = activity;
        this.surface = surface;
        this.listener = listener;

        // Any Throwable is caught, so a failed setup leaves player null, and then every control
        // method returns early and isAvailable() reports false.
        try {
            // EXTENSION_RENDERER_MODE_OFF: bez rendererów z rozszerzeń.
            // setEnableDecoderFallback: jeśli kodek odmówi, próbowany jest
            // kolejny zamiast błędu na starcie.
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(activity)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                    .setEnableDecoderFallback(true)
                    .setMediaCodecSelector(HW_FIRST);

            // Mniejsze bufory + szybszy start dla live.
            DefaultLoadControl load = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            /* minBufferMs */ 12_000,
                            /* maxBufferMs */ 25_000,
                            /* bufferForPlaybackMs */ 1_500,
                            /* bufferForPlaybackAfterRebufferMs */ 3_000)
                    .build();

            // Odtwarzanie multimediów z obsługą fokusu audio.
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();

            // WAKE_MODE_NETWORK holds wake and Wi-Fi locks during playback; becoming-noisy
            // handling pauses when audio output switches to the speaker, such as when headphones
            // are unplugged.
            player = new ExoPlayer.Builder(activity, renderers)
                    .setLoadControl(load)
                    .setAudioAttributes(attrs, /* handleAudioFocus */ true)
                    .setHandleAudioBecomingNoisy(true)
                    .setWakeMode(C.WAKE_MODE_NETWORK)
                    .build();
            player.setVideoSurfaceView(surface);

            // PlayerEvents turns player callbacks into state, error, ended and firstframe events.
            player.addListener(new PlayerEvents());
            player.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onVideoDecoderInitialized(EventTime t, String name,
                                                      long initMs, long initDuration) {
                    // Feeds the "decoder" and "hw" fields of each snapshot.
                    decoderName = name != null ? name : "";
                }
            });
        } catch (Throwable t) {
            // Nie udało się zainicjalizować ExoPlayera — odtwarzacz
            // niedostępny, powód do odczytu przez getUnavailableReason().
            player = null;
            // For example, yields "IllegalStateException: " followed by the exception message.
            unavailableReason = t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    /**
     * Opakowuje SurfaceView w AspectRatioFrameLayout (tryb FIT): obraz
     * nie jest rozciągany ani kadrowany, mieści się w kontenerze
     * z zachowaniem proporcji strumienia.
     */
    public static FrameLayout createContainer(Context context, SurfaceView surface) {
        // setAspect() acts only when the surface's parent is this layout, so the surface must be
        // placed through this method for aspect correction to work.
        AspectRatioFrameLayout ar = new AspectRatioFrameLayout(context);
        ar.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        ar.addView(surface, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return ar;
    }

    public static FrameLayout.LayoutParams containerLayoutParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
    }

    public boolean isAvailable() {
        return player != null;
    }

    public String getUnavailableReason() {
        return unavailableReason;
    }

    // ------------------------------------------------------------------
    // Sterowanie
    // ------------------------------------------------------------------

    /** Obsługiwane tylko HTTP(S). */
    public void play(String url, long position, boolean isLive) {
        // Validates the scheme, resets per-stream state, builds the source chain, and then starts
        // playback.
        if (player == null) return;
        Uri uri;
        // Any parse exception leaves uri null, which the scheme check below reports as an invalid
        // address.
        try { uri = Uri.parse(url); } catch (Exception e) { uri = null; }
        String scheme = uri != null ? uri.getScheme() : null;
        // Schemes such as rtmp or file are rejected with an error event before any state changes,
        // so the current stream is left as it was.
        if (scheme == null
                || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            emitError("Nieprawidłowy adres strumienia.");
            return;
        }

        // Cancels a pending tick from the previous stream before its fields are reset.
        handler.removeCallbacks(ticker);
        active = true;
        live = isLive;
        liveSeekDone = false;
        pausedByHost = false;
        behindLiveRetries = 0;
        videoW = videoH = 0;
        fpsLastTime = fpsLastRendered = 0;
        measuredFps = 0f;

        // Ratio 0 makes the surface fill the container until onVideoSizeChanged reports the real
        // size; the surface becomes visible again because stop() hides it.
        setAspect(0f);
        surface.setVisibility(View.VISIBLE);

        // Własny User-Agent aplikacji oraz limity czasu połączenia.
        DefaultHttpDataSource.Factory rawHttp = new DefaultHttpDataSource.Factory()
                .setUserAgent("KysTVApp/" + BuildConfig.VERSION_NAME
                          + " (Android " + Build.VERSION.RELEASE + "; ExoPlayer)")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(10000);

        // Ciasteczka z CookieManagera WebView: dołączane domyślnie i ponownie
        // rozwiązywane dla adresu KAŻDEGO żądania.
        final Map<String, String> cookies = cookieHeaders(url);
        // Cookies for the start URL become default request headers for every request.
        if (!cookies.isEmpty()) rawHttp.setDefaultRequestProperties(cookies);

        // Re-reads cookies for each request's own URI, so playlists and segments on other paths or
        // hosts get their matching cookies; when none are found, the spec passes through
        // unchanged.
        DataSource.Factory httpFactory = new ResolvingDataSource.Factory(rawHttp,
                new ResolvingDataSource.Resolver() {
                    @Override
                    public DataSpec resolveDataSpec(DataSpec spec) {
                        Map<String, String> c = cookieHeaders(spec.uri.toString());
                        return c.isEmpty() ? spec : spec.withAdditionalHeaders(c);
                    }
                });

        // Chunkless preparation is enabled only for non-live streams.
        HlsMediaSource.Factory hls = new HlsMediaSource.Factory(httpFactory)
                .setAllowChunklessPreparation(!isLive);

        // The explicit M3U8 MIME type makes the item parse as HLS whatever the URL looks like.
        MediaItem.Builder item = new MediaItem.Builder()
                .setUri(uri)
                .setMimeType(MimeTypes.APPLICATION_M3U8);
        // The player aims to stay 15 s behind the live edge and at most 25 s behind it.
        if (isLive) {
            item.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(LIVE_TARGET_OFFSET_MS)
                    .setMaxOffsetMs(LIVE_MAX_OFFSET_MS)
                    .build());
        }

        try {
            // Stops the previous stream before the new source replaces it.
            player.stop();
            // Only non-live streams resume at a position in ms: position 90000 on a non-live
            // stream starts at 90 s, while a live stream or position 0 resets to the default
            // position.
            if (!isLive && position > 0) {
                player.setMediaSource(hls.createMediaSource(item.build()), position);
            } else {
                player.setMediaSource(hls.createMediaSource(item.build()), true);
            }
            // Applies the stored volume and mute state to the new stream.
            applyVolume();
            player.setPlayWhenReady(true);
            player.prepare();
        } catch (Throwable t) {
            // A failure here emits an error and returns before the first state event is sent.
            emitError("Nie udało się uruchomić odtwarzacza.");
            return;
        }
        // Sends the first snapshot and starts the ticker if the player is already buffering.
        stateChanged();
    }

    /** Zatrzymuje odtwarzanie i CHOWA kanwę wideo. */
    public void stop() {
        // Clearing active first makes the listener callbacks triggered by player.stop() below
        // return early.
        active = false;
        pausedByHost = false;
        handler.removeCallbacks(ticker);
        if (player != null) {
            try {
                player.stop();
                player.clearMediaItems();
            } catch (Throwable ignored) {}
        }
        videoW = videoH = 0;
        setAspect(0f);
        surface.setVisibility(View.GONE);
    }

    public void pause() {
        // An explicit pause clears pausedByHost, so onHostResume() will not restart playback the
        // user paused.
        if (player == null || !active) return;
        pausedByHost = false;
        player.pause();
        stateChanged();
    }

    public void resume() {
        if (player == null || !active) return;
        // Clears pausedByHost so a later onHostResume() does not act on an earlier host pause.
        pausedByHost = false;
        player.play();
        stateChanged();
    }

    public void seek(long position) {
        if (player == null || !active) return;
        // Negative positions are clamped to 0.
        player.seekTo(Math.max(0, position));
        stateChanged();
    }

    public void seekToLive() {
        if (player == null || !active) return;
        // For a live stream the default position is the live edge at the configured target offset;
        // prepare() restarts an idle player, for example one stopped by an error.
        player.seekToDefaultPosition();
        if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
        player.play();
        stateChanged();
    }

    public void setVolume(double percent, boolean isMuted) {
        // Clamped to 0..1: 0.35 stays as it is, 2 becomes 1 and -0.2 becomes 0; the value is
        // stored even without a player and applied on the next play().
        volume = (float) Math.max(0, Math.min(1, percent));
        muted = isMuted;
        applyVolume();
    }

    private void applyVolume() {
        if (player != null) player.setVolume(muted ? 0f : volume);
    }

    // ------------------------------------------------------------------
    // Ścieżki audio
    // ------------------------------------------------------------------

    public void selectAudio(int index) {
        // The index follows audioEntries() order, which is the same order as the "i" values in the
        // state's audio array, because both are built by the same method from the current tracks.
        if (player == null || !active) return;
        List<AudioEntry> entries = audioEntries();
        if (index < 0 || index >= entries.size()) return;
        AudioEntry e = entries.get(index);
        // setOverrideForType replaces any earlier audio override, so only the last chosen track is
        // forced.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(e.group.getMediaTrackGroup(),
                        e.trackIndex))
                .build());
        stateChanged();
    }

    /**
     * Pairs a track group and index with its menu name and whether the player has it selected.
     */
    private static final class AudioEntry {
        Tracks.Group group;
        int trackIndex;
        String name;
        boolean selected;
    }

    // ------------------------------------------------------------------
    // Cykl z aplikacją
    // ------------------------------------------------------------------

    public void onHostPause() {
        // Pauses only when playback is running or about to run, and marks the pause as host-caused
        // so onHostResume() restores only that case.
        if (player == null || !active) return;
        int state = player.getPlaybackState();
        if (player.getPlayWhenReady()
                && (state == Player.STATE_READY || state == Player.STATE_BUFFERING)) {
            pausedByHost = true;
            player.pause();
            stateChanged();
        }
    }

    public void onHostResume() {
        // If stop() ran in between, active is false, so the flag is cleared but nothing starts
        // playing.
        if (player == null || !pausedByHost) return;
        pausedByHost = false;
        if (active) { player.play(); stateChanged(); }
    }

    public void release() {
        active = false;
        // Removes every queued runnable, including a pending stateJson() task; a thread waiting on
        // it then times out after 400 ms and gets lastStateJson.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    // ------------------------------------------------------------------
    // Własny tik + wypychanie zdarzeń
    // ------------------------------------------------------------------

    private boolean shouldTick() {
        // Ticks while buffering, or while ready and set to play; a paused ready player, idle or
        // ended stops the ticker.
        if (!active || player == null) return false;
        int st = player.getPlaybackState();
        return st == Player.STATE_BUFFERING
                || (st == Player.STATE_READY && player.getPlayWhenReady());
    }

    private void scheduleTick() {
        // Removing first keeps at most one tick queued, so repeated stateChanged() calls do not
        // stack parallel tick chains.
        handler.removeCallbacks(ticker);
        if (shouldTick()) handler.postDelayed(ticker, TICK_MS);
    }

    /**
     * Emits nothing after stop() or release(); otherwise sends a snapshot and reschedules the
     * ticker.
     */
    private void stateChanged() {
        if (!active || player == null) return;
        emit(buildState());
        scheduleTick();
    }

    private void emit(String json) {
        if (json == null) return;
        listener.onEvent(json);
    }

    private void emitError(String message) {
        // Errors are emitted even when no stream is active or no player exists, such as for a
        // rejected URL.
        try {
            JSONObject o = new JSONObject();
            o.put("t", "error");
            o.put("msg", message);
            emit(o.toString());
        } catch (Exception ignored) {}
    }

    // ------------------------------------------------------------------
    // Polling stanu
    // ------------------------------------------------------------------

    /**
     * Zwraca migawkę stanu odtwarzacza. Na wątku głównym buduje ją od razu;
     * z innego wątku zleca budowę na wątek główny (Handler.post) i czeka
     * do 400 ms, a jeśli nie zdąży — zwraca ostatnią migawkę z lastStateJson.
     */
    public String stateJson() {
        // On the main thread the snapshot is built directly, since posting and waiting there would
        // block the thread that must run the task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return buildState();
        }
        final String[] result = new String[1];
        CountDownLatch latch = new CountDownLatch(1);
        // The latch's countDown/await gives the waiting thread visibility of result[0]; a task
        // that finishes after the timeout still refreshes lastStateJson.
        handler.post(() -> {
            try { result[0] = buildState(); } finally { latch.countDown(); }
        });
        try {
            if (latch.await(400, TimeUnit.MILLISECONDS) && result[0] != null) {
                return result[0];
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls back to the cached snapshot.
            Thread.currentThread().interrupt();
        }
        return lastStateJson;
    }

    /**
     * With no active stream, it reports idle with zero position, duration and buffer, paused true,
     * and an empty audio list, but keeps w, h, live and decoder.
     */
    private String buildState() {
        try {
            JSONObject o = new JSONObject();
            o.put("t", "state");
            boolean playable = player != null && active;
            int st = playable ? player.getPlaybackState() : Player.STATE_IDLE;
            o.put("pos", playable ? Math.max(0, player.getCurrentPosition()) : 0L);
            // Live streams report duration 0, and an unknown duration (TIME_UNSET) is also
            // reported as 0.
            long dur = playable && !live ? player.getDuration() : 0L;
            o.put("dur", dur == C.TIME_UNSET ? 0L : Math.max(0L, dur));
            o.put("paused", !playable || !player.getPlayWhenReady());
            o.put("buffEnd", playable ? Math.max(0L, player.getBufferedPosition()) : 0L);
            o.put("w", videoW);
            o.put("h", videoH);
            o.put("ready", st == Player.STATE_READY);
            o.put("buffering", st == Player.STATE_BUFFERING);
            o.put("ended", st == Player.STATE_ENDED);
            o.put("live", live);
            // "latencyMs" is the distance to the live edge and reads 0 when it is unknown or the
            // stream is not live.
            long lat = playable && live ? player.getCurrentLiveOffset() : C.TIME_UNSET;
            o.put("latencyMs", lat == C.TIME_UNSET ? 0L : lat);

            // fps nominalne z formatu wideo, a gdy go brak — zmierzone
            // z licznika wyrysowanych klatek.
            float nominalFps = 0f; long bitrate = 0;
            DecoderCounters c = null;
            if (playable) {
                Format f = player.getVideoFormat();
                if (f != null) {
                    if (f.frameRate > 0) nominalFps = f.frameRate;
                    if (f.bitrate > 0) bitrate = f.bitrate;
                }
                c = player.getVideoDecoderCounters();
                if (c != null) {
                    c.ensureUpdated();
                    long rendered = c.renderedOutputBufferCount;
                    long now = System.currentTimeMillis();
                    // The first sample, or a rendered count lower than the baseline (new decoder
                    // counters), only resets the baseline.
                    if (fpsLastTime == 0 || rendered < fpsLastRendered) {
                        fpsLastTime = now; fpsLastRendered = rendered;
                    } else if (now - fpsLastTime >= 900) {
                        measuredFps = (rendered - fpsLastRendered) * 1000f
                                / (now - fpsLastTime);
                        fpsLastTime = now; fpsLastRendered = rendered;
                    }
                }
            }
            // The format's nominal rate wins, and the measured rate is used only when the format
            // has none.
            float shownFps = playable ? (nominalFps > 0 ? nominalFps : measuredFps) : 0f;
            // Rounded to one decimal place: 29.97 gives round(299.7) / 10 = 30.0.
            o.put("fps", Math.round(shownFps * 10f) / 10.0);
            o.put("decoder", decoderName);
            o.put("hw", !decoderName.isEmpty() && !isSw(decoderName));
            long dropped = 0, total = 0;
            if (c != null) {
                dropped = c.droppedBufferCount;
                // Total counts both rendered and dropped buffers, so dropped / total gives the
                // drop ratio.
                total = c.renderedOutputBufferCount + c.droppedBufferCount;
            }
            o.put("dropped", dropped);
            o.put("total", total);
            o.put("bitrate", bitrate);

            JSONArray audio = new JSONArray();
            // Stays -1 when no listed track is selected.
            int sel = -1;
            if (playable) {
                List<AudioEntry> entries = audioEntries();
                for (int i = 0; i < entries.size(); i++) {
                    AudioEntry e = entries.get(i);
                    JSONObject a = new JSONObject();
                    a.put("i", i); a.put("n", e.name);
                    audio.put(a);
                    if (e.selected) sel = i;
                }
            }
            o.put("audio", audio);
            o.put("audioSel", sel);
            String json = o.toString();
            // Each successful build refreshes the cache that stateJson() and the catch below fall
            // back on.
            lastStateJson = json;
            return json;
        } catch (Exception ignored) {
            return lastStateJson;
        }
    }

    // ------------------------------------------------------------------
    // Ścieżki audio
    // ------------------------------------------------------------------

    private List<AudioEntry> audioEntries() {
        // Lists only supported tracks of audio groups, in group order and then track order; with
        // no player the list is empty.
        List<AudioEntry> out = new ArrayList<>();
        if (player == null) return out;
        Tracks tracks = player.getCurrentTracks();
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSupported(i)) continue;
                AudioEntry e = new AudioEntry();
                e.group = g; e.trackIndex = i;
                e.selected = g.isTrackSelected(i);
                e.name = audioName(g.getTrackFormat(i));
                out.add(e);
            }
        }
        // Powtarzające się nazwy dostają kolejne numery, żeby dało się
        // je odróżnić w menu.
        Map<String, Integer> count = new HashMap<>();
        // Counts how often each display name occurs, so only repeated names get numbered.
        for (AudioEntry e : out) count.put(e.name, count.getOrDefault(e.name, 0) + 1);
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < out.size(); i++) {
            AudioEntry e = out.get(i);
            // Names [Polski, Angielski, Polski] become [Polski 1, Angielski, Polski 2], while
            // unique names stay as they are.
            if (count.get(e.name) > 1) {
                int n = seen.getOrDefault(e.name, 0) + 1;
                seen.put(e.name, n);
                e.name = e.name + " " + n;
            }
        }
        return out;
    }

    /** Nazwa ścieżki audio dla menu: nazwa języka po polsku, potem
     * etykieta ścieżki, potem sam kod języka. */
    private static String audioName(Format f) {
        // The "und" (undetermined) tag is skipped as a language and checked again in the last
        // fallback.
        String lang = f.language;
        if (lang != null && !lang.isEmpty() && !"und".equalsIgnoreCase(lang)) {
            String name = Locale.forLanguageTag(lang).getDisplayLanguage(PL);
            // When Locale does not know the code, getDisplayLanguage returns the code itself,
            // which this equality check rejects, so the label is tried next.
            if (name != null && !name.isEmpty() && !name.equalsIgnoreCase(lang)) return name;
        }
        if (f.label != null && !f.label.trim().isEmpty()) return f.label.trim();
        if (lang != null && !lang.isEmpty() && !"und".equalsIgnoreCase(lang)) return lang;
        return "Ścieżka audio";
    }

    // ------------------------------------------------------------------
    // Pomocnicze
    // ------------------------------------------------------------------

    /** Nagłówki Cookie z CookieManagera WebView dla danego URL-a. */
    private static Map<String, String> cookieHeaders(String url) {
        // Any Throwable from CookieManager, such as WebView being unavailable, yields an empty
        // map, meaning no cookie header is sent.
        try {
            String c = CookieManager.getInstance().getCookie(url);
            if (c != null && !c.isEmpty()) {
                return Collections.singletonMap("Cookie", c);
            }
        } catch (Throwable ignored) {}
        return Collections.emptyMap();
    }

    /**
     * Does nothing unless the surface sits in the AspectRatioFrameLayout from createContainer().
     */
    private void setAspect(float ratio) {
        if (!(surface.getParent() instanceof AspectRatioFrameLayout)) return;
        // ratio=0 -> brak znanego ratio -> widok wypełnia cały kontener,
        // bez zachowywania proporcji.
        ((AspectRatioFrameLayout) surface.getParent()).setAspectRatio(ratio);
    }

    /**
     * Maps ExoPlayer error codes to Polish messages for the user; any other code is shown with its
     * numeric errorCode.
     */
    private static String errorMessage(PlaybackException e) {
        Throwable cause = e.getCause();
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                return "Brak połączenia z serwerem. Sprawdź sieć.";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return "Przekroczono czas oczekiwania na serwer.";
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                // The HTTP status is shown only when the cause carries a response code; 401 and
                // 403 ask the user to log in again.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int code = ((HttpDataSource.InvalidResponseCodeException) cause)
                            .responseCode;
                    if (code == 401 || code == 403) {
                        return "Brak dostępu do strumienia (HTTP " + code
                                + "). Zaloguj się ponownie.";
                    }
                    if (code == 404) return "Nie znaleziono strumienia lub fragmentu (HTTP 404).";
                    return "Serwer odrzucił żądanie (HTTP " + code + ").";
                }
                return "Serwer odrzucił żądanie.";
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                return "Nie znaleziono strumienia.";
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
                return "Błąd dekodera wideo/audio (brak obsługi kodeka).";
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED:
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED:
                return "Błąd wyjścia audio.";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                return "Nieprawidłowy lub nieobsługiwany format strumienia.";
            default:
                return "Błąd odtwarzania (kod " + e.errorCode + ").";
        }
    }

    // ------------------------------------------------------------------
    // Listener zdarzeń
    // ------------------------------------------------------------------
    private final class PlayerEvents implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int state) {
            // Callbacks that arrive after stop() are ignored.
            if (!active) return;
            // Przy pierwszej gotowości strumienia live: skok do domyślnej
            // pozycji (krawędzi live).
            if (state == Player.STATE_READY && live && !liveSeekDone) {
                // The flag is set before the seek, so state changes caused by that seek do not
                // trigger it again.
                liveSeekDone = true;
                player.seekToDefaultPosition();
            }
            stateChanged();
            // shouldTick() is false once ended, and the ticker is removed as well, so the final
            // state is followed by a single ended event.
            if (state == Player.STATE_ENDED) {
                handler.removeCallbacks(ticker);
                emit("{\"t\":\"ended\"}");
            }
        }
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Play and pause changes, from the app or from audio focus, both emit a fresh
            // snapshot.
            stateChanged();
        }
        @Override public void onIsPlayingChanged(boolean isPlaying) { stateChanged(); }
        @Override public void onTracksChanged(Tracks tracks) { stateChanged(); }
        @Override
        public void onVideoSizeChanged(VideoSize vs) {
            if (!active) return;
            // Aspect is width times pixel ratio over height: 1920x1080 at ratio 1 gives 1.78, and
            // 1440x1080 at ratio 1.333 also gives 1.78; a height of 0 gives 0, which fills the
            // container.
            videoW = vs.width; videoH = vs.height;
            float aspect = videoH == 0 ? 0f
                    : videoW * vs.pixelWidthHeightRatio / videoH;
            setAspect(aspect);
            stateChanged();
        }
        @Override
        public void onRenderedFirstFrame() {
            if (!active) return;
            // Tells the host that the first frame of this stream has been drawn.
            emit("{\"t\":\"firstframe\"}");
        }
        @Override
        public void onPlayerError(PlaybackException e) {
            if (!active || player == null) return;
            // Stops ticking so no further snapshots are sent while the error is handled.
            handler.removeCallbacks(ticker);
            // BEHIND_LIVE_WINDOW: do 5 razy wracamy do domyślnej pozycji
            // i przygotowujemy ponownie zamiast zgłaszać błąd.
            if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                    && behindLiveRetries++ < 5) {
                player.seekToDefaultPosition();
                player.prepare();
                return;
            }
            emitError(errorMessage(e));
        }
    }
}
