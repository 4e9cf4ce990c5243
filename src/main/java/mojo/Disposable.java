package mojo;

/**
 * A resource that has to be released explicitly.
 */
public abstract class Disposable {

	/**
	 * Releases the resource held by this object.
	 */
	public abstract void dispose();
}
