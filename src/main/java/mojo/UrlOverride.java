package mojo;

/**
 * Mutable event payload: listeners may read url and change cancelled.
 */
public final class UrlOverride {

    public String url;
    public boolean allowLoad;

}
