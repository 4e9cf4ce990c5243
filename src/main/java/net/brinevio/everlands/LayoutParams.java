/*
 * Holds a widget's layout settings: a value and unit for each axis, padding, margins and
 * alignment. The fields are public and are read directly by LayoutBase and BoxLayout. DEFAULT and
 * FILL are shared instances, so changing one affects every widget that holds it. New instances
 * default to flex with weight 0, which BoxLayout sizes by content.
 */
package net.brinevio.everlands;

import mojo.Localized;

public final class LayoutParams extends Localized {

	// align 0 centers, align 5 fills
	public static final LayoutParams	DEFAULT	= of(0, 0);

	public static final LayoutParams	FILL	= of(5, 5);

	public static LayoutParams of (int horizontalAlign, int verticalAlign) {
		LayoutParams lp = new LayoutParams();
		lp.horizontalAlign = horizontalAlign;
		lp.verticalAlign = verticalAlign;

		return lp;
	}

	/**
	 * Read as pixels, percent or flex weight according to the matching mode field.
	 */
	public int width, height;

	// size modes: 0 pixels, 1 percents, 2 flex
	public int widthMode = 2, heightMode = 2;

	public int paddingLeft, paddingRight, paddingBottom, paddingTop;

	public int marginLeft, marginRight, marginBottom, marginTop;

	/**
	 * Codes used by LayoutBase: 0 center, 1 left, 2 right, 3 top, 4 bottom, 5 fill.
	 */
	public int horizontalAlign = 0, verticalAlign = 0;

	public final void setWidth (int value, int unit) {
		width = value;
		widthMode = unit;
	}

	public final void setHeight (int value, int unit) {
		height = value;
		heightMode = unit;
	}

	public final void setMargins (int marg) {
		marginBottom = marg;
		marginLeft = marg;
		marginTop = marg;
		marginRight = marg;
	}

	public final void setMargins (int vertical, int horizontal) {
		marginBottom = vertical;
		marginLeft = horizontal;
		marginTop = vertical;
		marginRight = horizontal;
	}

	public final void setPadding (int padding) {
		paddingBottom = padding;
		paddingLeft = padding;
		paddingRight = padding;
		paddingTop = padding;
	}
}
