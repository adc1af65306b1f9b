/*
 * Keeps a FileHandle in the Tag of each java.io.File. The FileHandle holds a FileBackend that does
 * the real file work and an optional path string used for taint checks. Constructor exit hooks
 * build the handle once the File is set up. getBackend also creates one lazily, with no taint
 * path, for any File that reaches a hook without one. Each File operation hook follows the same
 * order: an explicit null check, then the SecurityManager check, then
 * pathTraversalBackend.verifyAndApplyAction on the taint path, and only then the backend call.
 * Denials and backend failures mostly become false, 0 or an empty array. The file-system hooks
 * either do nothing or build the java.io file-system object by reflection.
 */
package valvirel.handle.io;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.security.AccessControlException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.handle.lang.SystemHooks;
import valvirel.handle.net.URIHandle;
import valvirel.host.io.FileBackend;
import valvirel.utils.FileUtils;

/**
 * Objects of this class are used as references of {@link java.io.File} objects.
 */
@Inaccessible
public final class FileHandle
{
	/**
	 * Read once when the class is initialized. Only exists() uses it, to log exceptions it would
	 * otherwise swallow.
	 */
	private static boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
	
	/**
	 * One shared instance serves every hook in this class. It is package-private and not final, so
	 * other code in this package can read it or replace it.
	 */
	static PathTraversalBackend pathTraversalBackend = new PathTraversalBackend();
	
	/**
	 * Every File operation hook resolves its File to this backend and delegates to it. It is
	 * final, so a handle never changes backend; a new File state means a new handle in the tag.
	 */
	private final FileBackend backend;
	
	/**
	 * This member is used only by {@link valvirel.core.jaf.path.PathTraversalBackend} to taint a path referenced 
	 * by an object of type {@link java.io.File}.
	 */
	private final String pathRefForTaint;
	
	/**
	 * Both fields are final and set only here. setHandle and the File-based constructor are the
	 * only callers shown.
	 */
	private FileHandle(FileBackend backend, String pathRefForTaint)
	{
		this.backend = backend;
		this.pathRefForTaint = pathRefForTaint;
	}
	
	/**
	 * 
	 * 
	 * @param file the {@link java.io.File} object
	 */
	private FileHandle(File file)
	{
		// Used only for lazily created handles. The taint path is null, so the
		// verifyAndApplyAction step is skipped for such files and only the SecurityManager check
		// applies.
		this(new FileBackend(file.getPath()), null);
	}
	
	/**
	 * 
	 * 
	 * @param tag the {@link valvirel.core.recompiler.Tag} object of a file object to taint
	 * @param backend the {@link valvirel.host.io.FileBackend} object for the taint
	 * @param pathRef the value of the <code>pathRefForTaint</code> member of the new handle
	 */
	private static void setHandle(Tag tag, FileBackend backend, String pathRef)
	{
		// Replaces whatever the tag held before. The last constructor exit hook to run for a File
		// decides both its backend and its taint path.
		tag.reference = new FileHandle(backend, pathRef);
	}
	
	/**
	 * A null File gives a null backend. The init hooks pass that null straight into the
	 * FileBackend constructors as the parent backend when dir is null.
	 */
	static FileBackend getBackend(File file) 
	{
		if (file == null)
			return null;
		return getBackend(file, TagAccessor.getTag(file));
	}
	
	/**
	 * 
	 * 
	 * @param file the {@link java.io.File} object
	 * @return the {@link valvirel.host.io.FileBackend} object for the file object
	 */
	private static FileBackend getBackend(File file, Tag fileTag)
	{
		// A File without a tag gets no handle and no backend, so a caller that dereferences the
		// result fails inside its try block.
		if (fileTag == null)
			return null;
		// Assumes the tag reference is only ever set to a FileHandle; any other object would raise
		// ClassCastException here.
		FileHandle h = (FileHandle)fileTag.reference;
		// A File whose construction never ran an init hook gets a handle from its current
		// getPath(). The handle is cached in the tag so later calls reuse the same backend.
		if (h == null) {
			fileTag.reference = h = new FileHandle(file);
		}
		return h.backend;
	}
	
	/**
	 * 
	 * 
	 * @param tag the {@link valvirel.core.recompiler.Tag} object of a File object for which the method gets the path
	 * @return
	 */
	private static final String getPathRefForTaint(valvirel.core.recompiler.Tag tag)
	{
		// Null here means "no taint check": every hook skips verifyAndApplyAction when this
		// returns null.
		if (tag == null || tag.reference == null)
			return null;
		// Unlike getBackend, this never creates a handle, so an untagged or lazily handled File
		// always reports no taint path.
		FileHandle h = (FileHandle)tag.reference;
		return h.pathRefForTaint;
	}
	
