package net.brinevio.everlands;

import mojo.EventSource;
import mojo.Layer;

/**
 * Base widget holding a field id, text, owner screen and enabled flag; subclasses fill in the content.
 */
public class Widget2 extends EventSource {
    private int fieldId;

    protected String text;
    protected Layer owner;
    protected boolean enabled;
    
    public final int getFieldId() {
        return fieldId;
    }
    
    public final void setFieldId(int value) {
        this.fieldId = value;
    }

    public final void setText(String text) {
        this.text = text;
    }
    
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * The owner is set first because buildContent may use it.
     */
    protected final void attach(Layer owner, Container panel) {
        this.owner = owner;
        buildContent(panel);
    }
    
    protected void buildContent(Container panel) {
    }
}
