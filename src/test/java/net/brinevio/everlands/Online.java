package net.brinevio.everlands;

import static org.junit.Assert.assertTrue;

import android.Manifest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mojo.Layer;
import mojo.Localized;
import mojo.Platform;

import org.robolectric.RuntimeEnvironment;


/**
 * What the online-screen tests share: the game started with network access at its main menu, a
 * scene pushed on the game thread as MainMenu pushes it, and the texts and message a screen shows.
 */
final class Online {

    private Online() {
    }

    /** Starts the game with INTERNET and ACCESS_NETWORK_STATE granted and waits for the main menu. */
    static GameHost start() {
        GameHost host = GameHost.start(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        host.waitForScene(MainMenu.class, 60000);
        // Fails at once if the game sees no network, since every online test depends on it.
        assertTrue("network reported connected", Platform.isNetworkConnected());
        return host;
    }

    /**
     * Starts the game logged in to the score server (a session in slot 3) with a Graph account for
     * the sign-in's token, taps the main menu's Facebook button and waits until the Facebook menu
     * shows its buttons (sign-in granted, profile read, account linked on the score server).
     */
    static GameHost facebookMenu(ScoreServer server) throws IOException {
        server.addAccount(FacebookClient.TOKEN, "9001", "Tess Tester", "Tess");
        ScoreServer.writeSession(RuntimeEnvironment.getApplication().getFilesDir(), server.openSession("Tester"), "Tester", 0);
        GameHost host = start();
        host.tapAction(7);
        MainMenuScreen2 menu = host.waitForScene(MainMenuScreen2.class, 10000);
        // The menu shows a message over its root while it works. null means the message is gone
        // and the buttons are up.
        assertTrue("message: " + message(menu), host.waitFor(() -> message(menu) == null, 20000));
        return host;
    }

    /** Pushes the scene from the game's task queue, on the game thread. */
    static void push(final Layer scene) {
        // The push is queued rather than called, so pushScene runs on the game thread and not the
        // test thread.
        Platform.queueTask(new Localized() {
            @Override
            public void run() {
                GameApp.app.pushScene(scene);
            }
        });
    }

    /** The texts of every TextLabel under the screen's root (TextLabel keeps its text private). */
    static List<String> texts(BaseScreen screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.rootGroup, texts);
        return texts;
    }

    /** The message the screen shows over its root (BaseScreen.showMessage), or null. */
    static String message(BaseScreen screen) {
        Widget root = screen.rootGroup;
        // While a message shows, the root is a LabelWidget. Any other root means no message.
        return root instanceof LabelWidget ? text(LabelWidget.class, root) : null;
    }

    static String text(Class<?> type, Widget widget) {
        try {
            // getDeclaredField looks only at the given class, so callers pass the class that
            // declares text, not a subclass.
            Field text = type.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(widget);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void collect(Widget widget, List<String> texts) {
        // Checked before Container, so a TextLabel's own text is taken and nothing beneath it is
        // visited.
        if (widget instanceof TextLabel) {
            texts.add(text(TextLabel.class, widget));
        } else if (widget instanceof Container) {
            Container container = (Container) widget;
            for (int i = 0; i < container.getChildCount(); i++) {
                collect(container.getChild(i), texts);
            }
        }
    }
}
