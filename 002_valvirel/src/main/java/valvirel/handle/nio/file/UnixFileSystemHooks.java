/*
 * Routes the JRE's Unix NIO file system, watch service and principal lookup calls to a host-side
 * backend, so that guest objects only front host objects. Each guest object (file system,
 * UnixPath, watch service, watch key, watch event, special principal) is linked to its host
 * counterpart through the reference field of the Tag that TagAccessor returns for it. The hook
 * methods find the host object with getBackend, call UnixFileSystemBackend, and wrap the result
 * back into a guest object with newUnixPath, newWatchService, newWatchKey or newWatchEventList.
 * __post_init_class must run before any watch code, because it creates the key map and the kind
 * table. getDefault must run before the principal lookups and the context hook, because they read
 * defaultFileSystem directly. hostToGuestWatchKeyMap is shared state: newWatchKey fills it, poll
 * and take read it, and purgeInvalidWatchKeys prunes it when a watch service closes.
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
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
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
import valvirel.host.nio.file.UnixFileSystemBackend;

import sun.nio.fs.AbstractWatchKey;

/**
 * Hook methods
 */
@Inaccessible public final class UnixFileSystemHooks
{    
    /**
     * One-time setup of shared class state; the UNIX_PATH_TYPE null check makes any repeat call a
     * no-op. Until it runs, UNIX_PATH_TYPE is null, so checkPath rejects every path and the watch
     * map and kind table do not exist.
     */
    @KeepClassMember
    private static void __post_init_class() throws Exception
    {
        if (UNIX_PATH_TYPE == null)
        {        
            // checkPath compares getClass() to this object by identity, so it must be the exact
            // Class that UnixPath instances report.
            UNIX_PATH_TYPE = ClassLoader.getSystemClassLoader().loadClass(UNIX_PATH_NAME);
            
            // Keys are host watch entities and values are the guest keys that stand for them.
            hostToGuestWatchKeyMap = new ConcurrentHashMap<Object, WatchKey>();
            
            // Maps host kind names back to the standard constants. For example, a host event
            // struct whose name is "ENTRY_CREATE" resolves in newWatchEventList to
            // StandardWatchEventKinds.ENTRY_CREATE.
            watchEventKinds = new HashMap<String, WatchEvent.Kind>();
            watchEventKinds.put(StandardWatchEventKinds.ENTRY_CREATE.name(), StandardWatchEventKinds.ENTRY_CREATE);
            watchEventKinds.put(StandardWatchEventKinds.ENTRY_DELETE.name(), StandardWatchEventKinds.ENTRY_DELETE);
            watchEventKinds.put(StandardWatchEventKinds.ENTRY_MODIFY.name(), StandardWatchEventKinds.ENTRY_MODIFY);
            watchEventKinds.put(StandardWatchEventKinds.OVERFLOW.name(), StandardWatchEventKinds.OVERFLOW);
        }
    }
    
    // sun.nio.fs.UnixPath
    private static final String UNIX_PATH_NAME = "sun.nio.fs.UnixPath";
    /**
     * Package-private and non-final because __post_init_class assigns it after class load rather
     * than in a static initializer.
     */
    static Class UNIX_PATH_TYPE;
    
    // default guest file system, tagged with its host backend
    private static FileSystem defaultFileSystem;
    
    // guest-side java.nio.file.WatchKey instances by host watch entity
    private static ConcurrentHashMap<Object, WatchKey> hostToGuestWatchKeyMap;
    
    // watch event kinds
    private static HashMap<String, WatchEvent.Kind> watchEventKinds;
    
    // the KEY_SET method for detecting invalid WatchKeys to be removed from hostToGuestWatchKeyMap
    private static final MethodAccess<Set<String>> KEY_SET = new MethodAccess<Set<String>>(BuiltInSelfTest.REFLECTION, "java/util/concurrent/ConcurrentHashMap.keySet()Ljava/util/Set;");
    
    //
    // wrapper class initializers
    //    
    static FileSystem getDefault(FileSystemProvider provider)
    {
    	// Reads the provider's private theFileSystem field, tags it with the default host backend,
    	// and caches it; after the first call the cached instance is returned without touching the
    	// provider.
    	FileSystem ret;
    	if ((ret = defaultFileSystem) == null)
    	{
	        FieldAccess access = new FieldAccess(BuiltInSelfTest.REFLECTION, "sun/nio/fs/UnixFileSystemProvider.theFileSystem");
	        ret = (FileSystem)access.getObject(provider);
	        
	        UnixFileSystemBackend backend = UnixFileSystemBackend.defaultFileSystem();	        
	        Tag tag = TagAccessor.getTag(ret);	        
	        // Without this link, getBackend(FileSystem) returns null for the default file system,
	        // and every hook that delegates through it has no backend.
	        tag.reference = backend;
	                
	        // The principal lookup hooks and the context hook read this field directly instead of
	        // calling getDefault, so it has to be set first.
	        defaultFileSystem = ret;
    	}
    	
    	return ret;
    }    
    //
    // FileSystem
    //
    //
    // UnixPath
    //
    static void checkPath(Path path)
    {
        // Only an exact UnixPath passes; a subclass or a Path from another provider gets
        // ProviderMismatchException, as with the JRE's own provider check.
        if (path.getClass() == UNIX_PATH_TYPE)
        {
            return;
        }
        throw new ProviderMismatchException();
    }
    
