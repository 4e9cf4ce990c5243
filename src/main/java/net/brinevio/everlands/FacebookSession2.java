/*
 * Manages a player's session with a score server and an optional Facebook link, and reports each
 * outcome to listeners as a numbered event. Public calls fill the shared requestParams array with
 * key/value pairs and go through sendRequest, which signs the request and tags its HTTP task with
 * a kind number. notify later receives that task and uses the kind to parse the reply. Failure and
 * success codes come in pairs: the failure code is odd and success is one higher. Facebook client
 * callbacks move loginState from 1 through 2 to 3, ending in a server request that links the
 * account, and saveState and restoreState persist tokens, pending scores and the link.
 */
package net.brinevio.everlands;

import mojo.EventSource;
import mojo.NumberUtils;
import mojo.Platform;
import mojo.SceneManager;
import mojo.Utf8StringBuilder;

public final class FacebookSession2 extends EventSource
{
    public static FacebookSession2 instance;

    /**
     * Scratch buffer shared by every request builder. Entries alternate key and value, so 20 slots
     * fit ten pairs, and each call overwrites what the previous one left.
     */
    private static final String[] requestParams = new String[20];

    // Highest actual scores.
    private static int[] bestScores = new int[4];

    // Unuploaded scores (missed a communication).
    private static int[] pendingScores = new int[4];

    private String projectKey;

    private String productId;

    private String distributionId;

    private String versionId;

    /**
     * Build identity made from product, distribution and version. A saved token is kept only if
     * the signature it was saved with matches this one.
     */
    private String signature;

    private String savedSignature;

    private String accessToken;

    private long tokenExpiry;

    private String userId;

    private String userName;

    private String userLocation;

    /**
     * Time in milliseconds of the last markSynced call. News items at or before this time are
     * flagged as seen.
     */
    private long lastSync;

    private String agentName;

    /**
     * Set while a login request is in flight, so repeated login calls send nothing. It is cleared
     * on the reply, whether it succeeds or fails.
     */
    private boolean loginPending;

    /**
     * Arguments of the latest request. Replies are verified against this map, so it must still
     * hold the matching request's arguments when the reply arrives.
     */
    private ObjectMap requestArgs = new ObjectMap();

    /**
     * Mode and score of the submission in flight. They are applied to bestScores and pendingScores
     * when the submission succeeds.
     */
    private int leaderboardMode;

    private int leaderboardScore;

    private DataStore client;

    private String facebookUid;

    private String displayName;

    private String firstName;

    /**
     * 0 means no Facebook link, 1 means Facebook login is done and the profile is awaited, 2 means
     * the link request was sent to the server, and 3 means linked. Only state 3 carries Facebook
     * data through saveState.
     */
    private int loginState;

    /**
     * The Facebook token that the cached profile belongs to. A different token at login discards
     * facebookUid, so the profile is fetched again.
     */
    private String lastToken;

    public FacebookSession2(String projectKey, String productId, 
        String distributionId, String versionId)
    {
        // instance always points at the most recently constructed session.
        instance = this;
        RequestSigner.initKeys();

        this.projectKey = projectKey;
        this.productId = productId;
        this.distributionId = distributionId;
        this.versionId = versionId;
        // For example, product "p", distribution "d" and version "3" give "p-d-3".
        this.signature = productId + '-' + distributionId + '-' + versionId;

        client = Platform.createFacebookClient("YOUR_FACEBOOK_APP_ID");
        client.addListener(this);
    }
    
