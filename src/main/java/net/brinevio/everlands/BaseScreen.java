/*
 * Provides the shared frame for menu screens. On first start, onStart builds the widget tree
 * through createScreenGroup, whose layoutControls and layoutFooter hooks subclasses fill in, and
 * key and pointer input is forwarded to the current root. Static state is shared by every screen:
 * the logical size, a backdrop composition loaded once and centred, and a cache of layout styles.
 * showMessage swaps the root for a label that wraps the previous root, hideMessage restores it,
 * and goBack checks the message's expiry frame. Static helpers create buttons, labels and text and
 * size containers relative to the logical screen.
 */
package net.brinevio.everlands;

import mojo.AffineMatrix;
import mojo.BackupManager;
import mojo.Font3;
import mojo.FontSelector;
import mojo.GlState;
import mojo.Layer;
import mojo.PooledQuad;
import mojo.ResourceList;
import mojo.SceneManager;

// Base class for menu screens built from a widget tree
public class BaseScreen extends Layer
{
    /**
     * Logical size captured on each onStart; the backdrop is centred from these values only when
     * it is first created.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Loaded from resource 148 by the first screen to start and then reused by all screens;
     * onStart sets it before building any root, which draw needs before drawBackdrop runs.
     */
    private static Composition backdrop;
    private static AffineMatrix backdropTransform;
    /**
     * Indexed as horizontalAlign * 6 + verticalAlign, so both arguments to getStyle must keep that
     * index below 36.
     */
    private static LayoutParams[] styleCache = new LayoutParams[36];
    /**
     * Created lazily by showMessage and reused; while it is the root, its child holds the screen's
     * real tree.
     */
    protected LabelWidget messageOverlay;
    protected ComponentGroup rootGroup;
    /**
     * Frame number before which goBack is ignored while the message overlay is the root; it is 0
     * for non-busy messages, which never blocks.
     */
    private int expireTime;
    /**
     * Page path sent to the analytics tracker on every onStart, including returns to this screen.
     */
    private String path;
    /**
     * Texture drawn instead of the backdrop when showBackdrop is false; acquired on each onStart
     * and disposed on onStop.
     */
    private PooledQuad background;
    /**
     * Subclasses clear this in their constructor so that it is already false when onStart reads
     * it.
     */
    protected boolean showBackdrop = true;

    public final void setTrackingPath (String path)
    {
        this.path = path;
    }

    @Override
    public void onKeyDown (int key)
    {
        if (rootGroup != null)
        {
            rootGroup.onKeyDown (key);
        }
    }

    @Override
    public final void onKeyUp (int key)
    {
        if (rootGroup != null)
        {
            // A key release goes to the root's onKey handler, then always reaches the Layer's own
            // handler, even when there is no root.
            rootGroup.onKey (key);
        }

        super.onKeyUp (key);
    }

    @Override
    public void onPress (int x, int y)
    {
        if (rootGroup != null)
        {
            rootGroup.onPress (x, y);
        }
    }

    @Override
    public void onRelease (int x, int y)
    {
        if (rootGroup != null)
        {
            rootGroup.onRelease (x, y);
        }
    }

    @Override
    public void onDrag (int x, int y)
    {
        if (rootGroup != null)
        {
            rootGroup.onDrag (x, y);
        }
    }

    @Override
    public void onStart()
    {
        screenWidth = SceneManager.logicalWidth;
        screenHeight = SceneManager.logicalHeight;

        // Screens that clear showBackdrop draw texture 21 instead of the shared backdrop.
        if (!showBackdrop)
        {
            background = Assets.getTexture (21);
        }

        // Only the first screen to start loads the backdrop, so its centre comes from the logical
        // size at that moment and later starts do not move it.
        if (backdrop == null)
        {
            backdrop = (Composition)ResourceList.retrieve (148);
            backdropTransform = new AffineMatrix();

            // Half the logical size, shifted into 16.16 fixed point: a 1280x960 screen centres at
            // (640 << 16, 480 << 16).
            backdropTransform.setTranslation ( (screenWidth / 2) << 16, (screenHeight / 2) << 16);
        }

        // The tree is built once and kept across later starts, so layout uses the logical size at
        // the first start.
        if (rootGroup == null)
        {
            buildRoot();
        }

        AnalyticsTracker.instance.trackPageView (path);
    }

    @Override
    public void onStop()
    {
        if (background != null)
        {
            // Disposing and clearing the texture lets the next onStart acquire a fresh one.
            background.dispose();
            background = null;
        }
    }

