/*
 * Passes the dialog's back key to WebDialog.handleBack and returns true for it, which consumes the
 * event; other keys return false and keep their default handling.
 */
package mojo;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {

    private WebDialog webDialog;

    BackKeyListener(WebDialog webDialog) {
        this.webDialog = webDialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webDialog.handleBack();
            return true;
        }
        return false;
    }

}
