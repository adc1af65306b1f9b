package valvirel.host.jvc;

import sylara.unsafe.Inaccessible;

/**
 * Holds a reference to a container, to be dereferenced when the container
 * needs something operated on it.
 */
@Inaccessible
public class ContainerReference {
	private final Container container;

	ContainerReference(final Container container) {
		this.container = container;
	}

	/**
	 * Always returns the container given at construction, never a different one.
	 */
	public Container dereference() {
		return this.container;
	}

}
