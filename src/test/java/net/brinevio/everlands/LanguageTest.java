/*
 * Starts the game under the +de resource qualifier and checks that the main menu's TextLabel texts
 * include all five German labels. Other texts may appear too, since only containsAll is asserted.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a German device the main menu shows the texts of nls_de. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+de")
public class LanguageTest {

    @Test
    public void mainMenuIsGerman() {
        GameHost host = GameHost.start();
        host.waitForScene(MainMenu.class, 60000);
        List<String> texts = Online.texts(MainMenu.instance);
        assertTrue("texts: " + texts, texts.containsAll(Arrays.asList("Start", "Optionen", "Punkte", "Hilfe", "Info")));
    }
}
