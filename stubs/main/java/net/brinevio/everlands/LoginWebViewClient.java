package net.brinevio.everlands;

import android.webkit.WebViewClient;

/**
 * Stand-in for the old Facebook Android SDK's FbDialog.FbWebViewClient. Facebook sign-in is a
 * service not rebuilt here, so this is a plain WebViewClient; the byte argument carries nothing.
 */
final class LoginWebViewClient extends WebViewClient {

    /**
     * The dialog is ignored.
     */
    LoginWebViewClient(FacebookLoginDialog dialog, byte unused) {
    }
}
