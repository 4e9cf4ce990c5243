/*
 * Base for a web dialog whose subclasses supply dismiss, loading, title and stop; handleBack lets
 * listeners claim the back action.
 */
package mojo;

public abstract class DialogHost extends EventSource {

    public abstract void dismiss();

    public abstract void loadUrl(String url);

    public abstract void setTitle(String title);

    public abstract void stopLoading();

    /**
     * With listeners, back is sent to them as event 6 and the dialog stays open; without any, it
     * is dismissed.
     */
    protected final void handleBack() {
        if (hasListeners()) {
            notifyListeners(6, null);
        } else {
            dismiss();
        }
    }

}
