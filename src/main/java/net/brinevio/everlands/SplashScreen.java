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
 * Splash sequence driven by onPause as a per-tick state machine; onResume draws the current logo
 * and, while fading, a full-screen rectangle whose alpha steps between two values.
 */
public final class SplashScreen extends Layer {
	private static final int STATE_FADEOUT = 1;
	private static final int STATE_INITMENU = 5;

	private int state;
	private int frameCount;
	private int cycleCount;
	private int startTime;
	private int transitionFlag;
	private PooledQuad logoImage;
	private int logoX;
	private int logoY;
	private int displayFrames;
	private int nextState;
	
	private AffineMatrix renderer;
	private int stepCounter;

	public SplashScreen() {
		this.renderer = new AffineMatrix();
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

		this.transitionFlag = bgColor;
		this.logoImage = Assets.getTexture(imageId);
		int width = this.logoImage.getWidth();
		int height = this.logoImage.getHeight();
		int offsetX;
		int scaleX;
		// Mode 0 centres at natural size, mode 1 stretches to fill both axes, mode 2 fits the
		// height and crops or stretches the width.
		switch (scaleMode) {
		case 0:
			offsetX = (SceneManager.originX - width) / 2;
			offsetY = (SceneManager.originY - height) / 2;
			scaleX = 65536;
			break;
		case 1:
			// Example: a 480-wide screen and a 240-wide image give (480 << 16) / 240 = 131072,
			// which is 2.0.
			scaleX = (SceneManager.originX << 16) / width;
			scaleY = (SceneManager.originY << 16) / height;
			offsetX = 0;
			break;
		case 2:
			scaleY = (SceneManager.originY << 16) / height;
			int scaledWidth = scaleY * width >> 16;
			// If the height-fitted width covers the screen, keep the aspect ratio and centre,
			// giving a negative offsetX; otherwise stretch the width to fill.
			if (scaledWidth >= SceneManager.originX) {
				offsetX = (SceneManager.originX - scaledWidth) / 2;
				scaleX = scaleY;
			} else {
				scaleX = (SceneManager.originX << 16) / width;
				offsetX = 0;
			}
			break;
		default:
			offsetX = 0;
			scaleX = 65536;
			break;
		}
		this.renderer.setScale(scaleX, scaleY);
		// Offsets are whole pixels, shifted into 16.16 to match the scale.
		this.renderer.setTranslation(offsetX << 16, offsetY << 16);
	}

	/**
	 * The frames argument is not read; every fade lasts displayFrames = 10 steps. logoX and logoY
	 * hold the start and end alpha.
	 */
	private void beginFade(int fromAlpha, int toAlpha, int frames, int nextState) {
		this.state = STATE_FADEOUT;
		this.logoX = fromAlpha;
		this.logoY = toAlpha;
		// stepCounter restarts at 0 so the interpolation begins exactly at fromAlpha.
		this.stepCounter = 0;
		this.displayFrames = 10;
		this.nextState = nextState;
	}

	@Override
	public final void onPause() {
		int elapsed = (int)Platform.getTimeMillis() - this.startTime;
		switch (this.state) {
		case 0: // idle
			break;
		case 1: // fading transition
			++this.stepCounter;
			// Once the fade passes its last step, the next state runs in the same tick through the
			// recursive call, so no tick is lost between states.
			if (this.stepCounter > displayFrames) {
				this.state = this.nextState;
				this.onPause();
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
			Assets.unload();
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
			FacebookSession2.instance.restoreState(GameApp.pool.load(3));
			new AnalyticsTracker("UA-XXXXXXX-X", "stats.example");
			AnalyticsTracker.instance.load(GameApp.pool.load(2));
			ByteStream settings = GameApp.pool.load(1);
			// No settings file: flags become -1 and the high scores keep their reset state.
			if (settings == null) {
				GameApp.flags = -1;
			} else {
				try {
					// loadStatus 0 means a file exists but failed the header or CRC checks; the
					// stream is still given to readSave.
					if (GameApp.pool.loadStatus == 0) {
						GameApp.flags = -1;
						HighScores.instance.readSave(GameApp.pool.loadStatus, settings);
					} else {
						int soundVolume = settings.readByte();
						int musicVolume = settings.readByte();
						Platform.setVolume(0, soundVolume);
						Platform.setVolume(1, musicVolume);
						GameApp.flags = settings.readByte();
						// Files saved at format version 2 or lower get bit 2 of flags toggled when
						// loaded.
						if (GameApp.pool.loadStatus <= 2)
							GameApp.flags ^= 2;
						HighScores.instance.readSave(GameApp.pool.loadStatus, settings);
					}
				} catch (Exception ex) {
					HighScores.instance.reset();
				}
			}
			this.state = STATE_INITMENU;
			break;
		case 5: // menu transition
			// The menu opens once more than 4 seconds have passed since the last logo change.
			if (elapsed > 4000) {
				this.state = 0;
				GameApp.instance2.setScene(new MainMenu());
			}
			break;
		}
		frameCount++;
	}

	@Override
	public final void onResume() {
		GlState.current.setClearColor(this.transitionFlag);
		if (this.logoImage != null && !this.logoImage.isFree())
			this.logoImage.drawTransformed(this.renderer);

		if (this.state == STATE_FADEOUT) {
			Renderer gfx = Platform.getTaskRunner();
			int width = SceneManager.originX;
			int height = SceneManager.originY;
			// Alpha is shifted into the top byte of an ARGB colour with black RGB.
			int alpha = MathUtil.interpolateScaled(this.logoX, this.logoY, this.stepCounter, this.displayFrames) << 24;
			gfx.setAlpha(0 | alpha);
			gfx.drawRect(0, 0, width, height);
		}
	}
}
