/*
 * Pause menu for the running map: four text labels (resume, restart, options, quit) laid out as a
 * column, with no footer. notify returns to the shared MapScreen instance (restarting it first for
 * restart), pushes the shared options screen, or switches to the map's target scene on quit.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;

public final class PauseScreen extends BaseScreen
{
    static PauseScreen instance;

    public PauseScreen()
    {
        instance = this;
    }

    @Override
    protected final void buildRoot()
    {
        setRoot (createScreenGroup (0));
    }

    @Override
    protected final void layoutControls (Container layer)
    {
        Font3 f = FontSelector.getFont (1);
        int color = 0xffbbff00;

        addLabel (layer, this, 1, localize ("Resume"), f, color, 0);
        addLabel (layer, this, 2, localize ("Restart"), f, color, 0);
        addLabel (layer, this, 3, localize ("Options"), f, color, 0);
        addLabel (layer, this, 4, localize ("Quit"), f, color, 0);
        layoutButtons (layer);
    }

    @Override
    protected final void layoutFooter (Container subLayer)
    {
    }

    /**
     * Every action first calls Util.playSound(175), then resumes, restarts, opens options, quits
     * to the map's exit screen, or shows help.
     */
    @Override
    public final void notify (int sourceValue, Object source, Object data)
    {
        MapScreen scrn = MapScreen.instance;
        GameApp app = GameApp.app;

        Util.playSound (175);

        switch ( ( (Widget)source).getActionId())
        {
            case 1:
                app.setScene (scrn);
                break;
            case 2:
                // restart runs before setScene, so the map has been reset by the time it becomes
                // the current scene.
                scrn.restart();
                app.setScene (scrn);
                break;
            case 3:
                // The only action here that pushes a scene; the others use setScene.
                app.pushScene (OptionsScreen.instance);
                break;
            case 4:
                app.setScene (scrn.target);
                break;
            case 5:
                Util.showHelp();
                break;
            default:
                break;
        }
    }
}
