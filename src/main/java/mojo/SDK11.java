package mojo;

import android.os.StrictMode;
import android.view.View;

public class SDK11 extends SDK8
{
    @Override
    public final void configureView(View view) {
        view.setSystemUiVisibility(1);

        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }
}
