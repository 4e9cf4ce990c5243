/*
 * Builds a screen from a title, text paragraphs and a list of option tiles read from a DataReader,
 * and opens an option's stored string as a URL when its tile is clicked. load records the instance
 * and reads the data; layoutControls and layoutFooter then build widgets from it, and notify
 * decodes each click from the clicked widget's action id, whose low byte selects the action and
 * whose upper bits hold the option index.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.Font3;
import mojo.FontSelector;
import mojo.Platform;
import mojo.PooledQuad;

/**
 * Screen that displays a list of options to browse.
 */
public class ChoiceScreen extends BaseScreen2 {
    
    /**
     * Set by load; a subclass that overrides load without setting it leaves the previous value.
     */
    public static ChoiceScreen instance;
    
    protected String title;
    
    private String[] labels;
    
    /**
     * Parallel to values: keys hold the localized tile text, values the raw strings passed to
     * openUrl.
     */
    private String[] keys;
    private String[] values;
    
    @Override
    public void load(DataReader reader) {
        instance = this;
        title = versionLabel;
        readOptions(reader);
    }
    
    protected final void readOptions(DataReader reader) {
        // Reads must follow the stream order: a string array of paragraphs, a short count, then
        // that many pairs of tile text and target.
        labels = localizeAll(reader.readStringArray());
        final int size = reader.readShort();
        keys = new String[size];
        values = new String[size];
        for (int i = 0; i < size; i++) {
            keys[i] = localize(reader.readUtf());
            values[i] = reader.readUtf();
        }
    }
    
    @Override
    protected final void layoutControls(Container root) {
        placeCentered(root, 128, scale(5));
        
        // Top panel
        root.setLayout(new BoxLayout(40, 2));
        LayoutParams l1 = new LayoutParams();
        l1.horizontalAlign = 1;
        LayoutParams l2 = getStyle(1, 3);
        LayoutParams l3 = getStyle(1, 4);
        Font3 mediumFont = FontSelector.getFont(4);
        Font3 smallFont = FontSelector.getFont(3);
        if (title != null) {
            addText(root, title, smallFont, -32768, l1);
        }
        int contentWidth = root.getContentWidth();
        for (int i = 0; i < labels.length; i++) {
            String text = labels[i];
            // Blank paragraphs add no widget.
            if (!UrlUtil.isBlank(text)) {
                addText(root, mediumFont.wrap(contentWidth, text), mediumFont, -5592406, l1);
            }
        }
        final PooledQuad arrowRight = Assets.getImage(14);
        
        // Choice tiles
        for (int i = 0; i < values.length; i++) {
            ClipContainer clip = new ClipContainer();
            clip.setLayout(new BoxLayout(8, 1));
            // Packs the option index above the action byte; option 3 gives 0x302.
            clip.setActionId(2 | (i << 8));
            clip.setLayoutParams(l1);
            root.addChild(clip);
            addText(clip, mediumFont.wrap(contentWidth, keys[i]), mediumFont, -1, l3);
            SpriteWidget image = new SpriteWidget();
            image.setImage(arrowRight);
            image.setTint(-1);
            image.setLayoutParams(l2);
            clip.addChild(image);
            clip.setListener(this);
        }
    }
    
    @Override
    protected void layoutFooter(Container root) {
        Widget back = addBackButton(root);
        back.setActionId(1);
        back.setListener(this);
    }
    
    @Override
    public void notify(int event, Object source, Object data) {
        final int v = ((Widget)source).getActionId();
        // For 0x302 this yields action 2, and the shift below yields index 3.
        final int actionId = v & 0xFF;
        switch (actionId) {
            case 1: { // back
                goBack();
                break;
            }
            
            case 2: { // choice
                final int itemIndex = v >> 8;
                final String ref = values[itemIndex];
                // The click sound plays before the URL is opened.
                Util.playSound(175);
                Platform.openUrl(ref);
                break;
            }
        }
    }
}
