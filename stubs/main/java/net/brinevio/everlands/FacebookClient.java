package net.brinevio.everlands;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Stand-in for the old Facebook Android SDK client (com.facebook.android.Facebook). Facebook
 * sign-in is a service not rebuilt here: authorize grants the permissions asked at once, as when
 * the player accepts them, with the stand-in account's token (TOKEN), the one that the Graph
 * stand-in of the launcher and the tests knows.
 */
public final class FacebookClient {
    /** The access token of the stand-in account. */
    public static final String TOKEN = "stand-in-account";

    private String token;
    private long expiry;

    public FacebookClient(String appId) {
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, FacebookListener listener) {
        token = TOKEN;
        // As with Facebook, offline_access gives a token that never expires (0); others last an hour.
        expiry = Arrays.asList(permissions).contains("offline_access") ? 0 : System.currentTimeMillis() + 3600000L;
        // Completes at once with an empty Bundle; Facebook's holds access_token and expires_in.
        listener.onComplete(new Bundle());
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getToken() {
        return token;
    }

    public long getExpiry() {
        return expiry;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
