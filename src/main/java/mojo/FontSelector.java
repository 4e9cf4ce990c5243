/*
 * Reads a count and that many FontEntry records, then stores in the static selected the first
 * entry that accepts Localizer.language, and getFont looks keys up there. selected is shared by
 * all instances, and when no entry matches it keeps its earlier value.
 */
package mojo;

public final class FontSelector extends ResourceList {
    private FontEntry[] entries;

    private static FontEntry selected;

    @Override
    public final void load(DataReader in) {
        // Carregar tipografies
        int counter = in.readShort();
        entries = new FontEntry[counter];
        for (int i = 0; i < entries.length; i++) {
            FontEntry fl = new FontEntry();
            fl.load(in);
            entries[i] = fl;
        }

        // Seleccionar la font correcta per la localització actual
        String lang = Localizer.language;
        for (int i = 0; i < entries.length; i++) {
            FontEntry fl = entries[i];
            if (!fl.supportsLanguage(lang)) continue;
            selected = fl;
            break;
        }
    }

    public static Font3 getFont(int key) {
        return selected.findFont(key);
    }

}
