package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;
import mojo.ResourceList;
import mojo.Platform;

/**
 * Social menu; on show it makes sure the session is both connected and authorized.
 */
public final class MainMenuScreen2 extends BaseScreen2 {

    public static MainMenuScreen2 instance = new MainMenuScreen2();
    
    @Override
    public final void onShow() {
        super.onShow();
        if (!Platform.isNetworkConnected()) {
            showStatus(localize("Connection Failed"), false);
        } else {
            FacebookSession2 facebook = FacebookSession2.instance;
            facebook.addListener(this);
            // Login comes before authorize; event 2 (connected) then triggers the authorize step.
            if (!facebook.isConnected()) {
                this.showStatus(localize("Connecting..."), true);
                facebook.login();
            } else if (!facebook.isLoggedIn()) {
                this.showStatus(localize("Connecting..."), true);
                facebook.authorize();
            }
        }
    }
    
    @Override
    public final void onHide() {
        FacebookSession2.instance.removeListener(this);
        super.onHide();
    }
    
    @Override
    protected final void buildContent(Container panel) {
        Font3 font = FontSelector.getFont(1);
        final int color = 0xFFBBFF00;
        addMenuButton(panel, this, 2, localize("Share"), font, color, 0);
        addMenuButton(panel, this, 3, localize("Friends"), font, color, 0);
        addMenuButton(panel, this, 4, localize("Leaderboard"), font, color, 0);
        addMenuButton(panel, this, 6, localize("Sign out"), font, color, 0);
        layoutMenu(panel);
    }

    @Override
    protected final void buildButtons(Container panel) {
        Widget back = addBackButton(panel);
        back.setActionId(1);
        back.setListener(this);
    }

    @Override
    public final void onEvent(int eventCode, Object source, Object arg1) {
        if (source == statusPopup) {
            onStatusTapped();
        } else if (source == FacebookSession2.instance) {
            switch (eventCode) {
                case 1:
                case 13:
                    showStatus(localize("Connection Failed"), false);
                    break;
                case 2:
                    {
                        FacebookSession2.instance.authorize();
                    }
                    break;
                // Event 14 ends the connecting state started in onShow.
                case 14:
                    hideStatus();
                    break;
            }
        } else if (source instanceof Widget) {
            final Widget widget = (Widget) source;
            switch (widget.getActionId()) {
                case 1:
                    goBack();
                    break;
                case 2:
                    {
                        Util.showScreen(175);
                        TipList intros = (TipList) ResourceList.getItem(171);
                        TipList tiers = (TipList) ResourceList.getItem(169);
                        String description = intros.pickRandom();
                        // The rank is clamped to the last tier so a high rank cannot index past
                        // the caption list.
                        int tier = Math.min(HighScores.instance.rank, tiers.lines.length - 1);
                        String caption = tiers.lines[tier];
                        ShareScreen screen = (ShareScreen) createScreen(170);
                        // "me" is the post target for the player's own feed, whereas FriendsScreen
                        // targets a friend's title.
                        screen.target3 = "me";
                        screen.description = description;
                        screen.caption = caption;
                        GameApp.instance2.pushScene(screen);
                    }
                    break;
                case 3:
                    {
                        Util.showScreen(175);
                        FriendsScreen screen = FriendsScreen.instance;
                        GameApp.instance2.pushScene(screen);
                    }
                    break;
                case 4:
                    {
                        Util.showScreen(175);
                        LeaderboardScreen screen = LeaderboardScreen.instance;
                        GameApp.instance2.pushScene(screen);
                    }
                    break;
                case 6:
                    // Logs out and leaves at once, without waiting for a session event.
                    FacebookSession2.instance.logout();
                    goBack();
                    break;
            }
        }
    }
}
