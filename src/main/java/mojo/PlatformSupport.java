/*
 * Chooses an SDK-specific subclass once, in init, by reflection; the oldest SDKs get this base
 * class. Callers then go through the shared instance. The base methods give single-touch
 * behaviour: one pointer with id 0 at the event's primary coordinates.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Provides support for some features which aren't available on old SDKs.
 */
public class PlatformSupport {

	public static int sdkVersion;
	public static PlatformSupport instance;

	public static void init() {
		// Build.VERSION.SDK holds the API level as a string.
		sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		// Checked from the highest level down so the newest match wins: API 10 gets SDK8.
		if (sdkVersion >= 11) {
			instance = createSupport("mojo.SDK11");
		} else if (sdkVersion >= 8) {
			instance = createSupport("mojo.SDK8");
		} else if (sdkVersion >= 5) {
			instance = createSupport("mojo.SDK5");
		} else if (sdkVersion >= 4) {
			instance = createSupport("mojo.SDK4");
		} else {
			instance = new PlatformSupport();
		}
	}
	
	private static PlatformSupport createSupport(String className) {
		try {
			// Any failure to load or instantiate the class returns null, and that null becomes
			// instance.
			return (PlatformSupport) Class.forName(className).newInstance();
		} catch (Exception e) {
			return null;
		}
	}
	
	public BitmapDrawable createDrawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	public BitmapFactory.Options newDecodeOptions() {
		return new BitmapFactory.Options();
	}

	public int getPointerCount(MotionEvent event) {
		return 1;
	}
	
	public int getPointerId(MotionEvent event, int pos) {
		return 0;
	}
	
	public float getPointerX(MotionEvent event, int pos) {
		return event.getX();
	}
	
	public float getPointerY(MotionEvent event, int pos) {
		return event.getY();
	}

	public void configureView(View view) {
		return;
	}
}
