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
    static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"pl\",NAME=\"Lektor\",DEFAULT=YES,"
            + "URI=\"a.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"pl\",NAME=\"Napisy\",URI=\"b\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"English\",URI=\"c\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Komentarz\",URI=\"d.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\" \",URI=\"e.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,FRAME-RATE=25.000,"
            + "CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"a\"\nvod.m3u8\n";
    static final String SEGMENTS = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
            + "#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n#EXTINF:5.5,\ns2.ts\n";

    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    final List<String> requests = new ArrayList<>();
    HttpServer server;
    String base;
    ActivityController<MainActivity> controller;

    @Before
    public void serve() throws Exception {
        bodies.put("/master.m3u8", MASTER);
        bodies.put("/vod.m3u8", SEGMENTS + "#EXT-X-ENDLIST\n");
        bodies.put("/live.m3u8", SEGMENTS + "#EXTINF:10.0,\ns3.ts\n#EXTINF:14.5,\ns4.ts\n");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path + " " + ex.getRequestHeaders().getFirst("User-Agent")
                        + " " + ex.getRequestHeaders().getFirst("Cookie"));
            }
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
            for (int i = all.size() - 1; i >= 0; i--) if (match.test(all.get(i))) return all.get(i);
            Thread.sleep(10);
        }
        throw new AssertionError("no such event in " + events());
    }

    static JSONObject ready() throws Exception {
        return await(e -> e.optBoolean("ready"));
    }

    NativePlayer player() {
        return controller.get().player;
    }

    /** Plays through the activity's player, with the log cleared first. */
    void play(String path, boolean live) {
        ShadowLog.clear();
        player().play(base + path, 0, live);
    }

    /** The frame that MainActivity shows: the container, holding the surface. */
    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content))
                .getChildAt(0);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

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
        assertEquals(25500, state.getLong("dur"));
        assertEquals(1280, state.getInt("w"));
        assertEquals(720, state.getInt("h"));
        assertEquals("polski 1", state.getJSONArray("audio").getJSONObject(0).getString("n"));
    }

}
