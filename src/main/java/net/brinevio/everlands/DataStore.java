package net.brinevio.everlands;

import mojo.EventSource;
import mojo.Platform;

public abstract class DataStore extends EventSource {
    public abstract String getKey();
    public abstract long getExpiryTime();
    /**
     * Needs a non-empty key and an expiry of either 0 (never expires) or a millisecond time still
     * in the future.
     */
    public final boolean isValid()
    {
        String key = getKey();
        long expire = getExpiryTime();
        return key != null
            && key.length() > 0
            && (expire == 0L || Platform.getTimeMillis() < expire);
    }
    /**
     * Callbacks default to no-ops for subclasses to override.
     */
    public void onStatus(String message)
    {
    }
    public void onReset()
    {
    }
    public void onResult(String accessToken, String refreshToken, String[] errors, int expireSeconds)
    {
    }
    public void onRequest(ByteStream stream)
    {
    }
    public void onResponse(ByteStream stream)
    {
    }
}
