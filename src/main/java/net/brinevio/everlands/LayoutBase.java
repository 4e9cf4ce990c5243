/*
 * Base for container layouts; measure and layout do nothing unless overridden. measureChild and
 * placeChild turn a child's LayoutParams into a size and then into bounds. Sizes travel in Rect
 * out, with left as width and top as height. A measured size includes the child's margins, while
 * the bounds given to setBounds exclude them.
 */
package net.brinevio.everlands;

import mojo.Localized;
import mojo.Rect;

public abstract class LayoutBase extends Localized {

	private static final Rect	scratch	= new Rect();

	public void measure (Container c, Rect out, int availWidth, int availHeight) {
	}

	public void layout (Container c) {
	}

	/**
	 * Measures the child within the slot and shifts it by the alignment offset and its leading
	 * margins. An unknown alignment value returns before setBounds, leaving the child's bounds
	 * unchanged.
	 */
	public static void placeChild (Widget w, int posX, int posY, int availWidth, int availHeight) {
		measureChild(w, scratch, availWidth, availHeight);

		final LayoutParams lp = w.layoutParams;

		int measW = scratch.left;
		int measH = scratch.top;

		// if measured size is larger then available size, clamp
		if (measW > availWidth || measH > availHeight) {
			measW = Math.min(availWidth, measW);
			measH = Math.min(availHeight, measH);
		}

		// horizontal placement
		int itemW = scratch.left - lp.marginLeft - lp.marginRight;
		switch (lp.horizontalAlign) {
		case 1: // left
			break;

		case 2: // right
			posX += availWidth - measW;
			break;

		case 0: // center
			// Centering a 40-wide item in a 100-wide slot moves it 30 to the right.
			posX += (availWidth - measW) / 2;
			break;

		case 5: // fill
			itemW = availWidth - lp.marginLeft - lp.marginRight;
			break;

		default:
			return;
		}

		// vertical placement
		int itemH = scratch.top - lp.marginTop - lp.marginBottom;
		switch (lp.verticalAlign) {
		case 3: // top
			break;

		case 4: // bottom
			posY += availHeight - measH;
			break;

		case 0: // center
			posY += (availHeight - measH) / 2;
			break;

		case 5: // fill
			itemH = availHeight - lp.marginTop - lp.marginBottom;
			break;

		default:
			return;
		}

		// add margins
		posX += lp.marginLeft;
		posY += lp.marginTop;

		// position this widget
		w.setBounds(posX, posY, itemW, itemH);
	}

	// Reports absolute size in widget dimensions
	public static void measureChild (Widget w, Rect out, int availWidth, int availHeight) {
		final LayoutParams lp = w.layoutParams;

		int margins = lp.marginTop + lp.marginBottom;
		int marginsH = lp.marginLeft + lp.marginRight;
		int padding = lp.paddingBottom + lp.paddingTop;
		int paddingH = lp.paddingLeft + lp.paddingRight;

		// Flex mode resolves to 0 here, which means the widget itself must supply that dimension.
		int setw = resolveSize(lp.widthMode, lp.width, availWidth - marginsH);
		int seth = resolveSize(lp.heightMode, lp.height, availHeight - margins);

		// we have to get missing dimensions somehow
		if (!(setw != 0 && seth != 0)) {
			// The widget is asked only when a dimension is unresolved, and it gets the space
			// inside its margins and padding; the padding is then added back.
			w.measure(out, availWidth - marginsH - paddingH, availHeight - margins - padding);
			out.left += paddingH;
			out.top += padding;
		}

		if (setw != 0) {
			out.left = setw;
		}
		if (seth != 0) {
			out.top = seth;
		}

		// add this widget's margins
		out.left += marginsH;
		out.top += margins;
	}

	/**
	 * Percent is taken of maxValue and pixels are capped by it: 50 percent of 180 gives 90, and
	 * 300 pixels with 180 available gives 180. Any other mode gives 0.
	 */
	private static int resolveSize (int unitMode, int size, int maxValue) {
		int s = 0;

		switch (unitMode) {
		case 1: // percents
			s = size * maxValue / 100;
			break;

		case 0: // pixels
			s = Math.min(size, maxValue);
			break;
		}

		return s;
	}

}
