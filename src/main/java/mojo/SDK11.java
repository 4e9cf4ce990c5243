/*
 * Sets a low-profile system UI and a StrictMode thread policy that permits everything.
 */
package mojo;

import android.os.StrictMode;
import android.view.View;

public class SDK11 extends SDK8
{
    @Override
    public final void configureView(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }
}
