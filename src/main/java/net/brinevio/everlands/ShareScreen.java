/*
 * Composes and publishes a feed post from a loaded resource plus fields set by the screen that
 * pushes it. load reads title, link, description, caption and picture text, plus an optional
 * action object. Callers then set targetId, and sometimes description and caption. layoutControls
 * shows the title prefixed with the player's display name, and shows the description and caption
 * with ${actor} replaced by the first name. The Share button passes every part to publishFeed;
 * event 16 hides the progress message and switches scenes, while event 15 reports failure.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;
import mojo.DataReader;
import mojo.Utf8StringBuilder;

public final class ShareScreen extends BaseScreen2 {

    /**
     * Static, so one instance serves every ShareScreen; it is created on the first buildRoot.
     */
    private static LayoutParams labelStyle;
        
    /**
     * Feed target passed to publishFeed; the pushing screen sets it to "me" or to a friend's
     * userId.
     */
    public String targetId;
    
    public String description;
    
    public String caption;
    
    private String title;
    private String linkUrl;
    private String linkName;
    private String pictureUrl;
    /**
     * Stays null unless load finds a positive count.
     */
    private String actionsJson;
    
    @Override
    public final void load(DataReader inputReader) {
        // The reads follow the resource's field order; changing that order misaligns every later
        // field.
        title = readOptional(inputReader);
        linkUrl = readOptional(inputReader);
        linkName = readOptional(inputReader);
        description = readOptional(inputReader);
        caption = readOptional(inputReader);
        pictureUrl = readOptional(inputReader);
        // A positive count adds one action object built from the next two strings; for example,
        // name Play and link L give {"name":"Play","link":"L"}.
        if (inputReader.readInt() > 0) {
            Utf8StringBuilder jsonBuilder = new Utf8StringBuilder();
            String name = inputReader.readUtf();
            String link = inputReader.readUtf();
            jsonBuilder.appendObject("{\"name\":\"").appendObject(name);
            jsonBuilder.appendObject("\",\"link\":\"").appendObject(link).appendObject("\"}");
            actionsJson = jsonBuilder.toString();
        }
    }

    // Reads a string, treating an empty one as absent.
    private static String readOptional(DataReader inputReader) {
        String text = inputReader.readUtf();
        // A null value makes layoutControls skip that label, and that part is passed to
        // publishFeed as null.
        return text.length() == 0 ? null : text;
    }
    
    @Override
    protected final void buildRoot() {
        // Built only on the first call, then shared by every later layout.
        if (labelStyle == null) {
            labelStyle = new LayoutParams();
            labelStyle.horizontalAlign = 5;
            labelStyle.setMargins(8, 0);
        }
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        
        // The header is rebuilt on every show, not in buildRoot.
        ComponentGroup header = createScreenGroup(0);
        setRoot(header);
        
        FacebookSession2.instance.addListener(this);
    }
    
    @Override
    public final void onStop() {
        FacebookSession2.instance.removeListener(this);
        super.onStop();
    }
    
    @Override
    protected final void layoutControls(Container panel) {
        placeCentered(panel, 40, scale(10));
        panel.setLayout(new BoxLayout(16, 2));
        
        // Add each part of the message, wrapped to fit the content area.
        int contentWidth = panel.getContentWidth();
        Font3 bigFont = FontSelector.getFont(4);
        String displayName = FacebookSession2.instance.getDisplayName();
        String firstName = FacebookSession2.instance.getFirstName();
        if (title != null) {
            // The title follows the display name after a single space, so a display name D and a
            // title T give "D T".
            final String label = displayName + " " + title;
            addLabel(panel, labelStyle, bigFont.wrap(contentWidth, label), bigFont, 0xFFFF5200);
        }

        if (description != null) {
            // The substituted text is stored back into the field, so a later layout and the
            // publish call both see the name rather than the placeholder.
            description = UrlUtil.replaceAll(description, "${actor}", firstName);
            addLabel(panel, labelStyle, bigFont.wrap(contentWidth, description), bigFont, -1);
        }
        
        if (caption != null) {
            caption = UrlUtil.replaceAll(caption, "${actor}", firstName);
            addLabel(panel, labelStyle, bigFont.wrap(contentWidth, caption), bigFont, -1);
        }
    }
    
    /**
     * All labels share the same LayoutParams passed in; each call appends a new TextLabel to the
     * panel.
     */
    private static TextLabel addLabel(Container panel, LayoutParams params, String text, Font3 font, int color) {
        TextLabel label = new TextLabel();
        label.setLayoutParams(params);
        label.setFontAndText(text, font);
        label.setColor(color);
        panel.addChild(label);
        return label;
    }
    
    @Override
    protected final void layoutFooter(Container panel) {
        Widget back = addBackButton(panel);
        // Here Back is action 2 and Share is action 1, the reverse of the numbering on the other
        // screens.
        back.setActionId(2);
        back.setListener(this);

        Widget share = addButton(panel, localize("Share"), Assets.getImage(5), -1);
        share.setActionId(1);
        share.setListener(this);
    }
    
    @Override
    public final void notify(int eventCode, Object source, Object arg1) {
        if (source == messageOverlay) {
            forceBack();
        } else if (source == FacebookSession2.instance) {
            switch (eventCode) {
                case 15:
                    showMessage(localize("Connection Failed"), false);
                    break;
                case 16:
                    {
                        hideMessage();
                        // On success the screen switches to the scene held in the inherited target
                        // field.
                        GameApp.app.setScene(target);
                    }
                    break;
            }
        } else if (source instanceof Widget) {
            final Widget widget = (Widget) source;
            final int actionId = widget.getActionId();
            switch (actionId) {
                case 1:
                    Util.playSound(175);
                    showMessage(localize("Sending Post..."), true);
                    // Publishes the current field values, including description and caption as
                    // substituted in layoutControls.
                    FacebookSession2.instance.publishFeed(targetId, title,
                            linkUrl, linkName, description, caption,
                            pictureUrl, actionsJson);
                    break;
                case 2:
                    goBack();
                    break;
            }
        }
    }
}
