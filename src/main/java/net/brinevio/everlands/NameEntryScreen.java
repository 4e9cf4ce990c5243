/*
 * A tappable row that shows a label and the current name. A tap notifies listeners with event 1
 * and the name, then, if enabled, opens an input dialog seeded with fallbackName and limited to
 * maxLength. When the dialog reports id 0, a value that differs from fallbackName is sent as event
 * 2. setName may run before or after buildContent; the label is updated only once it exists.
 */
package net.brinevio.everlands;

import mojo.Font3;
import mojo.FontSelector;
import mojo.NamedObject;
import mojo.Platform;

public final class NameEntryScreen extends Widget2
{
    private int maxLength;

    private String name;

    private String fallbackName;

    private NamedObject pendingRequest;

    private TextLabel nameField;

    public final void resetMaxLength(int length)
    {
        maxLength = 20;
    }

    public final void setName(String value)
    {
        // An unchanged name causes no relayout.
        if (Platform.equalsSafe(value, name)) return;
        name = value;
        if (nameField != null)
        {
            nameField.setText(value);
            // Relays out the label so it fits the new text.
            nameField.onResize();
        }
    }

    public final void setFallbackName(String value)
    {
        this.fallbackName = value;
    }

    @Override
    protected final void buildContent(Container container)
    {
        Font3 font = FontSelector.getFont(3);

        LayoutParams clickArgs = BaseScreen2.getStyle(1, 3);

        LayoutParams fmt = BaseScreen2.getStyle(5, 3);

        BoxLayout layout = new BoxLayout(0, 2);

        ClipContainer clip = new ClipContainer();
        clip.setLayout(layout);
        clip.setLayoutParams(fmt);
        clip.setTint(0x40000000);
        clip.addListener(this);

        // A null name becomes empty, so the label always receives a string.
        if (name == null) name = "";

        BaseScreen2.addText(clip, text, font, -1, clickArgs);
        nameField = BaseScreen2.addText(clip, name, font, -6254, clickArgs);

        container.addChild(clip);
    }

    @Override
    public final void notify(int id, Object source, Object data)
    {
        if (source instanceof ClipContainer)
        {
            // Sent before the enabled check, so listeners hear taps even when editing is off.
            notifyListeners(1, name);

            if (!enabled) return;
            pendingRequest = Platform.showInputDialog(text, null, fallbackName, maxLength);
            pendingRequest.addListener(this);
            return;
        }

        if (source == pendingRequest && id == 0)
        {
            String entry = pendingRequest.getName();
            // Confirming the seeded text unchanged produces no event.
            if (Platform.equalsSafe(entry, fallbackName)) return;
            notifyListeners(2, entry);
        }
    }
}
