package mojo;

/**
 * An object with a name.
 */
public class NamedObject
		extends EventSource {

	/**
	 * The name for this object.
	 */
	protected String name;

	/**
	 * Returns this object's name.
	 */
	public final String getName() {
		return name;
	}
}
