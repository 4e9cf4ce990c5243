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
        // Tracks last 24 days: each time a looping track ends, ShadowMediaPlayer doubles its pending
        // events, which would stall the main looper; the render thread's SystemClock.sleep moves
        // the host clock some 600 times faster than real time (an hour in about 6 s).
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        // Granted before the activity is built, so start-up already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Called after setup, so the view already has its size for surfaceChanged.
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

    /**
     * Runs the main looper until the condition holds; false after the timeout. Times here are
     * counted in real sleeps: the host's clock, which the render thread's sleeps move, runs far
     * faster than real time.
     */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked before each step, so one already true returns at once. The
        // timeout can be overrun by one 10 ms step.
        for (long waited = 0; !condition.getAsBoolean(); waited += 10) {
            if (waited > timeoutMillis) {
                return false;
            }
            idle(10);
        }
        return true;
    }

    /** Waits until the given scene is in front, and fails the caller after the timeout. */
    public <T extends Layer> T waitForScene(Class<T> type, long timeoutMillis) {
        if (!waitFor(() -> type.isInstance(scene()), timeoutMillis)) {
            // Throws rather than returning false, so a test stops at the first scene that fails to
            // appear.
            throw new AssertionError("no " + type.getSimpleName() + " in front, but " + scene());
        }
        return type.cast(scene());
    }

    /** Lets the render thread run for about the given real time while the main looper keeps going. */
    public void idle(long millis) {
        // The main looper runs between 5 ms sleeps. Any positive time gives at least one step; 0
        // gives none.
        for (long slept = 0; slept < millis; slept += 5) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of silently cutting the wait short.
                throw new AssertionError(e);
            }
        }
    }

    /** Touches and releases a point given in the game's logical coordinates. */
    public void tap(int x, int y) {
        // The inverse scales are 16.16 fixed point. At 98304 (1.5), logical 100 becomes 150 px.
        float px = (float) x * SceneManager.inverseScaleX / 65536, py = (float) y * SceneManager.inverseScaleY / 65536;
        long t = SystemClock.uptimeMillis();
        // The up event is dated 150 ms after the down, matching the idle between them.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        idle(150);
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, px, py, 0));
        idle(150);
    }

    /**
     * The innermost focusable widget with the given action id on the menu screen in front, or null
     * (the root and scroll panels are focusable with action 0 too).
     */
    public static Widget find(int actionId) {
        Layer scene = scene();
        // Only a BaseScreen has a widget tree; any other scene, a fade included, gives null.
        return scene instanceof BaseScreen ? find(((BaseScreen) scene).rootGroup, actionId) : null;
    }

    /**
     * Children are searched before the widget itself, so the innermost match wins over the root
     * and the panels.
     */
    private static Widget find(Widget widget, int actionId) {
        if (widget instanceof Container) {
            Container container = (Container) widget;
            for (int i = 0; i < container.getChildCount(); i++) {
                Widget found = find(container.getChild(i), actionId);
                if (found != null) {
                    return found;
                }
            }
        }
        return widget.isFocusable() && widget.getActionId() == actionId ? widget : null;
    }

    /** Taps the centre of the widget with the given action id on the menu screen in front. */
    public void tapAction(int actionId) {
        Widget widget = find(actionId);
        if (widget == null) {
            throw new AssertionError("no widget with action " + actionId + " on " + scene());
        }
        // The centre of the widget's box, in logical coordinates as tap expects.
        tap(widget.posX + widget.width / 2, widget.posY + widget.height / 2);
    }

    /** Presses and releases a key. */
    public void key(int keyCode) {
        // Each event is followed by idling, so the game handles it before the next event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(100);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(100);
    }
}
