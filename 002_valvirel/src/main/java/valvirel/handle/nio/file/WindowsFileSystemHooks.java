/*
 * Replaces what the JDK's Windows NIO file system, watch service, watch key and watch event
 * methods return with guest objects whose tags point at backend entities from
 * WindowsFileSystemBackend. Each guest path, watch service, watch key and event is a JDK object
 * created without its usual state. Its Tag reference carries the backend entity, which getBackend
 * reads back when a later hook runs on that object. Paths flow from backend security wrappers
 * through newWindowsPath, and watch keys are recorded in a host-to-guest map so poll and take
 * return the guest key the caller registered; closing a service purges stale entries.
 * __post_init_class must run before the watch key and event helpers, and getDefault must run
 * before the principal lookups and context, which read the cached default file system.
 */
package valvirel.handle.nio.file;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.file.FileStoreBackend;
import valvirel.host.nio.file.HostNioFileUtils;
import valvirel.host.nio.file.WindowsFileSystemBackend;

import sun.nio.fs.AbstractWatchKey;

/**
 * Intercepts java.nio.file.* APIs that return host entities.
 * The aim is to replace host file system path and watch event payloads with guest file system ones.
 */
@Inaccessible
public final class WindowsFileSystemHooks
{
    /**
     * keySet is called through a reflective MethodAccess on the map; purgeInvalidWatchKeys uses
     * the returned view, so removing through its iterator removes the map entry.
     */
    private final static MethodAccess<Set<String>> KEY_SET =
            new MethodAccess<Set<String>>(BuiltInSelfTest.REFLECTION, "java/util/concurrent/ConcurrentHashMap.keySet()Ljava/util/Set;");

    private static final String WINDOWS_PATH_NAME = "sun.nio.fs.WindowsPath";

    /**
     * Set once in __post_init_class and compared by identity in checkPath; it is null until then.
     */
    static Class WINDOWS_PATH_TYPE;

    /* the default file system; its tag is bound lazily to the default WindowsFileSystemBackend in getDefault(). */
    private static FileSystem defaultFileSystem;

    /* this is the host watch key -> guest watch key. entries are added in newWatchKey()
     * and invalid ones are purged when a watch service is closed. */
    private static ConcurrentHashMap<Object, WatchKey> hostToGuestWatchKeyMap;
    
    /**
     * Maps a kind name to its standard constant, e.g. "ENTRY_MODIFY" to
     * StandardWatchEventKinds.ENTRY_MODIFY, so newWatchEventList can rebuild a kind from the name
     * the backend reports.
     */
    private static HashMap<String, WatchEvent.Kind> watchEventKinds;

    /* used to create sun.nio.fs.WindowsPath instances */
    private static ConstructorAccess<Path> windowsPathConstructor;
    /* the sun.nio.fs.WindowsPathType.RELATIVE constant passed to new WindowsPath instances */
    private static Object windowsPathType;
    /**
     * This accessor and the three below are created on first use by the method that needs them and
     * reused afterwards.
     */
    private static ObjectAccess<WatchService> watchServiceAccess;
    private static ObjectAccess<WatchKey> watchKeyAccess;
    private static FieldAccess dirFieldAccess;
    private static FieldAccess instanceFieldAccess;


    /*
     * initialization.
     */

    @KeepClassMember
    private static void __post_init_class() throws Exception
    {
        // The null check makes the initializer idempotent: a second call leaves the existing watch
        // key map and its entries untouched.
        if (WINDOWS_PATH_TYPE == null) {
            // Loaded through the system class loader so the class object matches the one
            // WindowsPath instances report from getClass.
            WINDOWS_PATH_TYPE = ClassLoader.getSystemClassLoader().loadClass(WINDOWS_PATH_NAME);
            hostToGuestWatchKeyMap = new ConcurrentHashMap();
            watchEventKinds = new HashMap();
            // Only these four kinds are registered; any other name reported by the backend misses
            // the map in newWatchEventList.
            watchEventKinds.put(StandardWatchEventKinds.ENTRY_CREATE.name(), StandardWatchEventKinds.ENTRY_CREATE);
            watchEventKinds.put(StandardWatchEventKinds.ENTRY_DELETE.name(), StandardWatchEventKinds.ENTRY_DELETE);
            watchEventKinds.put(StandardWatchEventKinds.ENTRY_MODIFY.name(), StandardWatchEventKinds.ENTRY_MODIFY);
            watchEventKinds.put(StandardWatchEventKinds.OVERFLOW.name(), StandardWatchEventKinds.OVERFLOW);
        }
    }


