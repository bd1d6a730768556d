/*
 * Starts MainActivity under Robolectric as a manual launcher rather than a check; the system
 * properties url, position, live and seconds set the VIEW intent and the run time. Each 100 ms
 * step sleeps in real time, so work on other threads can progress, then advances the main looper
 * by the same 100 ms and prints the log lines under MainActivity.TAG not printed before.
 */
package best.kys.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: mvn -q test -Dtest=Launch -Durl=URL [-Dlive=true] [-Dposition=MS]
 * [-Dseconds=N]. Starts MainActivity with a VIEW intent for the URL, as Android would, and
 * prints the logged events while the main looper runs for N seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url", "")))
                .putExtra("position", Long.getLong("position", 0))
                .putExtra("live", Boolean.getBoolean("live"));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        int printed = 0;
        // The default of 10 seconds gives 100 steps of 100 ms.
        for (int step = 0; step < Integer.getInteger("seconds", 10) * 10; step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(MainActivity.TAG);
            for (ShadowLog.LogItem item : items.subList(printed, items.size())) {
                System.out.println(item.msg);
            }
            // Counts the lines already shown, so the next step prints only the new ones.
            printed = items.size();
        }
        // Pausing, stopping and destroying the activity releases the player before the run ends.
        controller.pause().stop().destroy();
    }
}
