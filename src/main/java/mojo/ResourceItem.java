/*
 * An empty ResourceList subtype that ResourceList.loadResource passes to readObjects.
 */
package mojo;

public final class ResourceItem
		extends ResourceList {
}