    /*
     * impl.
     */

    static FileSystem getDefault(FileSystemProvider provider)
    {
        // The static is read into a local so the null check and the return see one value.
        FileSystem defaultFileSystem = WindowsFileSystemHooks.defaultFileSystem;
        if (defaultFileSystem == null) {
            // The provider's own theFileSystem field is fetched reflectively, so the guest default
            // is the JDK's instance, and its tag is bound to the backend before the instance is
            // cached.
            defaultFileSystem = (FileSystem) new FieldAccess(BuiltInSelfTest.REFLECTION, "sun/nio/fs/WindowsFileSystemProvider.theFileSystem").getObject(provider);
            WindowsFileSystemBackend backend = WindowsFileSystemBackend.defaultFileSystem();
            TagAccessor.getTag(defaultFileSystem).reference = backend;
            WindowsFileSystemHooks.defaultFileSystem = defaultFileSystem;
        }
        return defaultFileSystem;
    }

    static void checkPath(Path path)
    {
        // The classes are compared exactly, so a subclass of WindowsPath or a path from any other
        // provider fails with ProviderMismatchException.
        if (path.getClass() == WINDOWS_PATH_TYPE) return;
        throw new ProviderMismatchException();
    }

    // An untagged path is named by its own path field; the hooked WindowsPath.toString would call back here.
    private static final FieldAccess<String> WINDOWS_PATH_STRING = new FieldAccess<String>(BuiltInSelfTest.IO, "sun/nio/fs/WindowsPath.path");
    static FileEntitySecurityWrapper<Path> lookupHostPathSecurityWrapper(Path path)
    {
        checkPath(path);
        // The tag caches the host wrapper. Untagged paths are bound once to the wrapper for the
        // path's own string form, and later calls reuse it.
        FileEntitySecurityWrapper hostPath = (FileEntitySecurityWrapper) TagAccessor.getTag(path).reference;
        if (hostPath != null) return hostPath;
        // On a miss the backend resolves the raw path string with no extra segments; a path whose
        // field holds "C:\\tmp" is looked up as ("C:\\tmp", {}).
        WindowsFileSystemBackend backend = getBackend(path.getFileSystem());
        hostPath = backend.getHostPathSecurityWrapper(WINDOWS_PATH_STRING.getObject(path), new String[0]);
        TagAccessor.getTag(path).reference = hostPath;
        return hostPath;
    }

    static Path newWindowsPath(FileSystem fileSystem, FileEntitySecurityWrapper hostPath)
    {
        // A null wrapper means the backend found no host path, and null is passed through to the
        // caller.
        if (hostPath == null) return null;
        if (windowsPathConstructor == null) windowsPathConstructor = new ConstructorAccess<Path>(BuiltInSelfTest.IO, "sun/nio/fs/WindowsPath.<init>(Lsun/nio/fs/WindowsFileSystem;Lsun/nio/fs/WindowsPathType;Ljava/lang/String;Ljava/lang/String;)V");
        if (windowsPathType == null) {
            // If the enum class or constant cannot be found, the exception is ignored and
            // windowsPathType stays null, so the lookup is tried again on the next call.
            try {windowsPathType = Enum.valueOf((Class<Enum>) Class.forName("sun.nio.fs.WindowsPathType"), "RELATIVE");} catch (Exception x) {}
        }
        // The WindowsPath is built with empty strings and the RELATIVE type. Its real identity is
        // the host wrapper stored in its tag on the next line, which lookupHostPathSecurityWrapper
        // returns without reparsing.
        Path path = windowsPathConstructor.newInstance(fileSystem, windowsPathType, "", "");
        TagAccessor.getTag(path).reference = hostPath;
        return path;
    }

    static WindowsFileSystemBackend getBackend(FileSystem fileSystem)
    {
        // The cast throws ClassCastException if the tag holds something other than a
        // WindowsFileSystemBackend; an unbound tag yields null.
        return (WindowsFileSystemBackend) TagAccessor.getTag(fileSystem).reference;
    }

