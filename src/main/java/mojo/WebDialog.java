/*
 * Shows a full-screen Android dialog with an optional title bar and a WebView, and can be driven
 * from any thread. show, dismiss, setTitle and loadUrl store their data and OR a bit into
 * pendingFlags (1 show, 2 dismiss, 4 title, 8 URL). The first bit set posts run to the UI thread,
 * which applies all pending bits in one pass, with a dismiss in the same pass winning over the
 * rest. Title and URL requests take effect only while a dialog exists, so a URL meant for a new
 * dialog must be requested before run handles the show, or after the dialog is up.
 */
package mojo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class WebDialog extends DialogHost implements Runnable {

    private DialogConfig config;
    /**
     * Bits of requests waiting for run; requestUpdate and run touch it only while holding this
     * object's lock.
     */
    private volatile int pendingFlags;

    private Dialog dialog;
    private String url;
    /**
     * Latest title from setTitle; run copies it into titleView when bit 4 is pending.
     */
    private String title;
    private TextView titleView;
    private WebView webView;
    /**
     * Stays null when the title bar is disabled; WebDialogViewClient checks for null before
     * showing or hiding it.
     */
    protected ProgressBar progressBar;

    WebDialog(DialogConfig config) {
        this.config = config;
    }

    public final void show() {
        requestUpdate(1);
    }

    @Override
    public final void dismiss() {
        requestUpdate(2);
    }

    @Override
    public final void setTitle(String title) {
        this.title = title;
        requestUpdate(4);
    }

    @Override
    public final void loadUrl(final String url) {
        this.url = url.indexOf(':') == -1 ? "file:///android_asset/" + url : url;
        requestUpdate(8);
    }

    /**
     * Stops the page being loaded; runs at once when called on the UI thread.
     */
    @Override
    public final void stopLoading() {
        Platform.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Before the first show there is no WebView, so nothing is stopped.
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        });
    }

    private void requestUpdate(int mask) {
        boolean requestUpdate;
        // Only the first pending request schedules run() on the UI thread.
        synchronized (this) {
            // Zero means no run is queued yet. For example, show sets 1 and posts run; a loadUrl
            // before run executes makes it 9 and posts nothing more.
            requestUpdate = pendingFlags == 0;
            pendingFlags |= mask;
        }
        if (requestUpdate) {
            Platform.activity.runOnUiThread(this);
        }
    }

    @Override
    public final void run() {
        int pendingFlags;
        // Taking and clearing the flags under the lock means a request arriving after this point
        // sees zero and posts a fresh run instead of being lost.
        synchronized (this) {
            pendingFlags = this.pendingFlags;
            this.pendingFlags = 0;
        }

        // Handle dismiss request.
        if ((pendingFlags & 2) != 0) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // Returning here discards any show, title or URL bits taken in the same pass.
            return;
        }

        // Handle show request.
        if ((pendingFlags & 1) != 0) {
            // A show always builds a new Dialog; one already showing is dismissed first.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new Dialog(Platform.activity, android.R.style.Theme);
            {
                final Window dialogWindow = dialog.getWindow();
                // Android requires window features to be requested before content is set, so this
                // comes ahead of setContentView further down.
                dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
                dialogWindow.setBackgroundDrawable(null);
                final int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                dialogWindow.setFlags(fullscreen, fullscreen);
            }

            Context context;
            {
                context = dialog.getContext();
                CookieSyncManager.createInstance(Platform.activity);
                // CookieManager is set to accept cookies for the pages this dialog loads.
                CookieManager.getInstance().setAcceptCookie(true);
                // The back key goes to handleBack, letting listeners or a dismiss handle it.
                dialog.setOnKeyListener(new BackKeyListener(this));
            }
            {
                final LinearLayout contentLayout = new LinearLayout(context);
                contentLayout.setOrientation(LinearLayout.VERTICAL);
                contentLayout.setBackgroundColor(config.backgroundColor);
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // The title bar, title text, progress bar and icon button exist only when
                // titleEnabled is set; otherwise the WebView fills the whole layout.
                if (config.titleEnabled) {
                    final RelativeLayout titleBar = new RelativeLayout(context);
                    titleBar.setBackgroundColor(Color.TRANSPARENT);
                    titleBar.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    contentLayout.addView(titleBar);
                    titleView = new TextView(context);
                    titleView.setBackgroundColor(Color.TRANSPARENT);
                    titleView.setTextColor(config.titleColor);
                    titleView.setPadding(0, 4, 0, 0);
                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    titleView.setGravity(Gravity.CENTER | Gravity.BOTTOM);
                    // Placeholder text until a title arrives through setTitle.
                    titleView.setText(Localizer.translate("Connecting"));
                    titleView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    titleBar.addView(titleView);
                    {
                        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
                        progressBar.setIndeterminate(true);
                        RelativeLayout.LayoutParams progressParams;
                        progressParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        progressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        // The vertical centering rule is added only when sdkVersion is above 3.
                        if (PlatformSupport.sdkVersion > 3) {
                            progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        }
                        progressBar.setLayoutParams(progressParams);
                        // Kept invisible until a page starts loading; WebDialogViewClient toggles
                        // it.
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setPadding(2, 4, 2, 4);
                        titleBar.addView(progressBar);
                    }
                    // Without an icon path there is no close button, leaving the back key as the
                    // way out.
                    if (config.iconPath != null) {
                        final BitmapDrawable iconDrawable = PlatformSupport.instance.createDrawable(
                                Platform.loadBitmap(config.iconPath));
                        final ImageButton iconButton = new ImageButton(context);
                        {
                            int hpad = iconButton.getPaddingLeft();
                            iconButton.setPadding(hpad, 4, hpad, 4);
                        }
                        iconButton.setBackgroundColor(Color.TRANSPARENT);
                        iconButton.setImageDrawable(iconDrawable);
                        iconButton.setFocusable(true);
                        // Clicking the icon goes through handleBack like the back key.
                        iconButton.setOnClickListener(new CloseClickListener(this));
                        RelativeLayout.LayoutParams iconButtonParams;
                        iconButtonParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        iconButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        if (PlatformSupport.sdkVersion > 3) {
                            iconButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        }
                        iconButton.setLayoutParams(iconButtonParams);
                        titleBar.addView(iconButton);
                    }
                }
                webView = new WebView(context);
                webView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                webView.setClickable(true);
                webView.requestFocus();
                // Page events go to WebDialogViewClient and title events to WebDialogChromeClient,
                // and both report to this object's listeners.
                webView.setWebViewClient(new WebDialogViewClient(this));
                webView.setWebChromeClient(new WebDialogChromeClient(this));
                contentLayout.addView(webView);
                final WebSettings settings = webView.getSettings();
                // JavaScript, UTF-8 default text encoding and built-in zoom are turned on for
                // every page.
                settings.setJavaScriptEnabled(true);
                settings.setDefaultTextEncodingName("UTF-8");
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                dialog.setContentView(contentLayout);
            }
            dialog.show();
        }

        // Handle conditions that are specific to the web dialog.
        if (dialog != null) {
            if ((pendingFlags & 4) != 0) {
                // titleView is null when the dialog was built without a title bar, and the title
                // is then dropped.
                if(titleView != null) {
                    titleView.setText(title);
                }
            }
            if ((pendingFlags & 8) != 0) {
                // webView is set whenever dialog is, since both are created in the show branch;
                // the URL is the latest one stored by loadUrl.
                webView.loadUrl(url);
            }
        }
    }

}
