/*
 * Checks engine rules directly, with no game start. Curves are built from hand-written byte
 * buffers in the layout InterpolatedCurve.load reads. Pool handles are shown to share blocks and
 * reuse freed ones. Number parsing, UTF-8 slices, padded hex and Rect hashing are checked.
 * HttpTask's private static fetch is called through reflection against a loopback socket that
 * serves a chunked reply cut short.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import net.brinevio.everlands.BlockPool;
import net.brinevio.everlands.CacheRequest;
import net.brinevio.everlands.PoolHandle;
import net.brinevio.everlands.PurchaseListener;

import org.junit.Test;

/** The engine's rules that the jobs rest on, without a game start: curves, buffers, text, HTTP replies. */
public class EngineRulesTest {

    /**
     * Writes the curve layout: s16 time count, the times as s32, s16 value count, the values as
     * s32, then one byte for components and one for mode. The fixed 6 bytes are the two shorts and
     * two bytes, so 3 times and 6 values take 6 + 36 = 42 bytes.
     */
    private static InterpolatedCurve curve(int[] times, int[] values, int components, int mode) {
        ByteBuffer b = ByteBuffer.allocate(6 + 4 * (times.length + values.length));
        b.putShort((short) times.length);
        for (int t : times) {
            b.putInt(t);
        }
        b.putShort((short) values.length);
        for (int v : values) {
            b.putInt(v);
        }
        b.put((byte) components).put((byte) mode);
        InterpolatedCurve c = new InterpolatedCurve();
        c.load(new DataReader(b.array(), 0, b.capacity()));
        return c;
    }

    // Blended and cubic curves: each component of a two-component curve moves as its own curve would.
    @Test
    public void curveComponentsSampleAsSeparateCurves() {
        int[] times = { 0, 100, 200 };
        for (int mode = 1; mode <= 2; mode++) {
            // Values are grouped by key: key 0 holds (0, 500), key 1 (100, 700), key 2 (300, 400).
            InterpolatedCurve pair = curve(times, new int[] { 0, 500, 100, 700, 300, 400 }, 2, mode);
            InterpolatedCurve first = curve(times, new int[] { 0, 100, 300 }, 1, mode);
            InterpolatedCurve second = curve(times, new int[] { 500, 700, 400 }, 1, mode);
            // Both times fall midway inside a segment, between keys.
            for (int t : new int[] { 50, 150 }) {
                // The result is cloned before the single curves are sampled, so the check holds
                // even if sample reuses its array.
                int[] both = pair.sample(t).clone();
                assertEquals("mode " + mode + " at " + t, first.sample(t)[0], both[0]);
                assertEquals("mode " + mode + " at " + t, second.sample(t)[0], both[1]);
            }
        }
    }

    // Text pooling: handles share the pool's blocks, and two freed top-order blocks are found again.
    @Test
    public void textBuffersComeFromThePoolAndReturnToIt() {
        BlockPool pool = new BlockPool(ChannelLayout.PAIR);
        PoolHandle a = pool.createHandle(), b = pool.createHandle();
        a.acquire(256);
        b.acquire(256);
        // Two small requests land in one block at different indexes.
        assertSame(a.getBlock(), b.getBlock());
        assertNotEquals(a.getIndex(), b.getIndex());

        pool = new BlockPool(ChannelLayout.PAIR);
        PoolHandle c = pool.createHandle(), d = pool.createHandle(), e = pool.createHandle();
        c.acquire(65536);
        d.acquire(65536);
        HashSet<GlBuffer> blocks = new HashSet<>();
        blocks.add(c.getBlock());
        blocks.add(d.getBlock());
        c.release();
        d.release();
        // After both big blocks are released, a third request of the same size must get one of
        // them.
        e.acquire(65536);
        assertTrue("a freed block is used again", blocks.contains(e.getBlock()));
    }

    // Numbers, text and rects: overflow is caught, offsets and padding are honoured, equal rects hash alike.
    @Test
    public void numbersTextAndRectsKeepTheirRules() {
        // Long.MIN_VALUE has no positive counterpart, so the parse must build the value as a
        // negative.
        assertEquals(Long.MIN_VALUE, NumberUtils.parseLong("-9223372036854775808"));
        // This exceeds Long.MAX_VALUE, so it must throw rather than wrap.
        assertThrows(NumberFormatException.class, () -> NumberUtils.parseLong("25000000000000000000"));

        // Offset 1 and length 2 encode only "bé", where é takes two bytes.
        assertArrayEquals("b\u00e9".getBytes(StandardCharsets.UTF_8), Utf8StringBuilder.encodeUtf8("ab\u00e9c".toCharArray(), 1, 2));
        assertEquals("  5", new Utf8StringBuilder().appendHexPadded(5, ' ', 3).toString());

        Rect r = new Rect(), same = new Rect();
        r.set(1, 2, 3, 4);
        same.set(1, 2, 3, 4);
        HashSet<Rect> rects = new HashSet<>();
        // A distinct but equal Rect is found, so equals and hashCode follow the values.
        rects.add(r);
        assertTrue(rects.contains(same));
    }

    // HTTP replies: a body cut short is a failure, not a success with part of the data.
    @Test
    public void anHttpReplyCutShortFails() throws Exception {
        // The chunk size 10 is hex and announces 16 bytes, but only three follow before the socket
        // closes.
        String reply = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nabc";
        // Port 0 takes any free port on the loopback address.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request is read up to its blank line before the reply is written.
                    while (!in.readLine().isEmpty()) {
                        // the request's headers
                    }
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // the assertion below tells
                }
            });
            peer.start();
            PurchaseListener cut = new PurchaseListener();
            Method fetch = HttpTask.class.getDeclaredMethod("fetch", CacheRequest.class, PurchaseListener.class);
            fetch.setAccessible(true);
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
            fetch.invoke(null, CacheRequest.createGet(url, new String[0], 0), cut);
            // The join waits until the peer has written its reply and closed.
            peer.join();
            assertNotEquals(200, cut.getStatus());
        }
    }
}
