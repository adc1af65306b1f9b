/*
 * Sends the file-system Preferences storage operations on Linux and Solaris to
 * UnixPreferencesBackend. userRoot and systemRoot each build one FileSystemPreferences through a
 * reflective constructor and cache it in a static field. Before returning it, they attach the user
 * or system backend to its Tag. Every other hook fetches the backend from the node's Tag,
 * attaching one if none is there yet, and passes the node's absolute path with its arguments. As a
 * result the backend addresses all data by path. The cached roots and the constructor handle are
 * static state built under the class lock that both root methods take.
 */
package valvirel.handle.util.prefs;

import sylara.unsafe.Inaccessible;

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
import valvirel.host.util.UnixPreferencesBackend;

@Inaccessible
public final class UnixPreferencesHooks
{
    /**
     * Set once by userRoot or systemRoot and then returned on every later call, so each root is a
     * single shared node.
     */
    private static Preferences userRootPrefs = null;
    private static Preferences systemRootPrefs = null;
    /**
     * Built lazily on the first root request. Its only caller, newPreferences, runs inside a
     * synchronized root method, so it is created under the class lock.
     */
    private static ConstructorAccess<Preferences> FILE_SYSTEM_PREFERENCES_CONSTRUCTOR;

    private static UnixPreferencesBackend attachBackend(Tag prefsTag, Preferences prefs)
    {
        // The backend is picked only by whether the node is a user or a system node. Every node in
        // the user tree therefore shares UnixPreferencesBackend.userRoot(), and every system node
        // shares systemRoot().
        UnixPreferencesBackend backend = prefs.isUserNode() ? UnixPreferencesBackend.userRoot() : UnixPreferencesBackend.systemRoot();
        // Storing the backend on the Tag lets later hooks on the same object find it without
        // choosing again.
        prefsTag.reference = backend;
        return backend;
    }

    private static UnixPreferencesBackend getBackend(Tag prefsTag, Preferences prefs)
    {
        // A node whose Tag has no backend yet, such as a child created by the guest
        // implementation, gets one attached here on its first hooked call.
        UnixPreferencesBackend backend = (UnixPreferencesBackend) prefsTag.reference;
        if (backend == null)
            backend = attachBackend(prefsTag, prefs);
        return backend;
    }

    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferencesFactory.userRoot()Ljava/util/prefs/Preferences;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static synchronized Preferences userRoot(Tag thisTag, PreferencesFactory thiz)
    {
        // The class lock makes concurrent first calls create only one node. Both threads then see
        // the same cached instance.
        if (userRootPrefs == null)
        {
            Preferences prefs = newPreferences(true);

            // Make sure backend is initialized.
            Tag prefsTag = TagAccessor.getTag(prefs);
            // The backend is attached before the node is published in userRootPrefs, so a caller
            // that gets the root from the cache finds it ready.
            attachBackend(prefsTag, prefs);

            userRootPrefs = prefs;
        }
        return userRootPrefs;
    }

    @MethodHookFor(
            method = "java/util/prefs/FileSystemPreferencesFactory.systemRoot()Ljava/util/prefs/Preferences;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS},
            override = false)
    public static synchronized Preferences systemRoot(Tag thisTag, PreferencesFactory thiz)
    {
        if (systemRootPrefs == null)
        {
            Preferences prefs = newPreferences(false);

            // Make sure backend is initialized.
            Tag prefsTag = TagAccessor.getTag(prefs);
            // Same order as in userRoot, using the system backend chosen from isUserNode() being
            // false.
            attachBackend(prefsTag, prefs);

            systemRootPrefs = prefs;
        }
        return systemRootPrefs;
    }

    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.putSpi(Ljava/lang/String;Ljava/lang/String;)V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static void putSpi(Tag thisTag, Preferences thiz, String key, String value)
    {
        // The node's absolute path qualifies the key. For example, put("k", "v") on node /a/b
        // becomes backend.put("/a/b", "k", "v").
        getBackend(thisTag, thiz).put(thiz.absolutePath(), key, value);
    }
    
    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.getSpi(Ljava/lang/String;)Ljava/lang/String;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static String getSpi(Tag thisTag, Preferences thiz, String key)
    {
        // Lookups use the same path-and-key pair that putSpi stores under.
        return getBackend(thisTag, thiz).get(thiz.absolutePath(), key);
    }
    
    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.removeSpi(Ljava/lang/String;)V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static void removeSpi(Tag thisTag, Preferences thiz, String key)
    {
        getBackend(thisTag, thiz).remove(thiz.absolutePath(), key);
    }
    
    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.keysSpi()[Ljava/lang/String;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static String[] keysSpi(Tag thisTag, Preferences thiz) throws BackingStoreException
    {
        // Lists the keys stored under this node's path.
        return getBackend(thisTag, thiz).keys(thiz.absolutePath());
    }
    
    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.childrenNamesSpi()[Ljava/lang/String;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static String[] childrenNamesSpi(Tag thisTag, Preferences thiz) throws BackingStoreException
    {
        // Child names are taken from the backend by path, not from any child objects held in
        // memory.
        return getBackend(thisTag, thiz).childrenNames(thiz.absolutePath());
    }
    
    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.removeNode()V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static void removeNode(Tag thisTag, Preferences thiz) throws BackingStoreException
    {
        // removeNode and removeNodeSpi both end in the same backend removeNode call for this path.
        getBackend(thisTag, thiz).removeNode(thiz.absolutePath());
    }
    
    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.removeNodeSpi()V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static void removeNodeSpi(Tag thisTag, Preferences thiz) throws BackingStoreException
    {
        getBackend(thisTag, thiz).removeNode(thiz.absolutePath());
    }
    
    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.sync()V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static synchronized void sync(Tag thisTag, Preferences thiz) throws BackingStoreException
    {
        // sync and syncSpi both reach the backend's sync. Of the two, only this hook is
        // synchronized, and it locks the UnixPreferencesHooks class.
        getBackend(thisTag, thiz).sync(thiz.absolutePath());
    }
    
    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.syncSpi()V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static void syncSpi(Tag thisTag, Preferences thiz) throws BackingStoreException
    {
        getBackend(thisTag, thiz).sync(thiz.absolutePath());
    }
    
    @MethodHookFor(
        method = "java/util/prefs/FileSystemPreferences.flushSpi()V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS},
        override = false)
    public static void flushSpi(Tag thisTag, Preferences thiz) throws BackingStoreException
    {
        // Like sync and syncSpi, flushSpi passes only the path, so the backend decides what part
        // of the tree it writes out.
        getBackend(thisTag, thiz).flush(thiz.absolutePath());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private helpers

    private static Preferences newPreferences(boolean isUserNode)
    {
        // The handle is created on first use and then reused for both roots.
        if (FILE_SYSTEM_PREFERENCES_CONSTRUCTOR == null)
            FILE_SYSTEM_PREFERENCES_CONSTRUCTOR = new ConstructorAccess<>(BuiltInSelfTest.REFLECTION, "java/util/prefs/FileSystemPreferences.<init>(Z)V");
        // The flag is boxed into the argument array for the (Z)V constructor: true builds a user
        // node and false a system node.
        return (Preferences) FILE_SYSTEM_PREFERENCES_CONSTRUCTOR.newInstance(new Object[]{isUserNode});
    }
}