	/**
	 * Returns a reference to the path when tainting must be done. <code>null</code> is returned if no path reference
	 * is recorded for the file or if a null reference to a file is passed to this method.
	 * 
	 * @param file the object of the class {@link java.io.File}
	 * @return <code>null</code> or a {@link String} object to be used by a taint policy
	 */
	static final String getPathRefForTaint(File file)
	{
		// Used for a File other than the hook's receiver, such as the parent dir in init or dest
		// in renameTo. It looks up that File's own tag.
		if (file == null)
			return null;
		return getPathRefForTaint(TagAccessor.getTag(file));
	}
	
	
    /**
     * Forwards prefix, suffix and directory to File.createTempFile; the fileAccess argument is not
     * passed on.
     */
    @InvokeHookFor(method="sun/misc/JavaIOFileAccess.createTempFile(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;")
    public static File JavaIOFileAccess_createTempFile(Object fileAccess, String prefix, String suffix, File directory)
    	throws IOException
    {
        return File.createTempFile(prefix, suffix, directory);
    }
    
    /**
     * Empty body, so this hook performs no initialization; fsTag and fsClazz are ignored. The same
     * holds for the two variants below.
     */
    @MethodHookFor(override=false, method="java/io/UnixFileSystem.initIDs()V", jre = { 
    		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static void initIDs(Tag fsTag, Class<?> fsClazz)
    {
    	// do nothing
    }
    
    @MethodHookFor(override=false, method="java/io/WinNTFileSystem.initIDs()V", jre = { 
    		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.WINDOWS })
    public static void WinNT_initIDs(Tag fsTag, Class<?> fsClazz)
    {
    	// do nothing
    }
    
    @MethodHookFor(override=false, method="java/io/Win32FileSystem.initIDs()V", jre = { 
    		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 }, 
    		os = { OSInfo.WINDOWS })
    public static void Win32_initIDs(Tag fsTag, Class<?> fsClazz)
    {
    	// do nothing
    }
    
    /**
     * Both resolve hooks share Windows_resolve, so any change there affects the Win32 and WinNT
     * variants alike.
     */
    @MethodHookFor(override=false, method="java/io/Win32FileSystem.resolve(Ljava/io/File;)Ljava/lang/String;", 
    		jre = { 
    		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.WINDOWS })
    public static String Win32_resolve(Tag fsTag, Object fs, File f) throws IOException
    {
    	// The fs receiver is not consulted; resolution comes entirely from the File's backend.
    	return Windows_resolve(f);
    }
    
    @MethodHookFor(override=false, method="java/io/WinNTFileSystem.resolve(Ljava/io/File;)Ljava/lang/String;", 
    		jre = { 
    		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.WINDOWS })
    public static String WinNT_resolve(Tag fsTag, Object fs, File f) throws IOException
    {
    	return Windows_resolve(f);
    }
    
    /**
     * The backend's resolve result can lose a trailing separator that the caller's path had, so it
     * is put back afterwards.
     */
    private static String Windows_resolve(File file) throws IOException
    {
    	// Throws NullPointerException if f has no tag, because getBackend then returns null.
    	String resolved = getBackend(file).resolve();
    	return addTrailingSlashToResolvedPathIfRequired(file.getPath(), resolved);
    }
    
    /**
     * Adds one separator only when the input path ends with one and the resolved path does not.
     * For example, path "D:\data\" and resolved "D:\data" give "D:\data\". Resolved "F:\" already
     * ends in a separator and stays unchanged.
     */
    private static String addTrailingSlashToResolvedPathIfRequired(String path, String resolved)
    {
		 // The length checks guard the charAt(length - 1) calls against index -1. A null or empty
		 // path or resolved value is returned as is.
		 if (resolved != null
			 && path != null
			 && path.length() != 0
			 && path.charAt(path.length() - 1) == File.separatorChar
			 && resolved.length() != 0
			 // be careful about empty resolved
			 // special check for F:\
			 && (resolved.charAt(resolved.length() - 1) != File.separatorChar)) {
			 resolved += File.separator;
		 }
    	
    	return resolved;
    }
    
    /**
     * Turns a path string back into a File while keeping a trailing separator visible to the
     * construction hooks.
     */
    private static File createNewFileWithTrailingSlashIfRequired(String path) 
    {
        // For "C:\x\", the two-argument constructor below is used, so the File(String, String)
        // hook joins parent and separator. Any other non-null path takes the single-argument
        // constructor.
        if (path != null 
            && path.length() != 0 
            && path.charAt(path.length() - 1) == File.separatorChar) {
            // We need to preserve the state of caller (trailing slash)
            return new File(path, File.separator);
        }
        
        // A null path reaches here too, and the File(String) constructor rejects it with
        // NullPointerException.
        return new File(path);
    }
    
    /**
     * All three createFileExclusively hooks ignore the fs receiver and pass only the pathname to
     * the static FileBackend method.
     */
    @MethodHookFor(override=false, method="java/io/Win32FileSystem.createFileExclusively(Ljava/lang/String;)Z", 
    		jre = { 
    		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.WINDOWS })
    public static boolean Win32_createFileExclusively(Tag fsTag, Object fs, String pathname) throws IOException
    {
    	return FileBackend.createFileExclusively(pathname); 
    }
    
    @MethodHookFor(override=false, method="java/io/WinNTFileSystem.createFileExclusively(Ljava/lang/String;)Z", 
    		jre = { 
    		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.WINDOWS })
    public static boolean WinNT_createFileExclusively(Tag fsTag, Object fs, String pathname) throws IOException
    {
    	return FileBackend.createFileExclusively(pathname); 
    }
    
    @MethodHookFor(override=false, method="java/io/UnixFileSystem.createFileExclusively(Ljava/lang/String;)Z", 
    		jre = { 
    		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static boolean Unix_createFileExclusively(Tag fsTag, Object fs, String pathname) throws IOException 
    {	
    	return FileBackend.createFileExclusively(pathname); 
    }
    
    /**
     * Delegates so that the older getFileSystem and the newer DefaultFileSystem hook choose the
     * file-system class by the same rules.
     */
    @MethodHookFor(override=false, method="java/io/FileSystem.getFileSystem()Ljava/io/FileSystem;", 
    		jre = { 
    		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Object FileSystem_getFileSystem(Tag fsTag, Class<?> fileSystemClass)
    {    	
        return DefaultFileSystem_getFileSystem(fsTag, fileSystemClass);
    }
    
    @MethodHookFor(override=false, method="java/io/DefaultFileSystem.getFileSystem()Ljava/io/FileSystem;", 
    		jre = { JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }) 
    public static Object DefaultFileSystem_getFileSystem(Tag fsTag, Class<?> fileSystemClass)
    {
        try
        {
        	// The probes run in order (Unix, then Win32, then WinNT), and the first one that
        	// answers true decides the class.
        	String fsClassName = null;
        	if (FileBackend.isUnixFileSystem())
        		fsClassName = "java.io.UnixFileSystem";
        	else if (FileBackend.isWin32FileSystem())
        		fsClassName = "java.io.Win32FileSystem";
        	else if (FileBackend.isWinNTFileSystem())
        		fsClassName = "java.io.WinNTFileSystem";
        	else
        	{
        		// With no match, the assertion is logged and UnsupportedOperationException is
        		// thrown. The catch below turns that into an Error, like any other failure here.
        		VMLog.__assert(false, "unknown FS");
        		throw new UnsupportedOperationException();
        	}
        	
            // The null loader makes Class.forName use the bootstrap loader. Passing false for
            // initialize defers the class's static initialization to its first real use.
            Class<?> clazz = Class.forName(fsClassName, false, null);
            Constructor<?> constr = clazz.getDeclaredConstructor();
            // These java.io file-system classes are not public, so their no-argument constructor
            // must be made accessible before newInstance.
            constr.setAccessible(true);
            
            Object ret = constr.newInstance();
            VMLog.info(LogCategory.FILE_HANDLE, "Created guest java.io.FileSystem instance=" + ret);
            
            return ret;
        }
        catch (Exception e)
        {
        	VMLog.error(LogCategory.FILE_HANDLE, e);
        	// Every failure, whether reflective or the unknown-file-system case, reaches callers
        	// as an unchecked Error that wraps an IOException. The original exception is only
        	// logged.
        	throw new Error(new IOException("FileSystem error"));
        }
    }
    
    /**
     * Built once when the class is initialized. The descriptor selects the (String, boolean)
     * constructor, so arguments must be given in that order.
     */
    private static final ConstructorAccess CANONICAL_PATH_CONSTRUCTOR = new ConstructorAccess(
    		BuiltInSelfTest.IO, "java/io/CanonicalPath.<init>(Ljava/lang/String;Z)V");
    
    @MethodHookFor(override = false, method = "java/io/Win32FileSystem.getCanonicalPath(Ljava/lang/String;Z)Ljava/io/CanonicalPath;", jre = {
    		JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7 }, os = OSInfo.WINDOWS)
    public static Object Win32FileSystem_getCanonicalPath(Tag tag, Object fs, String slashifiedPath, 
    		boolean useCanonPrefixCache)
    {
    	// The path and flag are handed to the constructor unchanged. The boolean is autoboxed for
    	// the Object array, and the fs receiver is not used.
    	return CANONICAL_PATH_CONSTRUCTOR.newInstance(new Object[] { slashifiedPath, useCanonPrefixCache });
    }
    
    @MethodHookFor(override = false, method = "sun/management/FileSystemImpl.<clinit>()V", jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.WINDOWS })
    public static void sun_fs_init(Tag clinitTag, Class<?> fileSystemImplClass) throws IOException
    {
    	// the original class initializer is skipped
    }
    
    @MethodHookFor(override = false, method = "sun/management/FileSystemImpl.supportsFileSecurity(Ljava/io/File;)Z", jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean supportsFileSecurity(Tag tag, Object fileSystemImpl, File file) throws IOException
    {
    	// This hook and isAccessUserOnly skip the SecurityManager and taint steps used by the File
    	// hooks, and let backend exceptions propagate to the caller.
    	return getBackend(file).supportsFileSecurity();
    }
    
    @MethodHookFor(override = false, method = "sun/management/FileSystemImpl.isAccessUserOnly(Ljava/io/File;)Z", jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isAccessUserOnly(Tag tag, Object fileSystemImpl, File file) throws IOException
    {
    	return getBackend(file).isAccessUserOnly();
    }
    
    @ExitHookFor(override = false, method = "java/io/File.<init>(Ljava/lang/String;I)V", 
    		jre = { 
    			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag fileTag, Object object, String pathname, int prefixLength) 
    {
        // The pathname serves as both the backend input, together with prefixLength, and the taint
        // path of the new File.
        setHandle(fileTag, new FileBackend(pathname, prefixLength), pathname);
    }
    
    /**
     * 
     * 
     * 
     * @param fileTag
     * @param object
     * @param pathname
     * @param dir the parent (given as {@link java.io.File} object)
     */
    @ExitHookFor(override = false, method = "java/io/File.<init>(Ljava/lang/String;Ljava/io/File;)V", 
    		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag fileTag, Object object, String pathname, File dir) 
    {
        // A child inherits taint from its parent. The parent's taint path, or null when dir is
        // null or untainted, is joined with the child name to form the new taint path.
        String pathRef = dir != null ? getPathRefForTaint(dir) : null;
        String fullPath = FileUtils.joinFilePaths(pathRef, pathname); 
        
        // Arguments follow the hooked descriptor (child string first, then the parent File), the
        // reverse order of init(File, String) below.
        setHandle(fileTag, new FileBackend(pathname, getBackend(dir)), fullPath);
    }
    
    @ExitHookFor(override = false, method = "java/io/File.<init>(Ljava/lang/String;)V", 
    		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag fileTag, Object object, String pathname) 
    {
        // The simplest case: the given pathname is both the backend path and the taint path.
        setHandle(fileTag, new FileBackend(pathname), pathname);
    }
    
    @ExitHookFor(override = false, method = "java/io/File.<init>(Ljava/net/URI;)V", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag fileTag, File file, URI uri)
    {
    	// The taint path comes from the URI's own recorded reference, not from the decoded path. A
    	// URI without one leaves the File untainted.
    	String pathRef = URIHandle.getPathRefForTaint(uri);
		// Reads file.getPath(), so it relies on the File constructor having already set the path.
		setHandle(fileTag, new FileBackend(file.getPath()), pathRef);
    }
    
    /**
     * 
     * 
     * @param fileTag
     * @param object
     * @param dir (the parent given as {@link java.io.File} object)
     * @param name
     */
    @ExitHookFor(override = false, method = "java/io/File.<init>(Ljava/io/File;Ljava/lang/String;)V", 
    		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag fileTag, Object object, File dir, String name) 
    {
        // Same inheritance as init(String, File): the parent's taint path is joined with the child
        // name. A null or untainted parent contributes null to joinFilePaths.
        String pathRef = dir != null ? getPathRefForTaint(dir) : null;
        String fullPath = FileUtils.joinFilePaths(pathRef, name);
        
        // The parent's backend, or null for a null dir, is passed so that FileBackend can resolve
        // name against it.
        setHandle(fileTag, new FileBackend(getBackend(dir), name), fullPath);
    }
    
    @ExitHookFor(override = false, method = "java/io/File.<init>(Ljava/lang/String;Ljava/lang/String;)V", 
    		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag fileTag, Object object, String parent, String child) 
    {
        // Both strings come straight from the caller, so the joined path can be used as the taint
        // path without looking up any parent handle.
        String fullPath = FileUtils.joinFilePaths(parent, child);
    	
        setHandle(fileTag, new FileBackend(parent, child), fullPath);
    }
    
    @MethodHookFor(override = false, method = "java/io/File.getCanonicalPath()Ljava/lang/String;", jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getCanonicalPath(Tag fileTag, File file) throws IOException
    {
    	// Unlike the other query hooks, there is no SecurityManager or taint step here; the work
    	// is done entirely by the backend.
    	if (file == null)
    		throw new NullPointerException();
		
		try
		{
			// Re-adds a trailing separator that the input path had. For example, getPath()
			// "C:\tmp\" with backend result "C:\tmp" returns "C:\tmp\".
			return addTrailingSlashToResolvedPathIfRequired(file.getPath(), getBackend(file).getCanonicalPath());
		}
		catch (IOException e)
		{
			// IOExceptions are okay, just rethrow them.
			throw e;
		}
		catch (Throwable e)
		{
			// Any non-IO Throwable, including a NullPointerException from an untagged File,
			// becomes an IOException that carries only the message; the cause is not attached.
			throw new IOException(e.getMessage());
		}
    }
    
    @MethodHookFor(override = false, method = "java/io/File.getCanonicalFile()Ljava/io/File;", jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static File getCanonicalFile(Tag fileTag, File file) throws IOException
    {
    	if (file == null)
    		throw new NullPointerException();
    	
    	try
    	{
    		// Goes through the hooked getCanonicalPath, so the result may end with a separator.
    		String canonicalPath = getCanonicalPath(fileTag, file);
    		// A canonical path that ends in a separator is rebuilt with the two-argument File
    		// constructor, which keeps that separator for the construction hooks.
    		return createNewFileWithTrailingSlashIfRequired(canonicalPath);
    	}
    	catch (IOException e)
    	{
    		throw e;
    	}
    	catch(Throwable e)
    	{
    		throw new IOException(e.getMessage());
    	}
    }
    
    @MethodHookFor(override = false, method = "java/io/File.canRead()Z", 
    		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean canRead(Tag fileTag, File file)
    {
    	// Shared order for the query and mutation hooks below: the null check, then the
    	// SecurityManager check (whose SecurityException propagates because it sits outside the
    	// try), then the taint check, then the backend call.
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager manager = System.getSecurityManager();
        if (manager != null)
        	manager.checkRead(file.getPath());
        
        // The taint path comes from the Tag passed to the hook. The backend lookup below instead
        // goes through TagAccessor.getTag(file).
        String pathRef = getPathRefForTaint(fileTag);
        // When verifyAndApplyAction returns false, the backend is never consulted and the caller
        // simply sees false.
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try
        {
        	return getBackend(file).canRead();
        }
        catch (Throwable e)
        {
        	// Any backend failure, including a missing backend, is reported as "not readable"
        	// instead of an exception.
        	return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.canWrite()Z", 
    		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean canWrite(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager manager = System.getSecurityManager();
        // Write permission is checked here, where canRead checks read; the taint and backend steps
        // are otherwise the same as in canRead.
        if (manager != null)
        	manager.checkWrite(file.getPath());

        String pathRef = getPathRefForTaint(fileTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try
        {
        	return getBackend(file).canWrite();
        }
        catch (Throwable e)
        {
        	return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.exists()Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean exists(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkRead(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
        	// The only query hook that can report its swallowed exception, and it does so only
        	// when DEBUG_BUILD is set.
        	return getBackend(file).exists();
        }
        catch (Throwable e) 
        {
        	if (DEBUG_BUILD)
        		VMLog.warn(e);
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.isDirectory()Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isDirectory(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkRead(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
        	// A denial, a failure and a real non-directory all return false, so callers cannot
        	// tell them apart.
        	return getBackend(file).isDirectory();
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.isFile()Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isFile(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkRead(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
        	// Same pattern as isDirectory: a denial or failure reads as "not a regular file".
        	return getBackend(file).isFile();
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.isHidden()Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isHidden(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkRead(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
        	// A denial or failure reads as "not hidden".
        	return getBackend(file).isHidden();
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.lastModified()J", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long lastModified(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkRead(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        // A denial returns 0, the same value as a real timestamp of 0 or a failed lookup.
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return 0;
        
        try 
        {
        	return getBackend(file).lastModified();
        }
        catch (Throwable e) 
        {
            return 0;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.length()J", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long length(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkRead(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        // A denial or failure returns 0, the same value as an empty file.
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return 0;
        
        try 
        {
        	return getBackend(file).length();
        }
        catch (Throwable e) 
        {
            return 0;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.createNewFile()Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean createNewFile(Tag fileTag, File file) throws IOException
    {
    	// There is no explicit null check here. A null file throws NullPointerException at
    	// file.getPath() when a SecurityManager is set; otherwise the null backend fails inside
    	// the try and becomes an IOException.
    	SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkWrite(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        // Unlike the boolean hooks, a taint denial is reported as IOException("Permission denied")
        // rather than false.
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	throw new IOException("Permission denied");
        
        try 
        {
        	// The backend gets the File's path string as well as being resolved from the File
        	// itself.
        	return getBackend(file).createNewFile(file.getPath());
        }
        catch (IOException e) 
        {
        	throw e;
        }
        catch (Throwable e)
        {
            // Non-IO failures are converted to IOException carrying only the message, matching
            // getCanonicalPath.
            throw new IOException(e.getMessage());
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.delete()Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean delete(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        // Delete permission is checked, not write, for both delete and deleteOnExit.
        if (sm != null)
        	sm.checkDelete(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
        	return getBackend(file).delete();
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.deleteOnExit()V", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void deleteOnExit(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkDelete(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        // A void hook, so a taint denial just returns. The file is then not scheduled for
        // deletion, and nothing tells the caller.
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return;
        
        try 
        {
        	// Backend failures are swallowed completely, with no logging even in debug builds.
        	getBackend(file).deleteOnExit();
        } 
        catch (Throwable e) 
        {
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.list()[Ljava/lang/String;", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String[] list(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkRead(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return new String[0];
        
        try
        {
            return getBackend(file).list();
        }
        catch (Throwable e)
        {
        	return new String[0];
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.mkdir()Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean mkdir(Tag fileTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        // Creating a directory needs write permission on its own path.
        if (sm != null)
        	sm.checkWrite(file.getPath());
        
        String pathRef = getPathRefForTaint(fileTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
            return getBackend(file).mkdir();
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.renameTo(Ljava/io/File;)Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean renameTo(Tag entryTag, File f, File dest)
    {
    	// Both Files must be non-null before any SecurityManager or taint step runs.
    	if ((f == null) || (dest == null))
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        {
        	// Write permission is required on both the source and the destination path.
        	sm.checkWrite(f.getPath());
        	sm.checkWrite(dest.getPath());
        }
        
        // The reference under entryTag is consulted first, then dest's taint reference.
        String pathRef = getPathRefForTaint(entryTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        // The destination's taint path is read from dest's own tag, because the hook's Tag
        // parameter belongs to the call, not to dest.
        String destPathRef = getPathRefForTaint(dest);
        if (destPathRef != null && !pathTraversalBackend.verifyAndApplyAction(destPathRef))
        	return false;
        
        try 
        {
            // The backend renames to the destination's backend, not to its path string.
            return getBackend(f).renameTo(getBackend(dest));
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.setLastModified(J)Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean setLastModified(Tag setLastModifiedTag, File file, long time)
    {
    	if (file == null)
    		throw new NullPointerException();
    	// The range check runs before the SecurityManager check, so a negative time throws
    	// IllegalArgumentException even when access would be denied. Zero is accepted.
    	if (time < 0)
    		throw new IllegalArgumentException("Negative time");
    	
    	SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkWrite(file.getPath());
        
        String pathRef = getPathRefForTaint(setLastModifiedTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
            return getBackend(file).setLastModified(time);
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.setReadOnly()Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean setReadOnly(Tag setReadOnlyTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        // Changing a file's permission bits is treated as a write on its path, here and in
        // setWritable, setReadable and setExecutable.
        if (sm != null)
        	sm.checkWrite(file.getPath());
        
        String pathRef = getPathRefForTaint(setReadOnlyTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
            return getBackend(file).setReadOnly();
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.setWritable(ZZ)Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean setWritable(Tag setWritableTag, File file, boolean writable, boolean ownerOnly)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkWrite(file.getPath());
        
        String pathRef = getPathRefForTaint(setWritableTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
            // Both flags go to the backend unchanged; ownerOnly is not interpreted here.
            return getBackend(file).setWritable(writable, ownerOnly);
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.setReadable(ZZ)Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean setReadable(Tag setReadableTag, File file, boolean readable, boolean ownerOnly)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) 
        	sm.checkWrite(file.getPath());
        
        String pathRef = getPathRefForTaint(setReadableTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
            // Making a file readable still needs write permission, because the file's attributes
            // are being changed.
            return getBackend(file).setReadable(readable, ownerOnly);
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.setExecutable(ZZ)Z", 
    		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
    		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean setExecutable(Tag setExecutableTag, File file, boolean executable, boolean ownerOnly)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkWrite(file.getPath());
        
    	String pathRef = getPathRefForTaint(setExecutableTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try 
        {
            // Same flow as setReadable, with executable and ownerOnly passed through.
            return getBackend(file).setExecutable(executable, ownerOnly);
        }
        catch (Throwable e) 
        {
            return false;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.canExecute()Z", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean canExecute(Tag canExecTag, File file)
    {
    	if (file == null)
    		throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        	sm.checkExec(file.getPath());
        
        String pathRef = getPathRefForTaint(canExecTag);
        if (pathRef != null && !pathTraversalBackend.verifyAndApplyAction(pathRef))
        	return false;
        
        try
        {
        	return getBackend(file).canExecute();
        }
        catch (Throwable e)
        {
        	return false;
        }
    }
    
    /**
     * Lists the file system roots, using the Unix variant on a Unix file system and the
     * Windows drive letters otherwise. An empty array is returned on failure.
     * 
     * @param fileTag
     * @param fileClass
     * @return
     */
    @MethodHookFor(override = false, method = "java/io/File.listRoots()[Ljava/io/File;", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static File[] listRoots(Tag fileTag, Class<?> fileClass)
    {
    	// The Unix probe alone decides the branch, so any file system not reported as Unix takes
    	// the drive-letter path.
    	File[] result = null;
    	
        try
        {
	        if (FileBackend.isUnixFileSystem())
	        	result = listRootsUnix();
	        else
	        	result = listRootsWindows();
        }
        catch (Throwable e)
        {
        	// Any failure, including a SecurityException from listRootsUnix, is turned into an
        	// empty array, which then cannot be told apart from having no roots.
        	result = new File[0];
        }

        return result;
    }
    
    /**
     * 
     * 
     * @return a list of {@link java.io.File} objects
     */
    private static File[] listRootsUnix()
    {
        // Read access to the separator path is required before the roots are listed, so a denial
        // aborts the whole listing.
        SecurityManager manager = System.getSecurityManager();
        if (manager != null)
        	manager.checkRead(File.separator);
        
        String[] roots = FileBackend.listRoots();
        File[] ret = new File[roots.length];
        // Each root becomes a File through the single-argument constructor, so its init hook
        // records the root string as that File's taint path.
        for (int i = 0; i < roots.length; i++)
        	ret[i] = new File(roots[i]);
        
        return ret;
    }
    
    
    /**
     * 
     * 
     * @return a list of Windows {@link java.io.File} objects
     */
    private static File[] listRootsWindows()
    {
        int count = 0;
        // Bit i of the mask stands for drive letter 'A' + i. For example, mask 0x0C (bits 2 and 3)
        // means drives C and D.
        int mask = FileBackend.listRootsWindows();
        
        char slash = File.separatorChar;
        // drop the drive letters the caller may not read
        for (int i = 0; i < 26; i++)
        {
        	// Bits the caller may not read are cleared, and the rest are counted. With mask 0x0C
        	// and D denied, the mask becomes 0x04 and count becomes 1. Bits above 25 are never
        	// examined.
        	if (((mask >> i) & 1) != 0)
        	{
        		if (!access(("" + (char) ('A' + i) + ':' + slash)))
        			mask &= ~(1 << i);
        		else
        			count++;
        	}
        }
        
        // The array is sized from the count of the first pass, so the second pass over the cleaned
        // mask fills it exactly. In the example above, the result is [C:\].
        File[] ret = new File[count];
        int j = 0;
        for (int i = 0; i < 26; i++)
        {
        	if ((mask >> i & 1) != 0)
        		ret[j++] = new File(("" + (char) ('A' + i) + ':' + slash));
        }
        
        return ret;
    }

    /**
     * Returns true when no SecurityManager is installed. Only a SecurityException from checkRead
     * counts as "no access"; any other exception propagates.
     */
    private static boolean access(String name)
    {
		try
		{
			SecurityManager sm = System.getSecurityManager();
			if (sm != null)
				sm.checkRead(name);
		}
		catch (SecurityException e)
		{
			return false;

		}
		return true;
	}
    
    @MethodHookFor(override = false, method = "java/io/File.getTotalSpace()J", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getTotalSpace(Tag fileTag, File file)
    {
    	if (file == null)
            throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        {
        	// The space hooks need the "getFileSystemAttributes" runtime permission as well as
        	// read access on the path, and both are checked before the taint step.
        	sm.checkPermission(new RuntimePermission("getFileSystemAttributes"));
        	sm.checkRead(file.getPath());
        }
        
        String path = getPathRefForTaint(fileTag);
        if(path != null && (!pathTraversalBackend.verifyAndApplyAction(path)))
        	return 0;
        
        try
        {
            // A denial, a failure and a genuinely zero size all return 0.
            return getBackend(file).getTotalSpace();
        }
        catch (Throwable e)
        {
            return 0;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.getFreeSpace()J", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getFreeSpace(Tag fileTag, File file)
    {
    	if (file == null)
            throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        {
            // Same two permission checks as getTotalSpace, in the same order.
            sm.checkPermission(new RuntimePermission("getFileSystemAttributes"));
            sm.checkRead(file.getPath());
        }
        
        String path = getPathRefForTaint(fileTag);
        if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
        	return 0;
        
        try
        {
            return getBackend(file).getFreeSpace();
        }
        catch (Throwable e)
        {
            return 0;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.getUsableSpace()J", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getUsableSpace(Tag fileTag, File file)
    {
    	if (file == null)
            throw new NullPointerException();
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        {
            // Same checks again; a denial or failure reports 0 usable bytes.
            sm.checkPermission(new RuntimePermission("getFileSystemAttributes"));
            sm.checkRead(file.getPath());
        }
        
        String path = getPathRefForTaint(fileTag);
        if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
        	return 0;
        
        try
        {
            return getBackend(file).getUsableSpace();
        }
        catch (Throwable e)
        {
            return 0;
        }
    }
    
    @MethodHookFor(override = false, method = "java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;)Ljava/io/File;", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static File createTempFile(Tag tempFileTag, Class<?> fileClazz, String prefix, String suffix) 
    	throws IOException
    {
        // Passing a null directory makes the full method fall back to the java.io.tmpdir property.
        return createTempFile(tempFileTag, fileClazz, prefix, suffix, null);
    }
    
    @MethodHookFor(override = false, method = "java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;", 
	jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, 
	os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static File createTempFile(Tag tempFileTag, Class<?> fileClazz, String prefix, String suffix, File directory) 
    	throws IOException 
    {
        // The argument checks come first. A null prefix throws NullPointerException, a prefix such
        // as "ab" (length 2) throws IllegalArgumentException, and a null suffix becomes ".tmp".
        if (prefix == null)
            throw new NullPointerException();
        if (prefix.length() < 3)
            throw new IllegalArgumentException("Prefix string too short");
        if (suffix == null)
            suffix = ".tmp";
        
        File tmpdir = null;
        if (directory != null) {
        	tmpdir = directory;
        } else {
            // The property is read through SystemHooks with a null default. If it is unset, the
            // File constructor below gets null and throws NullPointerException outside the try.
            String tmpDir = SystemHooks.getPropertyUnsafe("java.io.tmpdir", null);            
            tmpdir = new File(tmpDir);
        }
        
        try
        {
            SecurityManager sm = System.getSecurityManager();
            File f;
            do 
            {
                Object o = null;
                // Each pass asks the backend for a new candidate name built from prefix, suffix
                // and the directory's backend.
                f = new File(FileBackend.generateTempFile(prefix, suffix, 
                		getBackend(tmpdir)));
            } 
            while (!checkAndCreate(f, sm));
            
            return f;
        }
        catch (SecurityException e)
        {
        	// SecurityException and IOException reach the caller unchanged; only other Throwables
        	// are converted, keeping just the message.
        	throw e;
        }
        catch (IOException e)
		{
        	throw e;
		}
        catch (Throwable e)
        {
        	throw new IOException(e.getMessage());
        }

    }
    
    private final static boolean checkAndCreate(File f, SecurityManager sm) 
    	throws IOException 
    {
        String pathToFile = f.getPath();
        
        if (sm != null) 
        {
            try 
            {
                // An AccessControlException is replaced by a SecurityException with a generic
                // message. Other SecurityException types from checkWrite propagate as they are.
                sm.checkWrite(pathToFile);
            } 
            catch (AccessControlException x) 
            {
                throw new SecurityException("Unable to create temporary file");
            }
        }
        // False means the candidate already exists, which sends createTempFile round its loop for
        // a new name.
        return FileBackend.createFileExclusively(pathToFile);
    }
    
}
