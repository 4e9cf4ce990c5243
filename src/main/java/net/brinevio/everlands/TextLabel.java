/*
 * Draws a string in a font through a TextBuilder obtained from that font. Changing the text or
 * font marks the label dirty. rebuild lays the text out again only when it is dirty, and it is
 * called from measure, onResize and run. If draw finds the label dirty, it queues the label with
 * Platform.queueTask and skips that frame; run then rebuilds it. The flags both control text
 * layout and choose the anchor point used when drawing.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.Platform;
import mojo.Rect;
import mojo.Renderer;
import mojo.TextBuilder;

public final class TextLabel extends Widget {

	private Font3		font;
	private String		text;
	private int			flags;
	private TextBuilder	textBlock;

	private int			color	= 0xffffffff;

	private boolean		dirty	= true;

	public final void setText (String text) {
		// Setting an equal string keeps the existing layout.
		if (Platform.equalsSafe(this.text, text)) {
			return;
		}

		this.text = text;
		dirty = true;
	}

	public final void setFontAndText (String t, Font3 f) {
		if (font != f) {
			font = f;
			// Dropping the builder makes rebuild fetch a new one from the new font.
			textBlock = null;
			dirty = true;
		}

		setText(t);
	}

	public final void setColor (int argb) {
		color = argb;
	}

	public final void setFlags (int flags) {
		this.flags = flags;
	}

	@Override
	public final void onResize () {
		rebuild(width);
	}

	@Override
	public final void measure (Rect out, int availableWidth, int availableHeight) {
		// The font must be set before the first measure, because rebuild fetches the builder from
		// it.
		rebuild(availableWidth);

		out.left = textBlock.getWidth();
		out.top = textBlock.getHeight();
	}

	private boolean rebuild (int availWidth) {
		boolean rebuilt = false;

		if (dirty) {
			rebuilt = true;
			dirty = false;

			if (textBlock == null) {
				textBlock = font.getGlyphs();
			}

			textBlock.layout(text, flags);
		}

		return rebuilt;
	}

	@Override
	public final void run () {
		rebuild(width);
	}

	@Override
	public final void draw () {
		if (dirty) {
			// rebuild the text block later and skip this frame
			Platform.queueTask(this);
			return;
		}

		final int x0 = posX;
		final int y0 = posY;
		final int x1 = x0 + width;
		final int y1 = y0 + height;

		final Renderer renderer = Renderer.instance;

		final int vdx = renderer.getOffsetX();
		final int vdy = renderer.getOffsetY();

		final int vx = vdx + x0;
		final int vy = vdy + y0;

		// the difference between x0 .. y1 and x .. y is that the latter are offset-relative (like canvas.translate)
		int anchor = 0;
		int x = vx;
		int y = vy;

		// Flag 0x10 anchors at the horizontal center and 2 at the right edge; 0x20 and 8 do the
		// same vertically. For a 120-wide label, centering moves x by 60. The same bits are passed
		// as the anchor, so the text is aligned about that point.
		if ((flags & 0x10) != 0) {
			x += width >> 1;
			anchor = 0x10;
		} else if ((flags & 2) != 0) {
			x += width;
			anchor = 2;
		}

		if ((flags & 0x20) != 0) {
			y += height >> 1;
			anchor |= 0x20;
		} else if ((flags & 8) != 0) {
			y += height;
			anchor |= 8;
		}

		textBlock.setColor(color);
		textBlock.drawAligned(x, y, anchor);
	}

}
