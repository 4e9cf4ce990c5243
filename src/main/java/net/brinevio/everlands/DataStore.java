/*
 * Abstract data store that decides login status from an access token and expiry supplied by
 * subclasses; login, logout, request, save and restore do nothing unless a subclass overrides
 * them.
 */
package net.brinevio.everlands;

import mojo.EventSource;
import mojo.Platform;

public abstract class DataStore extends EventSource {
    public abstract String getAccessToken();
    public abstract long getTokenExpiry();
    /**
     * Logged in means a non-empty token plus an expiry that is either 0, meaning no expiry, or
     * still later than Platform.getTimeMillis(). A null token or a past expiry gives false.
     */
    public final boolean isLoggedIn()
    {
        String key = getAccessToken();
        long expire = getTokenExpiry();
        return key != null
            && key.length() > 0
            && (expire == 0L || Platform.getTimeMillis() < expire);
    }
    public void login(String scope)
    {
    }
    public void logout()
    {
    }
    public void request(String path, String method, String[] params, int paramCount)
    {
    }
    public void save(ByteStream stream)
    {
    }
    public void restore(ByteStream stream)
    {
    }
}
