/*
 * Runs login in a web dialog. startLogin opens a DialogHost on the OAuth dialog URL with this
 * handler as its listener, and notify reacts to the dialog's events. Event 5 checks each URL the
 * dialog is about to load: it blocks fbconnect URLs and turns the success and cancel redirects
 * into session callbacks. Events 3 and 6 dismiss the dialog and report an error or a cancel, and
 * event 4 puts the given URL into the dialog title.
 */
package net.brinevio.everlands;

import mojo.DialogConfig;
import mojo.DialogHost;
import mojo.Platform;
import mojo.UrlOverride;

public final class OAuthLoginHandler extends LoginHandler {

    /**
     * Shared by all instances and rewritten on each startLogin, with keys and values alternating;
     * at most 10 of its strings are used.
     */
    private static final String[] params = new String[32];
    private DialogConfig dialogOptions;

    private DialogHost webView;

    public OAuthLoginHandler() {
        // set-up web view dialog
        dialogOptions = new DialogConfig();
        dialogOptions.enableTitle(true);
        dialogOptions.resetBackgroundColor(0);
        dialogOptions.resetTitleColor(0xFFFFFFFF);
        dialogOptions.setIconPath("ui/close.png");
    }

    @Override
    public final void stop() {
        Platform.setCookie("http://login.facebook.com");
    }

    /**
     * index counts strings, so halving it gives the pair count. With a scope there are 10
     * strings, giving 5 pairs.
     */
    @Override
    public final void startLogin(String scope) {
        // build url
        int index = 0;
        params[index++] = "client_id";
        params[index++] = session.appId;
        params[index++] = "redirect_uri";
        params[index++] = "fbconnect://success";
        params[index++] = "type";
        params[index++] = "user_agent";
        params[index++] = "display";
        params[index++] = "touch";
        if (scope != null) {
            params[index++] = "scope";
            params[index++] = scope;
        }
        // display web page
        webView = Platform.showWebDialog(dialogOptions);
        webView.addListener(this);
        CacheRequest request = CacheRequest.createGet("https://www.facebook.com/dialog/oauth", params, index / 2);
        webView.loadUrl(request.getUrl());
    }

    @Override
    public final void notify(int eventId, Object sender, Object param) {
        switch (eventId) {
            case 4: {
                String url = (String)param;
                ((DialogHost)sender).setTitle(url);
                break;
            }

            case 3: {
                DialogHost webView = (DialogHost)sender;
                String error = (String)param;
                webView.dismiss();
                session.notifyError(error);
                break;
            }

            case 5: {
                UrlOverride override = (UrlOverride)param;
                DialogHost webView = (DialogHost)sender;
                String url = override.url;
                // allowLoad starts false, and only a URL that does not start with fbconnect sets
                // it to true. The success and cancel redirects, and every other fbconnect URL, are
                // therefore never loaded.
                boolean allowLoad = false;
                boolean loginSuccess = url.startsWith("fbconnect://success");
                if (loginSuccess) {
                    webView.stopLoading();
                    webView.dismiss();
                    // The text after the last '?' is preferred; when there is none, the text after
                    // the last '#' is used instead.
                    int pos = url.lastIndexOf('?');
                    if (pos == -1) {
                        pos = url.lastIndexOf('#');
                    }
                    if (pos != -1) {
                        url = url.substring(pos + 1);
                        // decode URL-encoded arguments
                        url = UrlUtil.urlDecode(url);
                        // retrieve result
                        String error = UrlUtil.findQueryValue(url, "error");
                        // Either an error key or an error_type key counts as failure, and its
                        // value is passed to notifyError.
                        if (error == null) {
                            error = UrlUtil.findQueryValue(url, "error_type");
                        }
                        if (error != null) {
                            session.notifyError(error);
                        } else {
                            String token = UrlUtil.findQueryValue(url, "access_token");
                            long expiry = 0;
                            String expiresIn = UrlUtil.findQueryValue(url, "expires_in");
                            if (expiresIn != null && !"0".equals(expiresIn)) {
                                // expires_in is in seconds, and 300 seconds are subtracted before
                                // converting to milliseconds, so 3600 gives an expiry 3,300,000 ms
                                // from now. An absent or "0" value leaves expiry at 0, and a
                                // non-numeric value makes parseInt throw.
                                expiry = (Integer.parseInt(expiresIn) - 300) * 1000L + Platform.getTimeMillis();
                            }
                            if (token != null) {
                                session.notifySuccess(token, expiry);
                            } else {
                                // With neither a token nor an error, the decoded query text itself
                                // is reported as the error.
                                session.notifyError(url);
                            }
                        }
                    }
                } else if (url.startsWith("fbconnect:cancel")
                        || url.startsWith("fbconnect://cancel")) {
                    webView.stopLoading();
                    webView.dismiss();
                    session.notifyCancel();
                } else if (!url.startsWith("fbconnect")) {
                    allowLoad = true;
                }
                override.allowLoad = allowLoad;
                break;
            }

            case 6: {
                DialogHost webView = (DialogHost)sender;
                webView.dismiss();
                session.notifyCancel();
                break;
            }
        }
    }
}
