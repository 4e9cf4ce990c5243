package net.brinevio.everlands;

import mojo.PooledQuad;
import mojo.Rect;
import mojo.Renderer;

// A widget showing one image, tinted, centred in its bounds; it measures to the image.

public class SpriteWidget extends Widget {

	private PooledQuad	image;

	private int			tint	= 0xffffffff;

	public final void setImage (PooledQuad image) {
		this.image = image;
	}

	public final void setColor (int argb) {
		tint = argb;
	}

	// also the tint colour
	public final void setTint (int argb) {
		tint = argb;
	}

	@Override
	public void measure (Rect out, int availWidth, int availHeight) {
		// An image must be set before measure or draw is called.
		out.left = image.getWidth();
		out.top = image.getHeight();
	}

	@Override
	public void draw () {
		final Renderer renderer = Renderer.instance;

		image.setColor(tint);
		// Half the bounds gives the centre: a 40 x 20 widget at 0,0 anchors the image at 20,10.
		image.drawAligned(renderer.getOffsetX() + posX + (width >> 1), renderer.getOffsetY() + posY + (height >> 1), 0x30);
	}
}
