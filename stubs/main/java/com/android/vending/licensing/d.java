/*
 * Stand-in for the Google Play licensing library (LVL), package com.android.vending.licensing,
 * under the obfuscated class names the game calls. The real library is not published on any
 * registry this build can use, so this keeps the licence check compiling. It never grants a
 * licence: a check always answers with a refusal, so the game shows its licence dialog and ends.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * The checker (LicenseChecker). There is no licensing service to ask, so every check is
 * refused.
 */
public class d {
	public d(Context context, l policy, String encodedPublicKey) { }

	/**
	 * checkAccess: always calls back the refusal (dontAllow).
	 */
	public synchronized void a(h callback) {
		// Refuses at once; LVL answers later from Play.
		callback.a();
	}

	/**
	 * onDestroy: nothing is bound, so nothing to release.
	 */
	public synchronized void a() { }
}
