package mojo;

import net.brinevio.everlands.FixedMatrix4;
import net.brinevio.everlands.UrlUtil;

/**
 * Base class for drawable objects with a size and a color.
 */
public abstract class Sprite2 extends
		Localized {

	/**
	 * Shared by all sprites, so drawAlignedTransformed must not be used from several threads.
	 */
	private static final AffineMatrix scratchTransform = new AffineMatrix();

	/**
	 * Dimensions of this Sprite.
	 */
	public int width;

	/**
	 * Dimensions of this Sprite.
	 */
	public int height;

	/**
	 * Color passed to the GL state when rendering.
	 */
	public int color = -1;

	/**
	 * Returns the width of this image, in pixels.
	 *
	 * @return The width of this image, in pixels
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Returns the height of this image, in pixels.
	 *
	 * @return The height of this image, in pixels
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Changes the color of this sprite.
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Sets the color premultiplied by its alpha; a non-zero mode clears the alpha (additive).
	 */
	public void setColor(int color, int mode) {
		this.color = UrlUtil.premultiplyAlpha(color, mode);
	}

	/**
	 * Draws this Sprite2 using the given transform matrix.
	 */
	public final void drawTransformed(FixedMatrix4 m) {
		GlState state = GlState.current;
		state.setTransform(m);
		render(state);
	}

	/**
	 * Draws this {@code Sprite2} using the given model matrix.
	 */
	public void drawTransformed(AffineMatrix m) {
		GlState state = GlState.current;
		state.setModelMatrix(m);
		render(state);
	}

	/**
	 * Draws this {@code Sprite2} at {@code (x, y)}.
	 *
	 * @param x the position of this Sprite along the X axis.
	 * @param y the position of this Sprite along the Y axis.
	 * @param alignment alignment bitmask: 0x10 centers and 0x02 right-aligns
	 * horizontally, 0x20 centers and 0x08 bottom-aligns vertically
	 */
	public void drawAligned(int x, int y, int alignment) {
		// Centering takes precedence over right alignment, and vertical centering over bottom
		// alignment.
		if ((alignment & 16) != 0) {
			// The shift floors, so an odd width of 7 moves the sprite by 3.
			x -= (width >> 1);
		} else if ((alignment & 2) != 0) {
			x -= (width);
		}
		if ((alignment & 32) != 0) {
			y -= (height >> 1);
		} else if ((alignment & 8) != 0) {
			y -= (height);
		}
		GlState state = GlState.current;
		// The offset is given in 16.16 fixed point.
		state.setOffset(x << 16, y << 16);
		render(state);
	}

	/**
	 * Draws this Sprite2 at {@code (x, y)} aligned as in {@code drawAligned},
	 * combined with the transform {@code m}.
	 *
	 * @param x the position of this Sprite2 along the X axis.
	 * @param y the position of this Sprite2 along the Y axis.
	 * @param alignment alignment bitmask
	 * @param m transform matrix
	 */
	public void drawAlignedTransformed(int x, int y, int alignment, AffineMatrix m) {
		int offsetX = 0;
		int offsetY = 0;
		if ((alignment & 16) != 0) {
			offsetX = -(width >> 1);
		} else if ((alignment & 2) != 0) {
			offsetX = -(width);
		}
		if ((alignment & 32) != 0) {
			offsetY = (-(height >> 1));
		} else if ((alignment & 8) != 0) {
			offsetY = (-(height));
		}
		scratchTransform.copyFrom(m);
		// The alignment offset is converted to 16.16 before it is applied.
		scratchTransform.preTranslate(offsetX << 16, offsetY << 16);
		scratchTransform.translate(x << 16, y << 16);
		GlState state = GlState.current;
		state.setModelMatrix(scratchTransform);
		render(state);
	}

	/**
	 * Renders this {@code Sprite2} with the current GL state.
	 */
	protected void render(GlState state) {
		state.setColor(color);
	}
}
