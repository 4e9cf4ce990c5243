package net.brinevio.everlands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import mojo.Platform;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the online jobs rest on, without a game start: request form, hashes, reply signature, JSON. */
public class OnlineRulesTest {

    private static final int[] LENGTHS = { 0, 1, 55, 56, 63, 64, 65, 119, 120, 200 };

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 37 + 11);
        }
        return b;
    }

    // Request form: what RequestSigner sends is what the score server (its stand-in) reads.
    @Test
    public void signedRequestIsReadByTheServer() throws Exception {
        Field udid = Platform.class.getDeclaredField("udid");
        udid.setAccessible(true);
        udid.set(null, "device-42");
        RequestSigner.initKeys();
        ObjectMap args = new ObjectMap();
        args.put("udid", "device-42");
        args.put("name", "Zo\u00eb \"Z\" & co");
        String url = RequestSigner.signRequest(0, "http://h/me/agent", args).getUrl();
        JSONObject read = ScoreServer.decode(url.substring(url.indexOf('?') + 1));
        assertEquals("Zo\u00eb \"Z\" & co", read.getString("name"));
        assertEquals(args.get("nonce"), read.getString("nonce"));
    }

    // Hashes: SHA-1 (fed in pieces) and HMAC-SHA1 (one instance, several messages) agree with the JDK.
    @Test
    public void sha1AndHmacAgreeWithJdk() throws Exception {
        Sha1Digest sha = new Sha1Digest();
        for (int n : LENGTHS) {
            byte[] data = bytes(n);
            sha.update(data, 0, n / 3);
            sha.update(data, n / 3, n - n / 3);
            assertArrayEquals("sha1 " + n, MessageDigest.getInstance("SHA-1").digest(data), sha.digest());
        }
        for (int k : new int[] { 9, 64, 100 }) {
            Hmac hmac = new Hmac(new Sha1Digest(), bytes(k));
            javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacSHA1");
            jdk.init(new SecretKeySpec(bytes(k), "HmacSHA1"));
            for (int n : LENGTHS) {
                hmac.updateAll(bytes(n));
                assertArrayEquals("hmac " + k + "/" + n, jdk.doFinal(bytes(n)), hmac.computeMac());
            }
        }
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
        changed[20] ^= 1;
        for (byte[] wrong : new byte[][] { changed, Arrays.copyOf(sig, sig.length - 1) }) {
            verifier.updateAll(data);
            assertFalse(verifier.verifyMac(wrong));
        }
        verifier.updateAll(data);
        assertTrue(verifier.verifyMac(sig));
    }

    // JSON: objects and arrays come back as ObjectMap and ObjectList, JSON null as null; print parses back.
    @Test
    public void jsonKeepsMapsListsAndNull() {
        ObjectMap map = UrlUtil.parseJsonObject("{\"rows\":[{\"uid\":null,\"score\":420}],\"n\":null}");
        ObjectMap row = (ObjectMap) ((ObjectList) map.get("rows")).get(0);
        assertNull(row.get("uid"));
        assertNull(map.get("n"));
        assertEquals(420, UrlUtil.getJsonInt(row, "score", 0));
        assertEquals("x", UrlUtil.getJsonString(row, "uid", "x"));
        ObjectMap out = new ObjectMap();
        out.put("k", "a\"b\\c\u00e9");
        out.put("nonce", "1f");
        ObjectMap back = UrlUtil.parseJsonObject(UrlUtil.toJsonString(out));
        assertEquals("a\"b\\c\u00e9", back.get("k"));
        assertEquals("1f", back.get("nonce"));
    }
}
