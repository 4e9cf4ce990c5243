/*
 * Main menu with three text options and a back icon. Each option sends its action id to notify,
 * which pushes the matching scene: HighScores for Story, the map after rewinding the level list
 * for Tutorial, and BackupManager for Duel.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;

public final class MainMenuScreen extends BaseScreen
{
    static MainMenuScreen instance;

    public MainMenuScreen()
    {
        instance = this;
        setTrackingPath ("/" + "menu");
    }

    @Override
    protected final void layoutControls (Container subLayer)
    {
        Font3 f = FontSelector.getFont (1);
        int color = 0xffbbff00;

        addLabel (subLayer, this, 2, localize ("Story"), f, color, 0);
        addLabel (subLayer, this, 3, localize ("Tutorial"), f, color, 0);
        addLabel (subLayer, this, 4, localize ("Duel"), f, color, 0);
        // Runs after the labels are added, because it sizes and spaces the column from the child
        // count.
        layoutButtons (subLayer);
    }

    @Override
    protected final void layoutFooter (Container sub)
    {
        Widget back = addBackButton (sub);

        // Action 1 sends the back icon to goBack through notify.
        back.setActionId (1);
        back.setListener (this);
    }

    @Override
    public final void notify (int sourceValue, Object source, Object data)
    {
        // Every action calls Util.playSound(175) before the selected screen is pushed.
        Util.playSound (175);

        switch ( ( (Widget)source).getActionId())
        {
            case 1:
                goBack();
                break;
            case 2:
                GameApp.app.pushScene (HighScores.instance);
                break;
            case 3:
                LevelList.instance.first();
                GameApp.app.pushScene (MapScreen.instance);
                break;
            case 4:
                GameApp.app.pushScene (BackupManager.instance);
                break;
            default:
                break;
        }
    }
}
