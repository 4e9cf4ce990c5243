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
    private static int screenWidth;
    private static int screenHeight;
    private static Composition backdrop;
    private static AffineMatrix backdropTransform;
    /**
     * Indexed as marginB * 6 + marginT, so both arguments to getStyle must keep that index below
     * 36.
     */
    private static LayoutParams[] styleCache = new LayoutParams[36];
    protected LabelWidget screenStack;
    protected ComponentGroup rootGroup;
    private int expireTime;
    private String path;
    private PooledQuad overlay;
    protected boolean showOverlay = true;

    public final void setTrackingPath (String path)
    {
        this.path = path;
    }

    @Override
    public void onAction (int amount)
    {
        if (rootGroup != null)
        {
            rootGroup.onScroll (amount);
        }
    }

    /**
     * Keys go to the widget tree first, then to the layer's own handling.
     */
    @Override
    public final void onEvent (int action)
    {
        if (rootGroup != null)
        {
            rootGroup.onKey (action);
        }

        super.onEvent (action);
    }

    @Override
    public void onMove (int x, int y)
    {
        if (rootGroup != null)
        {
            rootGroup.onPress (x, y);
        }
    }

    @Override
    public void onHover (int x, int y)
    {
        if (rootGroup != null)
        {
            rootGroup.onRelease (x, y);
        }
    }

    @Override
    public void onTouch (int x, int y)
    {
        if (rootGroup != null)
        {
            rootGroup.onDrag (x, y);
        }
    }

    @Override
    public void onStart()
    {
        screenWidth = SceneManager.originX;
        screenHeight = SceneManager.originY;

        // Screens that clear showOverlay draw texture 21 instead of the shared backdrop.
        if (!showOverlay)
        {
            overlay = Assets.getTexture (21);
        }

        // The backdrop is shared by all screens and centered once, from the size seen by the first
        // screen started.
        if (backdrop == null)
        {
            backdrop = (Composition)ResourceList.retrieve (148);
            backdropTransform = new AffineMatrix();

            backdropTransform.setTranslation ( (screenWidth / 2) << 16, (screenHeight / 2) << 16);
        }

        if (rootGroup == null)
        {
            buildRoot();
        }

        AnalyticsTracker.instance.trackPageView (path);
    }

    @Override
    public void onStop()
    {
        if (overlay != null)
        {
            overlay.dispose();
            overlay = null;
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
    public void onPause()
    {
        if (backdrop != null)
        {
            backdrop.update();
        }
    }

    @Override
    public final void onResume()
    {
        if (rootGroup != null)
        {
            drawBackdrop();
            rootGroup.draw();
        }
    }

    /**
     * Builds a full-screen group holding a vertical column filled by layoutControls, with
     * layoutFooter adding directly to the group before the final resize.
     */
    public final ComponentGroup createScreenGroup (int id)
    {
        ComponentGroup group = new ComponentGroup();

        group.setActionId (0);
        group.setLayout (new BoundsLayout());
        group.setBounds (0, 0, SceneManager.originX, SceneManager.originY);

        Container subLayer = new Container();

        subLayer.setLayout (new BoxLayout (0, 2));
        subLayer.setLayoutParams (LayoutParams.FILL);
        subLayer.setBounds (0, 0, SceneManager.originX, SceneManager.originY);
        layoutControls (subLayer);
        group.addChild (subLayer);
        layoutFooter (group);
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
    protected void refresh()
    {
        // While a message is shown, the screen only refreshes after it expires
        if ((rootGroup != screenStack) || (GameApp.frameCount >= expireTime))
        {
            super.refresh();
        }
    }

    /**
     * Wraps the current root in a message label; the old root is kept as its child so popScreen
     * can restore it. Autohide lasts 500 frames.
     */
    protected final void showMessage (String message, boolean autohide)
    {
        if (screenStack == null)
        {
            screenStack = new LabelWidget (FontSelector.getFont (3));
        }

        // Avoids making the label its own child when a second message is shown.
        if (rootGroup != screenStack)
        {
            screenStack.setChild (rootGroup);
        }

        screenStack.setText (message);
        expireTime = GameApp.frameCount + (20 * 25);
        screenStack.setOwner (this);

        if (!autohide)
        {
            expireTime = 0;
            screenStack.setListener (this);
        }

        rootGroup = screenStack;
    }

    protected final void popScreen()
    {
        if (rootGroup == screenStack)
        {
            rootGroup = screenStack.getChild();
        }
    }

    protected final void updateBase()
    {
        super.refresh();
    }

    public static int scale (int percent)
    {
        return (SceneManager.originX * percent) / 100;
    }

    /**
     * The same margin is applied to both axes on both sides.
     */
    public static void placeCentered (Container layer, int offset, int alignment)
    {
        placeInBounds (layer, offset, alignment, offset, alignment);
    }

    public static void placeAt (Container layer, int alignment, int x, int y)
    {
        placeInBounds (layer, 128, x, y, x);
    }

    private static void placeInBounds (Container layer, int verticalAlign, int horizontalAlign, int left, int top)
    {
        // The argument names do not match their use: top is the left edge and verticalAlign the
        // top edge, and the width subtracts top and horizontalAlign.
        layer.setBounds (top, verticalAlign, SceneManager.originX - top - horizontalAlign, SceneManager.originY - verticalAlign - left);
    }

    public static LayoutParams getStyle (int marginB, int marginT)
    {
        LayoutParams ls;

        ls = styleCache[marginB * 6 + marginT];

        if (ls == null)
        {
            ls = LayoutParams.of (marginB, marginT);

            styleCache[ (marginB * 6) + marginT] = ls;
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

    private static ClipContainer createButton (String text, PooledQuad icon, int color, int styleA, int styleB)
    {
        ClipContainer button = new ClipContainer();

        button.setLayout (new BoxLayout (8, 1));

        LayoutParams params = LayoutParams.of (styleA, styleB);

        params.setPadding (8);
        button.setLayoutParams (params);

        if (icon != null)
        {
            SpriteWidget ic = new SpriteWidget();

            ic.setFocusable (false);
            ic.setImage (icon);
            ic.setStyle (color);
            ic.setLayoutParams (getStyle (1, 4));
            button.addChild (ic);
        }

        if (text != null)
        {
            Font3 f = FontSelector.getFont (2);
            TextLabel t = new TextLabel();

            t.setFocusable (false);
            t.setFontAndText (text, f);
            t.setStyle (color);
            t.setLayoutParams (getStyle (1, 4));
            button.addChild (t);
        }

        button.setBounds (0, 0, SceneManager.originX, SceneManager.originY);

        return button;
    }

    public static TextLabel addText (Container sub, String text, Font3 font, int color, LayoutParams ls)
    {
        TextLabel t = new TextLabel();

        t.setLayoutParams (ls);
        t.setFontAndText (text, font);
        t.setStyle (color);
        sub.addChild (t);

        return t;
    }

    public static Widget addBackButton (Container column)
    {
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
        ClipContainer b = new ClipContainer();

        b.setActionId (actionId);
        b.setListener (listener);

        TextLabel t = new TextLabel();

        t.setFontAndText (text, font);
        t.setStyle (color);
        t.setFlags (align);
        t.setFocusable (false);
        b.addChild (t);
        layer.addChild (b);

        return b;
    }

    /**
     * Spreads the children vertically below a 90 pixel header, with a gap clamped between half and
     * one full font height. Needs at least two children, or the gap division is by zero.
     */
    public static void layoutButtons (Container subLayer)
    {
        int h = FontSelector.getFont (1).getHeight();
        int spacing = h / 2;
        int childCount = subLayer.getChildCount();
        int height = SceneManager.originY - 90 - 200 - (childCount * h);
        int gap = height / (childCount - 1);

        gap = MathUtil.clamp (gap, spacing, h);

        int width = GameApp.originX;

        height = (childCount * h) + ( (childCount - 1) * gap);

        subLayer.setBounds ( (SceneManager.originX - width) / 2, (SceneManager.originY - 90 - height) / 2 + 90, width, height);
    }

    protected void drawBackdrop()
    {
        GlState.current.setClearColor (0);

        if (overlay != null)
        {
            overlay.drawAligned (0, 0, 0);
        }
        else
        {
            backdrop.draw (backdropTransform);
        }
    }
}
