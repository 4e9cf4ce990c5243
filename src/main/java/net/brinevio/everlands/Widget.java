/*
 * The base UI element. It holds its bounds, layout parameters, parent, focusability and an action
 * id. Layouts measure a widget, then call setBounds, which triggers onResize. By default a press
 * is recorded only on focusable widgets. A release notifies listeners with the action id only when
 * a press was recorded and the release point lies inside the bounds. Subclasses override measure,
 * draw and the input methods.
 */
package net.brinevio.everlands;

import mojo.BackupManager;
import mojo.EventSource;
import mojo.Rect;

// The basic UI unit, which is drawn, measured and receives input events.

public class Widget extends EventSource {

	/**
	 * Stored as shorts, so setBounds narrows its ints: 40000 becomes -25536.
	 */
	protected short			posX, posY, width, height;

	private boolean			focusable;

	protected LayoutParams	layoutParams	= LayoutParams.DEFAULT;

	protected boolean		pressed;

	private Container		parent;

	private int				actionId;

	protected boolean		visible			= true;

	public final int getActionId () {
		return actionId;
	}

	public final void setActionId (int action) {
		actionId = action;
	}

	public final Container getParent () {
		return parent;
	}

	public final void setParent (Container parent) {
		this.parent = parent;
	}

	/**
	 * Replaces any listeners with this one.
	 */
	public final void setListener (BackupManager listener) {
		clearListeners();
		addListener(listener);
	}

	public final LayoutParams getLayoutParams () {
		return layoutParams;
	}

	public final void setLayoutParams (LayoutParams layoutParams) {
		this.layoutParams = layoutParams;
	}

	public final boolean isFocusable () {
		return focusable;
	}

	public final void setFocusable (boolean focusable) {
		this.focusable = focusable;
	}

	public final int getWidth () {
		return width;
	}

	private static final Rect	scratchRect	= new Rect();

	/**
	 * Every widget returns the same static Rect, filled as position plus width and height, so each
	 * call overwrites the previous result.
	 */
	public final Rect getBounds () {
		scratchRect.set(posX, posY, width, height);
		return scratchRect;
	}

	public final void setBounds (int x, int y, int w, int h) {
		posX = (short) x;
		posY = (short) y;
		width = (short) w;
		height = (short) h;
		onResize();
	}

	public final boolean contains (int x, int y) {
		// Half-open test: with posX 10 and width 20, x from 10 to 29 is inside.
		return x >= posX && y >= posY && x - posX < width && y - posY < height;
	}

	// called after the bounds were set
	public void onResize () {
	}

	public void measure (Rect out, int availWidth, int availHeight) {
	}

	/**
	 * A leaf is its own hit target.
	 */
	protected Widget findChildAt (int x, int y) {
		return this;
	}

	public void onKeyDown (int key) {
	}
	
	public void onKey(int key) {		
	}

	public void onPress (int x, int y) {
		pressed = focusable;
	}

	public void onRelease (int x, int y) {
		if (pressed) {
			pressed = false;

			if (contains(x, y)) {
				notifyListeners(actionId, null);
			}
		}
	}

	public void onDrag (int x, int y) {
	}

	public void draw () {
	}
}
