/*
 * Localized subtype that adds no fields or behavior of its own.
 */
package net.brinevio.everlands;

import mojo.Localized;

public final class EmptyEntity extends Localized {
}
