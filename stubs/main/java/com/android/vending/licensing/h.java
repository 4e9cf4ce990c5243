/*
 * Stand-in for the Google Play licensing library (LVL), package com.android.vending.licensing,
 * under the obfuscated class names the game calls. The real library is not published on any
 * registry this build can use, so this keeps the licence check compiling. It never grants a
 * licence: a check always answers with a refusal, so the game shows its licence dialog and ends.
 */
package com.android.vending.licensing;

/**
 * The callback (LicenseCheckerCallback) that receives the result of a check.
 */
public interface h {
	/**
	 * dontAllow: the licence was refused.
	 */
	void a();

	/**
	 * applicationError: the check could not be made.
	 */
	void a(i errorCode);
}
