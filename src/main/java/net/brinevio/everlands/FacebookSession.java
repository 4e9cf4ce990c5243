/*
 * Keeps a Facebook access token and drives two asynchronous flows. Login is delegated to an
 * OAuthLoginHandler, which reports back through notifySuccess, notifyError or notifyCancel. Graph
 * calls are delegated to a GraphRequester, which reports back through notifyGraphResult or
 * notifyGraphError and reads accessToken directly to sign requests. login, logout and request each
 * call Pools.flush first, and every notify method puts state back to idle. Login outcomes are
 * posted through DeferredCall, while Graph outcomes reach listeners at once; save and restore
 * persist the token and its expiry.
 */
package net.brinevio.everlands;

import mojo.Pools;

public class FacebookSession extends DataStore {
    // impl info
    protected String appId;
    private int state;
    private GraphRequester graphRequester;
    private LoginHandler loginHandler;
    // token info
    protected String accessToken;
    private long tokenExpiry;

    /**
     * The handler must receive this session before any login, because OAuthLoginHandler reads
     * appId from it when it builds the dialog URL.
     */
    public FacebookSession(String appId) {
        this.appId = appId;
        this.state = STATE_IDLE;
        graphRequester = new GraphRequester(this);
        loginHandler = new OAuthLoginHandler();
        loginHandler.setSession(this);
    }

    @Override
    public final String getAccessToken() {
        return accessToken;
    }

    @Override
    public final long getTokenExpiry() {
        return tokenExpiry;
    }

    protected final void clearToken() {
        accessToken = null;
        tokenExpiry = 0;
    }

    // API
    @Override
    public void login(String scope) {
        Pools.flush();
        // When isLoggedIn is true, listeners are told immediately rather than through
        // DeferredCall, and no dialog opens.
        if (isLoggedIn()) {
            this.notifyListeners(CALLBACK_ALREADY_LOGGED_IN, null);
        } else {
            this.state = STATE_LOGGING_IN;
            loginHandler.startLogin(scope);
        }
    }

    @Override
    public void logout() {
        Pools.flush();
        loginHandler.stop();
        // With the token cleared, the next Graph request goes out without an access_token
        // parameter.
        clearToken();
    }

    @Override
    public final void request(String path, String method, String[] params, int paramCount) {
        Pools.flush();
        // Stays in the sending state until notifyGraphError or notifyGraphResult returns it to
        // idle.
        this.state = STATE_SENDING_REQUEST;
        graphRequester.sendRequest(path, method, params, paramCount);
    }

    // impl

    @Override
    public final void save(ByteStream stream) {
        // The layout is one version byte, then the token string, then the expiry long; restore
        // reads them back in the same order and skips the version byte.
        int version = 0;
        stream.writeByte(version);
        stream.writeString(accessToken);
        stream.writeLong(tokenExpiry);
    }

    @Override
    public final void restore(ByteStream stream) {
        try {
            stream.readByte();
            accessToken = stream.readString();
            tokenExpiry = stream.readLong();
        } catch (Exception ex) {
            accessToken = null;
            tokenExpiry = 0;
        }
    }

    protected final void notifyError(String error) {
        this.state = STATE_IDLE;
        DeferredCall.post(this, CALLBACK_LOGIN_ERROR, error);
    }

    protected final void notifyCancel() {
        this.state = STATE_IDLE;
        DeferredCall.post(this, CALLBACK_LOGIN_CANCELLED, null);
    }

    protected final void notifySuccess(String token, long tokenExpiry) {
        this.state = STATE_IDLE;
        this.accessToken = token;
        this.tokenExpiry = tokenExpiry;
        DeferredCall.post(this, CALLBACK_LOGIN_SUCCESS, null);
    }

    protected final void notifyGraphError(String error) {
        this.state = STATE_IDLE;
        notifyListeners(CALLBACK_GRAPH_ERROR, error);
    }

    protected final void notifyGraphResult(String response) {
        this.state = STATE_IDLE;
        notifyListeners(CALLBACK_GRAPH_RESULT, response);
    }

    // login callbacks
    public static final int CALLBACK_ALREADY_LOGGED_IN = 3;
    public static final int CALLBACK_LOGIN_ERROR = 1;
    public static final int CALLBACK_LOGIN_CANCELLED = 2;
    public static final int CALLBACK_LOGIN_SUCCESS = 3;
    // graph request callbacks
    public static final int CALLBACK_GRAPH_ERROR = 7;
    public static final int CALLBACK_GRAPH_RESULT = 8;
    // session internal states
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOGGING_IN = 1;
    public static final int STATE_SENDING_REQUEST = 1;
}
