/*
 * API level 4 support: drawables are built with the activity's resources, and decode options turn
 * off density scaling so bitmaps keep their pixel size.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class SDK4 extends PlatformSupport
{
    @Override
    public final BitmapDrawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(Platform.activity.getResources(), bitmap);
    }

    @Override
    public final BitmapFactory.Options newDecodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return options;
    }
}
