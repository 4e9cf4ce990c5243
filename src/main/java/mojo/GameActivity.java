/*
 * Hosts the game in a single full-screen Android activity without a title bar, whose content is a
 * ThreadedRenderView. onCreate hands this activity to Platform, initializes PlatformSupport,
 * restores backed-up data, builds the view and starts LicenseChecker. The lifecycle callbacks
 * toggle the static resumed flag and forward to the view's hooks, and onStop writes a backup. Key,
 * touch and trackball events all go straight to the view instead of through normal window
 * dispatch.
 */
package mojo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * The application's main Activity class.
 */
public class GameActivity extends Activity {

	public static boolean resumed;
	private RenderView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else so that static Platform code reached during setup can use this
		// activity.
		Platform.activity = this;
		PlatformSupport.init();

		try {
			// A failed restore is only printed, and startup carries on.
			BackupManager.restore(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Window w = getWindow();
		w.setBackgroundDrawable(null);
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView, so this comes
		// ahead of the view setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		view = new ThreadedRenderView(this);
		PlatformSupport.instance.configureView(view);
		setContentView(view);

		LicenseChecker.start(this);
	}

	@Override
	protected void onResume() {
		resumed = true;
		view.onResumeHook();
		super.onResume();
	}

	@Override
	protected void onPause() {
		resumed = false;
		// The view is asked to go idle before the superclass pause completes.
		view.waitIdle();
		super.onPause();
	}

	/**
	 * Exits the process once the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		view.onDestroyHook();
		LicenseChecker.stop();
		super.onDestroy();
		// Ending the process means static fields such as Platform's never carry over into a later
		// instance of this activity.
		System.exit(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		try {
			// Runs on every stop; a failure is printed and does not block the stop.
			BackupManager.backup(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// client stays null until a RequestRunner has set it, so results arriving before then are
		// dropped.
		if (RequestRunner.client != null) {
			RequestRunner.client.handleActivityResult(requestCode, resultCode, data);
		}
	}

	// Events are handled by the view
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return view.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return view.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		return view.dispatchTrackballEvent(ev);
	}
}
