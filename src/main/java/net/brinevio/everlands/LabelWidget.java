package net.brinevio.everlands;

import mojo.Font3;
import mojo.Layer;
import mojo.Platform;
import mojo.Renderer;
import mojo.SceneManager;
import mojo.TextBuilder;

// The full-screen message overlay: draws the kept screen root, then a text box in the centre.
// It takes all input itself and tells its listeners when released.

public final class LabelWidget extends ComponentGroup {

	private ComponentGroup	child;
	private Layer			owner;
	private String			text;
	private TextBuilder		textBlock;

	// set when the text changes; run lays it out again
	private boolean			dirty;

	public LabelWidget(Font3 font) {
		textBlock = font.getGlyphs();
		// Covers the whole logical screen so every press lands on this overlay.
		setBounds(0, 0, SceneManager.logicalWidth, SceneManager.logicalHeight);
	}

	public final void setChild (ComponentGroup child) {
		this.child = child;
	}

	public final ComponentGroup getChild () {
		return child;
	}

	public final void setOwner (Layer owner) {
		this.owner = owner;
	}

	public final void setText (String text) {
		this.text = text;
		dirty = true;
	}

	@Override
	public final void run () {
		if (dirty) {
			dirty = false;
			textBlock.layout(text, 0x10);
		}
	}

	@Override
	public final void onRelease (int x, int y) {
		notifyListeners(getActionId(), null);
	}

	@Override
	public final void draw () {
		if (child != null) {
			// The kept screen root goes first so the box is drawn over it.
			child.draw();
		}

		// As in TextLabel, the text is laid out later and this frame shows no box.
		if (dirty) {
			// Layout happens in run through the task queue; drawing now would use the previous
			// text size.
			Platform.queueTask(this);
			return;
		}

		final Renderer renderer = Renderer.instance;
		final int w = textBlock.getWidth() + 32;
		final int h = textBlock.getHeight() + 32;

		renderer.setColor(0xc0000000);
		// The box is the text plus 16 px on each side, centred: text 100 x 20 gives a 132 x 52
		// box.
		renderer.drawRect(posX + ((width - w) >> 1), posY + ((height - h) >> 1), w, h);
		textBlock.setColor(0xffffffff);
		textBlock.drawAligned(renderer.getOffsetX() + posX + (width >> 1), renderer.getOffsetY() + posY + (height >> 1), 0x30);
	}
}