    /**
     * The three untyped getBackend overloads return the opaque backend handle stored by
     * newWatchService, newWatchKey and newWatchEventList respectively.
     */
    static Object getBackend(WatchService watchService)
    {
        return TagAccessor.getTag(watchService).reference;
    }

    static Object getBackend(WatchKey watchKey)
    {
        return TagAccessor.getTag(watchKey).reference;
    }

    static WatchService newWatchService(Object windowsWatchService)
    {
        if (windowsWatchService == null) return null;
        // allocateInstance creates the WindowsWatchService without running a constructor, so none
        // of its own fields are set; the hooked service methods read only its tag.
        if (watchServiceAccess == null) watchServiceAccess = new ObjectAccess<WatchService>(BuiltInSelfTest.IO, "sun.nio.fs.WindowsWatchService");
        WatchService watchService = watchServiceAccess.allocateInstance();
        TagAccessor.getTag(watchService).reference = windowsWatchService;
        return watchService;
    }

    static WatchKey newWatchKey(WatchService watchService, Path watchable, Object windowsWatchKey)
    {
        if (windowsWatchKey == null) return null;
        /* the guest watch key is allocated without running a constructor; only its watched directory is set. */
        if (watchKeyAccess == null) watchKeyAccess = new ObjectAccess<WatchKey>(BuiltInSelfTest.IO, "sun.nio.fs.WindowsWatchService$WindowsWatchKey");
        WatchKey watchKey = watchKeyAccess.allocateInstance();
        if (dirFieldAccess == null) dirFieldAccess = new FieldAccess(BuiltInSelfTest.IO, "sun/nio/fs/AbstractWatchKey.dir");
        // dir is set so the inherited watchable() returns the guest path; newWatchEventList relies
        // on it to find the file system for event paths.
        dirFieldAccess.setObject(watchKey, watchable);
        TagAccessor.getTag(watchKey).reference = windowsWatchKey;
        // put replaces any earlier guest key for the same host key and reports the duplicate; the
        // map keeps one guest per host key so poll returns the key the caller holds.
        if (hostToGuestWatchKeyMap.put(windowsWatchKey, watchKey) != null) VMLog.__assert(false, "duplicate hostToGuestWatchKeyMap entry");
        return watchKey;
    }

    static WatchKey getGuestWatchKey(Object windowsWatchKey)
    {
        // Defaults to non-nullable, so a host key without a guest entry is reported through
        // VMLog.__assert by the poll and take hooks.
        return getGuestWatchKey(windowsWatchKey, false);
    }

    static WatchKey getGuestWatchKey(Object windowsWatchKey, boolean nullable)
    {
        if (windowsWatchKey == null) return null;
        // The map returns null for an unknown host key; with nullable true this is not reported.
        WatchKey pair = hostToGuestWatchKeyMap.get(windowsWatchKey);
        if (!nullable && pair == null) VMLog.__assert(false, "missing guest watch key!");
        return pair;
    }

    static List<WatchEvent> newWatchEventList(WatchKey watchKey, HostNioFileUtils.WatchEventStruct[] hostWatchEventData)
    {
        if (hostWatchEventData == null) return null;
        // Event paths are created in the file system of the watched directory that newWatchKey
        // stored in dir.
        FileSystem fileSystem = ((Path) watchKey.watchable()).getFileSystem();
        // Capacity is the host array length, but null slots are skipped, so three slots with one
        // null give a list of two events.
        List<WatchEvent> watchEvents = new ArrayList<WatchEvent>(hostWatchEventData.length);
        for (int i = 0; i < hostWatchEventData.length; i++) {
            HostNioFileUtils.WatchEventStruct watchEventData = hostWatchEventData[i];
            if (watchEventData == null) continue;
            // Kinds are matched by name; a name not in the map is reported through VMLog.__assert.
            WatchEvent.Kind kind = watchEventKinds.get(watchEventData.watchEventKindName);
            if (kind == null) VMLog.__assert(false, "should not happen");
            WatchEvent watchEvent = PrivilegedAccessor.newWatchEvent(kind, newWindowsPath(fileSystem, watchEventData.hostPath));
            // The event's tag keeps the host event so the count and context hooks can query the
            // backend for it.
            TagAccessor.getTag(watchEvent).reference = watchEventData.hostWatchEvent;
            watchEvents.add(watchEvent);
        }
        return watchEvents;
    }

