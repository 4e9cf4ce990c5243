/*
 * A dialog that shows a title bar above a WebView, which loads the given URL with JavaScript
 * enabled. Its size depends on screen orientation. Page navigation goes to a LoginWebViewClient
 * built around this dialog. Any dismissal is reported to the listener as onCancel.
 */
package net.brinevio.everlands;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FacebookLoginDialog extends Dialog implements
		DialogInterface.OnDismissListener {

	/**
	 * Dialog sizes in density-independent pixels, given as width then height, for landscape and
	 * portrait screens.
	 */
	private static float landscapeSize[] = new float[] { 460, 260 };
	private static float portraitSize[] = new float[] { 280, 420 };
	private static FrameLayout.LayoutParams fillParams =
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	private String url;
	FacebookListener listener;
	ProgressDialog dialog;
	WebView webView;
	TextView titleView;
	private LinearLayout container;

	public FacebookLoginDialog(Context context, String url,
			FacebookListener listener) {
		super(context);
		this.url = url;
		this.listener = listener;
		setOnDismissListener(this);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = new ProgressDialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage("Loading...");

		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		// This must come before addContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		titleView = new TextView(getContext());
		titleView.setText("Facebook");
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setBackgroundColor(0xFF6D84B4);
		titleView.setPadding(6, 4, 4, 4);
		titleView.setCompoundDrawablePadding(6);
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		container.addView(titleView);

		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new LoginWebViewClient(this, (byte) 0));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setLayoutParams(fillParams);
		container.addView(webView);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // A display that is narrower than it is tall counts as portrait.
        float scaledSize[] = display.getWidth() < display.getHeight() ? portraitSize : landscapeSize;
        float scale = metrics.density;
        FrameLayout.LayoutParams layoutParams =
            new FrameLayout.LayoutParams((int)(scaledSize[0] * scale + 0.5F), (int)(scaledSize[1] * scale + 0.5F));
        addContentView(container, layoutParams);
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		listener.onCancel();
	}
}
