package mojo;

/**
 * A save file read for backup: its name, its bytes, the hex MD5 of the bytes, and whether that
 * differs from the hash recorded in .state.
 */
final class CachedResponse {
	byte[] body;
	String fileName;
	String hash;
	boolean stale;
}