    // sun.nio.fs.UnixPath => valvirel.host.jaf.FileEntitySecurityWrapper
    // An untagged path is named by its own bytes; the hooked UnixPath.toString would call back here.
    private static final FieldAccess<byte[]> UNIX_PATH_BYTES = new FieldAccess<byte[]>(BuiltInSelfTest.IO, "sun/nio/fs/UnixPath.path");
    /**
     * Returns the host wrapper cached on the path's tag. Paths made by newUnixPath already carry
     * one; for any other path the raw path bytes are resolved once through the path's file system
     * backend and the result is cached on the tag, so later calls skip the backend.
     */
    static FileEntitySecurityWrapper lookupHostPathSecurityWrapper(Path guestPath)
    {
        checkPath(guestPath);
        
        Tag unixPathTag = TagAccessor.getTag(guestPath);
        FileEntitySecurityWrapper ret = (FileEntitySecurityWrapper)unixPathTag.reference;
        if (ret != null)
        {
        	return ret;
        }
            
        UnixFileSystemBackend backend = UnixFileSystemHooks.getBackend(guestPath.getFileSystem());     
        // The bytes are decoded with the platform default charset, and the empty extra-segment
        // array makes the byte string the whole path.
        ret = backend.getHostPathSecurityWrapper(new String(UNIX_PATH_BYTES.getObject(guestPath)), new String[0]);
        unixPathTag.reference = ret;
        
        return ret;
    }    
    
    // valvirel.host.jaf.FileEntitySecurityWrapper => sun.nio.fs.UnixPath 
    private static ConstructorAccess<Path> unixPathConstructor;
    
    /**
     * Builds a guest UnixPath whose meaning lives entirely in its tag. A null wrapper gives a null
     * path, so callers such as getPath and context pass null through instead of failing here.
     */
    static Path newUnixPath(FileSystem guestFileSystem, FileEntitySecurityWrapper hostPathSecurityWrapper)
    {        
    	if (hostPathSecurityWrapper == null)
		{    	
			return null;
		}
    	
    	// The reflective constructor is looked up on first use and reused for every later path.
    	if (unixPathConstructor == null)
        {
            unixPathConstructor = new ConstructorAccess(BuiltInSelfTest.IO, "sun/nio/fs/UnixPath.<init>(Lsun/nio/fs/UnixFileSystem;[B)V");
        }        
    	
		// The byte-array argument is null; the path's identity is carried by the host wrapper set
		// on its tag just below, not by the path's own bytes.
		Path guestPath = unixPathConstructor.newInstance(guestFileSystem, null);  
        
		Tag unixPathTag = TagAccessor.getTag(guestPath);
		unixPathTag.reference = hostPathSecurityWrapper;  
		    
        return guestPath;
    }    
    //
    // UnixFileSystem
    //
    static UnixFileSystemBackend getBackend(FileSystem guestFileSystem)
    {    	
        // Returns the backend that getDefault stored; a file system that was never tagged yields
        // null.
        Tag fileSystemTag = TagAccessor.getTag(guestFileSystem);
        return (UnixFileSystemBackend)fileSystemTag.reference;
    }
    
    
    //
    // WatchService
    //
    static Object getBackend(WatchService watchService)
    {
        // Returns the host watch service object that newWatchService stored on this guest
        // service's tag.
        Tag watchServiceTag = TagAccessor.getTag(watchService);
        return watchServiceTag.reference;
    }
    
    //
    // WatchKey
    //
    static Object getBackend(WatchKey watchKey)
    {
        // Returns the host watch entity that newWatchKey stored on this guest key's tag and also
        // used as its map key.
        Tag watchKeyTag = TagAccessor.getTag(watchKey);
        return watchKeyTag.reference;
    }
    //
    // sun.nio.fs.LinuxWatchService
    //
    private static ObjectAccess<WatchService> watchServiceAccess;
    
    //
    // sun.nio.fs.LinuxWatchService
    //
    static WatchService newWatchServiceLinux(Object hostWatchService)
    {
        // On Linux the guest service is a LinuxWatchService shell around the host service.
        return newWatchService("sun.nio.fs.LinuxWatchService", hostWatchService);
    }
    
