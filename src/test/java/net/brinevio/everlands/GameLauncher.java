package net.brinevio.everlands;

import android.Manifest;

import mojo.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric, its host here, and lets it run, printing the scene in front
 * each time it changes, with its score server and Facebook's Graph API stood in for by ScoreServer
 * on 127.0.0.1.
 * Run time in seconds: -Deverlands.seconds (default 30). See README.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    @Test
    public void run() throws Exception {
        ScoreServer server = ScoreServer.start();
        // The account that the Facebook stand-in's sign-in reaches on the Graph stand-in.
        server.addAccount(FacebookClient.TOKEN, "9001", "Player One", "Player");
        System.out.println("score server: " + server.url() + ", Graph: " + server.url() + "/graph");
        GameHost host = GameHost.start(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The run time is in seconds and defaults to 30; the loop idles in 50 ms steps.
        long seconds = Integer.getInteger("everlands.seconds", 30);
        Layer shown = null;
        for (long ran = 0; ran < 1000 * seconds; ran += 50) {
            Layer scene = GameHost.scene();
            // A scene is printed only when it changes, so a scene that stays in front appears
            // once.
            if (scene != shown) {
                System.out.println("scene: " + scene.getClass().getSimpleName());
                shown = scene;
            }
            host.idle(50);
        }
    }
}
