/*
 * Level-select map screen: a wide background made of texture tiles scrolls horizontally under
 * level tiles, each drawn as unlocked, current or locked according to unlockedCount. Presses,
 * drags and releases drive touchState (0 idle, 3 pressed, 2 dragging, 1 info panel open). update
 * advances the frame counter, the fling scroll and the panel's text queue, and draw renders
 * everything from the shared scroll and selection fields. Tapping a tile at or below unlockedCount
 * selects it and opens its descriptions, and the play icon then hands the level to MapScreen.
 * backgroundIds, tileX, tileY and levelIds must be set before onStart first runs, because
 * initScreen reads them.
 */
package net.brinevio.everlands;

import mojo.AffineMatrix;
import mojo.DataReader;
import mojo.Font3;
import mojo.FontSelector;
import mojo.GlState;
import mojo.InterpolatedCurve;
import mojo.Layer;
import mojo.PooledQuad;
import mojo.ResourceList;
import mojo.SceneManager;
import mojo.TextBuilder;

public class GameScreen extends Layer {
	/**
	 * Supplies the texture ids that buildBackground turns into tiles; it must run before the first
	 * onStart, since the tiles are built only once.
	 */
	protected final void readBackgroundIds(DataReader reader)
	{
		backgroundIds = reader.readShortArray();
	}
	
	@Override
	public final void onPress(int x, int y)
	{
		// Presses count only when the screen is idle and the press is inside the view. A press
		// while the info panel is open (touchState 1) starts no drag, but its release still
		// reaches onRelease.
		if (touchState == 0 && x < viewWidth && y < viewHeight)
		{
			// State 3 marks a press that may still become a tap; zeroing dragOffset and
			// flingVelocity stops any fling still running.
			touchState = 3;
			dragStartX = x;
			dragOffset = 0;
			flingVelocity = 0;
		}
	}
	
	@Override
	public final void onDrag(int x, int y)
	{
		// dragOffset keeps the latest delta in 16.16 fixed point, so 5 pixels becomes 5 << 16 =
		// 327680; onRelease turns it into fling velocity.
		int delta = x - dragStartX;
		lastMoveFrame = frame;
		dragOffset = (delta << 16);
		switch (touchState)
		{
		case 3:
			// Only a move of more than 16 pixels from the press point turns the press into a drag,
			// and that event itself does not scroll.
			if (Math.abs(delta) > 16)
				touchState = 2;
			break;
		case 2:
			// Rebasing dragStartX makes each later delta the step since the previous drag event,
			// so scrollX follows the finger pixel for pixel within [0, maxScrollX].
			dragStartX = x;
			scrollX = MathUtil.clamp(scrollX - delta, 0, maxScrollX);
			break;
		}
	}
	
	@Override
	public final void onRelease(int x, int y)
	{
		// Regions come from initScreen: 1 home icon, 2 play icon, 3 whole screen. Region 1 acts in
		// every state.
		int hit = gestures.findAt(x, y);
		if (hit == 1)
		{
			goBack();
			return;
		}
		switch (touchState)
		{
		case 3:
			// With a level already selected, a release on the play region enters it without
			// hit-testing tiles.
			if (selectedIndex != -1 && hit == 2)
			{
				enterLevel();
				break;
			}
			touchState = 0;
			// Adding the scroll turns screen coordinates into map coordinates, the space that
			// tileX and tileY use.
			int hitX = x + scrollX;
			int hitY = y + scrollY;
			int tileIndex;
			// find the level tile under the touch point
			int count = levelIds.length;
			for (tileIndex = 0; tileIndex < count; tileIndex++)
			{
				// Each tile's hit box is 128 by 128, centred on its position: a tile at (300, 200)
				// takes hitX 236..363 and hitY 136..263.
				int xMin = tileX[tileIndex] - 64;
				int yMin = tileY[tileIndex] - 64;
				boolean found = hitX >= xMin && hitX < xMin + 128 && hitY >= yMin && hitY < yMin + 128; 
				if (found)
					break;
			}
			if (tileIndex >= count)
				tileIndex = -1;
			// Tiles up to and including unlockedCount can be selected, so the current level can be
			// chosen but locked ones cannot. A miss or a locked tile clears any selection instead.
			if (tileIndex != -1 && tileIndex <= unlockedCount)
			{
				Util.playSound(175);
				selectedIndex = tileIndex;
				selectedLevel = (LevelData) ResourceList.retrieve(levelIds[tileIndex]);
				showLevelInfo();
			} else if (selectedIndex != -1)
			{
				// Setting the phase to -frame makes (frame + animPhases[i]) in draw start from 0,
				// so the deselected tile restarts its pulse: at frame 500 the phase is 0, and a
				// frame later it is 1.
				animPhases[selectedIndex] = -frame;
				selectedIndex = -1;
			}
			break;
		case 2:
			touchState = 0;
			// A fling happens only if the finger moved in this frame or the previous one; a finger
			// that paused before lifting leaves flingVelocity at 0.
			if (frame - lastMoveFrame < 2)
			{
				flingVelocity = dragOffset;
			}
			break;
		case 1:
			// While the panel is open, the play icon still enters the selected level.
			if (selectedIndex != -1 && hit == 2)
			{
				Util.playSound(175);
				enterLevel();
			} else if (y > panelTop)
			{
				// A tap on the panel fades the text out. A tap above it closes the panel at
				// once.
				textState = 4;
			} else
			{
				textState = 0;
			}
			break;
		}
	}
	
