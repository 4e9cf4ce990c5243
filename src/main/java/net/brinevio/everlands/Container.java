package net.brinevio.everlands;

import mojo.Rect;

// A widget holding child widgets, sized and placed by its layout.

public class Container extends Widget {

	private Widget[]	children	= new Widget[4];

	private int			count;

	/**
	 * Never null; containers that never call setLayout stack their children over the padded area.
	 */
	private LayoutBase	layout		= new FillLayout();

	public final void setLayout (LayoutBase layout) {
		this.layout = layout;
	}

	public final LayoutBase getLayout () {
		return layout;
	}

	public final void addChild (Widget w) {
		if (count == children.length) {
			// Doubles the capacity when full; from 4 the array grows to 8, 16, 32.
			Widget[] grown = new Widget[count * 2];
			System.arraycopy(children, 0, grown, 0, count);
			children = grown;
		}

		children[count++] = w;
		w.setParent(this);
	}

	public final void removeAll () {
		while (count > 0) {
			// Nulls the slots so the array keeps no removed widget alive; their parent is left as
			// it was.
			children[--count] = null;
		}
	}

	public final int getChildCount () {
		return count;
	}

	public final Widget getChild (int index) {
		return children[index];
	}

	public final boolean isEmpty () {
		return count == 0;
	}

	// width minus the horizontal padding
	public final int getContentWidth () {
		return width - layoutParams.paddingLeft - layoutParams.paddingRight;
	}

	@Override
	public void onResize () {
		layout.layout(this);
	}

	@Override
	public void measure (Rect out, int availWidth, int availHeight) {
		layout.measure(this, out, availWidth, availHeight);
	}

	/**
	 * Returns the deepest visible descendant containing the point, the last added child first;
	 * else this when the point is inside, else null. Children are tested even outside this
	 * container's own bounds, so scrolled content can still be hit.
	 */
	@Override
	public Widget findChildAt (int x, int y) {
		// Walks from the last child, the one drawn on top, so it wins the hit.
		for (int i = count - 1; i >= 0; i--) {
			Widget w = children[i];

			if (w.visible && w.contains(x, y)) {
				// The first visible child containing the point decides; siblings below it are not
				// tried.
				return w.findChildAt(x, y);
			}
		}

		return contains(x, y) ? this : null;
	}

	@Override
	public void draw () {
		for (int i = 0; i < count; i++) {
			Widget w = children[i];

			if (w.visible) {
				w.draw();
			}
		}
	}
}
