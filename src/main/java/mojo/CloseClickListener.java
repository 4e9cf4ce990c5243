/*
 * A click on the attached view runs WebDialog.handleBack, the same path the back key takes.
 */
package mojo;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    private WebDialog webDialog;

    CloseClickListener(WebDialog webDialog) {
        this.webDialog = webDialog;
    }

    @Override
    public final void onClick(View view) {
        webDialog.handleBack();
    }

}