	protected void enterLevel()
	{
		// Clearing the touch and text states leaves this screen idle when it is shown again; the
		// level is loaded before the scene switches.
		touchState = 0;
		textState = 0;
		MapScreen.instance.target = this;
		MapScreen.instance.load(selectedLevel);
		GameApp.app.setScene(MapScreen.instance);
	}
	
	protected void showLevelInfo()
	{
		LevelData level = selectedLevel;
		String[] descriptions = level.descriptions;
		String name = level.name;
		// The fonts and glyph builders are created on the first info request and reused
		// afterwards.
		if (textLabel == null)
		{
			font = FontSelector.getFont(9);
			textLabel = font.getGlyphs();
			nameLabel = Font3.getById(1).getGlyphs();
		}
		// A non-zero titleColor lets drawInfoPanel show the level name above the first
		// description.
		titleColor = 0xFFFF00FF;
		nameLabel.layout(name, 0);
		bannerSprite = Assets.getImage(3);
		levelTexts = descriptions;
		// textState 1 with textIndex 0 asks update to lay out the first description on the next
		// frame.
		textIndex = 0;
		textState = 1;
		// Starting 1000 frames in the past makes the "> 50" check in update pass on the first
		// text.
		infoStartFrame = frame - 1000;
		touchState = 1;
	}
	
	public final void buildBackground()
	{
		// Tiles are loaded only once. backgroundWidth sums every tile's width, while
		// backgroundHeight keeps the last tile's height. draw places tile i at i * 2048, so each
		// tile is expected to be 2048 pixels wide.
		if (backgroundTiles == null)
		{
			int count = backgroundIds.length;
			backgroundTiles = new PooledQuad[count];
			for (int i = 0; i < count; i++)
			{
				PooledQuad sprite = Assets.getTexture(backgroundIds[i]);
				backgroundWidth += sprite.getWidth();
				backgroundHeight = sprite.getHeight();
				backgroundTiles[i] = sprite;
			}
		}
	}
	