    static WatchService newWatchServiceSolaris(Object hostWatchService)
    {
        return newWatchService("sun.nio.fs.SolarisWatchService", hostWatchService);
    }
    
    /**
     * AIX has no dedicated service class here, so the JRE's polling watch service class is used as
     * the shell.
     */
    static WatchService newWatchServiceAix(Object hostWatchService)
    {
        return newWatchService("sun.nio.fs.PollingWatchService", hostWatchService);
    }
    
    /**
     * A null host service gives a null guest service. The accessor is built from the class name of
     * the first call and kept. Each newWatchService hook below is limited to a single OS, so
     * within one process this is called with a single class name.
     */
    static WatchService newWatchService(String watchServiceClass, Object hostWatchService)
    {
    	if (hostWatchService == null)
    	{
    		return null;
    	}
    	
        if (watchServiceAccess == null)
        {
            watchServiceAccess = new ObjectAccess<WatchService>(BuiltInSelfTest.IO, watchServiceClass);
        }
        
        // The instance is allocated without running a constructor, so none of the JRE service's
        // own setup happens; all work goes through the host object set on the tag.
        WatchService watchService = watchServiceAccess.allocateInstance();
        
        Tag watchServiceTag = TagAccessor.getTag(watchService);
        watchServiceTag.reference = hostWatchService;
        
        return watchService;
    }
    
