package mojo;

/**
 * Mutable event payload: listeners may read url and set allowLoad: true (the default) lets the
 * WebView load it, false means a listener handled it.
 */
public final class UrlOverride {

    public String url;
    public boolean allowLoad;

}
