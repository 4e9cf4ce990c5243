/*
 * Base for login flows: holds the session to report to, and startLogin and stop do nothing unless
 * overridden.
 */
package net.brinevio.everlands;

import mojo.Localized;

public abstract class LoginHandler extends Localized {
    protected FacebookSession session;

    public final void setSession(FacebookSession session) {
        this.session = session;
    }

    public void startLogin(String scope) {
    }

    public void stop() {
    }
}