	public void initScreen()
	{
		buildBackground();
		screenWidth = SceneManager.logicalWidth;
		screenHeight = SceneManager.logicalHeight;
		unlockedSprite = Assets.getImage(8);
		lockedSprite = Assets.getImage(9);
		currentSprite = Assets.getImage(10);
		homeIcon = Assets.getImage(1);
		playIcon = Assets.getImage(18);
		{
			scrollX = 0;
			scrollY = 0;
			viewWidth = screenWidth;
			viewHeight = screenHeight;
			scrollMarginX = 0;
			// The scroll limits are how far the background extends past the screen, never
			// negative. Starting at scrollY = maxScrollY lines up the background's bottom with the
			// screen's bottom: a 1024-high background on a 768-high screen gives scrollY 256.
			maxScrollX = Math.max(0, backgroundWidth - screenWidth);
			maxScrollY = Math.max(0, backgroundHeight - screenHeight);
			scrollY = maxScrollY;
		}
		pulseAnim = (InterpolatedCurve) ResourceList.retrieve(64);
		selectAnim = (InterpolatedCurve) ResourceList.retrieve(65);
		// Each tile gets a random pulse offset from MathUtil.nextInRange(0, 20), so unlocked tiles
		// do not pulse in step.
		animPhases = new int[levelIds.length];
		for (int i = 0; i < animPhases.length; i++)
		{
			animPhases[i] = MathUtil.nextInRange(0, 20);
		}
		gestures.clear();
		// Hit regions are the icon sizes plus 16 pixels: region 1 at the top left for home, region
		// 2 at the top right for play, and region 3 covering the whole screen.
		int hitWidth = homeIcon.getWidth() + 16;
		int hitHeight = homeIcon.getHeight() + 16;
		gestures.add(1, 0, 0, hitWidth, hitHeight);
		hitWidth = playIcon.getWidth() + 16;
		hitHeight = playIcon.getHeight() + 16;
		gestures.add(2, screenWidth - hitWidth, 0, hitWidth, hitHeight);
		gestures.add(3, 0, 0, screenWidth, screenHeight);
	}
	
	@Override
	public final void onStart()
	{
		// screenWidth stays 0 until initScreen has run, so assets and hit regions are set up on
		// the first start only.
		if (screenWidth == 0)
		{
			initScreen();
		}
		touchState = 0;
		textState = 0;
		selectedIndex = -1;
		{
			maxScrollX = Math.max(0, backgroundWidth - screenWidth);
			// While any level is still locked, scrolling stops at the current level's tile and the
			// view centres on it. For example, tileX 3000 on a 1024-wide screen with 7168 of
			// scroll range gives maxScrollX 3000 and scrollX 2488. Once every level is unlocked
			// the full range applies and scrollX is left as it was.
			if (unlockedCount < levelIds.length)
			{
				maxScrollX = MathUtil.clamp(tileX[unlockedCount], 0, maxScrollX);
				scrollX = MathUtil.clamp(tileX[unlockedCount] - screenWidth / 2, 0, maxScrollX);
			}
		}
	}
	
	@Override
	public final void update()
	{
		frame++;
		switch (touchState)
		{
		case 1:
			// With the panel open, textState 1 means the previous text has faded out, or none has
			// been shown yet, so the next description is due.
			if (textState == 1)
			{
				// After the last description the panel closes, and the check below returns
				// touchState to 0 in the same frame.
				if (textIndex >= levelTexts.length)
				{
					textState = 0;
					textAlpha = 0;
				} else
				{
					int descWidth = bannerSprite.getWidth();
					// Text wraps to the banner width, capped at the screen width, less a 60-pixel
					// margin.
					descWidth = Math.min(screenWidth, descWidth);
					String text = font.wrap(descWidth - 60, levelTexts[textIndex]);
					textLabel.layout(text, 16);
					textStartFrame = frame;
					textState = 3;
					textIndex++;
					if (frame - infoStartFrame > 50)
					{
						infoStartFrame = frame;
					}
				}
			}
			if (textState == 0)
			{
				touchState = 0;
			}
			break;
		}
		// flingVelocity is 16.16 fixed point. Its whole-pixel part moves scrollX each frame, then
		// it shrinks toward 0 by at most 0x8000 (half a pixel per frame), so a velocity of 10 <<
		// 16 stops after 20 frames.
		scrollX = MathUtil.clamp(scrollX - (flingVelocity >> 16), 0, maxScrollX);
		flingVelocity += MathUtil.clamp(-flingVelocity, -0x8000, 0x8000);
	}
	
