package net.brinevio.everlands;

import mojo.AffineMatrix;
import mojo.GlState;
import mojo.Layer;
import mojo.Platform;
import mojo.PooledQuad;
import mojo.Renderer;
import mojo.ResourceList;
import mojo.SceneManager;

/**
 * Splash sequence driven by update as a per-tick state machine; draw draws the current logo
 * and, while fading, a full-screen rectangle whose alpha steps between two values.
 */
public final class SplashScreen extends Layer {
	private static final int STATE_FADE = 1;
	private static final int STATE_INITMENU = 5;

	private int state;
	private int frameCount;
	private int cycleCount;
	private int startTime;
	private int clearColor;
	private PooledQuad logoImage;
	private int fadeFrom;
	private int fadeTo;
	private int fadeSteps;
	private int nextState;
	
	private AffineMatrix logoTransform;
	private int stepCounter;

	public SplashScreen() {
		this.logoTransform = new AffineMatrix();
		this.stepCounter = 1;
	}

	@Override
	public final void onStart() {
		// State 2 waits on the first logo; startTime is the reference for that wait.
		this.state = 2;
		this.loadLogo(29, 0, -1);
		this.startTime = (int)Platform.getTimeMillis();
	}

	@Override
	public final void onStop() {
		if (this.logoImage != null) {
			this.logoImage.dispose();
			this.logoImage = null;
		}
	}

	// Scale values are 16.16 fixed point.
	private void loadLogo(int imageId, int scaleMode, int bgColor) {
		// 65536 is 1.0 in 16.16, so scaleY stays unscaled unless the mode sets it.
		int scaleY = 65536;
		int offsetY = 0;
		// Releases the previous texture before replacing it, so repeated calls do not hold two
		// logos.
		if (this.logoImage != null)
			this.logoImage.dispose();

		this.clearColor = bgColor;
		this.logoImage = Assets.getTexture(imageId);
		int width = this.logoImage.getWidth();
		int height = this.logoImage.getHeight();
		int offsetX;
		int scaleX;
		// Mode 0 centres at natural size, mode 1 stretches to fill both axes, mode 2 fits the
		// height and crops or stretches the width.
		switch (scaleMode) {
		case 0:
			offsetX = (SceneManager.logicalWidth - width) / 2;
			offsetY = (SceneManager.logicalHeight - height) / 2;
			scaleX = 65536;
			break;
		case 1:
			// Example: a 480-wide screen and a 240-wide image give (480 << 16) / 240 = 131072,
			// which is 2.0.
			scaleX = (SceneManager.logicalWidth << 16) / width;
			scaleY = (SceneManager.logicalHeight << 16) / height;
			offsetX = 0;
			break;
		case 2:
			scaleY = (SceneManager.logicalHeight << 16) / height;
			int scaledWidth = scaleY * width >> 16;
			// If the height-fitted width covers the screen, keep the aspect ratio and centre,
			// giving a negative offsetX; otherwise stretch the width to fill.
			if (scaledWidth >= SceneManager.logicalWidth) {
				offsetX = (SceneManager.logicalWidth - scaledWidth) / 2;
				scaleX = scaleY;
			} else {
				scaleX = (SceneManager.logicalWidth << 16) / width;
				offsetX = 0;
			}
			break;
		default:
			offsetX = 0;
			scaleX = 65536;
			break;
		}
		this.logoTransform.setScale(scaleX, scaleY);
		// Offsets are whole pixels, shifted into 16.16 to match the scale.
		this.logoTransform.setTranslation(offsetX << 16, offsetY << 16);
	}

	/**
	 * The frames argument is not read; every fade lasts fadeSteps = 10 steps.
	 */
	private void beginFade(int fromAlpha, int toAlpha, int frames, int nextState) {
		this.state = STATE_FADE;
		this.fadeFrom = fromAlpha;
		this.fadeTo = toAlpha;
		// stepCounter restarts at 0 so the interpolation begins exactly at fromAlpha.
		this.stepCounter = 0;
		this.fadeSteps = 10;
		this.nextState = nextState;
	}

