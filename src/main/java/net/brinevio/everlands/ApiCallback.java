package net.brinevio.everlands;

import mojo.EventSource;

/**
 * Routes request events: ids 1 and 2 go to onSuccess, 3 goes to onError, and any other id is
 * ignored. Subclasses override the two hooks.
 */
public class ApiCallback extends EventSource {
    public void onSuccess(ApiRequest purchase) {
    }
    
    public void onError(ApiRequest purchase) {
    }

    @Override
    public final void notify(int eventId, Object sender, Object param) {
        switch (eventId) {
            case 1:
                onSuccess((ApiRequest)sender);
                break;

            case 2:
                onSuccess((ApiRequest)sender);
                break;

            case 3:
                onError((ApiRequest)sender);
                break;
        }
    }
}
