package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stores the guest's Windows preferences in the host's preferences. A backend stands for one
 * host node; the static forms find the host node by absolute path in the user or system tree.
 */
@Inaccessible
public final class WindowsPreferencesBackend {

	private final Preferences node;

	private WindowsPreferencesBackend(Preferences node) {
		this.node = node;
	}

	public static WindowsPreferencesBackend userRoot() {
		return new WindowsPreferencesBackend(Preferences.userRoot());
	}

	public static WindowsPreferencesBackend systemRoot() {
		return new WindowsPreferencesBackend(Preferences.systemRoot());
	}

	/**
	 * The backend of the host node at absolutePath, created when missing.
	 */
	private static WindowsPreferencesBackend forPath(String absolutePath, boolean isUserNode) {
		return new WindowsPreferencesBackend((isUserNode ? Preferences.userRoot() : Preferences.systemRoot()).node(absolutePath));
	}

	public WindowsPreferencesBackend childSpi(String name) {
		return new WindowsPreferencesBackend(node.node(name));
	}

	public void put(String key, String value) {
		node.put(key, value);
	}

	public String get(String key) {
		return node.get(key, null);
	}

	public void remove(String key) {
		node.remove(key);
	}

	public String[] keys() throws BackingStoreException {
		return node.keys();
	}

	public String[] childrenNames() throws BackingStoreException {
		return node.childrenNames();
	}

	public void removeNode() throws BackingStoreException {
		node.removeNode();
	}

	public void sync() throws BackingStoreException {
		node.sync();
	}

	public void flush() throws BackingStoreException {
		node.flush();
	}

	public static void put(String absolutePath, boolean isUserNode, String key, String value) {
		forPath(absolutePath, isUserNode).put(key, value);
	}

	public static String get(String absolutePath, boolean isUserNode, String key) {
		return forPath(absolutePath, isUserNode).get(key);
	}

	public static void remove(String absolutePath, boolean isUserNode, String key) {
		forPath(absolutePath, isUserNode).remove(key);
	}

	public static String[] keys(String absolutePath, boolean isUserNode) throws BackingStoreException {
		return forPath(absolutePath, isUserNode).keys();
	}

	public static String[] childrenNames(String absolutePath, boolean isUserNode) throws BackingStoreException {
		return forPath(absolutePath, isUserNode).childrenNames();
	}

	public static void removeNode(String absolutePath, boolean isUserNode) throws BackingStoreException {
		forPath(absolutePath, isUserNode).removeNode();
	}

	public static void sync(String absolutePath, boolean isUserNode) throws BackingStoreException {
		forPath(absolutePath, isUserNode).sync();
	}

	public static void flush(String absolutePath, boolean isUserNode) throws BackingStoreException {
		forPath(absolutePath, isUserNode).flush();
	}
}
