/*
 * A local HTTP server records the raw query of every request, and a system property points the
 * game's analytics URL at it. Save slot 2 is seeded with an earlier visit. Two taps take the game
 * from the first screen through the main menu to the map. The test then checks the page views and
 * cookie sent, and the slot rewritten on pause.
 */
package net.brinevio.everlands;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A page view goes out for each screen with a path, not twice in a row; visits and campaigns are counted in slot 2. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final List<String> queries = new ArrayList<>();

    @Test
    public void sendsPageViewsAndCountsVisits() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // The handler runs on the server's thread while args reads from the test thread, so
            // both lock on queries.
            synchronized (queries) {
                queries.add(ex.getRequestURI().getRawQuery());
            }
            // A length of -1 sends the 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        System.setProperty("everlands.analytics", "http://127.0.0.1:" + http.getAddress().getPort() + "/__utm.gif");
        // visitor 12345, 4 sessions, first visit 1000, last visit 2000, campaign at 1500 in session 2, 1 campaign
        ByteBuffer saved = ByteBuffer.allocate(53).put((byte) 0).putInt(12345).putInt(4).putLong(1000).putLong(2000)
                .putLong(1500).putInt(2).putInt(1).putShort((short) 10).put("utmcsr=old".getBytes(UTF_8));
        // The 53 bytes are 1+4+4+8+8+8+4+4+2+10. That is a leading zero byte, the fields named
        // above, then a short length of 10 and the 10 bytes of campaign text.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        Saves.write(files, "2", Saves.slot(saved.array()));

        GameHost host = Online.start();
        assertTrue(host.waitFor(() -> args("utmp").size() == 1, 10000));
        host.tapAction(0);
        host.waitForScene(MainMenuScreen.class, 10000);
        host.tapAction(3);
        host.waitForScene(MapScreen.class, 10000);
        assertTrue(host.waitFor(() -> args("utmp").size() == 2, 10000));
        // Idling a further second before the exact-list check lets a repeated page view arrive and
        // fail the test.
        host.idle(1000);
        assertEquals(List.of("/menu", "/game/campaign"), args("utmp"));
        String cookies = args("utmcc").get(0);
        // In __utma, visitor 12345 keeps first visit 1000 and previous visit 2000. In __utmz, the
        // campaign is now in session 5 as campaign 2, with source Android, matching the slot
        // checked below.
        assertTrue(cookies, cookies.startsWith("__utma=1.12345.1000.2000.") && cookies.contains(".5.2.utmcsr=Android|utmccn=direct|"));

        // The slot is read back after pause, once the game has written it.
        host.controller.pause();
        ByteBuffer slot = Saves.read(files, "2");
        // The rewritten slot starts with the bytes 3 and 0 where the seeded one had a single 0.
        // The fields follow in the same order.
        assertEquals(3, slot.get());
        assertEquals(0, slot.get());
        assertEquals("visitor", 12345, slot.getInt());
        assertEquals("sessions", 5, slot.getInt());
        assertEquals("first visit", 1000, slot.getLong());
        // The visit and campaign times come from the clock, so they are only checked to be later
        // than the seeded values.
        assertTrue("this visit", slot.getLong() > 2000);
        assertTrue("campaign time", slot.getLong() > 1500);
        assertEquals("campaign session", 5, slot.getInt());
        assertEquals("campaigns", 2, slot.getInt());
        http.stop(0);
    }

    /** The decoded values of the parameter in the pixel requests received, in order. */
    private List<String> args(String name) {
        List<String> values = new ArrayList<>();
        synchronized (queries) {
            for (String query : queries) {
                // The match must start the query or follow an &, so a parameter whose name merely
                // ends in the same letters is not taken.
                Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
                // A query without the parameter adds null, so each index still lines up with its
                // request.
                values.add(m.find() ? URLDecoder.decode(m.group(1), UTF_8) : null);
            }
        }
        return values;
    }
}
