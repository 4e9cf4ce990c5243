/*
 * Holds one laid-out block of text as a single quad. layout clears the size and disposes the quad,
 * then asks Font.render to rasterise the characters, and render calls back build with the new
 * texture and extent. Colour changes are forwarded to the quad, and the draw calls do nothing
 * while the width is zero.
 */
package mojo;

import net.brinevio.everlands.UrlUtil;

public final class FontTextBuilder extends TextBuilder {

    private Font font;
    private PooledQuad quad = new PooledQuad();
    private int textWidth;
    private int textHeight;

    FontTextBuilder(Font font) {
        super(font);
        this.font = font;
    }

    @Override
    public final int getWidth() {
        return textWidth;
    }

    @Override
    public final int getHeight() {
        return textHeight;
    }

    @Override
    public final void setColor(int color) {
        quad.setColor(color);
    }

    @Override
    public final void setColor(int color, int mode) {
        quad.setColor(UrlUtil.premultiplyAlpha(color, mode));
    }

    @Override
    public final void drawTransformed(AffineMatrix transform) {
        if (textWidth > 0) {
            quad.drawTransformed(transform);
        }
    }

    @Override
    public final void drawAligned(int x, int y, int alignFlags) {
        if (textWidth > 0) {
            quad.drawAligned(x, y, alignFlags);
        }
    }

    @Override
    public final void drawAlignedTransformed(int x, int y, int alignFlags, AffineMatrix transform) {
        if (textWidth > 0) {
            quad.drawAlignedTransformed(x, y, alignFlags, transform);
        }
    }

    /**
     * Called from Font.render; the quad is reset to span 0,0 to width,height on the new texture.
     */
    final void build(Texture texture, int width, int height) {
        textWidth = width;
        textHeight = height;
        quad.reset(0, 0, width, height, texture);
    }

    @Override
    public final TextBuilder layout(char[] text, int offset, int length, int alignFlags) {
        // The size is cleared first, so a zero length leaves an empty builder that every draw
        // method skips.
        textWidth = 0;
        textHeight = 0;
        quad.dispose();
        if (length != 0) {
            font.render(this, text, 0, length, alignFlags);
        }
        return this;
    }

}
