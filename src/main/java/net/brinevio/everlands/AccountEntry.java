package net.brinevio.everlands;

import mojo.Localized;

/**
 * Plain data record filled in by AccountRegistry. name is interned on load.
 */
public final class AccountEntry extends Localized {
    public String name;
    public String title;
    public String alias;

    /** Returns the canonical copy of a name read from data, as String.intern does. */
    public static String intern(String name) {
        return name.intern();
    }
}
