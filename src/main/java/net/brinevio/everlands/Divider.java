/*
 * A horizontal rule. It measures as the available width, capped by maxLength, and thickness pixels
 * tall. It draws a single line when thickness is 1 and a rectangle of that thickness otherwise.
 */
package net.brinevio.everlands;

import mojo.Rect;
import mojo.Renderer;

public final class Divider extends Widget {

	private int	thickness	= 1;
	private int	color		= 0xffffffff;
	private int	maxLength	= Integer.MAX_VALUE;

	public final void setColor (int argb) {
		color = argb;
	}

	@Override
	public final void measure (Rect out, int availWidth, int availHeight) {
		out.left = Math.min(availWidth, maxLength);
		out.top = thickness;
	}

	@Override
	public final void draw () {
		final int x0 = posX;
		final int y0 = posY;
		final int x1 = x0 + width;
		final int y1 = y0 + height;

		final Renderer renderer = Renderer.instance;

		renderer.setColor(color);

		if (thickness == 1) {
			renderer.drawLine(x0, y0, x1, y0);
		} else {
			renderer.drawRect(x0, y0, width, thickness);
		}
	}

}
