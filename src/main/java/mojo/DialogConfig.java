package mojo;

import android.graphics.Color;

public final class DialogConfig {

    String iconPath;
    int titleColor = 0x00ffffff;
    int backgroundColor = Color.TRANSPARENT;
    boolean titleEnabled;

    /**
     * The argument is ignored; the title color always becomes Color.WHITE (-1).
     */
    public final void resetTitleColor(int titleColor) {
        this.titleColor = Color.WHITE;
    }

    /**
     * The argument is ignored; the background always becomes Color.TRANSPARENT (0).
     */
    public final void resetBackgroundColor(int backgroundColor) {
        this.backgroundColor = Color.TRANSPARENT;
    }

    /**
     * The argument is ignored; the title is always enabled.
     */
    public final void enableTitle(boolean enabled) {
        titleEnabled = true;
    }

    public final void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

}
