package mojo;

/**
 * Plain holder for a cached body, its content type and encoding, and whether it is stale.
 */
final class CachedResponse {
	byte[] body;
	String contentType;
	String encoding;
	boolean stale;
}
