package net.brinevio.everlands;

import mojo.EventSource;
import mojo.Platform;
import mojo.PooledQuad;

/**
 * Downloads pictures (news avatars), one URL at a time, through HttpTask and decodes them into
 * images. Listeners get event 2 with the URL when a download is done, or 1 when it failed.
 */
public final class DataRequester extends EventSource
{
    private static DataRequester instance;

    private String pendingUrl;

    /** URL and bytes of the last completed download, read by decodeAvatar. */
    private String loadedUrl;
    private byte[] loadedData;

    public static DataRequester getInstance()
    {
        if (instance == null)
        {
            instance = new DataRequester();
        }
        return instance;
    }

    public final void requestAvatar(String url)
    {
        // Only the latest URL is kept; events report whichever URL was requested last.
        pendingUrl = url;
        CacheRequest request = CacheRequest.createGet(url, null, 0);
        ApiRequest task = Platform.createHttpTask(request, new PurchaseListener());
        // This object receives the task's events in notify.
        task.addListener(this);
        task.execute();
    }

    /**
     * Decodes the downloaded picture of url; null when url is not the last download or its bytes
     * do not decode. Must run on the game thread, since it creates a texture.
     */
    public final PooledQuad decodeAvatar(String url)
    {
        byte[] data = loadedData;
        if (data == null || !Platform.equalsSafe(url, loadedUrl))
        {
            return null;
        }
        // Cleared once handed out, so a second decode of the same URL returns null and the bytes
        // can be collected.
        loadedUrl = null;
        loadedData = null;
        return Platform.decodeTexture(data, 0, data.length);
    }

    // HttpTask events: 3 = loaded (HTTP 200 or a cache hit), 1 = failed, 2 = cancelled.
    @Override
    public final void notify(int id, Object source, Object data)
    {
        ApiRequest task = (ApiRequest)source;
        String url = pendingUrl;
        // Any event other than 3, cancel included, reaches listeners as a failure (1).
        if (id == 3)
        {
            loadedUrl = url;
            loadedData = task.getBuffer().getBody();
            notifyListeners(2, url);
        }
        else
        {
            notifyListeners(1, url);
        }
    }
}
