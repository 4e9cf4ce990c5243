/*
 * Base for laid-out text. Both convenience layouts end in the abstract char-array layout: a String
 * goes through Font3.fillBuffer first, and a Utf8StringBuilder passes its backing array and
 * current length.
 */
package mojo;

public abstract class TextBuilder extends Sprite2 {

    protected TextBuilder(Font3 font) {
        // noop
    }

    public final TextBuilder layout(String characters, int alignFlags) {
        return layout(Font3.fillBuffer(characters), alignFlags);
    }

    public final TextBuilder layout(Utf8StringBuilder characters, int alignFlags) {
        return layout(characters.chars, 0, characters.length, alignFlags);
    }

    public abstract TextBuilder layout(char[] characters, int offset, int length, int alignFlags);

}