    /**
     * Enter hook on the LinuxWatchService constructor that returns Action.NOP; the guest services
     * used here are allocated by newWatchService without calling this constructor.
     */
    @EnterHookFor(override=false, method="sun/nio/fs/LinuxWatchService.<init>(Lsun/nio/fs/UnixFileSystem;)V", 
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX})
    public static Action LinuxWatchService_init(Tag t, WatchService wrapper, FileSystem fs)
    {
        return Action.NOP;
    }
    
    /**
     * Same as the Linux constructor hook, for the polling service constructor on AIX.
     */
    @EnterHookFor(override=false, method="sun/nio/fs/PollingWatchService.<init>(Lsun/nio/fs/AixFileSystem;)V", 
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.AIX})
    public static Action AixWatchService_init(Tag t, WatchService wrapper, FileSystem fs)
    {
        return Action.NOP;
    }
    
    //
    // sun.nio.fs WatchKey instances
    //
    private static ObjectAccess<WatchKey> watchKeyAccess;
    /**
     * Reflective access to AbstractWatchKey.dir, looked up on first use and reused.
     */
    private static FieldAccess dirFieldAccess;
    
    /**
     * Picks the nested key class from the service class name. For example,
     * "sun.nio.fs.LinuxWatchService" contains "Linux" and gives
     * "sun.nio.fs.LinuxWatchService$LinuxWatchKey"; a name with neither Linux nor Solaris falls to
     * "$PollingWatchKey", which matches the polling service used on AIX. A null host entity gives
     * a null key.
     */
    static WatchKey newWatchKey(WatchService fsWatchService, Path watchable, Object hostWatchEntity)
    {
        if (hostWatchEntity == null)
		{		
			return null;
		}
         
        String fsWatchServiceClassName = fsWatchService.getClass().getName();
        String watchKeyClassName;
        if (fsWatchServiceClassName.contains("Linux"))
        {
        	watchKeyClassName = fsWatchServiceClassName.concat("$LinuxWatchKey");
        }
        else if (fsWatchServiceClassName.contains("Solaris"))
        {
        	watchKeyClassName = fsWatchServiceClassName.concat("$SolarisWatchKey");        	
        }
        else
        {
        	watchKeyClassName = fsWatchServiceClassName.concat("$PollingWatchKey");
        }
        
        // Cached like watchServiceAccess, so the class name computed on the first call is the one
        // used for every later key.
        if (watchKeyAccess == null)
        {        
        	watchKeyAccess = new ObjectAccess<WatchKey>(BuiltInSelfTest.IO, watchKeyClassName);        	        	
        }
    	        
        // Allocated without a constructor, so only the fields set below are filled.
        WatchKey guestWatchKey = watchKeyAccess.allocateInstance();
        
        //
        // set the dir field
        //
        if (dirFieldAccess == null)
        {
        	dirFieldAccess = new FieldAccess(BuiltInSelfTest.IO, "sun/nio/fs/AbstractWatchKey.dir");
        }
            
        // watchable() returns this dir field; newWatchEventList relies on it to find the file
        // system for event paths.
        dirFieldAccess.setObject(guestWatchKey, watchable);
        
        //
        // set the host watch key peer
        //
        Tag watchKeyTag = TagAccessor.getTag(guestWatchKey);
        watchKeyTag.reference = hostWatchEntity;
                    
        // Each host entity should map to exactly one guest key; on a second registration put
        // replaces the earlier guest key and the assertion fires.
        if (hostToGuestWatchKeyMap.put(hostWatchEntity, guestWatchKey) != null)
        {
        	VMLog.__assert(false, "duplicate hostToGuestWatchKeyMap entry");
        }  
        
        return guestWatchKey;
    }
    
    /**
     * Strict lookup: a host entity with no guest key triggers the assertion.
     */
    static WatchKey getGuestWatchKey(Object hostWatchEntity)
    {
    	return getGuestWatchKey(hostWatchEntity, false);
    }
    
    /**
     * With weak set, a missing entry returns null without asserting. A null host entity, such as a
     * poll that produced no key, returns null in both modes.
     */
    static WatchKey getGuestWatchKey(Object hostWatchEntity, boolean weak)
    {
    	if (hostWatchEntity == null)
    	{
    		return null;
    	}
    	
        WatchKey ret = hostToGuestWatchKeyMap.get(hostWatchEntity);
        if (!weak && ret == null)
        {
        	VMLog.__assert(false, "missing guest watch key!");
        }
        
        return ret;
    }
    
    //
    // sun.nio.fs.AbstractWatchKey$Event instances
    //
    static List<WatchEvent> newWatchEventList(WatchKey watchKey, HostNioFileUtils.WatchEventStruct[] hostWatchEventStructs)
    {
    	// A null struct array gives a null list. Null entries are skipped, so the list can be
    	// shorter than the array: three structs with one null give two events.
    	if (hostWatchEventStructs == null)
    	{
    		return null;
    	}
    	
    	// Event paths are created on the file system of the watched directory, read back through
    	// the dir field that newWatchKey set.
    	FileSystem fileSystem = ((Path)watchKey.watchable()).getFileSystem();
    	List<WatchEvent> watchEvents = new ArrayList<WatchEvent>(hostWatchEventStructs.length);
    	
    	for (int i = 0; i < hostWatchEventStructs.length; i++)
    	{
    		HostNioFileUtils.WatchEventStruct hostWatchEventStruct = hostWatchEventStructs[i];
    		if (hostWatchEventStruct == null)
    			continue;
    		
    		WatchEvent.Kind watchEventKind = watchEventKinds.get(hostWatchEventStruct.watchEventKindName);    		
			// An unknown kind name only raises the assertion; the null kind is still passed into
			// the event.
			if (watchEventKind == null)
        	{
        		VMLog.__assert(false, "should not happen");
        	}        	
    		
    		// The context path is rebuilt from the host wrapper in the struct; a null hostPath
    		// gives a null context through newUnixPath.
    		WatchEvent watchEvent = PrivilegedAccessor.newWatchEvent(watchEventKind, newUnixPath(fileSystem, hostWatchEventStruct.hostPath));        		        		
    		Tag watchEventTag = TagAccessor.getTag(watchEvent);
    		// count() and the matching host data are reached later through this tag via
    		// getBackend(WatchEvent).
    		watchEventTag.reference = hostWatchEventStruct.hostWatchEvent;
    		
    		watchEvents.add(watchEvent);
    	}    	
    	
    	return watchEvents;
    }
    
    /**
     * Builds AbstractWatchKey.Event from a class derived from sylara.unsafe.PrivilegedAccessor,
     * because that constructor is not public.
     */
    @Inaccessible final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
    	/**
    	 * Wraps the kind and context in a new AbstractWatchKey.Event.
    	 */
    	static WatchEvent newWatchEvent(WatchEvent.Kind kind, Object path)
    	{
    		return new AbstractWatchKey.Event(kind, path);
    	}
    }    
   
    /**
     * Returns the host event that newWatchEventList stored on this guest event's tag.
     */
    static Object getBackend(WatchEvent watchEvent)
    {
    	Tag watchEventTag = TagAccessor.getTag(watchEvent);
    	return watchEventTag.reference;
    }
    
    /**
     * Drops every map entry whose host entity the backend reports as invalid. The key set is typed
     * Set<String> only by the accessor's declaration; its elements are host entity objects.
     */
    static void purgeInvalidWatchKeys()
    {
    	try
    	{    	    	
	    	Set<String> keys = KEY_SET.invoke(hostToGuestWatchKeyMap);
	    	Iterator iter = keys.iterator();
	    	while (iter.hasNext())
	    	{
	    		Object hostWatchEntity = iter.next();
	    		if (!UnixFileSystemBackend.isValid(hostWatchEntity))
	    		{
	    			// Removing through the key-set view removes the mapping itself, so
	    			// getGuestWatchKey no longer finds that key.
	    			iter.remove();
	    		}	    		
	    	}
    	}
    	catch (Throwable e)
    	{
    		// Any failure, including in the reflective call, is logged and swallowed so that
    		// close() is not disturbed by the purge.
    		VMLog.error(e);
    	}
    }
    
    
    //
    // Unix implementation of java.nio.file.spi methods
    //
    //
    // javadoc: Returns an object to iterate over the backing file stores, or other entities, exposed by this file system.
    //
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/UnixFileSystem.getFileStores()Ljava/lang/Iterable;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static Iterable<FileStore> getFileStores(Tag t, FileSystem guestFileSystem) throws IOException
    {
    	//
    	// run with the injector security manager
    	//
    	SecurityManager security = System.getSecurityManager();
        // A caller without the getFileStoreAttributes permission gets an empty list instead of a
        // SecurityException.
        if (security != null) 
        {
            try
            {
                security.checkPermission(new RuntimePermission("getFileStoreAttributes"));
            }
            catch (SecurityException se)
            {
                return Collections.emptyList();
            }
        }
        
        //
        // delegate to the Unix (HI-side) backend implementation
        //
        UnixFileSystemBackend backend = getBackend(guestFileSystem);
                    
        // A null result from the backend is passed through as null rather than as an empty list.
        FileStoreBackend[] fileStoreBackends = backend.getFileStores();
        if (fileStoreBackends == null)
        {
        	return null;
        }
        
        ArrayList<FileStore> fileStoreList = new ArrayList<FileStore>(fileStoreBackends.length);        
        for (int i = 0; i < fileStoreBackends.length; i++)
        {
            byte[] entry = fileStoreBackends[i].getMountEntryDir();
            // Stores with no mount directory, or any store when no security manager is installed,
            // are added without a read check.
            if (entry == null || security == null)
            {
            	// skip security checks
            }
            else
            {
            	//
            	// check read permission with the injector security manager
            	//
            	try
            	{
            		// A store whose mount directory fails the read check is left out. For example,
            		// if one of three stores is denied, the list holds two.
            		security.checkRead(new String(entry));
            	}
            	catch (SecurityException e)
            	{
            		continue;
            	}        
            }
                  
            // UnixFileStoreHooks builds the guest FileStore around the host store backend.
            fileStoreList.add(UnixFileStoreHooks.newFileStore(fileStoreBackends[i]));
        }
        
        // Read-only view, so callers cannot change the returned list.
        return Collections.unmodifiableList(fileStoreList);
    }
    
    //
    // javadoc: Returns an object to iterate over the paths of the root directories.
    //
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/UnixFileSystem.getRootDirectories()Ljava/lang/Iterable;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static Iterable<Path> getRootDirectories(Tag t, FileSystem guestFileSystem) throws IOException
    {
        //
        // delegate to the Unix (HI-side) backend implementation
        //
        UnixFileSystemBackend backend = getBackend(guestFileSystem);
                    
        // Each host root wrapper becomes a guest path, and roots that fail the read check are left
        // out. The security manager is read again on every pass here, whereas getFileStores reads
        // it once.
        FileEntitySecurityWrapper[] hostPathSecurityWrappers = backend.getRootDirectories();
        if (hostPathSecurityWrappers == null)
        {
        	return null;
        }
        
        ArrayList<Path> list = new ArrayList<Path>(hostPathSecurityWrappers.length);
        for (int i = 0; i < hostPathSecurityWrappers.length; i++)
        {             
            Path guestPath = newUnixPath(guestFileSystem, hostPathSecurityWrappers[i]);
                           
            SecurityManager security = System.getSecurityManager();
            if (security == null)
            {
                // skip security checks
            }
            else
            {
                try
                {
                    // toString on a guest path is itself hooked and resolves through the wrapper
                    // on the tag that newUnixPath set.
                    security.checkRead(guestPath.toString());
                }
                catch (SecurityException x)
                {
                    continue;
                }                
            }
                        
            list.add(guestPath);
        }
        
        return Collections.unmodifiableList(list);
    }
    
    //
    // javadoc: Converts a path string, or a sequence of strings that when joined form a path string, 
    // to a Path.
    //
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/UnixFileSystem.getPath(Ljava/lang/String;[Ljava/lang/String;)Ljava/nio/file/Path;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static Path getPath(Tag t, FileSystem guestFileSystem, String first, String... more)
    {
        //
        // delegate to the Unix (HI-side) backend implementation
        //
        UnixFileSystemBackend backend = getBackend(guestFileSystem);        
        // All parsing and joining of first and more happens in the backend; no guest-side path
        // logic runs. A null wrapper from the backend gives a null path.
        return newUnixPath(guestFileSystem, backend.getHostPathSecurityWrapper(first, more));    
    }

    //
    // javadoc: Constructs a new WatchService
    //
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/LinuxFileSystem.newWatchService()Ljava/nio/file/WatchService;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX}
    )
    public static WatchService LinuxFileSystem_newWatchService(Tag tag, FileSystem linuxGuestFileSystem) throws IOException
    {
        // delegate to the LinuxFileSystem host instance
        UnixFileSystemBackend linuxHostFileSystem = getBackend(linuxGuestFileSystem);
        
        // use the host LinuxFileSystem instance for watch service origination
        Object watchService = linuxHostFileSystem.newWatchService();
        
        // The host service is wrapped in a constructor-less LinuxWatchService; a null host result
        // gives null.
        return newWatchServiceLinux(watchService);
    }
    
    /**
     * Solaris counterpart of the Linux hook; the host service is wrapped in a SolarisWatchService
     * shell.
     */
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/SolarisFileSystem.newWatchService()Ljava/nio/file/WatchService;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.SOLARIS}
    )
    public static WatchService SolarisFileSystem_newWatchService(Tag tag, FileSystem solarisGuestFileSystem) throws IOException
    {
    	// delegate to the SolarisFileSystem host instance
        UnixFileSystemBackend solarisHostFileSystem = getBackend(solarisGuestFileSystem);
    
        // use the host SolarisFileSystem instance for watch service origination
        Object watchService = solarisHostFileSystem.newWatchService();
        
        return newWatchServiceSolaris(watchService);
    }
    
    /**
     * AIX counterpart; the host service is wrapped in the polling watch service class.
     */
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/AixFileSystem.newWatchService()Ljava/nio/file/WatchService;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.AIX}
    )
    public static WatchService AixFileSystem_newWatchService(Tag tag, FileSystem aixGuestFileSystem) throws IOException
    {
    	// delegate to the AixFileSystem host instance
        UnixFileSystemBackend aixHostFileSystem = getBackend(aixGuestFileSystem);
    
        // use the host AixFileSystem instance for watch service origination
        Object watchService = aixHostFileSystem.newWatchService();
        
        return newWatchServiceAix(watchService);
    }
    
    //
    // LookupService
    //
    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/UnixFileSystem$LookupService.<clinit>()V",               
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS} 
    )
    public static void LookupService_clinit(final Tag t, Class<?> unixFileSystem_LookupService)
    {
        // Replaces the class initializer. It installs an anonymous lookup service that forwards to
        // this class's hooks with a null lookupService argument, and it captures t for those
        // calls.
        UserPrincipalLookupService value = new UserPrincipalLookupService() {

            @Override
            public UserPrincipal lookupPrincipalByName(String guestPrincipal) throws IOException {
                return UnixFileSystemHooks.lookupPrincipalByName(t, null, guestPrincipal);
            }

            @Override
            public GroupPrincipal lookupPrincipalByGroupName(String guestGroup) throws IOException {
                return UnixFileSystemHooks.lookupPrincipalByGroupName(t, null, guestGroup);
            }
            
        };
        
        // Looked up on first use; the field itself is declared after this method.
        if (instanceFieldAccess == null)
        {
        	instanceFieldAccess = new FieldAccess(BuiltInSelfTest.IO, "sun/nio/fs/UnixFileSystem$LookupService.instance");
        }
            
        // The target is null because the instance field is static.
        instanceFieldAccess.setObject(null, value);
    }
    private static FieldAccess instanceFieldAccess;

    //
    // sun.nio.fs.UnixFileSystem$LookupService$1.lookupPrincipalByName(String)UserPrincipal
    //
    @MethodHookFor(
            override=true, 
            method="sun/nio/fs/UnixFileSystem$LookupService$1.lookupPrincipalByName(Ljava/lang/String;)Ljava/nio/file/attribute/UserPrincipal;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static UserPrincipal lookupPrincipalByName(Tag t, UserPrincipalLookupService lookupService, String name) throws IOException
    {    	
    	//
        // delegate to the Unix (HI-side) backend implementation
        //
        UnixFileSystemBackend backend = getBackend(defaultFileSystem);
                
        // The special names OWNER@, GROUP@ and EVERYONE@ are first tried on the backend. A
        // non-null host result returns the JRE's shared special principal without the
        // lookupUserInformation check. A null host result falls through to the normal path, so the
        // backend is asked a second time for that name.
        if (name.equals("OWNER@") || 
        	name.equals("GROUP@") || 
        	name.equals("EVERYONE@"))
        {
        Object hostUserPrincipal = backend.lookupPrincipalByName(name);
        if (hostUserPrincipal != null)
        {
        	return getSpecialPrincipal(name, hostUserPrincipal);        	        	
        }        
        }   
        
        //
        // run with the injector security manager
        //
        SecurityManager security = System.getSecurityManager();
        // A denied permission is not caught, so the SecurityException reaches the caller, unlike
        // the empty-list fallback in getFileStores.
        if (security != null )
        {
            security.checkPermission(new RuntimePermission("lookupUserInformation"));
        }
        // Ordinary names are always wrapped through UnixAttributeViewHooks after the permission
        // check; the backend is taken from the default file system, so getDefault must have run
        // first.
        return UnixAttributeViewHooks.newUserPrincipal(backend.lookupPrincipalByName(name));
    }
    
    //
    // sun.nio.fs.UnixFileSystem$LookupService$1.lookupPrincipalByGroupName(String)GroupPrincipal
    //
    @MethodHookFor(
            override=true, 
            method="sun/nio/fs/UnixFileSystem$LookupService$1.lookupPrincipalByGroupName(Ljava/lang/String;)Ljava/nio/file/attribute/GroupPrincipal;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static GroupPrincipal lookupPrincipalByGroupName(Tag t, UserPrincipalLookupService lookupService, String group) throws IOException
    {
        //
        // run with the injector security manager
        //
        SecurityManager security = System.getSecurityManager();
        // Group lookup has no special names, so the permission check always comes before the
        // backend call.
        if (security != null )
        {
            security.checkPermission(new RuntimePermission("lookupUserInformation"));
        }
    
        //
        // delegate to the Unix (HI-side) backend implementation
        //
        UnixFileSystemBackend backend = getBackend(defaultFileSystem);
                        
        return UnixAttributeViewHooks.newGroupPrincipal(backend.lookupPrincipalByGroupName(group));
    }
    
    //
    // WatchService implementation methods
    //
    
    //
    // AbstractWatchService
    //
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/AbstractWatchService.poll()Ljava/nio/file/WatchKey;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static WatchKey poll(Tag t, WatchService watchService) 
    {
        // The host service comes from the guest service's tag, and the returned host entity is
        // mapped back through the key map; a null host result maps to null.
        return getGuestWatchKey(UnixFileSystemBackend.poll(getBackend(watchService)));
    }
    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/AbstractWatchService.poll(JLjava/util/concurrent/TimeUnit;)Ljava/nio/file/WatchKey;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static WatchKey poll(Tag t, WatchService watchService, long timeout, TimeUnit unit) throws InterruptedException
    {
        // The timeout is converted to milliseconds: 2 SECONDS gives 2000, while 500 MICROSECONDS
        // truncates to 0. TimeUnit.convert saturates at Long.MAX_VALUE on overflow.
        return getGuestWatchKey(UnixFileSystemBackend.poll(getBackend(watchService), TimeUnit.MILLISECONDS.convert(timeout, unit)));        
    }
    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/AbstractWatchService.take()Ljava/nio/file/WatchKey;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static WatchKey take(Tag t, WatchService watchService) throws InterruptedException
    {
        // Same mapping as poll; a host entity without a registered guest key triggers the
        // assertion.
        return getGuestWatchKey(UnixFileSystemBackend.take(getBackend(watchService)));
    }
    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/AbstractWatchService.close()V",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void close(Tag t, WatchService watchService) throws IOException
    {
    	// The purge runs in finally, so stale key-map entries are dropped even if the host close
    	// throws.
    	try
    	{
	        UnixFileSystemBackend.close(getBackend(watchService));
        }
        finally
        {
        	purgeInvalidWatchKeys();
        }
    }
    
    //
    // LinuxWatchKey
    //
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/LinuxWatchService$LinuxWatchKey.isValid()Z",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX}
    )
    public static boolean LinuxWatchKey_isValid(Tag t, WatchKey watchKey)
    {
        // Validity comes entirely from the host entity, which is the same test
        // purgeInvalidWatchKeys uses to prune the map.
        return UnixFileSystemBackend.isValid(getBackend(watchKey));
    }
    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/LinuxWatchService$LinuxWatchKey.cancel()V",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX}
    )
    public static void LinuxWatchKey_cancel(Tag t, WatchKey watchKey)
    {
    	// Cancelling leaves the key-map entry in place; it is removed only by
    	// purgeInvalidWatchKeys when the service closes.
    	UnixFileSystemBackend.cancel(getBackend(watchKey));
    }
    
    //
    // SolarisWatchService
    //    
    @MethodHookFor(
    		override=false, 
    		method="sun/nio/fs/SolarisWatchService.init()V",            
    		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},    		
    		os={OSInfo.SOLARIS}    		
    )
    public static void init(Tag t, Class<?> clazz)
    {    	
    	// intentionally empty
    }
    
    //
    // SolarisWatchKey
    //
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/SolarisWatchService$SolarisWatchKey.isValid()Z",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.SOLARIS}
    )
    public static boolean SolarisWatchKey_isValid(Tag t, WatchKey watchKey)
    {
        // Solaris key validity, delegated to the host entity as on Linux.
        return UnixFileSystemBackend.isValid(getBackend(watchKey));
    }
    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/SolarisWatchService$SolarisWatchKey.cancel()V",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.SOLARIS}
    )
    public static void SolarisWatchKey_cancel(Tag t, WatchKey watchKey)
    {
    	// Solaris cancel; like the Linux hook, it leaves the map entry for the purge on close.
    	UnixFileSystemBackend.cancel(getBackend(watchKey));
    }
    
    //
    // AixWatchKey
    //    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/PollingWatchService$PollingWatchKey.isValid()Z",
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.AIX}
    )
    public static boolean AixWatchKey_isValid(Tag t, WatchKey watchKey)
    {
        // Key validity on AIX for the polling key class, delegated to the host entity.
        return UnixFileSystemBackend.isValid(getBackend(watchKey));
    }
    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/PollingWatchService$PollingWatchKey.cancel()V",
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.AIX}
    )
    public static void AixWatchKey_cancel(Tag t, WatchKey watchKey)
    {
    	// AIX cancel, delegated to the host entity.
    	UnixFileSystemBackend.cancel(getBackend(watchKey));
    }
    //
    // AbstractWatchKey
    //
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/AbstractWatchKey.pollEvents()Ljava/util/List;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List<WatchEvent> pollEvents(Tag t, WatchKey watchKey)
    {
        // Host event structs are converted into guest events whose tags point at the host events
        // and whose context paths are guest UnixPaths.
        return newWatchEventList(watchKey, UnixFileSystemBackend.pollEvents(getBackend(watchKey)));
    }
    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/AbstractWatchKey.reset()Z",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean reset(Tag t, WatchKey watchKey)
    {
        // The reset result is whatever the host entity reports.
        return UnixFileSystemBackend.reset(getBackend(watchKey));
    }
    
    //
    // AbstractWatchKey$Event
    //
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/AbstractWatchKey$Event.count()I",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static int count(Tag t, WatchEvent watchEvent)
    {
        // The count is read from the host event that newWatchEventList tagged onto this guest
        // event.
        return UnixFileSystemBackend.count(getBackend(watchEvent));
    }
    
    @MethodHookFor(
            override=false, 
            method="sun/nio/fs/AbstractWatchKey$Event.context()Ljava/lang/Object;",            
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Object context(Tag t, WatchEvent watchEvent)
    {
    	// The context is resolved through the default file system's backend and wrapped on
    	// defaultFileSystem, whichever file system the key watches. Each call builds a new path
    	// object.
    	FileEntitySecurityWrapper hostContext = getBackend(defaultFileSystem).context(getBackend(watchEvent));
    	return newUnixPath(defaultFileSystem, hostContext);
    }    
    
    //
    // sun.nio.fs.UnixUserPrincipals instances for implementation-based fidelity
    //
    private static final FieldAccess<UserPrincipal> SPECIAL_OWNER_FIELD = new FieldAccess<UserPrincipal>(BuiltInSelfTest.REFLECTION, "sun/nio/fs/UnixUserPrincipals.SPECIAL_OWNER");
    /**
     * The JRE's static special principals are read reflectively so that callers get the same
     * shared instances the JRE itself hands out.
     */
    private static final FieldAccess<UserPrincipal> SPECIAL_GROUP_FIELD = new FieldAccess<UserPrincipal>(BuiltInSelfTest.REFLECTION, "sun/nio/fs/UnixUserPrincipals.SPECIAL_GROUP");
    private static final FieldAccess<UserPrincipal> SPECIAL_EVERYONE_FIELD = new FieldAccess<UserPrincipal>(BuiltInSelfTest.REFLECTION, "sun/nio/fs/UnixUserPrincipals.SPECIAL_EVERYONE");
    
    /**
     * Returns the shared special principal for the given name and links it to the host delegate.
     * Only the three special names are expected; any other name raises the assertion.
     */
    private static UserPrincipal getSpecialPrincipal(String type, Object hostDelegate)
    {    	
    	UserPrincipal ret = null;
    	if (type.equals("OWNER@"))
    	{
    		ret = SPECIAL_OWNER_FIELD.getObject(null);
    	}
    	else
    	if (type.equals("GROUP@"))
    	{
    		ret = SPECIAL_GROUP_FIELD.getObject(null);
    	}
    	else
    	if (type.equals("EVERYONE@"))
    	{
    		ret = SPECIAL_EVERYONE_FIELD.getObject(null);
    	}
    	else
    	{
    		VMLog.__assert(false, "should not happen");
    	}
    	
    	// These principals are shared static instances, so the first host delegate recorded is
    	// kept for every later lookup of the same name.
    	Tag t = TagAccessor.getTag(ret);
    	if (t.reference == null)
    	{
    		t.reference = hostDelegate;
    	}
    		
    	return ret;
    }
}
