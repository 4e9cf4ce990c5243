/*
 * Shows a scrollable list of score entries fetched through FacebookSession2, downloading each
 * entry's avatar one at a time before building the rows. refreshIfStale starts a fetch, logging in
 * first if needed, once a day has passed since the last sync; a returned batch whose first entry
 * is unseen is stored and the state becomes loading. onStart then shows a progress message and
 * calls pushEntries, which requests the next missing avatar from DataRequester; each avatar reply
 * stores the image and calls pushEntries again until none are missing, when the rows are built and
 * the session marked synced. Rows with a link encode their index in an action id that notify
 * decodes to open the link.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;
import mojo.PooledQuad;
import mojo.Platform;

public final class LeaderboardScreen2 extends BaseScreen2
{
    /**
     * The state starts at 0, meaning no batch is stored; pushEntries works only in STATE_LOADING,
     * and onStart does nothing once STATE_DONE is reached.
     */
    static final int STATE_LOADING = 2;
    static final int STATE_DONE = 3;

    public static LeaderboardScreen2 INSTANCE = new LeaderboardScreen2();

    private LayoutParams titleStyle;
    private LayoutParams titleTextStyle;
    private DataRequester dataRequester;

    private ComponentGroup rootView;

    private Container listContainer;

    private int state;

    /**
     * Index of the entry whose avatar download is in flight; notify writes the decoded image into
     * entries[currentIndex], so this must not move until that reply arrives.
     */
    private int currentIndex;

    private ScoreEntry[] entries;

    /**
     * Local time of the last fetch started by refreshIfStale, combined with the session's own last
     * sync so that either one resets the one-day wait.
     */
    private long lastSyncTime;

    private Font3 font;

    private BoxLayout rowPadding;
    private LayoutParams rowStyle;
    private LayoutParams avatarStyle;
    private LayoutParams titleBoxStyle;
    private LayoutParams subtitleStyle;

    @Override
    protected final void buildRoot()
    {
        dataRequester = DataRequester.getInstance();
        // Registering here routes avatar download results and failures into notify.
        dataRequester.addListener(this);

        rootView = createScreenGroup(0);
        setRoot(rootView);

        font = FontSelector.getFont(4);

        titleStyle = getStyle(1, 3);

        titleTextStyle = getStyle(1, 4);

        rowPadding = new BoxLayout(10, 1);

        rowStyle = new LayoutParams();
        rowStyle.verticalAlign = 5;
        rowStyle.horizontalAlign = 5;
        rowStyle.setWidth(100, 1);
        // Avatar and title box share the titleStyle object itself, so a change to any of the three
        // affects all of them.
        avatarStyle = titleStyle;
        titleBoxStyle = titleStyle;

        subtitleStyle = LayoutParams.of(1, 3);
        subtitleStyle.marginBottom = 8;
        subtitleStyle.marginTop = 8;
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        // pushEntries returns at once unless a batch was stored by a session callback, so without
        // one only the message is shown.
        if (state != STATE_DONE)
        {
            if (!Platform.isNetworkConnected())
            {
                // With no retry flag the overlay's notification reaches notify, which leaves the
                // screen through forceBack.
                showMessage(localize("Connection Failed"), false);
            }
            else
            {
                showMessage(localize("Retrieving Data..."), true);
                pushEntries();
            }
        }
    }

    private void pushEntries()
    {
        if (state != STATE_LOADING)
        {
            return;
        }

        ScoreEntry[] scoreEntries = entries;

        ScoreEntry nextEntry;
        // Skip to the next entry that still needs an avatar download, or bail out when done.
        int i = currentIndex;
        int count = scoreEntries.length;
        while (true)
        {
            // Example with three entries where only entry 1 has a picture URL: the first call
            // skips 0 and requests entry 1; after its reply the loop skips 1 (now loaded) and 2,
            // reaches 3 and builds the list.
            if (i >= count)
            {
                currentIndex = count;
                state = STATE_DONE;
                hideMessage();
                FacebookSession2.instance.markSynced();
                // Clears whatever the container showed before, so a new batch replaces the old
                // list instead of stacking under it.
                listContainer.removeAll();

                Container parent = listContainer;
                ScoreEntry[] resultsList = scoreEntries;

                // Width is read before the scroll panel is added and serves as the text wrap width
                // for every row.
                int listWidth = parent.getWidth();
                ScrollPanel scrollPane = new ScrollPanel();
                scrollPane.setLayout(new BoxLayout(16, 2));
                parent.addChild(scrollPane);

                long now = Platform.getTimeMillis();

                for (int j = 0; j < resultsList.length; j++)
                {
                    ScoreEntry result = resultsList[j];

                    ClipContainer banner = new ClipContainer();
                    banner.setLayout(rowPadding);
                    banner.setLayoutParams(rowStyle);
                    scrollPane.addChild(banner);

                    int measuredWidth = listWidth;

                    PooledQuad avatar = result.avatarImage;
                    if (avatar != null)
                    {
                        SpriteWidget avatarIcon = new SpriteWidget();
                        avatarIcon.setImage(avatar);
                        avatarIcon.setLayoutParams(avatarStyle);
                        banner.addChild(avatarIcon);

                        // Text next to an avatar gets less room: with a 300-wide list and a
                        // 64-wide avatar, titles and messages wrap at 300 - 74 = 226.
                        measuredWidth = measuredWidth - (avatar.getWidth() + 10);
                    }

                    Container infoRow = new Container();
                    infoRow.setLayout(new BoxLayout(0, 2));
                    infoRow.setLayoutParams(LayoutParams.of(5, 3));

                    Container titleBox = new Container();
                    titleBox.setLayoutParams(titleBoxStyle);
                    titleBox.setLayout(new BoxLayout(8, 1));
                    addText(titleBox, font.wrap(measuredWidth, result.title), font, -44544, titleTextStyle);

                    // The badge marks the same rows that become clickable further down, namely
                    // those with a link.
                    if (result.link != null)
                    {
                        SpriteWidget awardBadge = new SpriteWidget();
                        awardBadge.setImage(Assets.getImage(14));
                        awardBadge.setTint(-10240);
                        awardBadge.setLayoutParams(titleStyle);
                        titleBox.addChild(awardBadge);
                    }

                    infoRow.addChild(titleBox);
                    // A '|' in the message starts a new line before the text is wrapped.
                    addText(infoRow, font.wrap(measuredWidth, result.message.replace('|', '\n')), font, -1, subtitleStyle);
                    // Example: an entry stamped 90,000 ms before now gives 90 seconds, which
                    // formatTimeAgo turns into the relative time label.
                    long elapsedSeconds = ((now - result.timestamp) / 1000);
                    String pastTime = FacebookSession2.formatTimeAgo(null, (int) elapsedSeconds);
                    addText(infoRow, pastTime, font, -5264478, titleStyle);

                    banner.addChild(infoRow);

                    if (result.link != null)
                    {
                        // Low byte 2 marks a row tap and the upper bits hold the row index: row 3
                        // gives (3 << 8) | 2 = 770, which notify splits back into 770 & 0xFF = 2
                        // and 770 >> 8 = 3.
                        banner.setActionId((j << 8) | 2);
                        banner.setListener(this);
                    }

                    // Dividers go only between rows, never after the last one.
                    if (j + 1 < resultsList.length)
                    {
                        Divider rowDivider = new Divider();
                        rowDivider.setColor(0x80808080);
                        scrollPane.addChild(rowDivider);
                    }
                }

                // Recomputes layout now that the scroll panel and all rows have been added.
                listContainer.onResize();
                return;
            }
            nextEntry = scoreEntries[i];
            if (nextEntry.pictureUrl != null && nextEntry.avatarImage == null)
            {
                break;
            }
            i++;
        }

        // Remembering the index here is what lets the avatar reply in notify find the entry it
        // belongs to.
        currentIndex = i;
        dataRequester.requestAvatar(nextEntry.pictureUrl);
    }

    @Override
    public final void onStop()
    {
        super.onStop();
    }

    @Override
    public final void notify(int code, Object source, Object data)
    {
        if (source == messageOverlay)
        {
            forceBack();
        }
        else if (source == dataRequester)
        {
            switch (code)
            {
                case 2:
                    // Stores the decoded avatar and continues the chain; pushEntries then skips
                    // this entry because its image is no longer null.
                    entries[currentIndex].avatarImage = dataRequester.decodeAvatar((String) data);
                    pushEntries();
                    break;
                case 1:
                    // On failure the chain stops with state still loading and currentIndex
                    // unchanged, so the next onStart with a network retries from the same entry.
                    showMessage(localize("Connection Failed"), false);
                    break;
            }
        }
        else if (source == FacebookSession2.instance)
        {
            FacebookSession2 fb = FacebookSession2.instance;

            switch (code)
            {
                // After refreshIfStale calls login, this code from the session leads on to the
                // news fetch.
                case 2:
                    fb.fetchNews();
                    break;

                case 1:
                case 7:
                    fb.removeListener(this);
                    break;

                case 8:
                    ScoreEntry[] dataEntries = (ScoreEntry[]) data;

                    long firstInstall = Platform.getInstallTime();
                    if (firstInstall > 0)
                    {
                        long lastSyncedAt = fb.getLastSync();
                        long instantOfFrame = firstInstall + 24L * 60 * 60 * 1000;
                        long instantOfScore = Platform.getTimeMillis();

                        if (instantOfScore >= instantOfFrame)
                        {
                            int syncOrder = lastSyncedAt < instantOfFrame ? -1 : (lastSyncedAt == instantOfFrame ? 0 : 1);
                        }
                    }

                    // A batch is taken only if it is non-empty and its first entry is unseen;
                    // otherwise the session is simply marked synced and nothing is shown.
                    if (dataEntries.length > 0 && !dataEntries[0].seen)
                    {
                        entries = dataEntries;
                        state = STATE_LOADING;
                        // Tells this screen's own listeners that a new batch is waiting.
                        notifyListeners(1, dataEntries);
                    }
                    else
                    {
                        fb.markSynced();
                    }

                    // The screen detaches after each batch, so refreshIfStale has to attach it
                    // again for the next fetch.
                    fb.removeListener(this);
                    break;
            }
        }
        else if (source instanceof Widget)
        {
            int actionId = ((Widget) source).getActionId();
            switch (actionId & 0xFF)
            {
                case 1:
                    goBack();
                    break;

                case 2:
                    int storyIndex = actionId >> 8;
                    // The decoded index is checked against entries before it is used, since the
                    // row id came from a widget rather than the array.
                    if (UrlUtil.isValidIndex(entries, storyIndex))
                    {
                        Platform.openUrl(entries[storyIndex].link);
                    }
                    break;
            }
        }
    }

    @Override
    protected final void layoutFooter(Container container)
    {
        Widget backLabel = addBackButton(container);
        backLabel.setActionId(1);
        backLabel.setListener(this);
    }

    @Override
    protected final void layoutControls(Container container)
    {
        placeAt(container, 128, 10, 0);

        // pushEntries reads this container's width and fills it, so layoutControls has to have run
        // before the last avatar arrives.
        listContainer = container;
    }

    public final void refreshIfStale()
    {
        FacebookSession2 fb = FacebookSession2.instance;

        // Example: if the later of the two sync times was 23 hours ago, elapsed is 82,800 seconds,
        // below 86,400, and nothing is fetched.
        long baseline = Math.max(lastSyncTime, fb.getLastSync());
        long currentInstant = Platform.getTimeMillis();
        long elapsed = (currentInstant - baseline) / 1000;
        if (elapsed >= 60 * 60 * 24)
        {
            if (Platform.isNetworkConnected())
            {
                // Stamped before the request goes out, so further calls within a day start no new
                // fetch even if this one fails.
                lastSyncTime = currentInstant;

                // Removing first keeps the screen from being attached twice when it is still
                // registered from an earlier call.
                fb.removeListener(this);
                fb.addListener(this);
                if (fb.isLoggedIn())
                {
                    fb.fetchNews();
                }
                else
                {
                    fb.login();
                }
            }
        }
    }
}
