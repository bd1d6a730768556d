/*
 * Exercises MainActivity and its NativePlayer end to end. A local HttpServer serves HLS playlists
 * from the bodies map, takes forced status codes from statuses, and records each request path with
 * its User-Agent and Cookie headers. Tests start the activity with a VIEW intent, then read the
 * player's JSON events back from ShadowLog under MainActivity.TAG. They advance the main looper
 * either until a matching event appears (await) or by a fixed stretch of simulated time (idle).
 * The last() and count() helpers see only what was logged since the last ShadowLog.clear().
 */
package best.kys.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import androidx.media3.ui.AspectRatioFrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Five audio renditions in group "a": two Polish, one English, one with no language and one
     * whose name is blank. There is one 1280x720 variant at 25 fps and 2 500 000 bit/s pointing to
     * vod.m3u8.
     */
    static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"pl\",NAME=\"Lektor\",DEFAULT=YES,"
            + "URI=\"a.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"pl\",NAME=\"Napisy\",URI=\"b\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"English\",URI=\"c\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Komentarz\",URI=\"d.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\" \",URI=\"e.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,FRAME-RATE=25.000,"
            + "CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"a\"\nvod.m3u8\n";
    /**
     * Segment lengths add up to 10 + 10 + 5.5 = 25.5 s, which gives the 25 500 ms duration the
     * tests expect for the VOD stream.
     */
    static final String SEGMENTS = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
            + "#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n#EXTINF:5.5,\ns2.ts\n";

    /**
     * Response bodies by request path; a path missing here gets an empty body.
     */
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Forced status codes by path, used instead of the 200/404 chosen from the body.
     */
    final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /**
     * Filled on the server's thread, so additions are synchronized on the list.
     */
    final List<String> requests = new ArrayList<>();
    HttpServer server;
    String base;
    ActivityController<MainActivity> controller;

    @Before
    public void serve() throws Exception {
        bodies.put("/master.m3u8", MASTER);
        // The ENDLIST tag closes the playlist and makes it VOD. The live playlist lacks it and
        // adds 10 s and 14.5 s segments, for a window of 10 + 10 + 5.5 + 10 + 14.5 = 50 s.
        bodies.put("/vod.m3u8", SEGMENTS + "#EXT-X-ENDLIST\n");
        bodies.put("/live.m3u8", SEGMENTS + "#EXTINF:10.0,\ns3.ts\n#EXTINF:14.5,\ns4.ts\n");
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path + " " + ex.getRequestHeaders().getFirst("User-Agent")
                        + " " + ex.getRequestHeaders().getFirst("Cookie"));
            }
            // A path with no body answers 404, and its length of -1 tells HttpExchange no body
            // follows; a forced status such as 403 keeps the body if one is set.
            byte[] body = bodies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(statuses.getOrDefault(path, body.length > 0 ? 200 : 404),
                    body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void shutdown() {
        server.stop(0);
    }

    MainActivity start(String path, boolean live) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base + path))
                .putExtra("live", live);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Only lines starting with '{' are parsed, so plain log text such as the player's unavailable
     * reason is skipped.
     */
    static List<JSONObject> events() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            if (item.msg.startsWith("{")) out.add(new JSONObject(item.msg));
        }
        return out;
    }

    /** Runs the main looper until an event matches; the loader works in real time. */
    static JSONObject await(Predicate<JSONObject> match) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> all = events();
            // Scans newest first, so the latest matching event is returned. An older match still
            // counts unless the log was cleared first.
            for (int i = all.size() - 1; i >= 0; i--) if (match.test(all.get(i))) return all.get(i);
            Thread.sleep(10);
        }
        throw new AssertionError("no such event in " + events());
    }

    static JSONObject ready() throws Exception {
        // A ready state event, found by its "ready" flag.
        return await(e -> e.optBoolean("ready"));
    }

    NativePlayer player() {
        return controller.get().player;
    }

    /** Plays through the activity's player, with the log cleared first. */
    void play(String path, boolean live) {
        // Clearing first keeps await from matching events of the stream played before.
        ShadowLog.clear();
        player().play(base + path, 0, live);
    }

    /** The frame that MainActivity shows: the container, holding the surface. */
    ViewGroup root() {
        // The content view's first child is the black FrameLayout that MainActivity sets.
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content))
                .getChildAt(0);
    }

    /**
     * Advances the simulated clock, running the player's timed ticks without waiting in real time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The latest event whose type "t" is "state"; the player's current snapshot.
     */
    static JSONObject last() throws Exception {
        List<JSONObject> all = events();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).optString("t").equals("state")) return all.get(i);
        }
        throw new AssertionError("no state event");
    }

    static long count(String type) throws Exception {
        return events().stream().filter(e -> e.optString("t").equals(type)).count();
    }

    @Test
    public void startShowsTheSurfaceAndPlaysTheViewIntentsStream() throws Exception {
        start("/master.m3u8", false);
        assertEquals(Color.BLACK, ((ColorDrawable) root().getBackground()).getColor());
        ViewGroup container = (ViewGroup) root().getChildAt(0);
        assertTrue(container instanceof AspectRatioFrameLayout);
        assertTrue(container.getChildAt(0) instanceof SurfaceView);
        JSONObject state = ready();
        // 25 500 ms is the 25.5 s sum of the VOD segments; width, height and the first audio name
        // come from MASTER.
        assertEquals(25500, state.getLong("dur"));
        assertEquals(1280, state.getInt("w"));
        assertEquals(720, state.getInt("h"));
        assertEquals("polski 1", state.getJSONArray("audio").getJSONObject(0).getString("n"));
    }

    @Test
    public void vodReportsTheVariantAndResumesAtThePosition() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/master.m3u8"))
                .putExtra("position", 12_000L);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        JSONObject state = ready();
        assertEquals(12_000, state.getLong("pos"));
        assertEquals(25.0, state.getDouble("fps"), 0);
        assertEquals(2_500_000, state.getLong("bitrate"));
        assertFalse(state.getBoolean("live"));
    }

    @Test
    public void liveStartsAtTheEdgeLessTheTarget() throws Exception {
        start("/live.m3u8", true);
        ready();
        idle(1000);
        JSONObject state = last();
        assertTrue(state.getBoolean("live"));
        assertEquals(0, state.getLong("dur"));
        // The 50 s window's edge less the 15 s latency puts the start at 35 000 ms; 1000 ms of
        // idling makes 36 000. A live stream reports a duration of 0.
        assertEquals(15_000, state.getLong("latencyMs"));
        assertEquals(50_000 - 15_000 + 1000, state.getLong("pos"));
    }

    @Test
    public void badAddressIsRefusedAndThePreviousStreamPlaysOn() throws Exception {
        start("/master.m3u8", false);
        ready();
        ShadowLog.clear();
        // An ftp address and an empty one are each refused at once with an error event, so no
        // await is needed.
        player().play("ftp://127.0.0.1/master.m3u8", 0, false);
        player().play("", 0, false);
        assertEquals(2, count("error"));
        assertEquals("Nieprawidłowy adres strumienia.", events().get(0).getString("msg"));
        idle(1000);
        // The stream started before still runs: 1000 ms of idling after the refusals reads pos
        // 1000.
        assertTrue(last().getBoolean("ready"));
        assertEquals(1000, last().getLong("pos"));
    }

    @Test
    public void everyRequestCarriesTheUserAgentAndItsCookie() throws Exception {
        String media = base.replace("127.0.0.1", "localhost") + "/vod.m3u8";
        bodies.put("/master.m3u8", MASTER.replace("vod.m3u8", media));
        CookieManager.getInstance().setCookie(base, "m=1");
        CookieManager.getInstance().setCookie(media, "v=2");
        start("/master.m3u8", false);
        ready();
        String agent = "KysTVApp/" + BuildConfig.VERSION_NAME + " (Android "
                + Build.VERSION.RELEASE + "; ExoPlayer)";
        assertEquals(List.of("/master.m3u8 " + agent + " m=1", "/vod.m3u8 " + agent + " v=2"),
                requests);
    }

    static void error(String message) throws Exception {
        await(e -> e.optString("t").equals("error") && e.optString("msg").equals(message));
    }

    @Test
    public void errorsGetTheirPolishMessages() throws Exception {
        statuses.put("/master.m3u8", 403);
        start("/master.m3u8", false);
        // 403 from the master playlist.
        error("Brak dostępu do strumienia (HTTP 403). Zaloguj się ponownie.");
        play("/missing.m3u8", false);
        // A path with no body answers 404.
        error("Nie znaleziono strumienia lub fragmentu (HTTP 404).");
        statuses.put("/vod.m3u8", 500);
        play("/vod.m3u8", false);
        // A forced 500 on the playlist itself.
        error("Serwer odrzucił żądanie (HTTP 500).");
        bodies.put("/bad.m3u8", "not a playlist\n");
        play("/bad.m3u8", false);
        // A 200 body that is not a playlist.
        error("Nieprawidłowy lub nieobsługiwany format strumienia.");
        int closed;
        // The socket closes on leaving the try, so nothing listens on that port and the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + closed;
        play("/master.m3u8", false);
        error("Brak połączenia z serwerem. Sprawdź sieć.");
    }

    @Test
    public void pauseStopsTheTicksAndResumeStartsThem() throws Exception {
        start("/master.m3u8", false);
        ready();
        player().pause();
        // Pause reports a state event at once, with no idling needed.
        assertTrue(last().getBoolean("paused"));
        long before = events().size();
        idle(2000);
        // No ticks are logged during the 2000 ms paused.
        assertEquals(before, events().size());
        player().resume();
        assertFalse(last().getBoolean("paused"));
        idle(1000);
        // The position stood still while paused: 1000 ms after resume reads 1000, not 3000.
        assertEquals(1000, last().getLong("pos"));
    }

    @Test
    public void seekMovesThePositionAndNegativeGoesToZero() throws Exception {
        start("/master.m3u8", false);
        ready();
        player().seek(5000);
        // Seek also reports at once; a negative target is clamped to 0.
        assertEquals(5000, last().getLong("pos"));
        player().seek(-100);
        assertEquals(0, last().getLong("pos"));
    }

    @Test
    public void seekToLiveReturnsToTheEdgeAndReloadsAfterAnError() throws Exception {
        start("/live.m3u8", true);
        ready();
        player().pause();
        idle(10_000);
        player().seekToLive();
        // After 10 s paused, seekToLive puts the latency back to 15 000 ms and unpauses.
        assertEquals(15_000, last().getLong("latencyMs"));
        assertFalse(last().getBoolean("paused"));
        statuses.put("/live.m3u8", 500);
        play("/live.m3u8", true);
        await(e -> e.optString("t").equals("error"));
        statuses.clear();
        // After the failed reload (500), seekToLive on the same stream loads it again, and it
        // becomes ready at the same 15 s latency.
        player().seekToLive();
        assertEquals(15_000, await(e -> e.optBoolean("ready")).getLong("latencyMs"));
    }

    @Test
    public void audioTracksHavePolishNamesAndFollowSelectAudio() throws Exception {
        start("/master.m3u8", false);
        JSONArray audio = ready().getJSONArray("audio");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < audio.length(); i++) names.add(audio.getJSONObject(i).getString("n"));
        // The two Polish tracks are numbered, English is translated, and a track without a
        // language keeps its name. A blank name becomes "Ścieżka audio".
        assertEquals(List.of("polski 1", "polski 2", "angielski", "Komentarz", "Ścieżka audio"),
                names);
        assertEquals(0, last().getInt("audioSel"));
        player().selectAudio(2);
        assertEquals(2, last().getInt("audioSel"));
        // With five tracks, indices 5 and -1 lie outside 0..4 and are ignored, so the selection
        // stays 2.
        player().selectAudio(5);
        player().selectAudio(-1);
        assertEquals(2, last().getInt("audioSel"));
    }

    @Test
    public void stopHidesTheSurfaceUntilTheNextPlay() throws Exception {
        start("/master.m3u8", false);
        ready();
        View surface = ((ViewGroup) root().getChildAt(0)).getChildAt(0);
        player().stop();
        // Stop hides the surface and stops the ticks; the next play shows the surface again.
        assertEquals(View.GONE, surface.getVisibility());
        long before = events().size();
        idle(2000);
        assertEquals(before, events().size());
        play("/master.m3u8", false);
        assertEquals(View.VISIBLE, surface.getVisibility());
    }

    @Test
    public void hostPauseAndResumeFollowTheActivity() throws Exception {
        start("/master.m3u8", false);
        ready();
        controller.pause();
        assertTrue(last().getBoolean("paused"));
        controller.resume();
        // Pausing and resuming the activity pauses and resumes the player.
        assertFalse(last().getBoolean("paused"));
        player().pause();
        controller.pause().resume();
        // Once the player was paused directly, a host pause and resume leaves it paused.
        assertTrue(last().getBoolean("paused"));
    }

    @Test
    public void destroyReleasesThePlayerAndLaterCallsAreQuiet() throws Exception {
        start("/master.m3u8", false);
        ready();
        NativePlayer player = player();
        controller.pause().stop().destroy();
        ShadowLog.clear();
        player.play(base + "/master.m3u8", 0, false);
        player.seekToLive();
        player.selectAudio(1);
        idle(2000);
        // After destroy, play, seekToLive and selectAudio log nothing, even 2 s later.
        assertTrue(events().isEmpty());
    }

    @Test
    public void stateJsonFromAnotherThreadIsBuiltOnTheMainLooper() throws Exception {
        start("/master.m3u8", false);
        ready();
        player().seek(3000);
        // 3000 ms plus 200 ms idled puts the clock at 3200.
        idle(200);
        String[] polled = new String[2];
        Thread thread = new Thread(() -> polled[0] = player().stateJson());
        thread.start();
        // The join never runs the main looper, yet the call returns, with pos 3000, not the 3200
        // the clock has reached.
        thread.join();
        assertEquals(3000, new JSONObject(polled[0]).getLong("pos"));
        thread = new Thread(() -> polled[1] = player().stateJson());
        thread.start();
        // The looper is kept idling while the thread waits, so the call gets a fresh state built
        // on the main looper: 3200.
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        assertEquals(3200, new JSONObject(polled[1]).getLong("pos"));
        idle(100);
        // Called on the main thread after 100 ms more, it gives 3200 + 100 = 3300.
        assertEquals(3300, new JSONObject(player().stateJson()).getLong("pos"));
    }

    @Test
    public void ticksComeEvery500MsWithOneFirstFrameAndEndedAtTheEnd() throws Exception {
        start("/master.m3u8", false);
        ready();
        assertEquals(1, count("firstframe"));
        ShadowLog.clear();
        idle(2000);
        // A tick every 500 ms gives 2000 / 500 = 4 state events.
        assertEquals(4, count("state"));
        idle(25_000);
        // 25 s more passes the 25.5 s stream's end: one ended event, with no further firstframe.
        assertEquals(1, count("ended"));
        assertEquals(0, count("firstframe"));
    }

    @Test
    public void aLiveStreamPausedPastItsWindowRecoversToTheEdge() throws Exception {
        start("/live.m3u8", true);
        ready();
        player().pause();
        // 60 s paused is longer than the 50 s live window.
        idle(60_000);
        player().resume();
        // On resume, the player returns to the edge at the 15 s latency without logging any error.
        await(e -> e.optBoolean("ready") && e.optLong("latencyMs") == 15_000);
        assertEquals(0, count("error"));
    }

    @Test
    public void hardwareDecodersComeBeforeSoftwareOnes() throws Exception {
        // Registers one avc decoder named like the platform's and one named like a vendor's. The
        // vendor one is expected to be picked and reported as hardware.
        for (String name : new String[] {"c2.android.avc.decoder", "OMX.vendor.avc.decoder"}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                            .setColorFormats(new int[] {0x7f420888}).build())
                    .build());
        }
        start("/master.m3u8", false);
        JSONObject state = await(e -> !e.optString("decoder").isEmpty());
        assertEquals("OMX.vendor.avc.decoder", state.getString("decoder"));
        assertTrue(state.getBoolean("hw"));
    }

    @Test
    public void theContainerKeepsTheStreamsRatioUntilStop() throws Exception {
        start("/master.m3u8", false);
        ready();
        View container = root().getChildAt(0);
        int exactly = View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY);
        // Measured at exactly 1600 x 1600, the container keeps 1280:720 = 1.778, which makes it
        // 1600 x 900.
        container.measure(exactly, exactly);
        assertEquals(1.778,
                (double) container.getMeasuredWidth() / container.getMeasuredHeight(), 0.001);
        player().stop();
        container.measure(exactly, exactly);
        // After stop, the ratio no longer applies and the full 1600 height is used.
        assertEquals(1600, container.getMeasuredHeight());
    }
}
