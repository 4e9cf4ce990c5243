package net.brinevio.everlands;

/**
 * Stand-in for the old Facebook Android SDK's DialogError: a web-dialog failure with its error
 * code and failing URL, reported through FacebookListener.onError.
 */
public final class ParseException extends Throwable {

    public ParseException(String message, int errorCode, String failingUrl) {
        // Code and URL dropped.
        super(message);
    }
}
