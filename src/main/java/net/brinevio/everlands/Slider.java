/*
 * A horizontal slider whose value runs from 0 to maxValue and is drawn with two images. Press and
 * drag map the x offset inside the widget to a value. setValue clamps it and notifies listeners
 * only when it actually changes. draw shows the full image at the maximum value. Otherwise it
 * draws the track with a left slice of the full image proportional to the value. offset adds
 * vertical space above and below the track.
 */
package net.brinevio.everlands;

import mojo.PooledQuad;
import mojo.Rect;
import mojo.Renderer;

public final class Slider extends Widget {

	private PooledQuad	trackImage;
	private PooledQuad	fullImage;

	private int			maxValue;
	private int			value;
	private int			initialValue;

	private int			offset;

	public Slider() {
		setFocusable(true);

		initialValue = 0;
		maxValue = 100;
	}

	public final void setOffset (int offset) {
		this.offset = offset;
	}

	public final void setMaxValue (int max) {
		this.maxValue = max;
	}

	public final void setValue (int val) {
		final int clamped = MathUtil.clamp(val, 0, maxValue);

		if (value == clamped) {
			return;
		}

		value = clamped;

		// Listeners receive the new value as the first argument.
		notifyListeners(value, null);
	}

	public final void setImages (PooledQuad track, PooledQuad full) {
		this.trackImage = track;
		this.fullImage = full;
	}

	@Override
	public final void measure (Rect out, int availWidth, int availHeight) {
		// setImages must be called before measuring.
		out.left = trackImage.getWidth();
		out.top = trackImage.getHeight() + offset * 2;
	}

	@Override
	public final void onPress (int x, int y) {
		setValueFromPosition(x - posX);
	}

	@Override
	public final void onRelease (int x, int y) {
	}

	@Override
	public final void onDrag (int x, int y) {
		setValueFromPosition(x - posX);
	}

	private void setValueFromPosition (int xpos) {
		int off0 = initialValue;
		int lo = 0;
		int hi = maxValue;

		// Width 200 and max 100 at xpos 50 gives 25, bumped to 26 below. A press left of the
		// widget gives a negative value, which setValue clamps to 0. This relies on layout having
		// given the widget a nonzero width.
		int val = off0 + xpos * (hi - lo) / width;

		if (xpos > 0) {
			val++;
		}

		setValue(val);
	}

	@Override
	public final void draw () {
		final Renderer renderer = Renderer.instance;
		final int mx = 0;
		final int my = offset;
		final int xPos = posX + mx;
		final int yPos = posY + my;

		if (value == maxValue) {
			fullImage.drawAligned(xPos, yPos, 0);
		} else {
			trackImage.drawAligned(xPos, yPos, 0);

			if (value > 0) {
				final int minX = 0;
				final int maxX = maxValue;
				final int trackLength = maxX - minX;

				final int w2 = width - mx * 2;
				final int fullLength = value - minX;
				// With width 200 and value 30 of 100, the first 60 pixels of the full image are
				// drawn.
				int sliced = w2 * fullLength / trackLength;

				renderer.drawSprite(fullImage, 0, 0, sliced, fullImage.getHeight(), xPos, yPos);
			}
		}
	}

}
