/*
 * Builds a black full-screen frame holding the NativePlayer container around a SurfaceView, then
 * creates a NativePlayer on that surface whose JSON events all go to the log under TAG. When the
 * player is available, the intent's data URI is played, and the activity's pause, resume and
 * destroy are passed on to the player.
 */
package best.kys.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Start aplikacji: czarny ekran z kanwą wideo NativePlayera; odtwarza strumień
 * z adresu intencji (extras "position" w ms i "live"), każde zdarzenie trafia do logu.
 */
public class MainActivity extends Activity {
    /**
     * Launch and the tests filter the log by this tag through MainActivity.TAG.
     */
    static final String TAG = "KysTV";

    /**
     * Package-private so tests can reach it; it is assigned before the availability check, so the
     * lifecycle methods below always find a player.
     */
    NativePlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(this);
        root.addView(NativePlayer.createContainer(this, surface),
                NativePlayer.containerLayoutParams());
        setContentView(root);

        player = new NativePlayer(this, surface, json -> Log.i(TAG, json));
        if (!player.isAvailable()) {
            Log.e(TAG, player.getUnavailableReason());
            return;
        }
        Intent intent = getIntent();
        // Without a data URI nothing plays; a missing position extra starts at 0 ms, and a missing
        // live extra means not live.
        if (intent.getData() != null) {
            player.play(intent.getDataString(), intent.getLongExtra("position", 0),
                    intent.getBooleanExtra("live", false));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.onHostPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.onHostResume();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
