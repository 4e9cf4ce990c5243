/*
 * A ChoiceScreen with a fixed title whose footer has NO and YES buttons instead of a back button.
 * NO goes back, YES is handled through GameApp and SceneManager, and any other action id, such as
 * a tile click, falls through to ChoiceScreen's handling.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.Layer;
import mojo.SceneManager;

/**
 * A screen that displays the Terms, and prompts the user to accept.
 */
public final class TermsScreen extends ChoiceScreen {
    
    @Override
    public final void load(DataReader reader) {
        // This load never sets ChoiceScreen.instance.
        title = "Terms of Service";
        readOptions(reader);
    }
    
    @Override
    protected final void layoutFooter(Container root) {
        
        // NO
        Widget cancel = addButton(root, localize("NO"), null, -1);
        cancel.setActionId(4);
        cancel.setListener(this);
        
        // YES
        Widget confirm = addTextButton(root, localize("YES"), null, -1);
        confirm.setActionId(3);
        confirm.setListener(this);
    }
    
    @Override
    public final void notify(int event, Object source, Object data) {
        // Only the low action byte picks the case; the parent still receives the full id in
        // source.
        final int actionId = ((Widget)source).getActionId() & 0xFF;
        switch (actionId) {
            case 4: { // no
                goBack();
                break;
            }
            
            case 3: { // yes
                GameApp.setFlag(4, false);
                ((Layer) null).target = target;
                SceneManager.instance.setScene((Layer) null);
                break;
            }
            
            default: {
                super.notify(event, source, data);
                break;
            }
        }
    }
}