	@Override
	public void draw()
	{
		GlState gl = GlState.current;
		{
			// Only background tiles that overlap the screen are drawn: scrollX 1900 on a 1024-wide
			// screen gives tiles 0 and 1, since 1900 / 2048 = 0 and 2924 / 2048 = 1.
			int xMin = Math.max(0, scrollX / 2048);
			int xMax = Math.min(backgroundTiles.length - 1, (scrollX + screenWidth) / 2048);
			for (int i = xMin; i <= xMax; i++)
			{
				backgroundTiles[i].drawAligned(i * 2048 - scrollX,  0 - scrollY, 0);
			}
		}
		{
			int count = levelIds.length;
			for (int i = 0; i < count; i++)
			{
				int x = tileX[i];
				int y = tileY[i];
				boolean selected = i == selectedIndex;
				// Tiles before unlockedCount use the unlocked sprite, the tile at unlockedCount
				// uses the current sprite, and the rest use the locked one.
				PooledQuad sprite = lockedSprite;
				if (i < unlockedCount)
				{
					sprite = unlockedSprite;
				} else if (i == unlockedCount)
				{
					sprite = currentSprite;
				}
				if (selected)
				{
					// The selected tile is scaled by the selectAnim curve, which loops on the
					// frame counter.
					int phase = frame % selectAnim.getDuration();
					int[] offset = selectAnim.sample(phase);
					int scaleX = offset[0];
					int scaleY = offset[1];
					selectTransform.setScale(scaleX, scaleY);
					sprite.drawAlignedTransformed(x - scrollX, y - scrollY, 48, selectTransform);
				} else if (sprite != lockedSprite)
				{
					// Unselected tiles that are not locked are shifted by twice the pulseAnim
					// offset, each at its own phase from animPhases.
					int phase = (frame + animPhases[i]) % pulseAnim.getDuration();
					int[] offset = pulseAnim.sample(phase);
					int dx = offset[0] << 1;
					int dy = offset[1] << 1;
					pulseTransform.setTranslation(dx, dy);
					sprite.drawAlignedTransformed(x - scrollX, y - scrollY, 48, pulseTransform);
				} else
				{
					sprite.drawAligned(x - scrollX, y - scrollY, 48);
				}
			}
		}
		homeIcon.drawAligned(8, 8, 5);
		// The play icon appears only while a selectable tile is selected.
		if (selectedIndex >= 0 && selectedIndex <= unlockedCount)
		{
			playIcon.drawAligned(screenWidth - 8, 8, 6);
		}
		if (textState != 0)
		{
			drawInfoPanel();
		}
	}
	
	/**
	 * textState: 1 waits for update to load text, 3 fades in over 8 frames, 2 holds, 4 fades out
	 * over 8 frames and then returns to 1. The 1000000-frame hold lasts until a tap.
	 */
	protected void drawInfoPanel()
	{
		PooledQuad img = bannerSprite;
		int imageWidth = img.getWidth();
		int imageHeight = img.getHeight();
		// textAlpha is reset first, so it stays 0 when the method returns early in state 1 or at
		// the end of a fade-out.
		textAlpha = 0;
		int time = frame - textStartFrame;
		int alpha = 255;
		switch (textState)
		{
		case 1:
			return;
		case 3:
			// On the frame where time reaches 8 the fade ends, the state advances, and
			// textStartFrame restarts the clock for the next state.
			alpha = MathUtil.interpolateScaled(0, 255, time, 8);
			if (time >= 8)
			{
				textStartFrame = frame;
				textState = 2;
			}
			break;
		case 2:
			if (time >= 1000000)
			{
				textStartFrame = frame;
				textState = 4;
			}
			break;
		case 4:
			alpha = MathUtil.interpolateScaled(255, 0, time, 8);
			if (time >= 8)
			{
				textStartFrame = frame;
				// Going back to state 1 lets update lay out the next description.
				textState = 1;
				return;
			}
			break;
		}
		textAlpha = alpha;
		// The name is shown only with the first description, which is when textIndex has just
		// become 1 in update.
		boolean showName = titleColor != 0 && textIndex == 1;
		int textHeight = textLabel.getHeight();
		int nameHeight = nameLabel.getHeight();
		if (!showName)
		{
			nameHeight = 0;
		}
		// A quarter of the name height separates the lines, and the gap is 0 without the name.
		// With text 60 and name 40 high, the gap is 10 and the panel is 130 high, or the banner's
		// height if that is taller.
		int lineGap = nameHeight / 4;
		int panelHeight = textHeight + nameHeight + lineGap * 3;
		panelHeight = Math.max(panelHeight, imageHeight);
		int centerX = screenWidth / 2;
		// The panel is centred 10 pixels plus half its height above the screen bottom, so its
		// lower edge sits 10 pixels up.
		int panelCenterY = screenHeight - 10 - panelHeight / 2;
		// Both scales are 16.16 fixed point. The banner stretches vertically to the panel height,
		// and horizontally to the screen width but never past 0x10000. A 1200-wide banner on a
		// 1024-wide screen gets 67108864 / 1200 = 55924 (about 0.85), and a narrower banner keeps
		// its width.
		int scaleY = (panelHeight << 16) / imageHeight;
		int rawScaleX = (screenWidth << 16) / imageWidth;
		int scaleX = Math.min(rawScaleX, 0x10000);
		bannerTransform.setScale(scaleX, scaleY);
		img.setColor(UrlUtil.replicateByte(alpha));
		img.drawAlignedTransformed(centerX, panelCenterY, 48, bannerTransform);
		int textY = panelCenterY - textHeight / 2;
		if (showName)
		{
			int lineY = panelCenterY - panelHeight / 2 + lineGap;
			// The name keeps the low 24 bits of titleColor and takes the fade alpha as its top
			// byte.
			int nameColor = titleColor & 0x00FFFFFF;
			nameColor |= alpha << 24;
			nameColor = UrlUtil.premultiplyAlpha(nameColor, 0);
			nameLabel.setColor(nameColor);
			nameLabel.drawAligned(centerX, lineY, 20);
			textY = lineY + nameHeight + lineGap;
		}
		// The description text uses the fade alpha with all colour bits zero.
		textLabel.setColor(alpha << 24);
		textLabel.drawAligned(centerX, textY, 20);
		// Saved for the tap test in onRelease.
		panelTop = panelCenterY - panelHeight / 2;
	}
	
