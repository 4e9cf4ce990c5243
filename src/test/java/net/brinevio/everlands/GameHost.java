package net.brinevio.everlands;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.function.BooleanSupplier;

import mojo.Layer;
import mojo.Platform;
import mojo.RenderView;
import mojo.SceneManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's part for the launcher and the tests: builds MainActivity under Robolectric,
 * gives its view the surface callbacks that Robolectric never fires, tells MediaPlayer what each
 * data source holds, and keeps the main looper going while the game's render thread runs.
 */
public final class GameHost {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private GameHost(String... permissions) {
        // Tracks last an hour: each time a looping track ends, ShadowMediaPlayer doubles its pending
        // events (the render thread moves the host clock), which would stall the main looper.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        RenderView view = Platform.hostView;
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    /** Starts the game with the given Android permissions granted. */
    public static GameHost start(String... permissions) {
        return new GameHost(permissions);
    }

    /** The scene in front (a fade while scenes change). */
    public static Layer scene() {
        return SceneManager.instance.getCurrentScene();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(10);
        }
        return true;
    }

    /** Waits until the given scene is in front, and fails the caller after the timeout. */
    public <T extends Layer> T waitForScene(Class<T> type, long timeoutMillis) {
        if (!waitFor(() -> type.isInstance(scene()), timeoutMillis)) {
            throw new AssertionError("no " + type.getSimpleName() + " in front, but " + scene());
        }
        return type.cast(scene());
    }

    /** Lets the render thread run for the given time while the main looper keeps going. */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Touches and releases a point given in the game's logical coordinates. */
    public void tap(int x, int y) {
        float px = (float) x * SceneManager.viewWidth / 65536, py = (float) y * SceneManager.viewHeight / 65536;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        idle(150);
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, px, py, 0));
        idle(150);
    }

    /** The focusable widget with the given action id on the menu screen in front, or null. */
    public static Widget find(int actionId) {
        Layer scene = scene();
        return scene instanceof BaseScreen ? find(((BaseScreen) scene).rootGroup, actionId) : null;
    }

    private static Widget find(Widget widget, int actionId) {
        if (widget.isFocusable() && widget.getActionId() == actionId) {
            return widget;
        }
        if (widget instanceof Container) {
            Container container = (Container) widget;
            for (int i = 0; i < container.getChildCount(); i++) {
                Widget found = find(container.getChild(i), actionId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the centre of the widget with the given action id on the menu screen in front. */
    public void tapAction(int actionId) {
        Widget widget = find(actionId);
        if (widget == null) {
            throw new AssertionError("no widget with action " + actionId + " on " + scene());
        }
        tap(widget.posX + widget.width / 2, widget.posY + widget.height / 2);
    }

    /** Presses and releases a key. */
    public void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(100);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(100);
    }
}
