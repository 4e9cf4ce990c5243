/*
 * A font table for a set of languages, read as a string array of language names followed by a
 * 16-bit count of (font id, key) short pairs. findFont returns the font of the first pair with
 * that key, or null. An empty name list makes the entry accept any language.
 */
package mojo;

public final class FontEntry extends ResourceList {
    private String[] names;
    private int[] fontIds;
    private int[] keys;

    @Override
    public final void load(DataReader in) {
        names = in.readStringArray();

        // Llegir els mapes de fonts
        int fonts = in.readShort();
        fontIds = new int[fonts];
        keys = new int[fonts];
        for (int j = 0; j < fonts; j++) {
            fontIds[j] = in.readShort();
            keys[j] = in.readShort();
        }
    }

    public final Font3 findFont(int key) {
        int counter = fontIds.length;
        for (int i = 0; i < counter; i++) {
            if (keys[i] != key) continue;
            return Font3.getById(fontIds[i]);
        }
        return null;
    }

    public final boolean supportsLanguage(String lang) {
        int counter = names.length;
        if (counter == 0) return true;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (lang.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
