/*
 * Plain JUnit tests, with no Robolectric runner and no game start, that each check one building
 * block of the online code against the JDK or the server's decoder. A signed request's query must
 * decode back to its arguments. Sha1Digest and Hmac must match MessageDigest and Mac, and
 * RsaPkcs1Mac must verify and make SHA1withRSA signatures. OAuthLoginHandler must take a token
 * only from the redirect URL itself, and UrlUtil's JSON must keep maps, lists and null.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import mojo.DialogHost;
import mojo.Platform;
import mojo.UrlOverride;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the online jobs rest on, without a game start: request form, hashes, reply signature, JSON. */
public class OnlineRulesTest {

    /**
     * Lengths around SHA-1's 64-byte block. 55 is the most that fits with padding and length in
     * one block, and 56 needs a second. 119 still fits two blocks and 120 needs three, while 0 and
     * 200 cover empty and longer input.
     */
    private static final int[] LENGTHS = { 0, 1, 55, 56, 63, 64, 65, 119, 120, 200 };

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // A fixed pattern, so both sides always hash the same bytes. For i = 7 it gives 7 * 37
            // + 11 = 270, kept as the low byte 14.
            b[i] = (byte) (i * 37 + 11);
        }
        return b;
    }

    // Request form: what RequestSigner sends is what the score server (its stand-in) reads.
    @Test
    public void signedRequestIsReadByTheServer() throws Exception {
        // udid is a private static field of Platform, so it is set by reflection, with null as the
        // target since the field is static.
        Field udid = Platform.class.getDeclaredField("udid");
        udid.setAccessible(true);
        udid.set(null, "device-42");
        RequestSigner.initKeys();
        ObjectMap args = new ObjectMap();
        args.put("udid", "device-42");
        args.put("name", "Zo\u00eb \"Z\" & co");
        // The name holds a non-ASCII letter, quotes and an ampersand, which the query encoding
        // must carry unchanged to the decoder.
        String url = RequestSigner.signRequest(0, "http://h/me/agent", args).getUrl();
        JSONObject read = ScoreServer.decode(url.substring(url.indexOf('?') + 1));
        assertEquals("Zo\u00eb \"Z\" & co", read.getString("name"));
        // The test never put a nonce into args, so signRequest added it there itself, and the
        // decoded query must carry the same value.
        assertEquals(args.get("nonce"), read.getString("nonce"));
        // Nonces follow the seed; base64 takes the slice asked for.
        assertNotEquals(new Sha1Random(1).nextLong(), new Sha1Random(2).nextLong());
        byte[] b = bytes(20);
        // Util.encodeBase64(b, 3, 10) takes offset 3 and length 10, so it must match the URL-safe
        // unpadded encoding of bytes 3 to 12.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(b, 3, 13)),
                Util.encodeBase64(b, 3, 10));
    }

    // Hashes: SHA-1 (fed in pieces) and HMAC-SHA1 (one instance, several messages) agree with the JDK.
    @Test
    public void sha1AndHmacAgreeWithJdk() throws Exception {
        Sha1Digest sha = new Sha1Digest();
        for (int n : LENGTHS) {
            byte[] data = bytes(n);
            // Each message goes in as two pieces split at n / 3 (for 200, 66 then 134 bytes). The
            // loop also relies on digest() leaving the one Sha1Digest ready for the next length.
            sha.update(data, 0, n / 3);
            sha.update(data, n / 3, n - n / 3);
            assertArrayEquals("sha1 " + n, MessageDigest.getInstance("SHA-1").digest(data), sha.digest());
        }
        // Key lengths 9, 64 and 100 lie below, at and above SHA-1's 64-byte block. HMAC hashes a
        // key longer than the block before using it.
        for (int k : new int[] { 9, 64, 100 }) {
            Hmac hmac = new Hmac(new Sha1Digest(), bytes(k));
            javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacSHA1");
            jdk.init(new SecretKeySpec(bytes(k), "HmacSHA1"));
            for (int n : LENGTHS) {
                hmac.updateAll(bytes(n));
                // jdk.doFinal resets the JDK Mac after each message, and the loop relies on
                // computeMac doing the same for the single Hmac.
                assertArrayEquals("hmac " + k + "/" + n, jdk.doFinal(bytes(n)), hmac.computeMac());
            }
        }
        // HMAC of a slice, written at an offset.
        Hmac hmac = new Hmac(new Sha1Digest(), bytes(9));
        javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacSHA1");
        jdk.init(new SecretKeySpec(bytes(9), "HmacSHA1"));
        jdk.update(bytes(40), 5, 20);
        hmac.update(bytes(40), 5, 20);
        byte[] out = new byte[30];
        // doFinal writes the 20-byte MAC from offset 7, so only out[7..27) is compared.
        hmac.doFinal(out, 7);
        assertArrayEquals(jdk.doFinal(), Arrays.copyOfRange(out, 7, 27));
    }

    // Reply signature: RsaPkcs1Mac, reused as RequestSigner reuses it, takes a SHA1withRSA signature only.
    @Test
    public void rsaVerifierAcceptsOnlyTheRightSignature() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(512);
        KeyPair pair = gen.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        byte[] data = bytes(90);
        signer.update(data);
        byte[] sig = signer.sign();
        RsaPkcs1Mac verifier = new RsaPkcs1Mac(new Sha1Digest(), new RsaKey(pub.getModulus(), pub.getPublicExponent()), null);
        byte[] changed = sig.clone();
        // Flipping one bit of byte 20 must make verification fail, and the second wrong case drops
        // the signature's last byte.
        changed[20] ^= 1;
        for (byte[] wrong : new byte[][] { changed, Arrays.copyOf(sig, sig.length - 1) }) {
            // The same verifier is reused, so the data is fed again before each verifyMac, with
            // the right signature checked last.
            verifier.updateAll(data);
            assertFalse(verifier.verifyMac(wrong));
        }
        verifier.updateAll(data);
        assertTrue(verifier.verifyMac(sig));
        // With a private key it signs a slice, at an offset, as the JDK does.
        RSAPrivateKey key = (RSAPrivateKey) pair.getPrivate();
        // The anonymous Util supplies the key: emptyBigInteger returns the modulus and
        // emptyBigInteger2 the private exponent.
        RsaPkcs1Mac rsaSigner = new RsaPkcs1Mac(new Sha1Digest(), null, new Util() {
            @Override
            public BigInteger emptyBigInteger() {
                return key.getModulus();
            }

            @Override
            public BigInteger emptyBigInteger2() {
                return key.getPrivateExponent();
            }
        });
        byte[] framed = new byte[100];
        System.arraycopy(data, 0, framed, 10, data.length);
        // The 90 data bytes sit from offset 10 of a 100-byte frame, so only that slice is signed,
        // and the signature is written from offset 4 below.
        rsaSigner.update(framed, 10, data.length);
        byte[] out = new byte[sig.length + 4];
        rsaSigner.doFinal(out, 4);
        assertArrayEquals(sig, Arrays.copyOfRange(out, 4, out.length));
    }

    // Sign-in: only a redirect to fbconnect://success logs in; a page whose URL merely holds it does not.
    @Test
    public void onlyTheRedirectItselfLogsIn() {
        FacebookSession session = new FacebookSession("1");
        OAuthLoginHandler handler = new OAuthLoginHandler();
        handler.setSession(session);
        DialogHost dialog = new DialogHost() {
            public void dismiss() {}
            public void loadUrl(String url) {}
            public void setTitle(String title) {}
            public void stopLoading() {}
        };
        UrlOverride page = new UrlOverride();
        // The success marker appears only inside a query parameter of another page, so no token
        // may be taken from it.
        page.url = "https://example.com/next?to=fbconnect://success&access_token=chosen";
        handler.notify(5, dialog, page);
        assertNull(session.getAccessToken());
        // Here the URL itself is the redirect, and the value after access_token= in its fragment
        // becomes the session's token.
        page.url = "fbconnect://success#access_token=granted";
        handler.notify(5, dialog, page);
        assertEquals("granted", session.getAccessToken());
    }

    // JSON: objects and arrays come back as ObjectMap and ObjectList, JSON null as null; print parses back.
    @Test
    public void jsonKeepsMapsListsAndNull() {
        ObjectMap map = UrlUtil.parseJsonObject("{\"rows\":[{\"uid\":null,\"score\":420}],\"n\":null}");
        ObjectMap row = (ObjectMap) ((ObjectList) map.get("rows")).get(0);
        assertNull(row.get("uid"));
        assertNull(map.get("n"));
        assertEquals(420, UrlUtil.getJsonInt(row, "score", 0));
        // uid holds JSON null, so getJsonString falls back to the default "x".
        assertEquals("x", UrlUtil.getJsonString(row, "uid", "x"));
        ObjectMap out = new ObjectMap();
        // A quote, a backslash and a non-ASCII letter must survive toJsonString and parsing
        // unchanged, and so must the nonce "1f" as a string.
        out.put("k", "a\"b\\c\u00e9");
        out.put("nonce", "1f");
        ObjectMap back = UrlUtil.parseJsonObject(UrlUtil.toJsonString(out));
        assertEquals("a\"b\\c\u00e9", back.get("k"));
        assertEquals("1f", back.get("nonce"));
    }
}
