/*
 * Adds multi-touch support by reading the pointer count, pointer ids and per-pointer coordinates
 * from MotionEvent by index.
 */
package mojo;

import android.view.MotionEvent;

public class SDK5 extends SDK4
{
    @Override
    public final int getPointerCount(MotionEvent motionEvent) {
        return motionEvent.getPointerCount();
    }

    @Override
    public final int getPointerId(MotionEvent motionEvent, int index) {
        return motionEvent.getPointerId(index);
    }

    @Override
    public final float getPointerX(MotionEvent motionEvent, int index) {
        return motionEvent.getX(index);
    }

    @Override
    public final float getPointerY(MotionEvent motionEvent, int index) {
        return motionEvent.getY(index);
    }
}