    public final void restoreState(ByteStream buffer)
    {
        // A null buffer leaves every field at its current value.
        if (buffer == null) return;

        try
        {
            int version = buffer.readByte();

            int pendingCount = buffer.readShort();
            buffer.readInts(pendingScores, 0, pendingCount);

            savedSignature = buffer.readString();
            accessToken = buffer.readString();
            tokenExpiry = buffer.readLong();
            // A token saved under a different product, distribution or version is dropped, which
            // forces a fresh login.
            if (!Platform.equalsSafe(signature, savedSignature))
            {
                accessToken = null;
                tokenExpiry = 0;
            }

            userId = buffer.readString();
            userName = buffer.readString();
            // Version 0 data has no location field; saveState writes version 1.
            if (version > 0) userLocation = buffer.readString();

            lastSync = buffer.readLong();

            loginState = buffer.readByte();
            // Only a completed link restores Facebook data. States 1 and 2 were still in progress,
            // so they fall back to 0.
            if (loginState == 3)
            {
                facebookUid = buffer.readString();
                displayName = buffer.readString();
                firstName = buffer.readString();

                client.restore(buffer);
                // Keeps lastToken in step with the restored client, so the next login success
                // discards the cached profile only if the token has changed.
                lastToken = client.getAccessToken();
            }
            else
            {
                loginState = 0;
            }
        }
        catch (Exception ex)
        {
            // Restore default state.
            savedSignature = null;
            // A read error resets the session and link fields and logs the client out, so a
            // corrupt buffer leaves the player logged out rather than half restored.
            accessToken = null;
            tokenExpiry = 0;

            userId = null;
            userName = null;
            userLocation = null;

            lastSync = 0;

            loginState = 0;
            facebookUid = null;
            displayName = null;
            firstName = null;
            lastToken = null;

            if (client != null) client.logout();
        }
    }

    public final void saveState(ByteStream buffer)
    {
        // Fields are written in the exact order restoreState reads them.
        buffer.writeByte(1); // Version.

        buffer.writeInts(pendingScores);

        buffer.writeString(savedSignature);
        buffer.writeString(accessToken);
        buffer.writeLong(tokenExpiry);

        buffer.writeString(userId);
        buffer.writeString(userName);
        buffer.writeString(userLocation);

        buffer.writeLong(lastSync);

        buffer.writeByte(loginState);
        // Facebook fields and client state follow only when the account is linked, mirroring
        // restoreState.
        if (loginState == 3)
        {
            buffer.writeString(facebookUid);
            buffer.writeString(displayName);
            buffer.writeString(firstName);

            client.save(buffer);
        }
    }

