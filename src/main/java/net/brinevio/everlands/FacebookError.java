/*
 * Checked throwable that carries a message for errors passed to FacebookListener.
 */
package net.brinevio.everlands;

public final class FacebookError extends Throwable {

    public FacebookError(String message) {
        super(message);
    }

}
