/*
 * Shows the player's friends as a scrollable list and opens a share screen for the friend that is
 * tapped. onStart registers with FacebookSession2.instance and runs syncWithServer, which either
 * logs in, submits score slot 0 when flag 2 is set and a score exists, or fetches the friend list.
 * Session events then re-enter that step or deliver the list. notify rebuilds the form inside a
 * ScrollPanel, reusing layout objects precomputed in buildRoot. Tapping a row decodes the friend
 * index from the widget's action id, then pushes a ShareScreen and sets awaitingResult so the
 * return trip does not refetch.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;
import mojo.Platform;

public final class FriendsScreen extends BaseScreen2 {

    /**
     * Single shared instance that MainMenuScreen2 pushes, so the fields below keep their values
     * across visits.
     */
    public static FriendsScreen instance = new FriendsScreen();
        
    private ComponentGroup header;

    /**
     * Controls panel handed over in layoutControls; it has to be set before event 18 arrives,
     * because the rebuild clears and refills it.
     */
    private Container form;
    
    private BoxLayout boxLayout;
    private LayoutParams cellParams;
    private BoxLayout rowLayout;
    private LayoutParams rowParams;
    private LayoutParams countParams;
    private LayoutParams statusParams;
    private Font3 font;

    @Override
    protected final void buildRoot() {
        
        // Header
        header = createScreenGroup(0);
        setRoot(header);
        
        // Pre-compute some layout and styling params.
        font = FontSelector.getFont(7);
        // Every row built in notify shares these layout objects, so they are made once here rather
        // than once per friend.
        boxLayout = new BoxLayout(0, 1);
        cellParams = new LayoutParams();
        cellParams.verticalAlign = 5;
        cellParams.horizontalAlign = 5;
        cellParams.setWidth(100, 1);
        // The cell height fits two font lines plus 8; for a font height of 10 that is 10 * 2 + 8 =
        // 28.
        cellParams.setHeight(font.getHeight() * 2 + 8, 0);
        rowLayout = new BoxLayout(4, 2);
        rowParams = new LayoutParams();
        rowParams.setWidth(1, 2);
        rowParams.horizontalAlign = 1;
        rowParams.setPadding(4);
        countParams = new LayoutParams();
        countParams.horizontalAlign = 2;
        countParams.marginRight = 8;
        statusParams = getStyle(1, 3);
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        // Without a network the screen shows the failure message and never registers as a
        // listener, so no session events reach it.
        if (!Platform.isNetworkConnected()) {
            showMessage(localize("Connection Failed"), false);
        } else {
            FacebookSession2.instance.addListener(this);
            // Coming back from the pushed ShareScreen clears the flag and keeps the list already
            // on screen; any other start fetches afresh.
            if (awaitingResult) {
                awaitingResult = false;
            } else {
                syncWithServer();
            }
        }
    }
    
    @Override
    public final void onStop() {
        // Unregisters so that session events arriving while another screen is shown no longer
        // reach this one.
        FacebookSession2.instance.removeListener(this);
        super.onStop();
    }
    
    // ------------------------------------------------------------------

    private void syncWithServer() {
        FacebookSession2 facebook = FacebookSession2.instance;
        // Each branch starts one step and shows its progress text; the matching session event
        // comes back through notify.
        if (!facebook.isLoggedIn()) {
            showMessage(localize("Connecting..."), true);
            facebook.login();
        } else {
            // Score slot 0 is submitted first only when flag 2 is set and a score exists for it;
            // otherwise the friend list is requested directly.
            if (GameApp.isFlag(2) && FacebookSession2.hasScore(0)) {
                showMessage(localize("Sending Score..."), true);
                facebook.submitScore(0);
            } else {
                showMessage(localize("Retrieving Data..."), true);
                facebook.fetchFriends(0);
            }
        }
    }
    
    /**
     * Last friend list received, indexed by the upper bits of each row's action id.
     */
    private MenuItem[] entries;
    
    /**
     * Set when a ShareScreen is pushed, and consumed by the next onStart.
     */
    private boolean awaitingResult;
    
    /**
     * Entry marked highlighted in the last list; it gets no row and is used for the points
     * comparison on click.
     */
    private MenuItem ownEntry;
    
    @Override
    public final void notify(int eventCode, Object source, Object arg1) {
        // Any event from the message overlay leaves the screen.
        if (source == messageOverlay) {
            forceBack();
        } else if (source == FacebookSession2.instance) {
            switch (eventCode) {
                case 1:
                case 3:
                case 17:
                    showMessage(localize("Connection Failed"), false);
                    break;
                case 2:
                case 4:
                    // Both events re-enter syncWithServer, which picks the next step from the
                    // current login and score state.
                    syncWithServer();
                    break;
                case 18:
                    {
                        hideMessage();
                        
                        // Rebuild the friend list.
                        MenuItem[] entries = (MenuItem[]) arg1;
                        this.entries = entries;
                        // Clearing first means a repeated result replaces the rows instead of
                        // appending to them.
                        form.removeAll();
                        
                        ScrollPanel scroller = new ScrollPanel();
                        scroller.setLayout(new BoxLayout(4, 2));
                        form.addChild(scroller);

                        // Add each friend to list.
                        for (int i = 0; i < entries.length; i++) {
                            MenuItem entry = entries[i];
                            // The highlighted entry becomes ownEntry and is skipped; if several
                            // are highlighted, the last one wins.
                            if (entry.highlighted) {
                                ownEntry = entry;
                                continue;
                            }
                            
                            Font3 font = this.font;
                            // A positive time means the friend has played: shown in white with
                            // the points, otherwise greyed with an invite label.
                            boolean hasPlayed = entry.time > 0;
                            // -1 is 0xFFFFFFFF, which is opaque white as an ARGB int.
                            int color = hasPlayed ? -1 : -5264478;
                            
                            ClipContainer cell = new ClipContainer();
                            cell.setLayout(boxLayout);
                            cell.setLayoutParams(cellParams);
                            
                            Container row = new Container();
                            row.setLayout(rowLayout);
                            row.setLayoutParams(rowParams);
                            
                            addText(row, entry.detail, font, color, getStyle(1, 3));
                            if (hasPlayed) {
                                // Played friends get a time-ago status built from the Online label
                                // and entry.time.
                                addText(row, FacebookSession2.formatTimeAgo(localize("Online"), entry.time), font,
                                        -5264478, statusParams);
                            } else {
                                addText(row, localize("Offline"), font, -5264478, statusParams);
                            }
                            cell.addChild(row);
                            
                            if (hasPlayed) {
                                addText(cell, String.valueOf(entry.points), font, -1, countParams);
                            } else {
                                addText(cell, localize("INVITE"), font, -5264478, countParams);
                            }
                            
                            cell.setColor(1073741824);
                            scroller.addChild(cell);
                            // Packs the row index above the low byte, which holds action type 2.
                            // For i = 3 the id is 3 << 8 | 2 = 770, and the click handler recovers
                            // 770 & 0xff = 2 and 770 >> 8 = 3.
                            cell.setActionId(i << 8 | 2);
                            cell.setListener(this);
                            
                            Divider divider = new Divider();
                            divider.setColor(0x80808080);
                            scroller.addChild(divider);
                        }
                        
                        // Called once, after all rows are in place, so the form handles the new
                        // children together.
                        form.onResize();
                    }
                    break;
            }
        } else if (source instanceof Widget) {
            final Widget widget = (Widget) source;
            final int actionId = widget.getActionId();
            // Only the low byte selects the action; for action 2 the remaining bits carry the row
            // index.
            switch (actionId & 0xff) {
                case 1:
                    goBack();
                    break;
                case 2:
                    {
                        int i = actionId >> 8;
                        // Ignores an index outside the current entries array, such as one from a
                        // row of a list that has since been replaced.
                        if (!UrlUtil.isValidIndex(entries, i)) {
                            break;
                        }
                        MenuItem entry = entries[i];
                        
                        int which;
                        // Picks the share resource: 168 when the friend has not played, 166 when
                        // the player's points are higher, and 167 otherwise. With 500 points
                        // against 500, the tie gives 167.
                        if (entry.time <= 0) {
                            which = 168;
                        } else {
                            if (ownEntry.points > entry.points) {
                                which = 166;
                            } else {
                                which = 167;
                            }
                        }
                        
                        ShareScreen screen = (ShareScreen) retrieve(which);
                        // Only targetId is set here; description and caption stay as the retrieved
                        // screen holds them.
                        screen.targetId = entry.userId;
                        Util.playSound(175);
                        // Set before pushing so the next onStart skips the reload.
                        awaitingResult = true;
                        GameApp.app.pushScene(screen);
                    }
                    break;
            }
        }
    }
    
    // ------------------------------------------------------------------
    
    @Override
    protected final void layoutFooter(Container panel) {
        // The back button uses action 1, which matches the case in notify that calls goBack.
        Widget back = addBackButton(panel);
        back.setActionId(1);
        back.setListener(this);
    }
    
    @Override
    protected final void layoutControls(Container panel) {
        placeAt(panel, 128, scale(5), 0);
        // Kept so that the event 18 handler can clear and refill this panel.
        this.form = panel;
    }
}
