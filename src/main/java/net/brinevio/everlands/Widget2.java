package net.brinevio.everlands;

import mojo.EventSource;
import mojo.Layer;

/**
 * Base widget holding a value, text, background and enabled flag; subclasses fill in the content.
 */
public class Widget2 extends EventSource {
    private int value;

    protected String text;
    protected Layer background;
    protected boolean enabled;
    
    public final int getValue() {
        return value;
    }
    
    public final void setValue(int value) {
        this.value = value;
    }

    public final void setText(String text) {
        this.text = text;
    }
    
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * The background must be set first because buildContent may use it.
     */
    protected final void setBackgroundAndLayout(Layer background, Container panel) {
        this.background = background;
        buildContent(panel);
    }
    
    protected void buildContent(Container panel) {
    }
}