    protected void buildRoot()
    {
        rootGroup = createScreenGroup (0);
    }

    public final void setRoot (ComponentGroup root)
    {
        rootGroup = root;
    }

    @Override
    public void update()
    {
        if (backdrop != null)
        {
            backdrop.update();
        }
    }

    @Override
    public final void draw()
    {
        // Until a root exists nothing is drawn, not even the backdrop.
        if (rootGroup != null)
        {
            drawBackdrop();
            rootGroup.draw();
        }
    }

    /**
     * Builds a full-screen group holding one full-screen container. layoutControls fills that
     * inner container, then layoutFooter adds to the outer group directly, so footer widgets sit
     * beside the controls container rather than inside it.
     */
    public final ComponentGroup createScreenGroup (int id)
    {
        ComponentGroup group = new ComponentGroup();

        group.setActionId (0);
        group.setLayout (new BoundsLayout());
        group.setBounds (0, 0, SceneManager.logicalWidth, SceneManager.logicalHeight);

        Container subLayer = new Container();

        subLayer.setLayout (new BoxLayout (0, 2));
        subLayer.setLayoutParams (LayoutParams.FILL);
        subLayer.setBounds (0, 0, SceneManager.logicalWidth, SceneManager.logicalHeight);
        layoutControls (subLayer);
        group.addChild (subLayer);
        layoutFooter (group);
        // Resize runs last so the layouts see every child the two hooks added.
        group.onResize();

        return group;
    }

    protected void layoutControls (Container c)
    {
    }

    protected void layoutFooter (Container parent)
    {
    }

    @Override
    protected void goBack()
    {
        // While a busy message is shown, back is ignored until it expires
        if ((rootGroup != messageOverlay) || (GameApp.frameCount >= expireTime))
        {
            super.goBack();
        }
    }

    /**
     * Wraps the current root in a message label; the old root is kept as its child so hideMessage
     * can restore it. A busy message blocks back for 500 frames; any other message lets back through
     * at once and makes this screen the label's listener, so a tap on it notifies the screen.
     */
    protected final void showMessage (String message, boolean busy)
    {
        if (messageOverlay == null)
        {
            messageOverlay = new LabelWidget (FontSelector.getFont (3));
        }

        // When the overlay is already the root, this is skipped so that a second call does not
        // make the overlay its own child; the original tree stays its child.
        if (rootGroup != messageOverlay)
        {
            messageOverlay.setChild (rootGroup);
        }

        messageOverlay.setText (message);
        // Set before the busy check; for a non-busy message, the 0 assigned below makes frameCount
        // >= expireTime hold at once.
        expireTime = GameApp.frameCount + (20 * 25);
        messageOverlay.setOwner (this);

        if (!busy)
        {
            expireTime = 0;
            messageOverlay.setListener (this);
        }

        rootGroup = messageOverlay;
    }

    protected final void hideMessage()
    {
        // When no message is shown nothing changes, so a second call does nothing.
        if (rootGroup == messageOverlay)
        {
            rootGroup = messageOverlay.getChild();
        }
    }

    protected final void forceBack()
    {
        super.goBack();
    }

    public static int scale (int percent)
    {
        // Percent of the logical width, rounded down by integer division: 25 on a 1280-wide screen
        // gives 320.
        return (SceneManager.logicalWidth * percent) / 100;
    }

    /**
     * verticalMargin is applied at top and bottom, horizontalMargin at left and right.
     */
    public static void placeCentered (Container layer, int verticalMargin, int horizontalMargin)
    {
        placeInBounds (layer, verticalMargin, horizontalMargin, verticalMargin, horizontalMargin);
    }

    public static void placeAt (Container layer, int topMargin, int sideMargin, int bottomMargin)
    {
        placeInBounds (layer, 128, sideMargin, bottomMargin, sideMargin);
    }

    private static void placeInBounds (Container layer, int topMargin, int rightMargin, int bottomMargin, int leftMargin)
    {
        // Width and height are the logical size minus both opposing margins; margins that add up
        // to more than the screen give a negative size.
        layer.setBounds (leftMargin, topMargin, SceneManager.logicalWidth - leftMargin - rightMargin, SceneManager.logicalHeight - topMargin - bottomMargin);
    }

    public static LayoutParams getStyle (int horizontalAlign, int verticalAlign)
    {
        LayoutParams ls;

        // One LayoutParams object per alignment pair is cached and shared, so changing a returned
        // style changes it for every widget using that pair; for example, (1, 4) uses slot 10.
        ls = styleCache[horizontalAlign * 6 + verticalAlign];

        if (ls == null)
        {
            ls = LayoutParams.of (horizontalAlign, verticalAlign);

            styleCache[ (horizontalAlign * 6) + verticalAlign] = ls;
        }

        return ls;
    }

