/*
 * Routes the Java preferences operations of the Windows preferences node class to host backend
 * objects, and builds the user and system root nodes itself. Each preferences node carries a tag,
 * and a node's SPI hooks read that tag's reference. When the reference holds a backend, the call
 * goes to that backend object. Otherwise a static backend call locates the node by its absolute
 * path and by whether it belongs to the user tree. Nodes become linked only when userRoot,
 * systemRoot or childSpi build them through newPreferences and store a backend in the new node's
 * tag, so children of a linked root stay linked.
 */
package valvirel.handle.util.prefs;

import sylara.unsafe.Inaccessible;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.util.WindowsPreferencesBackend;

/**
 * Every member is static: the shared state is the cached constructor handle plus one root node and
 * one root backend for each tree.
 */
@Inaccessible
public final class WindowsPreferencesHooks
{
	/**
	 * Stays null until the first newPreferences call builds it, then is reused for every later
	 * node.
	 */
	private static ConstructorAccess<Preferences> WINDOWS_PREFERENCES_CONSTRUCTOR = null;

	/**
	 * Builds a new node by calling the Windows preferences constructor through reflection, so the
	 * caller gets a plain node that it then links to a backend through the node's tag.
	 */
	private static Preferences newPreferences()
	{
		if(WINDOWS_PREFERENCES_CONSTRUCTOR == null)
		{
			WINDOWS_PREFERENCES_CONSTRUCTOR = new ConstructorAccess<Preferences>(
				BuiltInSelfTest.REFLECTION,
				"java/util/prefs/WindowsPreferences.<init>(I[B)V");
		}

		// Each call passes the same fixed argument pair, and the result is a new node every time;
		// no backend is attached here.
		return (Preferences)WINDOWS_PREFERENCES_CONSTRUCTOR
				.newInstance(new Object[]{-1, null});
	}

