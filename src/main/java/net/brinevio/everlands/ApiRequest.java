/*
 * Abstract asynchronous request that holds a CacheRequest, the PurchaseListener whose text callers
 * read after completion, and a status set from outside. Subclasses start the work in execute, and
 * listeners learn the outcome through events.
 */
package net.brinevio.everlands;

import mojo.EventSource;

public abstract class ApiRequest extends EventSource {
    private int status;
    protected CacheRequest request;
    protected PurchaseListener buffer;

    public ApiRequest(CacheRequest request, PurchaseListener buffer) {
        this.request = request;
        this.buffer = buffer;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final CacheRequest getRequest() {
        return request;
    }

    public final PurchaseListener getBuffer() {
        return buffer;
    }

    public abstract void execute();
}
