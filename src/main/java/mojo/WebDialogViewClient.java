/*
 * Turns WebView page callbacks into WebDialog listener events: 1 when a page starts, 2 when it
 * finishes, 3 with the error description, and 5 with a UrlOverride before navigation. It also
 * shows the title-bar progress bar while a page loads and hides it on finish or error. Callbacks
 * not given extra handling here fall through to the default WebViewClient behavior.
 */
package mojo;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebDialogViewClient extends WebViewClient {

    private WebDialog webDialog;

    WebDialogViewClient(WebDialog webDialog) {
        this.webDialog = webDialog;
    }

    /**
     * Returns true, telling the WebView not to load the URL, only when a listener set allowLoad to
     * false; if none does, the load goes ahead.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        final UrlOverride urlOverride;
        {
            urlOverride = new UrlOverride();
            urlOverride.url = url;
            urlOverride.allowLoad = true;
            webDialog.notifyListeners(5, urlOverride);
        }
        return !urlOverride.allowLoad;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap icon) {
        super.onPageStarted(webView, url, icon);
        final WebDialog dialog = webDialog;
        dialog.notifyListeners(1, null);
        // progressBar is created only with the title bar.
        if (dialog.progressBar != null) {
            dialog.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        final WebDialog dialog = webDialog;
        dialog.notifyListeners(2, null);
        if (dialog.progressBar != null) {
            dialog.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onReceivedError(WebView webView, int code, String description, String url) {
        // Listeners get only the description; the error code and failing URL are not passed on.
        webDialog.notifyListeners(3, description);
        if (webDialog.progressBar != null) {
            webDialog.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // Any SSL error cancels the load, so a page with a certificate problem is not shown.
        handler.cancel();
    }

    @Override
    public final void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg) {
        super.onTooManyRedirects(webView, cancelMsg, continueMsg);
    }

    @Override
    public final void onFormResubmission(WebView webView, Message dontResend, Message resend) {
        super.onFormResubmission(webView, dontResend, resend);
    }

    @Override
    public final void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(webView, handler, host, realm);
    }

}
