package net.brinevio.everlands;

import mojo.Renderer;

// A focusable container used as a clickable button or row; it fills its bounds with its tint
// colour while pressed.

public class ClipContainer extends Container {

	// ARGB, 0 draws nothing
	private int	tint;

	public ClipContainer() {
		setFocusable(true);
	}

	public final void setTint (int argb) {
		tint = argb;
	}

	// the same pressed colour as setTint
	public final void setColor (int argb) {
		tint = argb;
	}

	@Override
	public void draw () {
		// Only a pressed container with a nonzero tint paints; its children draw over the fill
		// afterwards.
		if (pressed && tint != 0) {
			final Renderer renderer = Renderer.instance;

			renderer.setColor(tint);
			renderer.drawRect(posX, posY, width, height);
		}

		super.draw();
	}
}
