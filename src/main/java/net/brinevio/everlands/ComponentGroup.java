/*
 * A focusable container that forwards key and pointer input to a single active descendant. onPress
 * always re-selects that descendant by hit testing, and onDrag does so only when none is selected.
 * Keys and release go to whichever widget was last selected, and events are dropped while the
 * group itself is the active target.
 */
package net.brinevio.everlands;

public class ComponentGroup extends Container {

	private Widget	activeChild;

	public ComponentGroup() {
		setFocusable(true);
		activeChild = this;
	}

	@Override
	public final void onKeyDown (int key) {
		if (activeChild != this) {
			activeChild.onKeyDown(key);
		}
	}
	
	@Override
	public void onKey (int key) {
		if (activeChild != this) {
			activeChild.onKey(key);			
		}
	}

	@Override
	public final void onPress (int x, int y) {
		// Perform a hit testing to select the right widget for input events
		activeChild = findTarget(x, y);

		if (activeChild != this) {
			activeChild.onPress(x, y);
		}
	}

	@Override
	public void onRelease (int x, int y) {
		if (activeChild != this) {
			activeChild.onRelease(x, y);
		}
	}

	@Override
	public final void onDrag (int x, int y) {
		if (activeChild == this) {
			activeChild = findTarget(x, y);
		}

		if (activeChild != this) {
			activeChild.onDrag(x, y);
		}
	}

	/**
	 * Climbs from the hit widget to its nearest focusable ancestor. The climb ends at the group,
	 * which its constructor marks focusable. A miss returns the group itself.
	 */
	private Widget findTarget (int x, int y) {
		Widget t = this;
		Widget c = findChildAt(x, y);

		if (c != null) {
			// not interested in widgets, that didn't want the input
			while (!c.isFocusable()) {
				c = c.getParent();
			}

			t = c;
		}

		return t;
	}

}
