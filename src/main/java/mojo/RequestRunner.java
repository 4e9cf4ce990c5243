/*
 * A Facebook session that accepts login and logout requests from any thread and performs them on
 * the activity's UI thread. Requests set bits in pendingFlags. run takes and clears those bits
 * under the lock, then handles login before logout. Client callbacks are forwarded to the
 * session's notifyCancel, notifyError and notifySuccess.
 */
package mojo;

import android.os.Bundle;

import net.brinevio.everlands.FacebookClient;
import net.brinevio.everlands.FacebookError;
import net.brinevio.everlands.FacebookListener;
import net.brinevio.everlands.FacebookSession;
import net.brinevio.everlands.ParseException;
import net.brinevio.everlands.Tokenizer;

public final class RequestRunner extends FacebookSession 
                                    implements Runnable, FacebookListener {
    static FacebookClient client;
    private boolean verified;
    // 1: peticio pendent, 2: cancel·lacio pendent
    private volatile int pendingFlags;
    private String pendingArgs;

    /**
     * Replaces the static client shared by all instances. Also sets verified, true only when
     * Platform.signatureHash equals the constant; run uses it to choose between two values for
     * authorize's third argument.
     */
    public RequestRunner(String apiId) {
        super(apiId);

        // Crear el client de Facebook.
        client = new FacebookClient(apiId);
        
        // Comprovar el hash de la signatura
        verified = "719ed6613f886cd052eb298dac3d80be".equals(Platform.signatureHash);
    }

    @Override
    public final void login(String args) {
        // run reads pendingArgs later, so a second login made before it runs uses the newer args.
        pendingArgs = args;
        schedule(1);
    }
    
    @Override
    public final void logout() {
        schedule(2);
    }
    
    private void schedule(int flag) {
        boolean dispatch;
        synchronized (this) {
            // The runnable is posted only when no bit was pending, so all requests made before run
            // executes share a single run.
            dispatch = (pendingFlags == 0);
            pendingFlags |= flag;
        }
        if (dispatch) {
            Platform.activity.runOnUiThread(this);
        }
    }
    
    @Override
    public final void run() {
        int flags;
        synchronized (this) {
            flags = pendingFlags;
            pendingFlags = 0;
        }
        if ((flags & 1) != 0) {
            int secure = verified ? 32665 : -1;

            String args = pendingArgs;
            // The comma-separated args become the permission array passed to authorize.
            Tokenizer tokenizer = new Tokenizer(args, ",");
            int count = tokenizer.countTokens();
            String[] perms = new String[count];
            for (int i = 0; i < count; ++i) {
                perms[i] = tokenizer.nextToken();
            }
            client.authorize(Platform.activity, perms, secure, this);
        }
        if ((flags & 2) != 0) {
            // Logout clears the cookie, sets the client's expiry to 1 and drops the session token.
            Platform.setCookie(null);
            client.setExpiry(1L);
            clearToken();
        }
    }

    // Callbacks
    @Override
    public final void onCancel () {
        notifyCancel();
    }

    @Override
    public final void onError (ParseException e) {
        notifyError(e.getMessage());
    }

    @Override
    public final void onFacebookError (FacebookError error) {
        notifyError(error.getMessage());
    }

    @Override
    public final void onComplete(Bundle params) {
        notifySuccess(client.getToken(), client.getExpiry());
    }
}
