package net.brinevio.everlands;

import mojo.Rect;
import mojo.Renderer;
import mojo.SceneManager;

public final class ScrollPanel extends Container {

	// spacing 0, orientation 2 (vertical)
	private static final BoxLayout	defaultLayout	= new BoxLayout(0, 2);

	private Rect					clipRect;
	private int						contentHeight;
	private int						scrollOffset;

	private int						scrollVelocity;
	private int						lastY;
	private int						dragVelocity;
	private Widget					pressedChild;
	private boolean					dragging;

	public ScrollPanel() {
		clipRect = new Rect();
		setFocusable(true);
		setLayout(defaultLayout);
		setLayoutParams(LayoutParams.FILL);
	}

	@Override
	public final void onPress (int x, int y) {
		scrollVelocity = dragVelocity = 0;
		lastY = y;
		dragging = false;
		pressedChild = null;

		// Converts the press from screen coordinates into content coordinates.
		y += scrollOffset;

		// when pressed, we launch active child for some visual feedback, but not scrolling yet
		Widget w = super.findChildAt(x, y);

		// not interested in widgets, that didn't want the input
		if (w != null) {
			while (!w.isFocusable()) {
				w = w.getParent();
			}

			// Pressing the panel itself gives no child press feedback.
			if (w == this) {
				w = null;
			}
		}
		pressedChild = w;

		if (pressedChild != null) {
			pressedChild.onPress(x, y);
		}
	}

	@Override
	public final void onDrag (int x, int y) {
		final int maxY = Math.max(0, contentHeight - height);

		int dy = y - lastY;

		// Velocity is kept in 16.16 fixed point; draw shifts it right by 16.
		dragVelocity = 32768 * dy;

		final int sensitivity = 4 + 2;

		// When we drag enough we reset pressedChild, so that it would not respond to release
		// but we must do this only once
		if (!dragging && Math.abs(dy) > sensitivity) {
			dragging = true;

			if (pressedChild != null) {
				// Passing -1,-1 lies outside any bounds, so the child resets its pressed state
				// without firing its action.
				pressedChild.onRelease(-1, -1);
				pressedChild = null;
			}
		}

		if (dragging) {
			scrollOffset = MathUtil.clamp(scrollOffset - dy, 0, maxY);

			lastY = y;
		}
	}

	@Override
	public final void onRelease (int x, int y) {
		if (pressedChild != null) {
			pressedChild.onRelease(x, scrollOffset + y);
		}

		if (dragging) {
			scrollVelocity = dragVelocity;
		}
	}

	/**
	 * Returns this so a parent group routes every event to the panel, which does its own hit
	 * testing.
	 */
	@Override
	public final Widget findChildAt (int x, int y) {
		return this;
	}

	@Override
	public final void measure (Rect out, int availableWidth, int availableHeight) {
		// Measures with unlimited height to learn the full content height, then reports a size
		// clipped to the view.
		super.measure(out, availableWidth, Integer.MAX_VALUE);

		contentHeight = out.top;

		out.left = Math.min(out.left, availableWidth);
		out.top = Math.min(out.top, availableHeight);
	}

	@Override
	public final void onResize () {
		short saved = height;

		// lay out the children against the full content height
		height = (short) contentHeight;

		getLayout().layout(this);

		height = saved;
	}

	@Override
	public final void draw () {
		int maxY = Math.max(0, contentHeight - height);

		// At the beginning of each frame, we add drag velocity to the scroll position
		// At end of the frame, we deccelerate the velocity
		scrollOffset = MathUtil.clamp(scrollOffset - (scrollVelocity >> 16), 0, maxY);

		// Each frame velocity moves toward zero by at most 0.5 pixel per frame in fixed point, and
		// stops exactly at zero.
		scrollVelocity += MathUtil.clamp(-scrollVelocity, -32768, 32768);

		// compute visible bounds in content coordinates
		clipRect.left = posX;
		clipRect.top = posY + scrollOffset;
		// clipRect stores width and height in right and bottom, not edge coordinates.
		clipRect.right = width;
		clipRect.bottom = height;

		final Renderer renderer = Renderer.instance;
		final Rect clip = clipRect;
		renderer.clipTo(0, posY, SceneManager.logicalWidth, height);

		// translate to content coordinates
		renderer.translate(0, -scrollOffset);

		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			Widget w = getChild(i);
			if (!w.visible) {
				continue;
			}

			// Making a cheap rectangle clip test of the widget bounds against clip info
			final Rect r2 = w.getBounds();
			boolean visible = false;

			// same rectangle object
			if (r2 == clip) {
				visible = true;

			} else {
				if (r2.left < clip.left + clip.right) {
					if (r2.top < clip.top + clip.bottom) {
						if (r2.left + r2.right > clip.left) {
							if (r2.bottom + r2.top > clip.top) {
								visible = true;
							}
						}
					}
				}
			}

			if (visible) {
				w.draw();
			}
		}

		renderer.translate(0, scrollOffset);
		renderer.disableClip();
	}

}
