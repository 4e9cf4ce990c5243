/*
 * Connects WebView chrome callbacks to WebDialog; only a received page title gets extra handling,
 * and the other overrides just call the default behavior.
 */
package mojo;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebDialogChromeClient extends WebChromeClient {

    private WebDialog webDialog;

    WebDialogChromeClient(WebDialog webDialog) {
        this.webDialog = webDialog;
    }

    @Override
    public final void onCloseWindow(WebView webView) {
        super.onCloseWindow(webView);
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean dialog, boolean userGesture, Message resultMsg) {
        return super.onCreateWindow(webView, dialog, userGesture, resultMsg);
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
    }

    @Override
    public final void onReceivedIcon(WebView webView, Bitmap icon) {
        super.onReceivedIcon(webView, icon);
    }

    /**
     * A page title goes to listeners as event 4 when any are registered; otherwise it goes to
     * setTitle, which queues bit 4 so that run puts it in the title bar.
     */
    @Override
    public final void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
        final DialogHost dialog = webDialog;
        if (dialog.hasListeners()) {
            dialog.notifyListeners(4, title);
        } else {
            dialog.setTitle(title);
        }
    }

}
