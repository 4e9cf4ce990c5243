/*
 * Wraps outgoing request parameters and checks server replies. signRequest adds a random hex nonce
 * to the parameter map, turns it into JSON UTF-8 bytes, masks them with applyKeystream, appends an
 * HMAC-SHA1 keyed by the device id and sends "payload.mac", both in Base64, as the "sc" value.
 * verifyResponse reverses this: it splits at '.', checks the signature with the RSA-based verifier
 * over the still-masked bytes, unmasks, parses the JSON and accepts it only if its nonce equals
 * the one in the request map. initKeys has to run first, since both rely on the static fields it
 * sets.
 */
package net.brinevio.everlands;

import java.math.BigInteger;
import mojo.Platform;
import mojo.Utf8StringBuilder;

public final class RequestSigner
{
    private static Mac encryptor;
    private static Mac decryptor;
    private static Sha1Random nonceGenerator;

    /**
     * One shared array for every call, so each signed request overwrites the previous body.
     */
    private static final String[] signatureParts = new String[4];

    public static void initKeys()
    {
        // Nonces come from a generator seeded with the current time.
        nonceGenerator = new Sha1Random(Platform.getTimeMillis());
        Digest symmCipherBuf = new Sha1Digest();
        String deviceId = Platform.getUdid();
        int keyLen = deviceId.length();
        byte[] key = new byte[keyLen];
        // Each device id character keeps only its low 8 bits, so 'A' (65) becomes byte 65.
        for (int i = 0; i < keyLen; i++)
        {
            key[i] = (byte) (deviceId.charAt(i) & 0xFF);
        }
        encryptor = new Hmac(symmCipherBuf, key);
        Digest asymmCipherBuf = new Sha1Digest();
        String pubKeySerial = "AIxflYD87TkWMM3LSqjFzKBU0LabPut1MNZWSSVtstNfoUJeB6S1U4aXPwW9oaCDe-xCr_gyMuYzJcLjnz8qfY8.AQAB";
        // The embedded key holds two Base64 parts separated by '.', read as modulus and exponent.
        int sepIndex = pubKeySerial.indexOf('.');
        String pubMod = pubKeySerial.substring(0, sepIndex);
        String pubExp = pubKeySerial.substring(sepIndex + 1);
        BigInteger bigMod = new BigInteger(Util.decodeBase64(pubMod));
        BigInteger bigExp = new BigInteger(Util.decodeBase64(pubExp));
        RsaKey pub = new RsaKey(bigMod, bigExp);
        decryptor = new RsaPkcs1Mac(asymmCipherBuf, pub, null);
    }

    // XORs the data in place with a multiply-with-carry keystream.
    private static void applyKeystream(int key, byte[] data)
    {
        int i = 0;
        int dataLenFull = data.length;
        // Example with 10 bytes: two full words mask bytes 0 to 7, low byte first, then the two
        // leftover bytes take the low two bytes of the next keystream word.
        int nwords = dataLenFull / 4;
        // Both halves start from the same values on every call, so masking the same bytes twice
        // restores them, which is how verifyResponse unmasks a reply.
        int w1 = 29943;
        int w2 = 15285;
        int j = 0;
        for (int word = 0; word < nwords; word++)
        {
            int k = (w1 << 16) + w2;
            data[j] ^= (byte) (k >> 0);
            j++;
            data[j] ^= (byte) (k >> 8);
            j++;
            data[j] ^= (byte) (k >> 16);
            j++;
            data[j] ^= (byte) (k >> 24);
            j++;
            // Each half keeps its low 16 bits times a multiplier and adds the high 16 bits carried
            // from the last step.
            w1 = 36969 * (w1 & 0xFFFF) + (w1 >> 16 & 0xFFFF);
            w2 = 18000 * (w2 & 0xFFFF) + (w2 >> 16 & 0xFFFF);
        }
        int remainder = dataLenFull & 3;
        int k1 = (w1 << 16) + w2;
        for (i = 0; i < remainder; i++)
        {
            data[j] ^= (byte) (k1 >> i * 8);
            j++;
        }
    }

    public static CacheRequest signRequest(int method, String resource, ObjectMap paramValues)
    {
        // The nonce is written into the caller's map, and verifyResponse later reads it from that
        // map, so the same map must be passed to both.
        paramValues.put("nonce", Long.toHexString(nonceGenerator.nextLong()));
        byte[] paramBytes = UrlUtil.encodeUtf8(UrlUtil.toJsonString(paramValues));
        applyKeystream(1962359733, paramBytes);
        Mac cipher = encryptor;
        // The MAC covers the masked bytes, not the plain JSON.
        cipher.updateAll(paramBytes);
        byte[] h = cipher.computeMac();
        Utf8StringBuilder resultBuilder = new Utf8StringBuilder();
        resultBuilder.appendObject(Util.encodeBase64(paramBytes, 0, paramBytes.length));
        resultBuilder.append('.');
        resultBuilder.appendObject(Util.encodeBase64(h, 0, h.length));
        String requestBody = resultBuilder.toString();

        signatureParts[0] = "sc";
        signatureParts[1] = requestBody;

        return CacheRequest.create(method, resource, signatureParts, 1);
    }

    // Verifies a signed response and returns its parameters if the signature and nonce match.
    public static ObjectMap verifyResponse(ObjectMap paramValues, String requestBuildFunc)
    {
        ObjectMap sigResult = null;
        if (requestBuildFunc != null)
        {
            String unverifiedParams = requestBuildFunc.trim();
            ObjectMap unverifiedRequest;
            Mac cipher = decryptor;
            byte[] payload = null;
            // A reply without '.' leaves payload null and the method returns null.
            int sepIndex = unverifiedParams.indexOf('.');
            boolean doDecode = sepIndex != -1;
            if (doDecode)
            {
                byte[] params2 = Util.decodeBase64(unverifiedParams.substring(0, sepIndex));
                byte[] h = Util.decodeBase64(unverifiedParams.substring(sepIndex + 1));
                cipher.updateAll(params2);
                // The masked bytes are kept only if the signature check passes; otherwise nothing
                // is unmasked or parsed.
                payload = cipher.verifyMac(h) ? params2 : null;
            }
            if (payload != null)
            {
                applyKeystream(1962359733, payload);
                String json = UrlUtil.decodeUtf8(payload, 0, payload.length);
                unverifiedRequest = UrlUtil.parseJsonObject(json);
            }
            else
            {
                unverifiedRequest = null;
            }
            if (unverifiedRequest != null)
            {
                Object nonceValue = UrlUtil.getJsonString(unverifiedRequest, "nonce", null);
                // A reply whose nonce differs from the one sent with this request is dropped.
                if (Platform.equalsSafe(nonceValue, paramValues.get("nonce")))
                {
                    sigResult = unverifiedRequest;
                }
            }
        }
        // Null covers a null reply, a missing separator, a failed signature, a missing parse
        // result or a nonce mismatch.
        return sigResult;
    }
}
