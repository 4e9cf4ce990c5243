/*
 * Checked exception for game errors, built with or without a message.
 */
package net.brinevio.everlands;

public final class GameException extends Exception {
public GameException()
{
}

public GameException(String message)
{
    super(message);
}

}
