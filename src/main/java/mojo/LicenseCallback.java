/*
 * Reports the outcome of the licensing check to the user in an alert: either a message that the
 * license could not be validated, or the given reason. Each dialog uses a fresh LicenseChecker as
 * its listener, so dismissing the dialog finishes LicenseChecker.activity. Nothing is shown once
 * that activity is finishing.
 */
package mojo;

import android.app.AlertDialog;

final class LicenseCallback implements com.android.vending.licensing.h {
	LicenseCallback() { }

	@Override
	public final void a() {
		if (!LicenseChecker.activity.isFinishing()) {
			LicenseChecker listener = new LicenseChecker();
			AlertDialog.Builder builder = new AlertDialog.Builder(LicenseChecker.activity);
			builder.setTitle("License Manager");
			builder.setMessage("Android Market is unable to validate the license. Please make sure your internet connection is on and try again.");
			builder.setPositiveButton("OK", listener);
			builder.show().setOnDismissListener(listener);
		}
	}

	@Override
	public final void a(com.android.vending.licensing.i reason) {
		if (!LicenseChecker.activity.isFinishing()) {
			// NOT_MARKET_MANAGED gets the same connection message as a(); any other reason is
			// shown in its string form.
			if (reason == com.android.vending.licensing.i.NOT_MARKET_MANAGED) {
				LicenseChecker listener = new LicenseChecker();
				AlertDialog.Builder builder = new AlertDialog.Builder(LicenseChecker.activity);
				builder.setTitle("License Manager");
				builder.setMessage("Android Market is unable to validate the license. Please make sure your internet connection is on and try again.");
				builder.setPositiveButton("OK", listener);
				builder.show().setOnDismissListener(listener);
			} else {
				LicenseChecker listener = new LicenseChecker();
				AlertDialog.Builder builder = new AlertDialog.Builder(LicenseChecker.activity);
				builder.setTitle("License Manager");
				builder.setMessage("Application error: " + reason);
				builder.setPositiveButton("OK", listener);
				builder.show().setOnDismissListener(listener);
			}
		}
	}
}
