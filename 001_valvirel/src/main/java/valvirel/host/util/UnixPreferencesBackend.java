package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stores the guest's file system preferences in the host's preferences. A backend stands for the
 * user or the system tree; each call names the guest node by its absolute path, which is the path
 * of the host node.
 */
@Inaccessible
public final class UnixPreferencesBackend {

	private final Preferences root;

	private UnixPreferencesBackend(Preferences root) {
		this.root = root;
	}

	public static UnixPreferencesBackend userRoot() {
		return new UnixPreferencesBackend(Preferences.userRoot());
	}

	public static UnixPreferencesBackend systemRoot() {
		return new UnixPreferencesBackend(Preferences.systemRoot());
	}

	/**
	 * The host node at absolutePath, created when missing.
	 */
	private Preferences node(String absolutePath) {
		return root.node(absolutePath);
	}

	public void put(String absolutePath, String key, String value) {
		node(absolutePath).put(key, value);
	}

	public String get(String absolutePath, String key) {
		return node(absolutePath).get(key, null);
	}

	public void remove(String absolutePath, String key) {
		node(absolutePath).remove(key);
	}

	public String[] keys(String absolutePath) throws BackingStoreException {
		return node(absolutePath).keys();
	}

	public String[] childrenNames(String absolutePath) throws BackingStoreException {
		return node(absolutePath).childrenNames();
	}

	public void removeNode(String absolutePath) throws BackingStoreException {
		node(absolutePath).removeNode();
	}

	public void sync(String absolutePath) throws BackingStoreException {
		node(absolutePath).sync();
	}

	public void flush(String absolutePath) throws BackingStoreException {
		node(absolutePath).flush();
	}
}