	public GameScreen()
	{
		// Level arrays and background ids start null and must be filled before onStart.
		animPhases = null;
		pulseTransform = new AffineMatrix();
		selectTransform = new AffineMatrix();
		textState = 0;
		gestures = new HitRegionList(16);
		titleColor = 0;
		bannerTransform = new AffineMatrix();
		backgroundIds = null;
		tileX = null;
		tileY = null;
		levelIds = null;
		selectedLevel = null;
		backgroundWidth = 0;
		backgroundHeight = 0;
		backgroundTiles = null;
	}
	
	private PooledQuad unlockedSprite;
	private PooledQuad lockedSprite;
	private PooledQuad currentSprite;
	private PooledQuad homeIcon;
	private PooledQuad playIcon;
	private InterpolatedCurve pulseAnim;
	private InterpolatedCurve selectAnim;
	/**
	 * Per-tile frame offsets for the pulse animation, sized to levelIds by initScreen.
	 */
	private int[] animPhases;
	private AffineMatrix pulseTransform;
	private AffineMatrix selectTransform;
	private int screenWidth;
	private int screenHeight;
	private int frame;
	private int touchState;
	private int textState;
	private int lastMoveFrame;
	private int dragStartX;
	private int dragOffset;
	private int textStartFrame;
	private int infoStartFrame;
	private final HitRegionList gestures;
    private Font3 font;
    private String[] levelTexts;
    private TextBuilder textLabel;
    private int titleColor;
    private TextBuilder nameLabel;
    private PooledQuad bannerSprite;
    private AffineMatrix bannerTransform;
    private int scrollX;
    private int scrollY;
    private int viewWidth;
    private int viewHeight;
    private int scrollMarginX;
    private int maxScrollX;
    private int maxScrollY;
    /**
     * In 16.16 fixed-point pixels per frame; positive values decrease scrollX, the same way a
     * rightward drag does.
     */
    private int flingVelocity;
	protected short[] backgroundIds;
	protected short[] tileX;
	protected short[] tileY;
	protected short[] levelIds;
	/**
	 * Tiles below this index are unlocked, the tile at this index is current, and later tiles are
	 * locked.
	 */
	public int unlockedCount;
	protected int selectedIndex = -1;
	protected LevelData selectedLevel;
	protected int panelTop;
	/**
	 * Index of the next description update will lay out.
	 */
	protected int textIndex;
	protected int textAlpha;
	private int backgroundWidth;
	private int backgroundHeight;
	private PooledQuad[] backgroundTiles;
}
