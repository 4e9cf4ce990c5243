package mojo;

/**
 * Plain holder for a cached body, its content type and encoding, and whether it is stale.
 */
final class CachedResponse {
	byte[] body;
	String fileName;
	String hash;
	boolean stale;
}
