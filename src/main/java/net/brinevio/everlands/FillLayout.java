/*
 * Gives every child the container's whole padded area, so the children overlap and placeChild
 * aligns each one within it. measure reports the full available size whatever the children are.
 */
package net.brinevio.everlands;

import mojo.Rect;

public final class FillLayout extends LayoutBase {

	@Override
	public final void measure (Container c, Rect out, int availWidth, int availHeight) {
		out.left = availWidth;
		out.top = availHeight;
	}

	@Override
	public final void layout (Container c) {
		final LayoutParams lp = c.layoutParams;

		int xpos = c.posX + lp.paddingLeft;
		int ypos = c.posY + lp.paddingTop;
		int width = c.width - lp.paddingLeft - lp.paddingRight;
		int height = c.height - lp.paddingTop - lp.paddingBottom;
		int len = c.getChildCount();

		for (int i = 0; i < len; i++) {
			Widget w = c.getChild(i);
			placeChild(w, xpos, ypos, width, height);
		}
	}

}
