/*
 * Menu with Share, Friends, Leaderboard and Sign out entries. onStart registers with the session,
 * first logging in if needed and otherwise requesting publish permission if that is missing. Event
 * 2 chains the permission request after login, and event 14 clears the connecting message. notify
 * routes each label's action id: Share prepares and pushes a ShareScreen, Friends and Leaderboard
 * push their shared instances, and Sign out logs out and leaves.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;
import mojo.ResourceList;
import mojo.Platform;

public final class MainMenuScreen2 extends BaseScreen2 {

    public static MainMenuScreen2 instance = new MainMenuScreen2();
    
    @Override
    public final void onStart() {
        super.onStart();
        if (!Platform.isNetworkConnected()) {
            showMessage(localize("Connection Failed"), false);
        } else {
            FacebookSession2 facebook = FacebookSession2.instance;
            facebook.addListener(this);
            // Login comes first here; after it, the permission request is made from event 2 in
            // notify.
            if (!facebook.isLoggedIn()) {
                this.showMessage(localize("Connecting..."), true);
                facebook.login();
            } else if (!facebook.hasPublishPermission()) {
                this.showMessage(localize("Connecting..."), true);
                facebook.requestPublishPermission();
            }
        }
    }
    
    @Override
    public final void onStop() {
        FacebookSession2.instance.removeListener(this);
        super.onStop();
    }
    
    @Override
    protected final void layoutControls(Container panel) {
        Font3 font = FontSelector.getFont(1);
        final int color = 0xFFBBFF00;
        // The third argument is the action id that notify matches: 2 Share, 3 Friends, 4
        // Leaderboard, 6 Sign out.
        addLabel(panel, this, 2, localize("Share"), font, color, 0);
        addLabel(panel, this, 3, localize("Friends"), font, color, 0);
        addLabel(panel, this, 4, localize("Leaderboard"), font, color, 0);
        addLabel(panel, this, 6, localize("Sign out"), font, color, 0);
        layoutButtons(panel);
    }

    @Override
    protected final void layoutFooter(Container panel) {
        Widget back = addBackButton(panel);
        back.setActionId(1);
        back.setListener(this);
    }

    @Override
    public final void notify(int eventCode, Object source, Object arg1) {
        // Any event from the message overlay leaves the screen.
        if (source == messageOverlay) {
            forceBack();
        } else if (source == FacebookSession2.instance) {
            switch (eventCode) {
                case 1:
                case 13:
                    showMessage(localize("Connection Failed"), false);
                    break;
                case 2:
                    {
                        FacebookSession2.instance.requestPublishPermission();
                    }
                    break;
                // Event 14 ends the connecting state started in onStart.
                case 14:
                    hideMessage();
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
                        Util.playSound(175);
                        // Resource 171 supplies a random intro line, and resource 169 supplies one
                        // caption per tier.
                        TipList intros = (TipList) ResourceList.retrieve(171);
                        TipList tiers = (TipList) ResourceList.retrieve(169);
                        String description = intros.pickRandom();
                        // Clamps the unlocked count to the last caption; with three lines and 5
                        // unlocked, min(5, 2) picks index 2.
                        int tier = Math.min(HighScores.instance.unlockedCount, tiers.lines.length - 1);
                        String caption = tiers.lines[tier];
                        ShareScreen screen = (ShareScreen) ResourceList.retrieve(170);
                        // "me" is the post target for the player's own feed, whereas FriendsScreen
                        // targets a friend's userId.
                        screen.targetId = "me";
                        // These overwrite whatever description and caption the retrieved screen
                        // was holding.
                        screen.description = description;
                        screen.caption = caption;
                        GameApp.app.pushScene(screen);
                    }
                    break;
                case 3:
                    {
                        Util.playSound(175);
                        GameApp.app.pushScene(FriendsScreen.instance);
                    }
                    break;
                case 4:
                    {
                        Util.playSound(175);
                        GameApp.app.pushScene(LeaderboardScreen.instance);
                    }
                    break;
                case 6:
                    // Logs out before leaving, so on the next visit onStart begins again with a
                    // login.
                    FacebookSession2.instance.logout();
                    goBack();
                    break;
            }
        }
    }
}
