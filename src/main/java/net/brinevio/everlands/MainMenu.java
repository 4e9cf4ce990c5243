/*
 * Builds the title menu: it creates the other main screens, starts the looping menu music, reports
 * the install campaign to analytics, and lays out five labelled buttons plus two footer buttons.
 * notify sends widget clicks by action id to a pushed screen or an action, and on leaderboard
 * updates it creates or re-icons a news button. The action ids set in layoutControls, layoutFooter
 * and on the news button must match the switch cases.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;
import mojo.Platform;
import mojo.PooledQuad;
import mojo.SceneManager;
import mojo.Sound;

public final class MainMenu extends BaseScreen {
	public static MainMenu instance;
	private Sound menuMusic;
	private ClipContainer newsButton;

	public MainMenu() {
		instance = this;
		this.setTrackingPath("/menu");
	}

	@Override
	protected final void buildRoot() {
		new MainMenuScreen();
		new MapScreen();
		new PauseScreen();
		new OptionsScreen();
		this.menuMusic = Assets.getMusic(0);
		this.menuMusic.setLooping(true);
		// Music starts or stops by the current music volume, after looping is set.
		this.refreshMusic();
		this.setRoot(this.createScreenGroup(0));
		LeaderboardScreen2.INSTANCE.addListener(this);
		AnalyticsTracker tracker = AnalyticsTracker.instance;
		String refUrl = Platform.getInstallReferrer();
		// A null or empty referrer becomes "direct". One containing '=' is replaced by its
		// utm_source value, or by "direct" if that is empty. Any other string is sent as is.
		if (refUrl != null && refUrl.length() > 0) {
			if (refUrl.indexOf(61) != -1) {
				refUrl = UrlUtil.findQueryValue(refUrl, "utm_source");
				if (refUrl == null || refUrl.length() <= 0)
					refUrl = "direct";
			}
		} else {
			refUrl = "direct";
		}
		String platformName = SceneManager.platformName;
		String appName = SceneManager.appName;
		// Either flag set marks the edition as unpaid, the same test the splash screen uses to
		// swap resources.
		String edition = SceneManager.fullscreen | SceneManager.paused ? "unpaid" : "paid";
		tracker.setCampaign(refUrl, platformName, appName, "hd", edition);
		tracker.recordVisit();
    }

	@Override
	protected final void layoutControls(Container con) {
		Font3 font = FontSelector.getFont(1);
		// Action ids 0 to 4 here match the cases in notify.
		this.addLabel(con, this, 0, this.localize("Start"), font, -4456704, 0);
		this.addLabel(con, this, 1, this.localize("Options"), font, -4456704, 0);
		this.addLabel(con, this, 2, this.localize("Scores"), font, -4456704, 0);
		this.addLabel(con, this, 3, this.localize("Help"), font, -4456704, 0);
		this.addLabel(con, this, 4, this.localize("About"), font, -4456704, 0);
		this.layoutButtons(con);
    }

    @Override
	protected final void layoutFooter(Container con) {
		Widget button = this.addButton(con, null, Assets.getImage(5), -1);
		button.setActionId(7);
		button.setListener(this);
		button = this.addTextButton(con, null, Assets.getImage(12), UrlUtil.replicateByte(160));
		button.setActionId(5);
		button.setListener(this);
    }

	/**
	 * Does nothing before buildRoot loads the music; otherwise it plays while channel 0 volume is
	 * above zero and stops at zero.
	 */
	public final void refreshMusic() {
		if (this.menuMusic != null) {
			if (Platform.getVolume(0) > 0)
				this.menuMusic.play();
			else 
				this.menuMusic.stop();
		}
    }

    @Override
    public final void notify(int type, Object source, Object data) {
    	if (source == LeaderboardScreen2.INSTANCE) {
    		if (type == 1) {
    			int icon;
	    		// Icon 16 or 15 depends on whether the first news entry was already seen.
	    		if (((ScoreEntry[])data)[0].seen)
	    			icon = 16;
	    		else
	    			icon = 15;

	    		PooledQuad img = Assets.getImage(icon);
	    		// The news button is created once, on the first update; later updates only
	    		// swap its icon.
	    		if (this.newsButton == null) {
	    			// The clickable area is the icon size plus 16 in each dimension.
	    			int width = img.getWidth() + 16;
	    			int height = img.getHeight() + 16;
	    			ClipContainer clip = new ClipContainer();
	    			clip.setActionId(6);
	    			clip.setListener(this);
	    			SpriteWidget sprite = new SpriteWidget();
	    			sprite.setImage(Assets.getImage(icon));
	    			sprite.setFocusable(false);
	    			clip.addChild(sprite);
	    			clip.setBounds(0, 0, width, height);
	    			this.newsButton = clip;
	    			this.rootGroup.addChild(clip);
	    		} else {
	    			((SpriteWidget) this.newsButton.getChild(0)).setImage(img);
	    		}
	    	}
    	} else if (source instanceof Widget) {
    		Widget widget = (Widget)source;
    		int actionId = widget.getActionId();
    		// Action 8 only goes back and plays no click sound.
    		if (actionId == 8) {
    			this.goBack();
    			return;
    		}
			// Plays the click sound before any action is handled.
			Util.playSound(175);
			switch(actionId) {
			case 0: // start
				GameApp.app.pushScene(MainMenuScreen.instance);
				break;
			case 1: // options
				GameApp.app.pushScene(OptionsScreen.instance);
				break;
			case 2: // scores
				GameApp.app.pushScene(ScoreboardScreen.instance);
				break;
			case 3: // help
				Util.showHelp();
				break;
			case 4: // about
				GameApp.app.pushScene(ChoiceScreen.instance);
				break;
			case 5:
				GameApp.app.pushScene(WorldSelectScreen.instance);
				break;
			case 6: // news
				((SpriteWidget) this.newsButton.getChild(0)).setImage(Assets.getImage(16));
				GameApp.app.pushScene(LeaderboardScreen2.INSTANCE);
				break;
			case 7: // logo button
				GameApp.app.pushScene(MainMenuScreen2.instance);
				break;
			}
		}
    }

    @Override
    public final void onStart() {
    	super.onStart();
		// Asks the leaderboard to refresh on each start of the menu; its updates arrive through
		// notify.
		LeaderboardScreen2.INSTANCE.refreshIfStale();
    }
}