    @Override
    public final void notify(int id, Object source, Object data)
    {
        // Facebook client callbacks are handled here; every other source is an HTTP task created
        // by sendRequest.
        if (source == client)
        {
            switch (id)
            {
                case FacebookSession.CALLBACK_LOGIN_ERROR:
                case FacebookSession.CALLBACK_LOGIN_CANCELLED:
                    // Both failure and cancellation report 13, the Facebook link failure code.
                    notifyListeners(13, "Facebook login failed");
                    break;

                case FacebookSession.CALLBACK_LOGIN_SUCCESS:
                {
                    loginState = 1;
                    // Check if we already have user data.
                    String token = client.getAccessToken();
                    // A new token may belong to another account, so the cached profile is
                    // invalidated.
                    if (!Platform.equalsSafe(token, lastToken))
                    {
                        facebookUid = null;
                        lastToken = token;
                    }
                    if (facebookUid == null || facebookUid.length() == 0)
                    {
                        // We still need to fetch user data.
                        client.request("/me", "GET", null, 0);
                        // Return here to wait for the data.
                        break;
                    }
                    // Fall to post request.
                    loginState = 2;
                    // The profile is already known, so the /me request is skipped and the link
                    // request goes out at once.
                    postFacebookLogin();
                    break;
                }

                case FacebookSession.CALLBACK_GRAPH_ERROR:
                    notifyLoginError();
                    break;

                case FacebookSession.CALLBACK_GRAPH_RESULT:
                {
                    ObjectMap profile = UrlUtil.parseJsonObject((String)data);
                    if (profile == null)
                    {
                        notifyLoginError();
                        break;
                    }

                    // In state 1 the result is the /me profile. In any other state it comes from
                    // another graph request, such as publishFeed, which requires state 3, and is
                    // reported as 16.
                    if (loginState == 1)
                    {
                        // Store user data.
                        facebookUid = UrlUtil.getJsonString(profile, "id", null);
                        displayName = UrlUtil.getJsonString(profile, "name", null);
                        firstName = UrlUtil.getJsonString(profile, "first_name", null);
                        if (facebookUid == null || 
                            displayName == null ||
                            firstName == null)
                        {
                            // An incomplete profile ends the link attempt with 13, and loginState
                            // stays at 1.
                            notifyListeners(13, null);
                            break;
                        }
                        // Do login request.
                        loginState = 2;
                        postFacebookLogin();
                        break;
                    }

                    // No user data request pending.
                    notifyListeners(16, null);
                    break;
                }

                default:
                    break;
            }
            return;
        }

        // Task ids 1 and 2 signal failure and 3 signals success; the task status holds the kind
        // that sendRequest set.
        switch (id)
        {
            case 1:
            case 2:
                // Request failed, report the error of the request's state.
                switch (((ApiRequest)source).getStatus())
                {
                    case 1:
                        // Clearing the flag lets login be retried after a failed request.
                        loginPending = false;
                        notifyListeners(1, null);
                        break;
                    case 2:
                        notifyListeners(11, null);
                        break;
                    case 3:
                        notifyListeners(7, null);
                        break;
                    case 4:
                        notifyListeners(9, null);
                        break;
                    case 5:
                        notifyListeners(3, null);
                        break;
                    case 6:
                        notifyListeners(5, null);
                        break;
                    case 7:
                        notifyListeners(13, null);
                        break;
                    case 8:
                        notifyListeners(17, null);
                        break;
                    case 9:
                        notifyListeners(19, null);
                        break;
                    default:
                        break;
                }
                break;

            case 3:
            {
                ApiRequest request = (ApiRequest)source;
                int status = request.getStatus();
                PurchaseListener buffer = request.getBuffer();
                switch (status)
                {
                    ////////////////////////////////// Login

                    case 1:
                    {
                        loginPending = false;
                        String json = buffer.getText();
                        // The reply must pass verification against the arguments that were sent;
                        // an unverified profile reports failure 1.
                        ObjectMap profile = RequestSigner.verifyResponse(requestArgs, json);
                        if (profile == null)
                        {
                            notifyListeners(1, null);
                            break;
                        }
                        accessToken = UrlUtil.getJsonString(profile, "session", null);
                        userId = UrlUtil.getJsonString(profile, "id", null);
                        userName = UrlUtil.getJsonString(profile, "name", null);
                        userLocation = UrlUtil.getJsonString(profile, "location", null);
                        // Only the session token and the name are required; id and location may be
                        // absent.
                        if (accessToken == null || userName == null)
                        {
                            notifyListeners(1, null);
                            break;
                        }
                        // Recording the current signature lets restoreState keep this token across
                        // restarts of the same build.
                        savedSignature = signature;
                        notifyListeners(2, null);
                        break;
                    }

                    ////////////////////////////////// Agent update

                    case 2:
                    {
                        // The server accepted the name, so agentName, which was stored when the
                        // request was sent, becomes the displayed name.
                        userName = agentName;
                        notifyListeners(12, null);
                        break;
                    }

                    ////////////////////////////////// News

                    case 3:
                    {
                        String json = buffer.getText();
                        ObjectList news = UrlUtil.parseJsonArray(json);
                        if (news == null)
                        {
                            notifyListeners(7, null);
                            break;
                        }
                        long now = Platform.getTimeMillis();
                        ScoreEntry[] array = new ScoreEntry[news.getSize()];
                        for (int i = 0; i < array.length; i++)
                        {
                            ObjectMap item = (ObjectMap)news.get(i);
                            ScoreEntry entry = new ScoreEntry();
                            array[i] = entry;
                            int age = UrlUtil.getJsonInt(item, "time", 0);
                            // "time" is an age in seconds. For example, age 120 with now at
                            // 1,000,000 ms gives a timestamp of 880,000.
                            entry.timestamp = now - 1000L * age;
                            entry.link = UrlUtil.getJsonString(item, "link", null);
                            entry.title = UrlUtil.getJsonString(item, "title", null);
                            entry.message = UrlUtil.getJsonString(item, "message", null);
                            entry.pictureUrl = UrlUtil.getJsonString(item, "picture", null);
                            // Items no newer than lastSync count as already seen.
                            entry.seen = entry.timestamp <= lastSync;
                        }
                        notifyListeners(8, array);
                        break;
                    }

                    ////////////////////////////////// Product

                    case 4:
                    {
                        String json = buffer.getText();
                        ObjectMap profile = RequestSigner.verifyResponse(requestArgs, json);
                        String productKey = UrlUtil.getJsonString(profile, "product", null);
                        if (productKey == null)
                        {
                            notifyListeners(9, null);
                            break;
                        }
                        // The product key must be known to AccountRegistry, or failure 9 is
                        // reported.
                        AccountEntry conf = AccountRegistry.instance.find(productKey);
                        if (conf == null)
                        {
                            notifyListeners(9, null);
                            break;
                        }

                        // Queue a purchase record for the restored product.
                        EmptyEntity billing = new EmptyEntity();
                        String identifier = conf.alias;
                        Platform.getTimeMillis();
                        String purchaseIdentifier = conf.alias;
                        EmptyEntity[] purchases = { billing };
                        Platform.prepareBilling();
                        DeferredCall.post(null, 5, purchases);
                        // Success event 10 carries the product title.
                        notifyListeners(10, conf.title);
                        break;
                    }

                    ////////////////////////////////// Leaderboard submit

                    case 5:
                        // The best score only ever rises. Clearing the pending score makes
                        // hasScore false for this mode until updateBestScore records a new best.
                        bestScores[leaderboardMode] = Math.max(bestScores[leaderboardMode], leaderboardScore);
                        pendingScores[leaderboardMode] = 0;
                        notifyListeners(4, null);
                        break;

                    ////////////////////////////////// Leaderboard fetch

                    case 6:
                    {
                        String json = buffer.getText();
                        ObjectList scores = UrlUtil.parseJsonArray(json);
                        if (scores == null)
                        {
                            notifyListeners(5, null);
                            break;
                        }
                        MenuItem[] items = new MenuItem[scores.getSize()];
                        for (int i = 0; i < items.length; i++)
                        {
                            ObjectMap item = (ObjectMap)scores.get(i);
                            boolean me = UrlUtil.getJsonInt(item, "me", 0) != 0;
                            int time = UrlUtil.getJsonInt(item, "time", 0);
                            // A missing rank defaults to -1.
                            int rank = UrlUtil.getJsonInt(item, "rank", -1);
                            int score = UrlUtil.getJsonInt(item, "score", 0);
                            String login = UrlUtil.getJsonString(item, "name", null);
                            MenuItem mi = new MenuItem();
                            mi.highlighted = me;
                            // The row flagged "me" refreshes the cached name from the server.
                            if (me) userName = login;
                            mi.time = time;
                            mi.rank = rank;
                            mi.points = score;
                            mi.detail = login;
                            items[i] = mi;
                        }
                        notifyListeners(6, items);
                        break;
                    }

                    ////////////////////////////////// Facebook login

                    case 7:
                    {
                        // The server has linked the account, and only this state is written by
                        // saveState together with the Facebook data.
                        loginState = 3;
                        notifyListeners(14, null);
                        break;
                    }

                    ////////////////////////////////// Facebook friends scores

                    case 8:
                    {
                        String json = buffer.getText();
                        ObjectList friends = UrlUtil.parseJsonArray(json);
                        if (friends == null)
                        {
                            notifyListeners(17, null);
                            break;
                        }
                        MenuItem[] array = parseFriends(friends);
                        notifyListeners(18, array);
                        break;
                    }

                    ////////////////////////////////// Facebook friends top list

                    case 9:
                    {
                        String json = buffer.getText();
                        ObjectList friends = UrlUtil.parseJsonArray(json);
                        if (friends == null)
                        {
                            notifyListeners(19, null);
                            break;
                        }
                        MenuItem[] array = parseFriends(friends);
                        notifyListeners(20, array);
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True for a non-empty server token whose expiry, in milliseconds as returned by
     * Platform.getTimeMillis, is zero or still in the future.
     */
    public final boolean isLoggedIn()
    {
        // A zero expiry means the session does not expire.
        return (accessToken != null && accessToken.length() > 0) &&
            (tokenExpiry == 0 || Platform.getTimeMillis() < tokenExpiry);
    }

    public final void login()
    {
        // Already logged in, so success 2 is sent without a request.
        if (isLoggedIn())
        {
            notifyListeners(2, null);
            return;
        }
        if (loginPending) return;

        String udid = Platform.getUdid();
        String model = Platform.getDeviceModel();
        String system = Platform.getOsVersion();
        String lang = SceneManager.getLanguage();

        requestParams[0] = "project";
        requestParams[1] = projectKey;
        requestParams[2] = "product";
        requestParams[3] = productId;
        requestParams[4] = "distribution";
        requestParams[5] = distributionId;
        requestParams[6] = "version";
        requestParams[7] = versionId;
        requestParams[8] = "language";
        requestParams[9] = lang;
        requestParams[10] = "udid";
        requestParams[11] = udid;
        requestParams[12] = "model";
        requestParams[13] = model;
        requestParams[14] = "system";
        requestParams[15] = system;

        loginPending = true;
        // Clearing the token keeps the old session out of this request, because sendRequest adds
        // it only when non-empty. It also makes isLoggedIn false until the reply arrives.
        accessToken = null;

        // Eight key/value pairs, filling slots 0 to 15.
        sendRequest(1, CacheRequest.METHOD_GET, "/auth/session", requestParams, 8);
    }

    public final String getName()
    {
        return userName;
    }

    public final String getLocation()
    {
        return userLocation;
    }

    public final void updateAgentName(String name)
    {
        if (!isLoggedIn())
        {
            notifyListeners(11, null);
            return;
        }
        
        requestParams[0] = "name";
        requestParams[1] = name;
        // Kept until the reply so that the agent-update case can apply it.
        agentName = name;
        sendRequest(2, CacheRequest.METHOD_POST, "/me/agent", requestParams, 1);
    }

    /**
     * Queues a score for upload only when it beats the confirmed best for the mode, keeping the
     * highest pending value. For example, with best 500, a score of 600 sets pending to 600 and a
     * later 550 leaves it at 600. mode must be between 0 and 3.
     */
    public static void updateBestScore(int mode, int score)
    {
        if (score > bestScores[mode])
        {
            pendingScores[mode] = Math.max(pendingScores[mode], score);
        }
    }

    public static boolean hasScore(int mode)
    {
        return pendingScores[mode] > 0;
    }

    /**
     * Returns true whenever a score is pending, even when failure 3 is sent instead of a request
     * because no session exists. false means there was nothing to submit.
     */
    public final boolean submitScore(int mode)
    {
        int score = pendingScores[mode];
        if (score <= 0) return false;
        if (!isLoggedIn())
        {
            notifyListeners(3, null);
        }
        else
        {
            requestParams[0] = "mode";
            requestParams[1] = String.valueOf(mode);
            requestParams[2] = "value";
            requestParams[3] = String.valueOf(score);
            // Adjust leaderboard parameters.
            leaderboardMode = mode;
            leaderboardScore = score;
            sendRequest(5, CacheRequest.METHOD_POST, "/me/leaderboard", requestParams, 2);
        }
        return true;
    }

    public final void fetchLeaderboard(int mode, int scope, int entries)
    {
        if (!isLoggedIn())
        {
            notifyListeners(5, null);
            return;
        }

        // Optional pairs are added only when needed, so index/2 is the pair count. For example,
        // mode 2, entries 5 and scope 1 send mode and scope with a count of 2. A limit is sent
        // only above 10 entries.
        int index = 0;
        if (mode > 0)
        {
            requestParams[index++] = "mode";
            requestParams[index++] = String.valueOf(mode);
        }
        if (entries > 10)
        {
            requestParams[index++] = "limit";
            requestParams[index++] = String.valueOf(entries);
        }
        requestParams[index++] = "scope";
        requestParams[index++] = String.valueOf(scope);
        sendRequest(6, CacheRequest.METHOD_GET, "/me/leaderboard", 
            requestParams, index / 2);
    }

    public final long getLastSync()
    {
        return lastSync;
    }

    public final void markSynced()
    {
        lastSync = Platform.getTimeMillis();
    }

    public final void fetchNews()
    {
        if (!isLoggedIn())
        {
            notifyListeners(7, null);
            return;
        }
        // A count of 0 sends only the session token.
        sendRequest(3, CacheRequest.METHOD_GET, "/me/news", requestParams, 0);
    }

    public final void loadFriendsData(String locale)
    {
        if (!isLoggedIn())
        {
            notifyListeners(9, null);
            return;
        }
        
        Platform.prepareBilling();
        AccountRegistry config = AccountRegistry.instance;
        notifyListeners(9, null);
    }

    public final String getDisplayName()
    {
        return displayName;
    }

    public final String getFirstName()
    {
        return firstName;
    }

    /**
     * The linked state alone is not enough; the client must also still be logged in.
     */
    public final boolean hasPublishPermission()
    {
        return loginState == 3 && client.isLoggedIn();
    }

    public final void requestPublishPermission()
    {
        if (!isLoggedIn())
        {
            notifyListeners(13, null);
            return;
        }

        if (hasPublishPermission())
        {
            notifyListeners(14, null);
        }
        else
        {
            // Resetting the state makes the login success callback refetch or reuse the profile,
            // then finish with the link request and event 14.
            loginState = 0;
            client.login("publish_stream,offline_access");
        }
    }

    /**
     * Clears only the Facebook link. The server token stays, so isLoggedIn is unaffected.
     */
    public final void logout()
    {
        loginState = 0;
        facebookUid = null;
        displayName = null;
        firstName = null;
        lastToken = null;
        client.logout();
    }

    /**
     * Before linking completes, a graph error counts as link failure 13; once linked, it counts as
     * publish failure 15.
     */
    private void notifyLoginError()
    {
        if (loginState < 3)
        {
            notifyListeners(13, null);
        }
        else
        {
            notifyListeners(15, null);
        }
    }

    private void postFacebookLogin()
    {
        // The link request needs the server session.
        if (!isLoggedIn())
        {
            notifyListeners(13, null);
            return;
        }

        requestParams[0] = "facebook";
        requestParams[1] = facebookUid;
        sendRequest(7, CacheRequest.METHOD_POST, "/me/agent", requestParams, 1);
    }

    public final void publishFeed(String facebookId, 
        String message, String link, String linkName, String linkCaption, 
        String linkDescription, String picture, String actions)
    {
        if (!hasPublishPermission())
        {
            notifyListeners(15, null);
            return;
        }

        // Null arguments are left out; with all seven present, 14 of the 20 slots are used.
        int index = 0;
        if (message != null)
        {
            requestParams[index++] = "message";
            requestParams[index++] = message;
        }
        if (link != null)
        {
            requestParams[index++] = "link";
            requestParams[index++] = link;
        }
        if (linkName != null)
        {
            requestParams[index++] = "name";
            requestParams[index++] = linkName;
        }
        if (linkCaption != null)
        {
            requestParams[index++] = "caption";
            requestParams[index++] = linkCaption;
        }
        if (linkDescription != null)
        {
            requestParams[index++] = "description";
            requestParams[index++] = linkDescription;
        }
        if (picture != null)
        {
            requestParams[index++] = "picture";
            requestParams[index++] = picture;
        }
        if (actions != null)
        {
            requestParams[index++] = "actions";
            requestParams[index++] = actions;
        }
        String url = "/" + facebookId + "/feed";
        // Sent through the Facebook client, so the reply comes back as a graph callback rather
        // than an HTTP task.
        client.request(url, "POST", requestParams, index / 2);
    }

    public final void fetchFriends(int mode)
    {
        int index = 0;
        if (mode > 0)
        {
            requestParams[index++] = "mode";
            requestParams[index++] = String.valueOf(mode);
        }
        sendRequest(8, CacheRequest.METHOD_GET, "/me/friends", 
            requestParams, index / 2);
    }

    public final void fetchFilteredFriends(int mode, int scope)
    {
        int index = 0;
        if (mode > 0)
        {
            requestParams[index++] = "mode";
            requestParams[index++] = String.valueOf(mode);
        }
        requestParams[index++] = "scope";
        requestParams[index++] = String.valueOf(scope);
        requestParams[index++] = "filter";
        // Adds a fixed filter pair, so this call shares the friends path with fetchFriends but is
        // parsed under kind 9.
        requestParams[index++] = "top10";
        sendRequest(9, CacheRequest.METHOD_GET, "/me/friends", 
            requestParams, index / 2);
    }

    /**
     * Builds rows from a friends reply. rank is the row's position in the reply, not a server
     * rank, and the row whose uid matches facebookUid is highlighted.
     */
    private MenuItem[] parseFriends(ObjectList friends)
    {
        MenuItem[] array = new MenuItem[friends.getSize()];
        for (int i = 0; i < array.length; i++)
        {
            ObjectMap item = (ObjectMap)friends.get(i);
            String uid = UrlUtil.getJsonString(item, "uid", null);
            String name = UrlUtil.getJsonString(item, "name", null);
            int time = UrlUtil.getJsonInt(item, "time", 0);
            int score = UrlUtil.getJsonInt(item, "score", 0);
            MenuItem mi = new MenuItem();
            if (Platform.equalsSafe(facebookUid, uid))
                mi.highlighted = true;
            mi.userId = uid;
            mi.time = time;
            mi.rank = i; // index of page item
            mi.points = score;
            mi.detail = name;
            array[i] = mi;
        }
        return array;
    }

    private void sendRequest(int kind, int method, String path, String[] params, int count)
    {
        // Cleared on each call, so the map holds only this request's arguments plus the session
        // token.
        requestArgs.clear();
        for (int i = 0; i < count; i++)
        {
            String key = params[i * 2 + 0];
            String value = params[i * 2 + 1];
            requestArgs.put(key, value);
        }
        if (accessToken != null && accessToken.length() > 0)
        {
            requestArgs.put("session", accessToken);
        }
        // The base URL comes from the everlands.scores system property when it is set.
        CacheRequest request = RequestSigner.signRequest(method, System.getProperty("everlands.scores", "https://scores.example") + path, requestArgs);
        PurchaseListener response = new PurchaseListener();
        ApiRequest task = Platform.createHttpTask(request, response);
        // Communicate to listener via state.
        task.setStatus(kind);
        task.addListener(this);
        task.execute();
    }

    /**
     * Formats elapsed time as an optional name and a space, then "Xd Yh ago" or "Zm ago". Minutes
     * appear only when the hour part is 0. For example, 90061 seconds give "1d 1h ago", 3599 give
     * "59m ago", and negative values clamp to 0, giving "0m ago".
     */
    public static String formatTimeAgo(String name, int seconds)
    {
        seconds = Math.max(seconds, 0);
        int minutes = (seconds / 60) % 60;
        int hours = (seconds / 3600) % 24;
        int days = seconds / 86400;
        Utf8StringBuilder buffer = new Utf8StringBuilder();
        if (name != null)
        {
            buffer.appendObject(name);
            buffer.appendChar(' ');
        }
        if (days > 0)
        {
            NumberUtils.appendInt(buffer, days);
            buffer.appendObject("d ");
        }
        if (hours > 0)
        {
            NumberUtils.appendInt(buffer, hours);
            buffer.appendObject("h ");
        }
        else
        {
            NumberUtils.appendInt(buffer, minutes);
            buffer.appendObject("m ");
        }
        buffer.appendObject("ago");
        return buffer.toString();
    }
}