    public static ClipContainer addButton (Container container, String text, PooledQuad icon, int color)
    {
        ClipContainer button = createButton (text, icon, color, 1, 4);

        container.addChild (button);

        return button;
    }

    public static ClipContainer addTextButton (Container container, String text, PooledQuad icon, int color)
    {
        ClipContainer button = createButton (text, icon, color, 2, 4);

        container.addChild (button);

        return button;
    }

    /**
     * Adds the icon first, then the text. Either may be null, and with both null the button is
     * empty. The params are fresh for each button, unlike getStyle's shared ones, so the padding
     * of 8 affects only this button.
     */
    private static ClipContainer createButton (String text, PooledQuad icon, int color, int horizontalAlign, int verticalAlign)
    {
        ClipContainer button = new ClipContainer();

        button.setLayout (new BoxLayout (8, 1));

        LayoutParams params = LayoutParams.of (horizontalAlign, verticalAlign);

        params.setPadding (8);
        button.setLayoutParams (params);

        if (icon != null)
        {
            SpriteWidget ic = new SpriteWidget();

            ic.setFocusable (false);
            ic.setImage (icon);
            ic.setColor (color);
            ic.setLayoutParams (getStyle (1, 4));
            button.addChild (ic);
        }

        if (text != null)
        {
            Font3 f = FontSelector.getFont (2);
            TextLabel t = new TextLabel();

            t.setFocusable (false);
            t.setFontAndText (text, f);
            t.setColor (color);
            t.setLayoutParams (getStyle (1, 4));
            button.addChild (t);
        }

        button.setBounds (0, 0, SceneManager.logicalWidth, SceneManager.logicalHeight);

        return button;
    }

    public static TextLabel addText (Container sub, String text, Font3 font, int color, LayoutParams ls)
    {
        TextLabel t = new TextLabel();

        t.setLayoutParams (ls);
        t.setFontAndText (text, font);
        t.setColor (color);
        sub.addChild (t);

        return t;
    }

    public static Widget addBackButton (Container column)
    {
        // An icon-only button from image 1 with colour -1, aligned (1, 3) rather than the (1, 4)
        // used by addButton.
        ClipContainer b = createButton (null, Assets.getImage (1), -1, 1, 3);

        column.addChild (b);

        return b;
    }

    public static ClipContainer addCancelButton (Container subLayer)
    {
        return addButton (subLayer, localize ("Cancel"), null, -1);
    }

    public static ClipContainer addLabel (Container layer, BackupManager listener, int actionId, String text, Font3 font, int color, int align)
    {
        // The container carries the action id and listener, and the text inside is not focusable,
        // so of the two only the container can take focus.
        ClipContainer b = new ClipContainer();

        b.setActionId (actionId);
        b.setListener (listener);

        TextLabel t = new TextLabel();

        t.setFontAndText (text, font);
        t.setColor (color);
        t.setFlags (align);
        t.setFocusable (false);
        b.addChild (t);
        layer.addChild (b);

        return b;
    }

    /**
     * Needs at least two children, because the gap divides by childCount - 1. Example: logical
     * height 960, font height 60, 3 children: 960 - 90 - 200 - 180 = 490, so the gap is 245,
     * clamped to 60. Total height is 180 + 120 = 300, and y = (960 - 90 - 300) / 2 + 90 = 375,
     * which centres the column below the top 90.
     */
    public static void layoutButtons (Container subLayer)
    {
        int h = FontSelector.getFont (1).getHeight();
        int spacing = h / 2;
        int childCount = subLayer.getChildCount();
        int height = SceneManager.logicalHeight - 90 - 200 - (childCount * h);
        int gap = height / (childCount - 1);

        gap = MathUtil.clamp (gap, spacing, h);

        int width = GameApp.logicalWidth;

        height = (childCount * h) + ( (childCount - 1) * gap);

        subLayer.setBounds ( (SceneManager.logicalWidth - width) / 2, (SceneManager.logicalHeight - 90 - height) / 2 + 90, width, height);
    }

    protected void drawBackdrop()
    {
        GlState.current.setClearColor (0);

        // A screen with its own texture skips the shared backdrop entirely.
        if (background != null)
        {
            background.drawAligned (0, 0, 0);
        }
        else
        {
            backdrop.draw (backdropTransform);
        }
    }
}
