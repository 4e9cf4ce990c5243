/*
 * Options screen with music and sound sliders plus back and profile buttons, drawn over texture 21
 * instead of the shared backdrop. Sliders run from 0 to 10 and Platform volumes are stored at ten
 * times that, so values are divided by 10 for display and multiplied by 10 when a slider reports a
 * change. On screens wider than 620, each slider gets min and max icons whose actions move it to 0
 * or 10. notify dispatches all of these by action id, and leaving goes through goBack, which first
 * refreshes the main menu's music.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;
import mojo.Platform;
import mojo.PooledQuad;

public final class OptionsScreen extends BaseScreen
{
    /**
     * Both sliders are assigned in layoutControls, which runs from buildRoot during the first
     * onStart, so they exist by the time onStart sets their values.
     */
    private Slider soundSlider;
    private Slider musicSlider;
    static OptionsScreen instance;

    public OptionsScreen()
    {
        instance = this;
        // Cleared in the constructor, before onStart reads it, so that BaseScreen acquires its own
        // background texture.
        showBackdrop = false;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Re-read on every start, because the tree is built only once and the volumes may have
        // changed since.
        musicSlider.setValue (Platform.getVolume (0) / 10);
        soundSlider.setValue (Platform.getVolume (1) / 10);
    }

    @Override
    protected final void layoutControls (Container _column)
    {
        // Replaces the BoxLayout(0, 2) that createScreenGroup gave this container, adding a
        // spacing of 32.
        _column.setLayout (new BoxLayout (32, 2));
        // placeAt gives a top margin of 128 and side and bottom margins of 0, so the column fills
        // the width and the height below 128.
        placeAt (_column, 128, 0, 0);

        Container subLayer;
        int musicVolume = Platform.getVolume (0);
        int soundVolume = Platform.getVolume (1);
        Font3 f2 = FontSelector.getFont (5);
        PooledQuad fullTrack = Assets.getImage (21);
        // The empty track is a tinted copy of the full track image, so the two parts of the slider
        // look different while using the same picture.
        PooledQuad emptyTrack = fullTrack.copy();

        emptyTrack.setColor (0x80808080);

        Assets.getImage (20);
        Assets.getImage (19);

        LayoutParams labelStyle;
        LayoutParams rowStyle;
        LayoutParams l;

        BoxLayout ll;

        BoxLayout layout = new BoxLayout (0, 2);

        rowStyle = new LayoutParams();
        rowStyle.marginBottom = 8;
        rowStyle.marginTop = 8;
        rowStyle.horizontalAlign = 5;
        labelStyle = new LayoutParams();
        labelStyle.marginBottom = 0;
        labelStyle.marginTop = 0;
        ll = new BoxLayout (16, 1);
        l = new LayoutParams();
        l.marginBottom = 8;
        l.marginTop = 8;
        l.horizontalAlign = 5;
        LayoutParams fill = new LayoutParams();

        fill.horizontalAlign = 2;
        LayoutParams right = new LayoutParams();

        right.horizontalAlign = 1;

        // Both rows share one BoxLayout instance and one rowStyle object, so changing either
        // affects both rows.
        subLayer = addRow (_column, layout, rowStyle);
        addRowLabel (subLayer, labelStyle, localize ("Music"), f2, 0xffffffff);
        musicSlider = addSlider (subLayer, 4, 8, musicVolume / 10, emptyTrack, fullTrack, 7, 8);

        subLayer = addRow (_column, layout, rowStyle);
        addRowLabel (subLayer, labelStyle, localize ("Sounds"), f2, 0xffffffff);
        soundSlider = addSlider (subLayer, 3, 8, soundVolume / 10, emptyTrack, fullTrack, 5, 6);
    }

    private static Container addRow (Container parent, LayoutBase layout, LayoutParams style)
    {
        Container row = new Container();

        row.setLayout (layout);
        row.setLayoutParams (style);
        parent.addChild (row);

        return row;
    }

    private static TextLabel addRowLabel (Container row, LayoutParams style, String text, Font3 font, int color)
    {
        TextLabel m = new TextLabel();

        m.setFontAndText (text, font);
        m.setColor (-1);
        m.setLayoutParams (style);
        row.addChild (m);

        return m;
    }

    /**
     * Builds a slider with a maximum of 10 that reports changes to notify under id. Above a
     * logical width of 620 it is wrapped in a row between a min icon (image 22, minId) and a max
     * icon (image 23, maxId). Either way the slider itself is returned, so notify's setValue calls
     * work in both layouts.
     */
    private Slider addSlider (Container column, int id, int steps, int value, PooledQuad back, PooledQuad front, int maxId, int minId)
    {
        PooledQuad maxIcon = Assets.getImage (23);
        PooledQuad minIcon = Assets.getImage (22);
        Slider s = new Slider();

        s.setActionId (id);
        s.setOffset (8);
        s.setMaxValue (10);
        s.setValue (value);
        s.setImages (back, front);
        s.setListener (this);

        // On narrow screens the slider goes without its min/max buttons
        if (GameApp.logicalWidth <= 620)
        {
            column.addChild (s);
        }
        else
        {
            Container mainRow;

            mainRow = new Container();
            mainRow.setLayout (new BoxLayout (4, 1));

            SpriteWidget iconRight = new SpriteWidget();

            iconRight.setActionId (maxId);
            iconRight.setImage (maxIcon);
            iconRight.setFocusable (true);
            iconRight.setListener (this);

            SpriteWidget iconLeft = new SpriteWidget();

            iconLeft.setActionId (minId);
            iconLeft.setImage (minIcon);
            iconLeft.setFocusable (true);
            iconLeft.setListener (this);
            mainRow.addChild (iconLeft);
            mainRow.addChild (s);
            mainRow.addChild (iconRight);
            column.addChild (mainRow);
        }

        return s;
    }

    @Override
    protected final void layoutFooter (Container row)
    {
        Widget backButton = addBackButton (row);

        backButton.setActionId (1);
        backButton.setListener (this);

        Widget profileButton = addTextButton (row, localize ("Profile"), null, -1);

        profileButton.setActionId (2);
        profileButton.setListener (this);
    }

    @Override
    public final void goBack()
    {
        // Runs on every exit through goBack, including the back button's action 1.
        MainMenu.instance.refreshMusic();

        super.goBack();
    }

    @Override
    public final void notify (int sourceValue, Object source, Object data)
    {
        switch ( ( (Widget)source).getActionId())
        {
            case 1:
                goBack();
                break;
            case 2:
                Util.playSound (175);
                GameApp.app.pushScene (ProfileScreen.INSTANCE);
                break;
            case 3:
                // Slider positions 0 to 10 become platform volumes at ten times the value, so
                // position 7 sets 70.
                Platform.setVolume (1, sourceValue * 10);
                break;
            case 4:
                Platform.setVolume (0, sourceValue * 10);
                break;
            // Icon actions 5 to 8 only move a slider to one end; the platform volume changes here
            // only through cases 3 and 4.
            case 5:
                soundSlider.setValue (10);
                break;
            case 6:
                soundSlider.setValue (0);
                break;
            case 7:
                musicSlider.setValue (10);
                break;
            case 8:
                musicSlider.setValue (0);
                break;
            case 9:
                // Flag bit 2 holds the toggle state and is saved on the next saveAll.
                GameApp.setFlag (2, sourceValue != 0);
                Util.playSound (175);
                break;
            default:
                break;
        }
    }
}
