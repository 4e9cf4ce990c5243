package net.brinevio.everlands;

import mojo.EventSource;

/**
 * Routes request events: ids 1 and 2 (failure, cancel) go to onFailure, 3 (HTTP 200 or a cache
 * hit) goes to onSuccess, and any other id is ignored. Subclasses override the two hooks.
 */
public class ApiCallback extends EventSource {
    public void onFailure(ApiRequest request) {
    }
    
    public void onSuccess(ApiRequest request) {
    }

    @Override
    public final void notify(int eventId, Object sender, Object param) {
        switch (eventId) {
            case 1:
                onFailure((ApiRequest)sender);
                break;

            case 2:
                onFailure((ApiRequest)sender);
                break;

            case 3:
                onSuccess((ApiRequest)sender);
                break;
        }
    }
}
