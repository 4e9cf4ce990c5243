/*
 * Stand-in for the Google Play licensing library (LVL), package com.android.vending.licensing,
 * under the obfuscated class names the game calls. The real library is not published on any
 * registry this build can use, so this keeps the licence check compiling. It never grants a
 * licence: a check always answers with a refusal, so the game shows its licence dialog and ends.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * The policy (ServerManagedPolicy). No licence answer is ever stored, so access is never allowed.
 */
public class l {
	public l(Context context, a obfuscator) { }

	/**
	 * allowAccess: always false.
	 */
	public boolean b() {
		return false;
	}
}
