/*
 * Starts the licensing check for an activity and can end it again. start keeps the activity in a
 * static field that LicenseCallback reads, and builds the policy from the salt, package name and
 * device ANDROID_ID. Only when policy.b() returns false does it create the checker with a
 * LicenseCallback. stop does nothing unless start created a checker.
 */
package mojo;

import android.app.Activity;
import android.provider.Settings;

import android.content.DialogInterface;

public final class LicenseChecker implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	private static com.android.vending.licensing.l policy;
	private static com.android.vending.licensing.d checker;
	static Activity activity;

	private static final byte[] SALT = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	public static void start(Activity act) {
		activity = act;

		String deviceId = Settings.Secure.getString(
				act.getContentResolver(), Settings.Secure.ANDROID_ID);
		policy = new com.android.vending.licensing.l(act,
				new com.android.vending.licensing.a(SALT, act.getPackageName(), deviceId));

		if (!policy.b()) {
			LicenseCallback callback = new LicenseCallback();
			String key = Platform.getEncodedKey();
			checker = new com.android.vending.licensing.d(act, policy, key);
			checker.a(callback);
		}
	}

	public static void stop() {
		if (checker != null) {
			checker.a();
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) { }

	@Override
	public final void onDismiss(DialogInterface dialog) {
		activity.finish();
	}
}
