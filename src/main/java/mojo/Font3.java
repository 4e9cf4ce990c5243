package mojo;

public abstract class Font3 extends ResourceList {
    protected int spaceWidth;
    
    /**
     * Shared scratch buffer, so measuring is not reentrant or thread safe.
     */
    private static final Utf8StringBuilder buffer = new Utf8StringBuilder(128);

    private static Font3[] fonts;

    public abstract int getHeight();
    public abstract TextBuilder getGlyphs();
    public abstract int measureChars (char[] cs, int start, int length);

    public int measureString(String text) {
        return measureBuffer(fillBuffer(text));
    }

    public int measureRange(String text, int start, int length) {
        buffer.length = 0;
        buffer.appendRange(text, start, start + length);
        return measureBuffer(buffer);
    }

    public int measureBuffer(Utf8StringBuilder sb) {
        return measureChars(sb.chars, 0, sb.length);
    }

    // Retorna la posicio del primer salt de linia, o el final si no n'hi ha
    static int findNewline(char[] cs, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = cs[i];
            if (c != '\n') continue;
            end = i;
            break;
        }
        return end;
    }

    public final String wrap(int maxWidth, String text) {
        int totalLength = text.length();

        Utf8StringBuilder buffer = new Utf8StringBuilder(totalLength);
        int width = 0;
        int i = 0;
        for (; ; ) {
            // Saltar espais i retorns de carro
            char c;
            int spacing = 0;
            int rowWidth = width;
            for (; i < totalLength; ) {
                c = text.charAt(i);
                // Any character at or below code 32 counts as whitespace here, and only '\n'
                // forces a line break.
                if (c > 32) break; // al primer no espai sortim i continuem
                spacing = spaceWidth;
                if (c == '\n') { // trobem un retorn de carro
                    buffer.appendChar('\n');
                    // After an explicit newline the row is empty, so no space is put before the
                    // next word.
                    rowWidth = spacing = 0;
                }
                ++i;
            }

            // S'ha arribat al final del text
            if (i == totalLength) break;

            // Extreure la seguent paraula
            int j = i;
            // Characters below 0x200 and the listed punctuation and small kana stay in the current
            // word; any other character, such as most CJK, is a word of its own, which lets lines
            // break between them.
            while (++j < totalLength) {
                c = text.charAt(j);
                boolean wordChar = false;
                if (c > 32) {
                    if (c < 0x200) wordChar = true;
                    else if ("ヽヾーァィゥェォッャュョヮヵヶぁぃぅぇぉっゃゅょゎゕゖㇰㇱㇲㇳㇴㇵㇶㇷㇸㇹㇺㇻㇼㇽㇾㇿ々〻。〜—…‥〳〴〵".indexOf(c) != -1) wordChar = true;
                }
                if (wordChar) continue;
                break;
            }

            // Verificar si cap la paraula en aquesta linia
            width = measureRange(text, i, j - i);
            // A word that does not fit goes on a new line, unless the line is empty; a word too
            // long for any line is still placed whole.
            if (rowWidth + spacing + width <= maxWidth) {
                if (spacing > 0) {
                    buffer.appendChar(' ');
                }
                // The width is reset only when the word fits; after a break it holds just the new
                // word's width, which starts the next row.
                width = width + spacing + rowWidth;
            }
            else if (rowWidth > 0) {
                buffer.appendChar('\n');
            }

            // Afegir el text al buffer
            buffer.appendRange(text, i, j);
            i = j;
        }

        return buffer.toString();
    }

    static Utf8StringBuilder fillBuffer(String text) {
        buffer.length = 0;
        buffer.appendObject(text);
        return buffer;
    }

    public static Font3 getById(int id) {
        return fonts[id];
    }

    public static void loadFonts(String resourceName) {
        DataReader in = Platform.loadAsset(resourceName);
        if (in == null) return;
        // Llegir el nombre de fonts
        int length = in.readShort();
        fonts = new Font3[length];

        // Buscar fonts i crear objectes
        {
            SceneManager s = SceneManager.instance;
            for (int i = 0; i < fonts.length; i++) {
                int fontId = in.readShort();
                fonts[i] = (Font3) s.createResource(fontId);
            }
        }

        // Carregar propietats de les fonts una vegada tenim la llista sencera
        {
            // This short is read and discarded; it separates the id list from the property blocks.
            in.readShort();
            for (int i = 0; i < fonts.length; i++) {
                // Properties load only after every font exists, so a font can refer to another
                // font by id.
                fonts[i].load(in);
            }
        }

        in.release();
    }
}
