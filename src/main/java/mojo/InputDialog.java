/*
 * Shows a single-line text prompt with OK and Cancel buttons from any thread and reports the
 * choice later. show stores the settings and queues run on the UI thread. run builds the dialog
 * with a character filter and an optional length filter. onClick then passes a button code and the
 * typed text to DeferredCall.post.
 */
package mojo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

import net.brinevio.everlands.DeferredCall;

public final class InputDialog extends NamedObject implements DialogInterface.OnClickListener, Runnable {
	private String title, message, initialText;
	private int maxLength;
	private EditText input;

	public static NamedObject show(String title, String message, String initialText, int maxLength) {
		InputDialog d = new InputDialog();
		d.title = title;
		d.message = message;
		d.initialText = initialText;
		d.maxLength = maxLength;
		Platform.activity.runOnUiThread(d);
		return d;
	}

	@Override
	public final void run() {
		// One filter instance is created lazily and shared by every dialog.
		if (filter == null) {
			filter = new AllowedCharsFilter();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(Platform.activity);
		builder.setTitle(title);
		if (message != null) {
			builder.setMessage(message);
		}

		input = new EditText(Platform.activity);
		input.setSingleLine(true);
		InputFilter[] filters;
		// A maxLength of zero or less means no length limit.
		if (maxLength > 0) {
			filters = new InputFilter[] { filter, new InputFilter.LengthFilter(maxLength) };
		} else {
			filters = new InputFilter[] { filter };
		}
		input.setFilters(filters);
		if (initialText != null) {
			input.setText(initialText);
		}

		builder.setView(input);
		builder.setPositiveButton("OK", this);
		builder.setNegativeButton("Cancel", this);

		builder.show();
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int button) {
		int buttonId = 0;
		// OK yields code 0 and copies the field's text into name; Cancel yields 1.
		if (button == DialogInterface.BUTTON1) { // OK
			buttonId = 0;
			name = input.getText().toString();
		} else if (button == DialogInterface.BUTTON2) { // Cancel
			buttonId = 1;
		}
		DeferredCall.post(this, buttonId, name);
	}

	public static boolean isAllowedChar(char c) {
		return (c >= 'a' && c <= 'z') ||
				(c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9') ||
				" .,*+-".indexOf(c) != -1;
	}

	private static AllowedCharsFilter filter;
}
