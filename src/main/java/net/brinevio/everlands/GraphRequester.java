/*
 * Sends Graph calls for a FacebookSession and hands the outcome back to it. sendRequest flattens
 * the format, the token and the caller's pairs into one key/value array, then starts a GET or POST
 * HTTP task with this object as listener. The inherited notify routes completion to onSuccess or
 * onFailure, which read the response buffer and call the session.
 */
package net.brinevio.everlands;

import mojo.Platform;

// single-piped manager of graph requests
final class GraphRequester extends ApiCallback {
    /**
     * Shared by all instances and overwritten on every call; keys and values alternate. With a
     * token present, at most 30 extra pairs fit in its 64 slots.
     */
    private static final String[] params = new String[64];

    private FacebookSession session;
    private PurchaseListener buffer;

    public GraphRequester(FacebookSession session) {
        this.buffer = new PurchaseListener();
        this.session = session;
    }

    public final void sendRequest(String path, String method, String[] extraParams, int extraParamCount) {
        int index = 0;

        // request format and authentication token
        params[index++] = "format";
        params[index++] = "json";
        if (session.accessToken != null) {
            params[index++] = "access_token";
            params[index++] = session.accessToken;
        }
        // extra params
        for (int i = 0; i < extraParamCount; i++) {
            params[index++] = extraParams[i * 2 + 0];
            params[index++] = extraParams[i * 2 + 1];
        }
        CacheRequest request;
        // System property everlands.graph points the Graph API elsewhere (the stand-in of the launcher and tests).
        String url = System.getProperty("everlands.graph", "https://graph.facebook.com") + path;
        if ("POST".equals(method)) {
            // index counts strings, so index / 2 is the pair count; a token plus one extra pair
            // gives 8 strings and 4 pairs.
            request = CacheRequest.createPost(url, params, index / 2);
        } else {
            request = CacheRequest.createGet(url, params, index / 2);
        }
        ApiRequest asyncRequest = Platform.createHttpTask(request, buffer);
        // The listener is added before execute, so a completion event raised during execute still
        // reaches this object.
        asyncRequest.addListener(this);
        asyncRequest.execute();
    }

    @Override
    public final void onFailure(ApiRequest op) {
        String result = buffer.getText();
        // The error body is parsed as JSON. If it holds an error object with a message, that
        // message replaces the raw text, and the specific message for a rejected token also clears
        // the session token.
        Object map = UrlUtil.parseJson(result, null);
        if (map instanceof ObjectMap) {
            Object error = ((ObjectMap)map).get("error");
            if (error instanceof ObjectMap) {
                ObjectMap errorMap = (ObjectMap) error;
                errorMap.get("type");
                Object errorMessage = errorMap.get("message");
                if ("Error validating access token.".equals(errorMessage)) {
                    session.clearToken();
                }
                result = (errorMessage != null ? Platform.toStringSafe(errorMessage) : result);
            }
        }
        session.notifyGraphError(result);
    }

    @Override
    public final void onSuccess(ApiRequest op) {
        String result = buffer.getText();
        session.notifyGraphResult(result);
    }
}
