/*
 * Shows a carousel of entries, each with a URL, id, texture and label, and opens the URL of the
 * centred one. Positions are 16.16 fixed-point entry indexes: input moves scrollTarget, and update
 * eases scrollPos toward it by a bounded step per frame. drawBackdrop places the centred entry and
 * up to two neighbours on each side along keyframes in transformTable, each with a dimmer mirrored
 * copy. load sizes every array, so it must run before buildRoot and onStart; onStart fetches the
 * textures and onStop releases them.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.FixedMath;
import mojo.Font3;
import mojo.FontSelector;
import mojo.GlState;
import mojo.PooledQuad;
import mojo.Platform;
import mojo.SceneManager;
import mojo.TextBuilder;

public final class WorldSelectScreen extends BaseScreen2
{
	public static WorldSelectScreen instance;
	private String[] urls;
	private String[] ids;
	private int[] textureIds;
	private String[] labels;
	private PooledQuad pageSprites[];
	private int scrollPos;
	private int scrollTarget;
	private TextBuilder textBox;
	private int touchStartX;
	private int touchStartY;
	private int dragOrigin;
	private boolean scrolled;
	/**
	 * Rounded index whose label is laid out in textBox; -1 forces the first layout.
	 */
	private int lastPage = -1;
	private final FixedMatrix4 modelMatrix = new FixedMatrix4();
	private final FixedMatrix4 viewMatrix = new FixedMatrix4();
	/**
	 * Five keyframe rows of x offset, y offset, Y rotation in degrees, scale in percent and
	 * brightness. drawItem uses row 2 for the centred entry, rows 0 and 1 for the left side and
	 * rows 3 and 4 for the right.
	 */
	private static final int[] transformTable = new int[] {
	      -400, -80, 100,  50, 100,
	      -280, -40,  75,  60, 180,
	         0,   0,   0, 100, 255,
	       280, -40, -75,  60, 180,
	       400, -80,-100,  50, 100
	};

	public final void load(final DataReader reader)
	{
		instance = this;
		if (reader.readBit())
		{
			// An optional string is read and discarded so the reader stays aligned.
			reader.readUtf();
		}
		final int count = reader.readShort();
		urls = new String[count];
		ids = new String[count];
		textureIds = new int[count];
		labels = new String[count];
		pageSprites = new PooledQuad[count];
		for (int j = 0; j < count; j++)
		{
			urls[j] = reader.readUtf();
			ids[j] = reader.readUtf();
			textureIds[j] = reader.readShort();
			labels[j] = localize(reader.readUtf());
		}
		// Starts on the middle entry: the subtraction binds tighter than the shift, so 5 entries
		// give (6/2 - 1) << 16, index 2, and 4 entries give index 1.
		scrollPos = (count + 1) / 2 - 1 << 16;
		scrollTarget = scrollPos;
	}

	protected final void buildRoot()
	{
		super.buildRoot();
		final Font3 font = FontSelector.getFont(4);
		for (int i = 0, len = ids.length; i < len; i++)
		{
			// Labels are wrapped to 700 wide once, before update lays them out.
			labels[i] = font.wrap(700, labels[i]);
		}
		// -1 marks "no drag in progress"; onDrag and onRelease test for it.
		dragOrigin = -1;
		textBox = font.getGlyphs();
	}

	protected final void layoutControls(final Container parent)
	{
		// no actual widgets
	}

	protected final void layoutFooter(final Container parent)
	{
		final Widget button = addButton(parent, null, Assets.getImage(11), -1);
		button.getLayoutParams().marginLeft = 0;
		button.setActionId(1);
		button.addListener(this);
		final Widget button2 = addTextButton(parent, null, Assets.getImage(13), -1);
		button2.getLayoutParams().marginRight = 0;
		button2.setActionId(2);
		button2.addListener(this);
	}

	public final void onStart()
	{
		super.onStart();
		final FixedMatrix4 mtx = viewMatrix;
		final int w = SceneManager.logicalWidth << 16;
		final int h = SceneManager.logicalHeight << 16;
		mtx.setFrustum(w / 4, h / 4, h / 2, h / 2 * 3);
		final FixedMatrix4 m = modelMatrix;
		m.setIdentity();
		// The product of the frustum and a transform that flips Y and shifts by half the screen
		// and by h in depth becomes the current projection until onStop resets it.
		m.scaleRows(0x10000, -0x10000, 0x10000);
		m.translate(-(w / 2), -h/2, h / 2 * -2);
		mtx.multiply(mtx, m);
		GlState.current.setProjectionMatrix(mtx);
		for (int i = 0, len = ids.length; i < len; i++)
		{
			pageSprites[i] = Assets.getTexture(textureIds[i]);
		}
	}

	public final void onStop()
	{
		super.onStop();
		SceneManager.resetProjection();
		for (int i = 0, len = ids.length; i < len; i++)
		{
			final PooledQuad sprite = pageSprites[i];
			if (sprite != null)
			{
				sprite.dispose();
				pageSprites[i] = null;
			}
		}
	}

	public final void notify(final int type, final Object source, final Object args)
	{
		if (source instanceof Widget)
		{
			final Widget widget = (Widget)source;
			handleAction(widget.getActionId());
		}
	}

	public final void run()
	{
		// Adding 32768 (half an entry) rounds to the nearest entry; e.g. scrollPos 0x18000 (1.5)
		// opens entry 2.
		final int t = (scrollPos + 32768) >> 16;
		Platform.openUrl(urls[t]);
		hideMessage();
	}

	private void handleAction(final int action)
	{
		switch (action)
		{
		case 1:
			goBack();
			break;
		case 2:
			Util.playSound(175);
			run();
			break;
		}
	}

	/**
	 * Key 7 opens the entry, and keys 5 and 6 move the target one entry back or forward within
	 * bounds; onRelease reuses these codes for taps.
	 */
	public final void onKeyDown(final int key)
	{
		switch (key)
		{
		case 7:
			handleAction(2);
			break;
		case 5:
			if (scrollTarget > 0)
			{
				Util.playSound(175);
				scrollTarget -= 65536;
			}
			break;
		case 6:
			final int items = ids.length;
			if ((scrollTarget >> 16) < items - 1)
			{
				Util.playSound(175);
				scrollTarget += 65536;
			}
			break;
		}
	}

	public final void onPress(final int x, final int y)
	{
		// Presses in the bottom 128 pixels go to the footer buttons, and dragOrigin -1 also sends
		// the matching release to the base class.
		if (y > SceneManager.logicalHeight - 128)
		{
			dragOrigin = -1;
			super.onPress(x, y);
		}
		else
		{
			touchStartX = x;
			touchStartY = y;
			scrolled = false;
			dragOrigin = scrollPos;
		}
	}

	public final void onDrag(final int x, final int y)
	{
		if (dragOrigin != -1)
		{
			final int dx = touchStartX - x;
			final int dy = touchStartY - y;
			if (!scrolled)
			{
				// Moving more than 6 pixels in total (x plus y) makes this a drag rather than a
				// tap.
				final int drag = Math.abs(dx) + Math.abs(dy);
				if (drag > 6)
				{
					scrolled = true;
				}
			}
			final int shifted = dx << 16;
			// 400 pixels of finger travel move one entry, and moving left raises the index; e.g.
			// 200 pixels left gives +0x8000, half an entry.
			final int adjusted = shifted / 400;
			final int selected = adjusted + dragOrigin;
			final int maxIndex = (ids.length - 1) << 16;
			scrollTarget = MathUtil.clamp(selected, 0, maxIndex);
		}
	}

	public final void onRelease(final int x, final int y)
	{
		if (dragOrigin == -1)
		{
			super.onRelease(x, y);
		}
		else
		{
			onDrag(x, y);
			// Snaps the target to the nearest whole entry.
			scrollTarget = (scrollTarget + 32768) >> 16 << 16;
			if (!scrolled)
			{
				final int action;
				// A tap hit-tests the entry currently shown: its sprite opens it, the strip to its
				// left steps back, and the strip to its right steps forward.
				final int section = (scrollPos + 32768) >> 16;
				final PooledQuad sprite = pageSprites[section];
				final int spriteWidth = sprite.getWidth();
				final int spriteHeight = sprite.getHeight();
				final int marginX = (SceneManager.logicalWidth - spriteWidth) / 2;
				final int baseY = 360 - spriteHeight;
				// Hit boxes use the sprite's own size at the same 360 baseline that drawBackdrop uses.
				if (UrlUtil.containsPoint(x, y, marginX, baseY, spriteWidth, spriteHeight))
				{
					action = 7;
				}
				else if (UrlUtil.containsPoint(x, y, 0, baseY, marginX, spriteHeight))
				{
					action = 5;
				}
				else if (UrlUtil.containsPoint(x, y, SceneManager.logicalWidth - marginX,
						baseY, marginX, spriteHeight))
				{
					action = 6;
				}
				else
				{
					action = -1;
				}
				if (action != -1)
				{
					onKeyDown(action);
				}
			}
			scrolled = false;
			dragOrigin = -1;
		}
	}

	public final void update()
	{
		super.update();
		final int MAX_STEP = 8192;
		// The shown position moves toward scrollTarget by at most 8192 (1/8 entry) per frame, so a
		// one-entry step takes 8 frames.
		scrollPos += MathUtil.clamp(scrollTarget - scrollPos, -MAX_STEP, MAX_STEP);
		final int current = (scrollPos + 32768) >> 16;
		if (lastPage != current)
		{
			lastPage = current;
			// Lays the label out again only when the rounded entry changes.
			textBox.layout(labels[current], 16);
		}
	}

	protected final void drawBackdrop()
	{
		GlState.current.setClearColor(0);
		final int originX = SceneManager.logicalWidth / 2;
		final int originY = 360;
		final int rowLimit = ids.length - 1;
		final int current = (scrollPos + 32768) >> 16;
		final int step = 0x20000;
		// Left neighbours are drawn first, then right neighbours from far to near, then the
		// current entry last so it covers them. Slot s is 2 + j - scrollPos, and slots below 0 or
		// above 4 fall outside the table and are skipped. Example: scrollPos 3.25 gives current 3;
		// entry 1 lands at -0.25 and is skipped, while entry 2 at 0.75 is drawn.
		for (int j = Math.max(current - 2, 0), rowN = current; j < rowN; j++)
		{
			final int s = step + (j << 16) - scrollPos;
			if (s >= 0)
			{
				drawItem(originX, originY, s, pageSprites[j]);
			}
		}
		for (int j = Math.min(current + 2, rowLimit), rowN = current; j > rowN; j--)
		{
			final int s = step + (j << 16) - scrollPos;
			if (s <= 0x40000)
			{
				drawItem(originX, originY, s, pageSprites[j]);
			}
		}
		drawItem(originX, originY, step + (current << 16) - scrollPos, pageSprites[current]);
		final int centeredX = SceneManager.logicalWidth / 2;
		final int baseY = 400;
		textBox.drawAligned(centeredX, baseY, 20);
	}
	
	private static void drawItem(final int originX, final int originY,
			final int slot, final PooledQuad sprite)
	{
		// The integer part of slot picks keyframe row i1 and the next row i2, capped at row 4, and
		// the 16-bit fraction t blends between them; e.g. slot 0x28000 blends rows 2 and 3
		// halfway.
		final int i1 = slot >> 16;
		final int i2 = Math.min(i1 + 1, 4);
		final int i0 = i1 * 5;
		final int i3 = i2 * 5;
		final int t = slot & 0xFFFF;
		final int x = MathUtil.interpolate(transformTable[i0], transformTable[i3], t) + originX;
		final int y = MathUtil.interpolate(transformTable[i0 + 1], transformTable[i3 + 1], t) + originY;
		// Degrees turn into 16.16 radians: FIXED_PI is pi scaled by 65536.
		final int rot = MathUtil.interpolate(transformTable[i0 + 2], transformTable[i3 + 2], t) * FixedMath.FIXED_PI / 180;
		final int scale = 65536 * MathUtil.interpolate(transformTable[i0 + 3], transformTable[i3 + 3], t) / 100;
		final int brightness = MathUtil.interpolate(transformTable[i0 + 4], transformTable[i3 + 4], t);
		// These offsets anchor the sprite at its bottom centre, so the mirrored copy hangs below
		// the same point.
		final int tx = -sprite.getWidth() / 2;
		final int ty = -sprite.getHeight();
		final FixedMatrix4 m = scratchMatrix;

		// top
		m.setIdentity();
		m.setRotationY(rot);
		m.setTranslation(x << 16, y << 16, 0);
		m.scale(scale, scale, scale);
		m.translate(tx << 16, ty << 16, 0);
		
		int color = packColor(brightness);
		sprite.setColor(color);
		sprite.drawTransformed(m);
		
		// reflection
		m.setIdentity();
		m.setRotationY(rot);
		m.setTranslation(x << 16, y << 16, 0);
		m.scale(scale, -scale, scale);
		m.translate(tx << 16, ty << 16, 0);
		// The reflection is drawn at a third of the brightness.
		color = packColor(brightness / 3);
		sprite.setColor(color);
		sprite.drawTransformed(m);
	}
	
	/**
	 * Packs an opaque grey with brightness in each of the red, green and blue bytes; brightness
	 * must stay within 0..255, as the table values do.
	 */
	private static int packColor(int brightness)
	{
		return (0xFF << 24) | (brightness << 16) | (brightness << 8) | brightness;
	}
	
	/**
	 * Shared by every drawItem call, which resets it to identity before each use.
	 */
	private static FixedMatrix4 scratchMatrix = new FixedMatrix4();
}
