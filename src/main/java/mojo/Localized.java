/*
 * Base class with identity equality, empty run and dispose hooks, and helpers that translate text
 * through Localizer.
 */
package mojo;

public class Localized extends BackupManager {

    @Override
    public boolean equals(Object obj) {
        // Identity equality.
        return this == obj;
    }

    public void run() {
    }

    public void dispose() {

    }

    /**
     * Each '|' in the translated text becomes a line break, so "A|B" yields two lines.
     */
    public static String localize(String string) {
        return Localizer.translate(string).replace('|', '\n');
    }

    /**
     * Rewrites the given array in place and returns that same array.
     */
    public static String[] localizeAll(String[] texts) {
        for (int i = 0; i < texts.length; ++i) {
            texts[i] = Localizer.translate(texts[i]).replace('|', '\n');
        }
        return texts;
    }

}