	@Override
	public final void update() {
		int elapsed = (int)Platform.getTimeMillis() - this.startTime;
		switch (this.state) {
		case 0: // idle
			break;
		case STATE_FADE: // fading transition
			++this.stepCounter;
			// Once the fade passes its last step, the next state runs in the same tick through the
			// recursive call, so no tick is lost between states.
			if (this.stepCounter > fadeSteps) {
				this.state = this.nextState;
				this.update();
			}
			break;
		case 2: // logo wait
			if (elapsed > 2000)
				this.beginFade(0, 255, 10, 3);
			break;
		case 3: // next logo
			this.cycleCount++;
			// cycleCount starts at 0, so the first pass here already takes the else branch and
			// shows image 31 stretched on a black clear colour.
			if (this.cycleCount <= 0) {
				this.loadLogo(29 + this.cycleCount, 0, -1);
				this.beginFade(255, 0, 10, 2);
			} else {
				this.loadLogo(31, 1, 0);
				this.beginFade(255, 0, 10, 4);
			}
			// Bumps the counter that beginFade just cleared, so the fade-in starts one step in.
			++this.stepCounter;
			// Restarts the 2-second wait for the newly shown logo.
			this.startTime = (int)Platform.getTimeMillis();
			break;
		case 4: // load game data and saved settings
			Assets.loadAllFrames();
			ResourceList.loadResource("game");
			GameApp.ready = true;
			HighScores.instance = (HighScores) ResourceList.retrieve(131);
			Resources2.instance = (Resources2) ResourceList.retrieve(35);
			// In the unpaid edition, alternative resource items replace the high-score and unit-table
			// objects.
			if (SceneManager.fullscreen || SceneManager.paused) {
				HighScores.instance = (HighScores) ResourceList.retrieve(147);
				Resources2.instance = (Resources2) ResourceList.retrieve(44);
			}
			// Loads the world map backgrounds now; the world map builds them only once.
			HighScores.instance.buildBackground();
			new FacebookSession2("everlands", "EverlandsUniversalHD", "Android", "1.18.4");
			FacebookSession2.instance.restoreState(GameApp.saveStore.load(3));
			new AnalyticsTracker("UA-XXXXXXX-X", "stats.example");
			AnalyticsTracker.instance.load(GameApp.saveStore.load(2));
			ByteStream settings = GameApp.saveStore.load(1);
			// No settings file, or one that fails the header or CRC check: flags become -1 and the
			// high scores keep their reset state.
			if (settings == null) {
				GameApp.flags = -1;
			} else {
				try {
					// loadStatus 0 with a stream is the legacy slot-1 file (first byte 1, no
					// header); readSave reads it as version 0.
					if (GameApp.saveStore.loadStatus == 0) {
						GameApp.flags = -1;
						HighScores.instance.readSave(GameApp.saveStore.loadStatus, settings);
					} else {
						int musicVolume = settings.readByte();
						int soundVolume = settings.readByte();
						Platform.setVolume(0, musicVolume);
						Platform.setVolume(1, soundVolume);
						GameApp.flags = settings.readByte();
						// Files saved at format version 2 or lower get bit 2 of flags toggled when
						// loaded.
						if (GameApp.saveStore.loadStatus <= 2)
							GameApp.flags ^= 2;
						HighScores.instance.readSave(GameApp.saveStore.loadStatus, settings);
					}
				} catch (Exception ex) {
					HighScores.instance.reset();
				}
			}
			this.state = STATE_INITMENU;
			break;
		case STATE_INITMENU: // menu transition
			// The menu opens once more than 4 seconds have passed since the last logo change.
			if (elapsed > 4000) {
				this.state = 0;
				GameApp.app.setScene(new MainMenu());
			}
			break;
		}
		frameCount++;
	}

	@Override
	public final void draw() {
		GlState.current.setClearColor(this.clearColor);
		if (this.logoImage != null && !this.logoImage.isFree())
			this.logoImage.drawTransformed(this.logoTransform);

		if (this.state == STATE_FADE) {
			Renderer gfx = Platform.getRenderer();
			int width = SceneManager.logicalWidth;
			int height = SceneManager.logicalHeight;
			// Alpha is shifted into the top byte of an ARGB colour with black RGB.
			int alpha = MathUtil.interpolateScaled(this.fadeFrom, this.fadeTo, this.stepCounter, this.fadeSteps) << 24;
			gfx.setColor(0 | alpha);
			gfx.drawRect(0, 0, width, height);
		}
	}
}