    static Object getBackend(WatchEvent watchEvent)
    {
        return TagAccessor.getTag(watchEvent).reference;
    }

    /**
     * Called from close after the backend has closed the service; keys the backend now reports as
     * invalid are dropped, so the map does not keep guest keys of closed services.
     */
    static void purgeInvalidWatchKeys()
    {
        try {
            Set<String> set =  KEY_SET.invoke(hostToGuestWatchKeyMap);
            Iterator<String> i = set.iterator();
            while (i.hasNext()) {
                // Removing through the key-set iterator removes the whole map entry.
                if (!WindowsFileSystemBackend.isValid(i.next())) i.remove();
            }
        } catch (Throwable t) {
            // Any failure, including one from the reflective keySet call, is logged and swallowed,
            // so the purge itself never makes close throw.
            VMLog.error(t);
        }
    }


    /*
     * java.nio.file.FileSystem.
     */

    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/WindowsFileSystem.getFileStores()Ljava/lang/Iterable;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS
    )
    public static Iterable<FileStore> getFileStores(Tag fileSystemTag, FileSystem fileSystem) throws IOException
    {
        /* without the getFileStoreAttributes runtime permission an empty list is returned;
         * file stores whose mount entry the caller cannot read are skipped. */
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            // If the getFileStoreAttributes permission is missing, the caller gets an empty
            // iterable rather than an exception.
            try {security.checkPermission(new RuntimePermission("getFileStoreAttributes"));} catch (SecurityException x) {return Collections.emptyList();}
        }
        WindowsFileSystemBackend backend = getBackend(fileSystem);
        FileStoreBackend[] hostFileStores = backend.getFileStores();
        // A null array from the backend is returned as null, not as an empty iterable.
        if (hostFileStores == null) return null;
        List<FileStore> fileStores = new ArrayList<FileStore>(hostFileStores.length);
        for (int i = 0; i < hostFileStores.length; i++) {
            // The mount entry directory is decoded with the platform default charset before
            // checkRead; stores with no mount entry, or calls with no security manager, are added
            // without a check.
            byte[] mountEntryDir = hostFileStores[i].getMountEntryDir();
            if ((mountEntryDir != null) && (security != null)) {
                try {security.checkRead(new String(mountEntryDir));} catch (SecurityException x) {continue;}
            }
            fileStores.add(WindowsFileStoreHooks.newFileStore(hostFileStores[i]));
        }
        // The result is read-only; attempts to modify it throw UnsupportedOperationException.
        return Collections.unmodifiableList(fileStores);
    }

    /**
     * fileSystemTag is not used; the backend comes from the file system's own tag, as in the other
     * file system hooks.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/WindowsFileSystem.getRootDirectories()Ljava/lang/Iterable;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS
    )
    public static Iterable<Path> getRootDirectories(Tag fileSystemTag, FileSystem fileSystem) throws IOException
    {
        WindowsFileSystemBackend backend = getBackend(fileSystem);
        FileEntitySecurityWrapper[] hostRootDirs = backend.getRootDirectories();
        if (hostRootDirs == null) return null;
        List<Path> rootDirs = new ArrayList<Path>(hostRootDirs.length);
        for (int i = 0; i < hostRootDirs.length; i++) {
            Path rootDir = newWindowsPath(fileSystem, hostRootDirs[i]);
            /* root directories the caller cannot read are skipped instead of failing the whole call. */
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                // rootDir.toString() is the hooked WindowsPath form, so the read check runs
                // against the guest name of the root.
                try {security.checkRead(rootDir.toString());} catch (SecurityException x) {continue;}
            }
            rootDirs.add(rootDir);
        }
        return Collections.unmodifiableList(rootDirs);
    }

    /**
     * No parsing is done here; first and more go straight to the backend, and a null wrapper makes
     * the hook return null.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/WindowsFileSystem.getPath(Ljava/lang/String;[Ljava/lang/String;)Ljava/nio/file/Path;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS
    )
    public static Path getPath(Tag fileSystemTag, FileSystem fileSystem, String first, String... more)
    {
        WindowsFileSystemBackend backend = getBackend(fileSystem);
        FileEntitySecurityWrapper hostPath = backend.getHostPathSecurityWrapper(first, more);
        return newWindowsPath(fileSystem, hostPath);
    }

    /**
     * The backend handle is wrapped by the helper newWatchService, which returns null if the
     * backend returns null.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/WindowsFileSystem.newWatchService()Ljava/nio/file/WatchService;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS
    )
    public static WatchService newWatchService(Tag fileSystemTag, FileSystem fileSystem) throws IOException
    {
        WindowsFileSystemBackend backend = getBackend(fileSystem);
        Object watchService = backend.newWatchService();
        return newWatchService(watchService);
    }

    /**
     * Runs in place of the LookupService class initializer, so the static instance field is set to
     * the delegating service as part of class initialization.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/WindowsFileSystem$LookupService.<clinit>()V",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS
    )
    public static void LookupService_clinit(Tag userPrincipalLookupServiceTypeTag, Class<?> userPrincipalLookupServiceType)
    {
    	/* replaces the static instance of WindowsFileSystem$LookupService with one that delegates to the hooks below. */
    	UserPrincipalLookupService instance = new UserPrincipalLookupService() {
    		
    		public UserPrincipal lookupPrincipalByName(String userName) throws IOException
    		{
    			// null is passed for the service argument; the lookup hooks use neither it nor the
    			// tag.
    			return WindowsFileSystemHooks.lookupPrincipalByName(userPrincipalLookupServiceTypeTag, null, userName);
    		}

    		public GroupPrincipal lookupPrincipalByGroupName(String groupName) throws IOException
    		{
    			return WindowsFileSystemHooks.lookupPrincipalByGroupName(userPrincipalLookupServiceTypeTag, null, groupName);
    		}
    	};
    	if (instanceFieldAccess == null) instanceFieldAccess = new FieldAccess(BuiltInSelfTest.IO, "sun/nio/fs/WindowsFileSystem$LookupService.instance");
    	// instance is a static field, so setObject is given null as the target object.
    	instanceFieldAccess.setObject(null, instance);
    }

    /**
     * The backend is taken from defaultFileSystem, so getDefault must already have run and bound
     * it.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/WindowsFileSystem$LookupService$1.lookupPrincipalByName(Ljava/lang/String;)Ljava/nio/file/attribute/UserPrincipal;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS
    )
    public static UserPrincipal lookupPrincipalByName(Tag userPrincipalLookupServiceTag, UserPrincipalLookupService userPrincipalLookupService, String userName) throws IOException
    {
        /* a security exception is thrown if the caller does not have the lookupUserInformation runtime permission. */
        SecurityManager securityManager = System.getSecurityManager();
        // The permission is checked before the backend is asked, so a denied caller never reaches
        // the lookup.
        if (securityManager != null) securityManager.checkPermission(new RuntimePermission("lookupUserInformation"));
        WindowsFileSystemBackend backend = getBackend(defaultFileSystem);
        Object userPrincipal = backend.lookupPrincipalByName(userName);
        return WindowsAttributeViewHooks.newUserPrincipal(userPrincipal);
    }

    /**
     * Follows the same flow as lookupPrincipalByName, with the result wrapped as a GroupPrincipal.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/WindowsFileSystem$LookupService$1.lookupPrincipalByGroupName(Ljava/lang/String;)Ljava/nio/file/attribute/GroupPrincipal;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS
    )
    public static GroupPrincipal lookupPrincipalByGroupName(Tag userPrincipalLookupServiceTag, UserPrincipalLookupService userPrincipalLookupService, String groupName) throws IOException
    {
        /* a security exception is thrown if the caller does not have the lookupUserInformation runtime permission. */
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) securityManager.checkPermission(new RuntimePermission("lookupUserInformation"));
        WindowsFileSystemBackend backend = getBackend(defaultFileSystem);
        Object groupPrincipal = backend.lookupPrincipalByGroupName(groupName);
        return WindowsAttributeViewHooks.newGroupPrincipal(groupPrincipal);
    }


    /*
     * java.nio.file.WatchService.
     */

    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/AbstractWatchService.poll()Ljava/nio/file/WatchKey;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static WatchKey poll(Tag watchServiceTag, WatchService watchService)
    {
        // Returns null when the backend has no key ready; otherwise the registered guest key is
        // looked up, and a host key with no guest is reported by getGuestWatchKey.
        Object windowsWatchKey = WindowsFileSystemBackend.poll(getBackend(watchService));
        return getGuestWatchKey(windowsWatchKey);
    }

    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/AbstractWatchService.poll(JLjava/util/concurrent/TimeUnit;)Ljava/nio/file/WatchKey;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static WatchKey poll(Tag watchServiceTag, WatchService watchService, long timeout, TimeUnit timeUnit) throws InterruptedException
    {
        // The timeout is converted to milliseconds, truncating: 2 SECONDS becomes 2000 and 1500
        // MICROSECONDS becomes 1.
        Object windowsWatchKey = WindowsFileSystemBackend.poll(getBackend(watchService), TimeUnit.MILLISECONDS.convert(timeout, timeUnit));
        return getGuestWatchKey(windowsWatchKey);
    }

    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/AbstractWatchService.take()Ljava/nio/file/WatchKey;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static WatchKey take(Tag watchServiceTag, WatchService watchService) throws InterruptedException
    {
        // take blocks in the backend, and an InterruptedException from it propagates to the
        // caller.
        Object windowsWatchKey = WindowsFileSystemBackend.take(getBackend(watchService));
        return getGuestWatchKey(windowsWatchKey);
    }

    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/AbstractWatchService.close()V",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void close(Tag watchServiceTag, WatchService watchService) throws IOException
    {
        try {
            // The purge runs in finally, so invalid keys are dropped even if the backend close
            // throws.
            WindowsFileSystemBackend.close(getBackend(watchService));
        } finally {
            purgeInvalidWatchKeys();
        }
    }


    /*
     * java.nio.file.WatchKey.
     */

    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/WindowsWatchService$WindowsWatchKey.isValid()Z",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS
    )
    public static boolean isValid(Tag watchKeyTag, WatchKey watchKey)
    {
        // Validity comes from the host key; the guest key has no state of its own.
        return WindowsFileSystemBackend.isValid(getBackend(watchKey));
    }

    /**
     * Cancelling leaves the map entry in place; entries are removed only by purgeInvalidWatchKeys
     * when a service is closed.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/WindowsWatchService$WindowsWatchKey.cancel()V",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS
    )
    public static void cancel(Tag watchKeyTag, WatchKey watchKey)
    {
        WindowsFileSystemBackend.cancel(getBackend(watchKey));
    }

    /**
     * Events are rebuilt from the structures the backend returns on each call, so every call
     * yields new guest event objects.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/AbstractWatchKey.pollEvents()Ljava/util/List;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List<WatchEvent> pollEvents(Tag watchKeyTag, WatchKey watchKey)
    {
        HostNioFileUtils.WatchEventStruct[] hostWatchEventList = WindowsFileSystemBackend.pollEvents(getBackend(watchKey));
        return newWatchEventList(watchKey, hostWatchEventList);
    }

    /**
     * reset is answered entirely by the backend for the host key stored in the guest key's tag.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/AbstractWatchKey.reset()Z",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean reset(Tag watchKeyTag, WatchKey watchKey)
    {
        return WindowsFileSystemBackend.reset(getBackend(watchKey));
    }


    /*
     * java.nio.file.WatchEvent.
     */

    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/AbstractWatchKey$Event.count()I",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static int count(Tag watchEventTag, WatchEvent watchEvent)
    {
        // The count comes from the host event that newWatchEventList stored in the tag.
        return WindowsFileSystemBackend.count(getBackend(watchEvent));
    }

    /**
     * The context path is built in defaultFileSystem, not in the file system of the watched
     * directory that newWatchEventList uses, so getDefault must have run first.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/fs/AbstractWatchKey$Event.context()Ljava/lang/Object;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Object context(Tag watchEventTag, WatchEvent watchEvent)
    {
        WindowsFileSystemBackend fileSystem = getBackend(defaultFileSystem);
        FileEntitySecurityWrapper hostPath = fileSystem.context(getBackend(watchEvent));
        return newWindowsPath(defaultFileSystem, hostPath);
    }


    /*
     * classes to mirror.
     */

    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {

        /*
         * java.nio.file.WatchEvent.
         */

        static WatchEvent newWatchEvent(WatchEvent.Kind kind, Object context)
        {
            // Builds the JDK's own event class directly with the given kind and path context;
            // newWatchEventList then attaches the host event to its tag.
            return new AbstractWatchKey.Event(kind, context);
        }

    }

}
