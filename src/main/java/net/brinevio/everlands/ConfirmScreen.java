/*
 * Shows a confirmation dialog built from a string array, with the first entry as a heading, the
 * remaining entries as wrapped body lines, and a two-button footer. load must run before layout,
 * because layoutControls reads options. Accepting, by the yes button or by tapping the content
 * area, opens the URL held in edition and returns to the previous screen. The no button only goes
 * back, and a message from messageOverlay forces a back.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.Font3;
import mojo.FontSelector;
import mojo.Platform;

public final class ConfirmScreen extends BaseScreen2
{
    private String[] options;

    @Override
    public final void load(DataReader input)
    {
        options = localizeAll(input.readStringArray());
    }

    @Override
    protected final void layoutControls(Container container)
    {
        int margin = 96;
        placeAt(container, 128, scale(5), margin);

        int innerMargin = 40;

        int contentWidth = container.getContentWidth();

        ClipContainer re = new ClipContainer();
        // The content area shares action id 1 with the yes button, so notify treats a tap anywhere
        // on it as acceptance.
        re.setActionId(1);
        re.setLayoutParams(LayoutParams.FILL);
        re.addListener(this);
        container.addChild((Widget)re);

        BoxLayout layout = new BoxLayout(innerMargin, 2);
        re.setLayout(layout);

        LayoutParams clickArgs = getStyle(0, 3);
        LayoutParams fmt = getStyle(1, 3);

        Font3 font = FontSelector.getFont(4);
        Font3 base = FontSelector.getFont(3);

        // The heading is drawn unwrapped, and options must hold at least one entry.
        addText(re, options[0], base, -32768, clickArgs);
        for (int i = 1; i < options.length; i++)
        {
            String message = options[i];
            // Entries that UrlUtil.isBlank accepts are skipped, so they leave no empty rows.
            if (UrlUtil.isBlank(message)) continue;

            // Body lines are wrapped to the container's content width before they are added.
            message = font.wrap(contentWidth, message);
            addText(re, message, font, -5592406, fmt);
        }
    }

    @Override
    protected final void layoutFooter(Container container)
    {
        Widget btnNo = addButton(container, localize("NO"), null, -858993460);
        btnNo.setActionId(2);
        btnNo.addListener(this);

        Widget btnYes = addTextButton(container, localize("YEP!"), null, -1);
        btnYes.setActionId(1);
        btnYes.addListener(this);
    }

    @Override
    public final void notify(int id, Object source, Object data)
    {
        if (source == messageOverlay)
        {
            forceBack();
        }
        else if (source instanceof Widget)
        {
            Widget sourceButton = (Widget)source;
            // Only the low byte of the action id selects the case.
            switch (sourceButton.getActionId() & 0xFF)
            {
                // Accepted
                case 1:
                    Platform.openUrl(edition);
                    super.goBack();
                    break;

                // Canceled
                case 2:
                    super.goBack();
                    break;

                default:
                    break;
            }
        }
    }
}
