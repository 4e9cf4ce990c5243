package net.brinevio.everlands;

// A layout that places each child within its own current bounds, so children keep the rectangle
// they were given with setBounds.

public final class BoundsLayout extends LayoutBase {

	@Override
	public final void layout (Container c) {
		int len = c.getChildCount();

		for (int i = 0; i < len; i++) {
			Widget w = c.getChild(i);
			// Passing the child's own bounds back keeps each child where setBounds put it.
			placeChild(w, w.posX, w.posY, w.width, w.height);
		}
	}

}
