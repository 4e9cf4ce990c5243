/*
 * Loading the class builds one Utf8StringBuilder, and reset and flush do nothing.
 */
package mojo;

public final class Pools {

	static {
		new Utf8StringBuilder(32);
	}

	public static void reset() {
	}

	public static void flush() {
	}
}
