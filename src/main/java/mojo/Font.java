/*
 * Draws text through an Android Paint that is built lazily from three bytes read by load: size,
 * style and family. Measuring calls go straight to the paint. render rasterises each
 * newline-separated line into a Bitmap, uploads it into a power-of-two texture and passes that
 * texture and the text extent to a FontTextBuilder. getGlyphs hands out a fresh builder each time,
 * and the builder calls back into render when it is laid out.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;

import net.brinevio.everlands.MathUtil;

public final class Font extends Font3 {

    private int size, style, family, lineHeight, ascent;
    private Paint paint;

    @Override
    public final void load(DataReader reader) {
        size = reader.readByte();
        style = reader.readByte();
        family = reader.readByte();
        // The fourth byte is read only to keep the reader in step; it is not stored.
        reader.readByte();
    }

    /**
     * Builds the paint lazily on first use. The display metrics it fetches are not used.
     */
    private void ensurePaint() {
        if (paint == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            Platform.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The text size is 85 percent of the stored size, rounded, so size 20 gives 17.
            float fontSize = 0.85f * size;
            android.graphics.Typeface typeface = android.graphics.Typeface.SANS_SERIF;
            // Any family other than 0 or 2 keeps the sans serif default.
            switch (family) {
                case 0: // T_MONOSPACE
                    typeface = android.graphics.Typeface.MONOSPACE;
                    break;
                case 2: // T_SERIF
                    typeface = android.graphics.Typeface.SERIF;
                    break;
            }
            int fontStyle = android.graphics.Typeface.NORMAL;
            // Any style other than 1 or 2 stays normal.
            switch (style) {
                case 1: // S_BOLD
                    fontStyle = android.graphics.Typeface.BOLD;
                    break;
                case 2: // S_ITALIC
                    fontStyle = android.graphics.Typeface.ITALIC;
                    break;
            }
            android.graphics.Typeface tf = android.graphics.Typeface.create(typeface, fontStyle);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            paint.setTypeface(tf);
            paint.setTextSize(Math.round(fontSize));
            paint.setColor(0xffffffff);
            paint.getFontMetrics();
            // Line height is the font spacing rounded up. Paint reports ascent as a negative
            // offset above the baseline, so it is negated; render starts its first baseline at
            // this ascent.
            lineHeight = (int) Math.ceil(paint.getFontSpacing());
            ascent = (int) Math.ceil(-paint.ascent());
            this.paint = paint;
            // spaceWidth is inherited and is filled only here, so it holds a value only after one
            // of the methods that call ensurePaint has run.
            spaceWidth = (int) Math.ceil(paint.measureText(" "));
        }
    }

    @Override
    public int getHeight() {
        ensurePaint();
        return lineHeight;
    }

    @Override
    public int measureChars(char[] text, int begin, int charCount) {
        ensurePaint();
        return (int) Math.ceil(paint.measureText(text, begin, charCount));
    }

    @Override
    public TextBuilder getGlyphs() {
        ensurePaint();
        return new FontTextBuilder(this);
    }

    final void render(FontTextBuilder target, char[] text, int start, int length, int alignFlags) {
        // compute line count and widest line
        ensurePaint();
        int end = start + length;
        int numLines = 0;
        int maxLineWidth = 0;
        for (int lineStart = start; lineStart < end;) {
            // Each pass covers one line, and lineStart moves to one past the position findNewline
            // returns; numLines and maxLineWidth then size the bitmap.
            int lineEnd = findNewline(text, lineStart, end);
            int lineWidth = measureChars(text, lineStart, lineEnd - lineStart);
            numLines += 1;
            maxLineWidth = Math.max(maxLineWidth, lineWidth);
            lineStart = lineEnd + 1;
        }
        int totalHeight = numLines * lineHeight;
        // Texture dimensions are rounded up to powers of two.
        int textureWidth = MathUtil.ceilPowerOfTwo(maxLineWidth);
        int textureHeight = MathUtil.ceilPowerOfTwo(totalHeight);
        // Each bitmap side is the text extent plus 2, capped at the texture side and then rounded
        // up to a multiple of 4: width 61 gives min(63, 64) = 63, then 64; height 30 gives min(32,
        // 32) = 32, then 32.
        Bitmap glyphs = Bitmap.createBitmap(((Math.min(maxLineWidth + 2, textureWidth) + 3) & ~3), (Math.min(totalHeight + 2, textureHeight) + 3) & ~3, Bitmap.Config.ARGB_8888);
        Canvas graphics = new Canvas(glyphs);
        int columnX = 0;
        int rowY = ascent;
        for (int cursor = start; cursor < end;) {
            int newlinePos = findNewline(text, cursor, end);
            // Flag 0x10 centres each line inside the widest one; without it columnX stays 0 and
            // every line starts at the left edge.
            if ((alignFlags & 0x10) != 0) {
                columnX = (maxLineWidth - measureChars(text, cursor, newlinePos - cursor)) / 2;
            }
            graphics.drawText(text, cursor, newlinePos - cursor, columnX, rowY, paint);
            cursor = newlinePos + 1;
            rowY += lineHeight;
        }
        // The texture keeps its power-of-two size, and texSubImage2D writes only the bitmap's
        // region; the builder receives the unpadded width and height.
        Texture texture = GlState.createTexture(textureWidth, textureHeight, 4);
        // bind selects texture unit 1, and unbind switches back to unit 0 after the upload.
        texture.bind();
        GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, glyphs);
        Texture.unbind();
        target.build(texture, maxLineWidth, totalHeight);
    }

}
