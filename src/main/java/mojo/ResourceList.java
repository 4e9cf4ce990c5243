package mojo;

/**
 * Base for resources that are loaded together from one asset and retrieved by
 * index.
 */
public class ResourceList
		extends EventSource {

	private static ResourceList[] timelines;

	/**
	 * Reads this resource from {@code data}.
	 */
	public void load(DataReader data) {
	}

	/**
	 * Returns the resource at {@code index}.
	 */
	public static ResourceList retrieve(int index) {
		// Valid only after loadResource. The index must be within the loaded list.
		return timelines[index];
	}

	/**
	 * Loads all resources stored in the asset at {@code path}.
	 */
	public static void loadResource(String path) {
		ResourceItem loader = new ResourceItem();
		DataReader data = Platform.loadAsset(path);
		// Replaces any list loaded earlier.
		timelines = data.readObjects(loader);
		data.release();
	}
}
