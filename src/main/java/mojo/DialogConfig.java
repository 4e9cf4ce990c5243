package mojo;

public final class DialogConfig {

    String iconPath;
    int titleColor = 0x00ffffff;
    int backgroundColor = 0x00000000;
    boolean titleEnabled;

    /**
     * The argument is ignored; the title color always becomes -1.
     */
    public final void resetTitleColor(int titleColor) {
        this.titleColor = -1;
    }

    /**
     * The argument is ignored; the background always becomes 0.
     */
    public final void resetBackgroundColor(int backgroundColor) {
        this.backgroundColor = 0;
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
