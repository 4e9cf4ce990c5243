/*
 * Shows a leaderboard for the score slot selectedIndex and the group selectedGroup inherited from
 * MenuScreen, and reloads whenever either one changes. onStart registers with the session and
 * calls syncWithServer, which logs in, submits the selected slot's score when flag 2 is set and a
 * score exists, or fetches the filtered list. Events 2 and 4 re-enter syncWithServer, and event 20
 * hands the items to showItems. There is no return flag here, so every start refetches.
 */
package net.brinevio.everlands;

import mojo.Platform;

public final class LeaderboardScreen extends MenuScreen {

    public static LeaderboardScreen instance = new LeaderboardScreen();
    
    @Override
    public final void onStart() {
        super.onStart();
        
        if (!Platform.isNetworkConnected()) {
            showMessage(localize("Connection Failed"), false);
        } else {
            FacebookSession2.instance.addListener(this);
            syncWithServer();
        }
    }
    
    @Override
    public final void onStop() {
        FacebookSession2.instance.removeListener(this);
        super.onStop();
    }
    
    // ------------------------------------------------------------------

    private void syncWithServer() {
        FacebookSession2 facebook = FacebookSession2.instance;
        if (!facebook.isLoggedIn()) {
            showMessage(localize("Connecting..."), true);
            facebook.login();
        } else {
            // Both the submitted and the fetched slot follow the current selection, so changing
            // the selection changes both.
            if (GameApp.isFlag(2) && FacebookSession2.hasScore(selectedIndex)) {
                showMessage(localize("Sending Score..."), true);
                facebook.submitScore(selectedIndex);
            } else {
                showMessage(localize("Retrieving Data..."), true);
                facebook.fetchFilteredFriends(selectedIndex, selectedGroup);
            }
        }
    }
    
    // ------------------------------------------------------------------
    
    @Override
    public final void notify(int eventCode, Object source, Object arg1) {
        // MenuScreen sees every event first; anything it reports as handled stops here.
        if (super.dispatchEvent(eventCode, source, arg1)) {
            return;
        }
        
        if (source == FacebookSession2.instance) {
            switch (eventCode) {
                case 1:
                case 3:
                // Event 19 is this screen's fetch failure, handled alongside the shared codes 1
                // and 3.
                case 19:
                    showMessage(localize("Connection Failed"), false);
                    break;
                case 2:
                case 4:
                    // Re-entering syncWithServer chooses the next step from the current login and
                    // score state.
                    syncWithServer();
                    break;
                case 20:
                    hideMessage();
                    showItems((MenuItem[]) arg1);
                    break;
            }
        } else if (source instanceof Widget) {
            final Widget widget = (Widget) source;
            final int actionId = widget.getActionId();
            switch (actionId) {
                case 1:
                    goBack();
                    break;
            }
        }
    }

    /**
     * Changes the selected index and reloads the data.
     */
    @Override
    protected final void setSelectedIndex(int mode) {
        // Selecting the current value again does nothing: it plays no sound and does not reload.
        if (selectedIndex != mode) {
            selectedIndex = mode;
            Util.playSound(175);
            syncWithServer();
        }
    }

    /**
     * Changes the selected group and reloads the data.
     */
    @Override
    protected final void setSelectedGroup(int group) {
        // Same guard as setSelectedIndex; a change reloads using the existing selectedIndex.
        if (selectedGroup != group) {
            selectedGroup = group;
            Util.playSound(175);
            syncWithServer();
        }
    }
    
    @Override
    protected final void layoutFooter(Container panel) {
        Widget back = addBackButton(panel);
        back.setActionId(1);
        back.setListener(this);
    }
}
