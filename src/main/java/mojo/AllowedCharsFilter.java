/*
 * Rejects a whole insertion into a text field when any inserted character fails
 * InputDialog.isAllowedChar; otherwise the text goes in unchanged.
 */
package mojo;

import android.text.InputFilter;
import android.text.Spanned;

public final class AllowedCharsFilter implements InputFilter {
	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		int len = end - start;
		if (len == 0) return null;
		for (int i = 0; i < len; i++) {
			if (!InputDialog.isAllowedChar(source.charAt(start + i))) {
				return "";
			}
		}
		return null;
	}
}
