package net.brinevio.everlands;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the old Facebook Android SDK client (com.facebook.android.Facebook). Facebook
 * sign-in is a service not rebuilt here: authorize never grants a sign-in and answers as
 * cancelled. Only a test's own call to setToken gives the client a token.
 */
public final class FacebookClient {
    private String token;
    private long expiry;

    public FacebookClient(String appId) {
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, FacebookListener listener) {
        listener.onCancel();
    }

    public void setToken(String token) {
        this.token = token;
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
