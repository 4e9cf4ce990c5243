package mojo;

import net.brinevio.everlands.UrlUtil;

/**
 * Holds one laid-out text as a single textured quad sized to the rendered text.
 */
public final class FontTextBuilder extends TextBuilder {

    private Font font;
    private PooledQuad vertexBuffer = new PooledQuad();
    private int width2;
    private int height2;

    FontTextBuilder(Font font) {
        super(font);
        this.font = font;
    }

    @Override
    public final int getWidth() {
        return width2;
    }

    @Override
    public final int getHeight() {
        return height2;
    }

    @Override
    public final void setColor(int color) {
        vertexBuffer.setColor(color);
    }

    @Override
    public final void setPalette(int color, int alpha) {
        vertexBuffer.setColor(UrlUtil.premultiplyAlpha(color, alpha));
    }

    @Override
    public final void drawTransformed(AffineMatrix transform) {
        // A zero width means empty or not yet laid out, so drawing is skipped.
        if (width2 > 0) {
            vertexBuffer.drawTransformed(transform);
        }
    }

    @Override
    public final void drawAligned(int x, int y, int alignFlags) {
        if (width2 > 0) {
            vertexBuffer.drawAligned(x, y, alignFlags);
        }
    }

    @Override
    public final void drawAlignedTransformed(int x, int y, int alignFlags, AffineMatrix transform) {
        if (width2 > 0) {
            vertexBuffer.drawAlignedTransformed(x, y, alignFlags, transform);
        }
    }

    final void build(Texture texture, int width, int height) {
        width2 = width;
        height2 = height;
        vertexBuffer.reset(0, 0, width, height, texture);
    }

    @Override
    public final TextBuilder layout(char[] text, int offset, int length, int alignFlags) {
        // Reset first so an empty layout draws nothing, instead of drawing the previous text.
        width2 = 0;
        height2 = 0;
        vertexBuffer.dispose();
        if (length != 0) {
            // Renders from index 0, not from offset, so callers must pass text that starts at the
            // array start.
            font.render(this, text, 0, length, alignFlags);
        }
        return this;
    }

}
