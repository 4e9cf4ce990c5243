/*
 * Lets the player see their profile name and location and change the username or submit a redeem
 * code through FacebookSession2. Edits from the NameEntryScreen fields are kept as pending values,
 * and refreshState acts on them only while this screen is current: it logs in first if needed,
 * then sends at most one pending value per call. Session notifications report results; code 2
 * hides the message and runs refreshState again, so a value queued before login is sent once login
 * completes. The screen listens to the session only between onStart and onStop.
 */
package net.brinevio.everlands;

import mojo.FontSelector;
import mojo.Platform;
import mojo.SceneManager;

public final class ProfileScreen extends BaseScreen2
{
    public static ProfileScreen INSTANCE = new ProfileScreen();

    private ComponentGroup rootView;

    /** Input panel for the player's username. */
    private NameEntryScreen usernameField;

    /** Input panel for the player's location. */
    private NameEntryScreen locationField;

    /**
     * Pending edits are null when nothing is waiting and are cleared as soon as refreshState hands
     * them to the session.
     */
    private String pendingUsername;
    private String pendingRedeemCode;

    @Override
    protected final void buildRoot()
    {
        // The root is built once here but set again on every start in onStart.
        rootView = createScreenGroup(0);
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        setRoot(rootView);

        FacebookSession2.instance.addListener(this);
        refreshState();
    }

    @Override
    public final void onStop()
    {
        FacebookSession2.instance.removeListener(this);
        super.onStop();
    }

    /**
     * Checks run in a fixed order: login, then username, then redeem code, then filling the
     * fields. With both values pending, the username is sent now and the code waits for the next
     * call.
     */
    private void refreshState()
    {
        FacebookSession2 session = FacebookSession2.instance;

        if (!session.isLoggedIn())
        {
            if (!Platform.isNetworkConnected())
            {
                showMessage(localize("Connection Failed"), false);
            }
            else
            {
                showMessage(localize("Connecting..."), true);
                session.login();
            }
        }
        else if (pendingUsername != null)
        {
            showMessage(localize("Updating Profile..."), true);
            FacebookSession2.instance.updateAgentName(pendingUsername);
            pendingUsername = null;
        }
        else if (pendingRedeemCode != null)
        {
            showMessage(localize("Redeeming..."), true);
            FacebookSession2.instance.loadFriendsData(pendingRedeemCode);
            pendingRedeemCode = null;
        }
        else
        {
            // Only with nothing pending do the fields show the session's current name and
            // location.
            usernameField.setName(session.getName());
            locationField.setName(session.getLocation());
        }
    }

    @Override
    public final void notify(int eventType, Object source, Object data)
    {
        // Dismissing the message leaves the screen only if login never succeeded; otherwise the
        // player stays.
        if (source == messageOverlay)
        {
            hideMessage();

            if (!FacebookSession2.instance.isLoggedIn())
            {
                forceBack();
            }
        }
        else if (source == FacebookSession2.instance)
        {
            FacebookSession2 fb = FacebookSession2.instance;

            switch (eventType)
            {
                case 1:
                    showMessage(localize("Connection Failed"), false);
                    break;

                case 2:
                    hideMessage();
                    refreshState();
                    break;

                case 9:
                    showMessage(localize("Cannot Redeem Promocode"), false);
                    break;
                case 10:
                    // The data sent with the acceptance is shown on its own line under the
                    // message.
                    showMessage(localize("Promocode Accepted") + "\n" + data, false);
                    break;
                case 11:
                    // The rejected name is replaced by the one the session still holds.
                    usernameField.setName(fb.getName());
                    showMessage(localize("This username is not available"), false);
                    break;

                case 12:
                    usernameField.setName(fb.getName());
                    hideMessage();
                    break;
            }
        }
        else if (source instanceof Widget2)
        {
            // Fields report here through their field id: 1 is the username, and 3 carries a redeem
            // code.
            switch (((Widget2) source).getFieldId())
            {
                case 1:
                    if (eventType == 1)
                    {
                        // Event type 1 only sets the field's fallback text; other event types
                        // treat data as the submitted value.
                        usernameField.setFallbackName(Platform.toStringSafe(data));
                    }
                    else if (!Platform.equalsSafe(FacebookSession2.instance.getName(), data))
                    {
                        pendingUsername = (String) data;
                        // When another scene is current the value just waits; onStart calls
                        // refreshState and sends it then.
                        if (SceneManager.instance.getCurrentScene() == this)
                        {
                            refreshState();
                        }
                    }
                    break;

                case 3:
                    if (eventType == 1)
                    {
                        ((NameEntryScreen) source).setFallbackName("");
                    }
                    else
                    {
                        // Stored the same way as the username, with no comparison since every code
                        // is a new request.
                        pendingRedeemCode = (String) data;
                        if (SceneManager.instance.getCurrentScene() == this)
                        {
                            refreshState();
                        }
                    }
                    break;
            }
        }
        else if (source instanceof Widget)
        {
            switch (((Widget) source).getActionId() & 0xFF)
            {
                case 1:
                    goBack();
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
        placeAt(container, 128, scale(5), 0);

        usernameField = new NameEntryScreen();
        usernameField.setFieldId(1);
        // The username can be edited while location is display only.
        usernameField.setEnabled(true);
        usernameField.setText("Username");
        usernameField.setName("-");
        // Both fields accept at most 20 characters.
        usernameField.resetMaxLength(20);
        usernameField.addListener(this);

        locationField = new NameEntryScreen();
        locationField.setFieldId(2);
        locationField.setEnabled(false);
        locationField.setText("Location");
        locationField.setName("-");
        locationField.resetMaxLength(20);
        locationField.addListener(this);

        ScrollPanel scrollView = new ScrollPanel();
        scrollView.setLayout(new BoxLayout(8, 2));
        container.addChild(scrollView);

        LayoutParams titleStyle = new LayoutParams();
        titleStyle.verticalAlign = 3;
        titleStyle.horizontalAlign = 1;
        titleStyle.marginTop = 8;

        addText(scrollView, "PROFILE", FontSelector.getFont(2), -1, titleStyle);

        // Children are added in display order: title, username field, divider, location field.
        usernameField.attach(this, scrollView);

        Divider divider = new Divider();
        divider.setColor(0x80808080);
        scrollView.addChild(divider);

        locationField.attach(this, scrollView);
    }
}