	/**
	 * Hook for the same constructor that newPreferences calls. Its body is empty, so a node's
	 * backend link comes only from what userRoot, systemRoot or childSpi put in its tag
	 * afterwards.
	 */
	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.<init>(I[B)V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static void init(final Tag __tag__, final Preferences prefs,
		final int nativehandle,
		final byte[] in)
	{

	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.putSpi(Ljava/lang/String;Ljava/lang/String;)V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static void putSpi(final Tag __tag__, final Preferences prefs,
		final String key,
		final String value)
	{
		// A tag reference that is not a backend fails this cast with ClassCastException; null
		// selects the path-based fallback below.
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			backend.put(key, value);
		}
		else
		{
			// The fallback names the node by absolute path plus the user-tree flag, because the
			// same path can exist in both the user and system trees.
			WindowsPreferencesBackend.put(prefs.absolutePath(), prefs.isUserNode(), key, value);
		}
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.getSpi(Ljava/lang/String;)Ljava/lang/String;",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static String getSpi(final Tag __tag__, final Preferences prefs,
		final String key)
	{
		// Same dispatch as putSpi: a linked node reads from its own backend, an unlinked one
		// through the path-based static lookup.
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			return backend.get(key);
		}
		else
		{
			return WindowsPreferencesBackend.get(prefs.absolutePath(), prefs.isUserNode(), key);
		}
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.removeSpi(Ljava/lang/String;)V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static void removeSpi(final Tag __tag__, final Preferences prefs,
		final String key)
	{
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			backend.remove(key);
		}
		else
		{
			WindowsPreferencesBackend.remove(prefs.absolutePath(), prefs.isUserNode(), key);
		}
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.keysSpi()[Ljava/lang/String;",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static String[] keysSpi(final Tag __tag__, final Preferences prefs)
		throws BackingStoreException
	{
		// Any BackingStoreException from the backend passes straight up to the preferences caller.
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			return backend.keys();
		}
		else
		{
			return WindowsPreferencesBackend.keys(prefs.absolutePath(), prefs.isUserNode());
		}
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.childrenNamesSpi()[Ljava/lang/String;",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static String[] childrenNamesSpi(final Tag __tag__, final Preferences prefs)
		throws BackingStoreException
	{
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			return backend.childrenNames();
		}
		else
		{
			return WindowsPreferencesBackend.childrenNames(prefs.absolutePath(), prefs.isUserNode());
		}
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.removeNodeSpi()V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static void removeNodeSpi(final Tag __tag__, final Preferences prefs)
		throws BackingStoreException
	{
		// Removes this node through its own backend when linked, or by path and tree flag when
		// not.
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			backend.removeNode();
		}
		else
		{
			WindowsPreferencesBackend.removeNode(prefs.absolutePath(), prefs.isUserNode());
		}
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.sync()V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static synchronized void sync(final Tag __tag__, final Preferences prefs)
		throws BackingStoreException
	{
		// Static synchronized, so it takes the same class lock as userRoot and systemRoot and
		// cannot run while a root is being created.
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			backend.sync();
		}
		else
		{
			WindowsPreferencesBackend.sync(prefs.absolutePath(), prefs.isUserNode());
		}
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.syncSpi()V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static void syncSpi(final Tag __tag__, final Preferences prefs)
		throws BackingStoreException
	{
		// Makes the same backend call as sync but without taking the class lock.
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			backend.sync();
		}
		else
		{
			WindowsPreferencesBackend.sync(prefs.absolutePath(), prefs.isUserNode());
		}
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.flushSpi()V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static void flushSpi(final Tag __tag__, final Preferences prefs)
		throws BackingStoreException
	{
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			backend.flush();
		}
		else
		{
			WindowsPreferencesBackend.flush(prefs.absolutePath(), prefs.isUserNode());
		}
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferences.childSpi(Ljava/lang/String;)Ljava/util/prefs/AbstractPreferences;",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static AbstractPreferences childSpi(final Tag __tag__,
		final AbstractPreferences pref,
		final String name)
	{
		// Returns a node only for a parent linked to a backend. For example, the user root asking
		// for child "a" gets the backend's child for "a", wrapped in a new node whose tag points
		// at that child.
		final WindowsPreferencesBackend backend = (WindowsPreferencesBackend)__tag__.reference;

		if(backend != null)
		{
			final WindowsPreferencesBackend child = backend.childSpi(name);
			final Preferences pchild = newPreferences();
			// Linking the new node's tag here makes every later SPI call on the child use the
			// child backend instead of the path fallback.
			TagAccessor.getTag(pchild).reference = child;

			return (AbstractPreferences)pchild;
		}
		else
		{
			// An unlinked parent has no backend to create a child from, so the caller receives
			// null.
			return null;
		}
	}

	/*
	 * WindowsPreferencesFactory
	 */

	private static WindowsPreferencesBackend userRootBackend = null;
	/**
	 * Written once, inside systemRoot, together with systemRootPrefs.
	 */
	private static WindowsPreferencesBackend systemRootBackend = null;

	/**
	 * Root nodes are cached for the life of the class; null means that root has not been asked for
	 * yet.
	 */
	private static Preferences userRootPrefs = null;
	private static Preferences systemRootPrefs = null;

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferencesFactory.userRoot()Ljava/util/prefs/Preferences;",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static synchronized Preferences userRoot(final Tag __tag__, final PreferencesFactory factory)
	{
		// The class lock makes the first caller the only one to build the root: a second call
		// finds userRootPrefs set and returns the same node.
		if(userRootPrefs == null)
		{
			userRootPrefs = newPreferences();
			userRootBackend = WindowsPreferencesBackend.userRoot();
			// Links the root node to the user-tree backend, so its SPI calls and the children
			// built from it all take the backend path.
			TagAccessor.getTag(userRootPrefs).reference = userRootBackend;
		}

		return userRootPrefs;
	}

	@MethodHookFor(
		method = "java/util/prefs/WindowsPreferencesFactory.systemRoot()Ljava/util/prefs/Preferences;",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = OSInfo.WINDOWS,
		override = false)
	public static synchronized Preferences systemRoot(final Tag __tag__, final PreferencesFactory factory)
	{
		// Same one-time creation as userRoot, for the system tree and its own backend.
		if(systemRootPrefs == null)
		{
			systemRootPrefs = newPreferences();
			systemRootBackend = WindowsPreferencesBackend.systemRoot();
			TagAccessor.getTag(systemRootPrefs).reference = systemRootBackend;
		}

		return systemRootPrefs;
	}
}
