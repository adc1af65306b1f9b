/*
 * Wraps a host java.io.File and routes each file operation through a FileEntitySecurityWrapper
 * built from the file's absolute path at construction. Every constructor assigns hostFile first
 * and then derives securityWrapper from it. Instance methods check the wrapper first. On denial
 * they return the neutral result java.io.File gives on failure (false, 0 or null) or throw
 * IOException; otherwise they delegate to the host file. Static state captured once at class load
 * holds the JDK's internal file-system object, taken from File.fs, and flags naming its class.
 * Reflective accessors for internal JDK methods are built lazily on first use and cached in static
 * fields.
 */
package valvirel.host.io;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.RuleType;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.jaf.FileEntitySecurityWrapper;

@Inaccessible
public class FileBackend {
	/**
	 * Lazily built accessor for the non-public File(String,int) constructor, which takes a path
	 * and a precomputed prefix length; created by the first constructor call that needs it,
	 * without locking.
	 */
	private static ConstructorAccess<File> file_string_int;
	/**
	 * Lazily built accessor for the non-public File(String,File) constructor, where the File
	 * argument is the parent.
	 */
	private static ConstructorAccess<File> file_string_file;
	
	private final File hostFile;
	/**
	 * Set in every constructor after hostFile and checked by most instance methods before they
	 * touch the host file; null only when hostFile is null.
	 */
	private final FileEntitySecurityWrapper<File> securityWrapper;

	private static final boolean IS_UNIX_FILE_SYSTEM;
	private static final boolean IS_WIN32_FILE_SYSTEM;
	private static final boolean IS_WINNT_FILE_SYSTEM;
	
	/**
	 * The JDK's internal file-system object read from the static File.fs field; receiver for the
	 * resolve and createFileExclusively accessors.
	 */
	private static final Object fs;
	private static final String fsClassName;
	
	private static MethodAccess<String> resolveAccess;
	private static MethodAccess<String> createFileExclusivelyAccess;
	
	/**
	 * Instance returned by the management FileSystem open() call, fetched once on first use by
	 * supportsFileSecurity or isAccessUserOnly.
	 */
	private static Object sunManagementFS;
	
	private static final String SUN_MANAGEMENT_FS_CLASS_STRING;
	private static final MethodAccess SUN_MANAGEMENT_FS_OPEN;
	private static final MethodAccess<Boolean> SUN_MANAGEMENT_FS_SUPPORTS_FILE_SECURITY;
	private static final MethodAccess<Boolean> SUN_MANAGEMENT_FS_IS_ACCESS_USER_ONLY;
	
	private static MethodAccess listRootsWindowsAccess;
	
	static {
		// If reflection on File.fs fails, getFileSystem throws InternalError and class
		// initialization fails, so every later use of this class fails too.
		fs = getFileSystem();
		fsClassName = fs.getClass().getName();
		
		IS_UNIX_FILE_SYSTEM = "java.io.UnixFileSystem".equals(fsClassName);
		IS_WIN32_FILE_SYSTEM = "java.io.Win32FileSystem".equals(fsClassName);
		IS_WINNT_FILE_SYSTEM = "java.io.WinNTFileSystem".equals(fsClassName);

		// The management FileSystem class lives under a different internal name depending on the
		// host Java version; each accessor below appends a method name and descriptor to it, e.g.
		// open() returning an instance of that same class.
		SUN_MANAGEMENT_FS_CLASS_STRING = JREInfo.getHostInfo().isJava8Minus() ? "sun/management/FileSystem" : "jdk/internal/agent/FileSystem";
		
		SUN_MANAGEMENT_FS_OPEN = new MethodAccess(SUN_MANAGEMENT_FS_CLASS_STRING + ".open()L" + SUN_MANAGEMENT_FS_CLASS_STRING + ";");
		SUN_MANAGEMENT_FS_SUPPORTS_FILE_SECURITY = new MethodAccess<Boolean>(SUN_MANAGEMENT_FS_CLASS_STRING + ".supportsFileSecurity(Ljava/io/File;)Z");
		SUN_MANAGEMENT_FS_IS_ACCESS_USER_ONLY = new MethodAccess<Boolean>(SUN_MANAGEMENT_FS_CLASS_STRING + ".isAccessUserOnly(Ljava/io/File;)Z");
	}
	
	public FileBackend(String osPath, int prefixLength) {
		if (file_string_int == null) {
			file_string_int = new ConstructorAccess<File>(BuiltInSelfTest.IO, "java/io/File.<init>(Ljava/lang/String;I)V"); 
		}
		
		this.hostFile = file_string_int.newInstance(osPath, prefixLength);
		// Must follow the hostFile assignment, since the wrapper is derived from that field.
		this.securityWrapper = getAbsoluteHostFileSecurityWrapper();
	}
	
	public FileBackend(String pathname, FileBackend parent) {
		if (file_string_file == null) {
			file_string_file = new ConstructorAccess<File>(BuiltInSelfTest.IO, "java/io/File.<init>(Ljava/lang/String;Ljava/io/File;)V"); 
		}
		
		// A null parent becomes a null File argument, which the File(String,File) constructor
		// accepts.
		this.hostFile = file_string_file.newInstance(pathname, parent == null ? null : parent.hostFile);
		this.securityWrapper = getAbsoluteHostFileSecurityWrapper();
	}
	
	public FileBackend(String pathname) {
		this.hostFile = new File(pathname);
		this.securityWrapper = getAbsoluteHostFileSecurityWrapper();
	}

	public FileBackend(String parent, String child) {
		this.hostFile = new File(parent, child);
		this.securityWrapper = getAbsoluteHostFileSecurityWrapper();
	}
	
	public FileBackend(FileBackend parent, String child) {
		this.hostFile = new File(parent == null ? null : parent.hostFile, child);
		this.securityWrapper = getAbsoluteHostFileSecurityWrapper();
	}
	
	File getHostFile() {
		return hostFile;
	}

	private static Object getFileSystem() {
		try {
			Field field = File.class.getDeclaredField("fs");
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception exc) {
			VMLog.__assert(false, exc);
			
			throw new InternalError("File system error");
		}
	}
	
	public static boolean isUnixFileSystem() {
		return IS_UNIX_FILE_SYSTEM;
	}

	public static boolean isWin32FileSystem() {
		return IS_WIN32_FILE_SYSTEM;
	}
	
	public static boolean isWinNTFileSystem() {
		return IS_WINNT_FILE_SYSTEM;
	}
	
	public static String pathSeparator() {
		return File.pathSeparator;
	}
	
	/**
	 * Returns one slot per host root; a root that fails the read check keeps a null slot, so the
	 * array has the same length as File.listRoots but callers must skip nulls.
	 */
	public static String[] listRoots() {
		File[] roots = File.listRoots();
		
		String[] sorroots = new String[roots.length];
		
		for (int i = 0; i < roots.length; i++) {
			FileBackend fb = new FileBackend(roots[i].getPath());
			
			if (fb.securityWrapper.canRead()) {
				sorroots[i] = fb.hostFile.getAbsolutePath();
			}
		}
		
		return sorroots;
	}
	
	public boolean canRead() {
		if (!securityWrapper.canRead()) {
			return false;
		}
		
		return hostFile.canRead();
	}
	
	public boolean canWrite() {
		// Writing here also requires read permission, while delete and mkdir check only write.
		if (!(securityWrapper.canRead() && securityWrapper.canWrite())) {
			return false;
		}
		
		return hostFile.canWrite();
	}
	
	public boolean delete() {
		if (!securityWrapper.canWrite()) {
			return false;
		}
		
		return hostFile.delete();
	}
	
	public void deleteOnExit() {
		if (!securityWrapper.canWrite()) {
			return;
		}
		
		hostFile.deleteOnExit();
	}
	
	public boolean exists() {
		if (!securityWrapper.canRead()) {
			return false;
		}
		
		return hostFile.exists();
	}
	
	public String getCanonicalPath() throws IOException {
		String canPath = hostFile.getCanonicalPath();
		
		FileBackend fb = new FileBackend(canPath);
		
		// The check runs against the canonical path rather than hostFile, so a path that resolves
		// through links or '..' into a denied location is refused; a non-absolute result skips the
		// check.
		if (fb.hostFile.isAbsolute() && !fb.securityWrapper.canRead()) {
			throw new IOException("Permission denied");
		}
		
		return canPath;
	}
	
	public long getUsableSpace() {
		// Denial yields 0 here and in the other size and time getters, matching what java.io.File
		// reports when such a value is unavailable.
		if (!securityWrapper.canRead()) {
			return 0;
		}
		
		return hostFile.getUsableSpace();
	}
	
	public long getTotalSpace() {
		if (!securityWrapper.canRead()) {
			return 0;
		}
		
		return hostFile.getTotalSpace();
	}
	
	public long getFreeSpace() {
		if (!securityWrapper.canRead()) {
			return 0;
		}
		
		return hostFile.getFreeSpace();
	}
	
	public boolean isDirectory() {
		if (!securityWrapper.canRead()) {
			return false;
		}
		
		return hostFile.isDirectory();
	}

	public boolean isFile() {
		if (!securityWrapper.canRead()) {
			return false;
		}
		
		return hostFile.isFile();
	}
	
	public boolean isHidden() {
		if (!securityWrapper.canRead()) {
			return false;
		}
		
		return hostFile.isHidden();
	}
	
	public long lastModified() {
		if (!securityWrapper.canRead()) {
			return 0;
		}
		
		return hostFile.lastModified();
	}
	
	public boolean setLastModified(long time) {
		if (!(securityWrapper.canRead() && securityWrapper.canWrite())) {
			return false;
		}
		
		return hostFile.setLastModified(time);
	}

	public boolean setReadOnly() {
		if (!(securityWrapper.canRead() && securityWrapper.canWrite())) {
			return false;
		}

		return hostFile.setReadOnly();
	}
	
	public boolean setReadable(boolean readable, boolean ownerOnly) {
		if (!(securityWrapper.canRead() && securityWrapper.canWrite())) {
			return false;
		}
		
		return hostFile.setReadable(readable, ownerOnly);
	}
	
	public boolean setWritable(boolean writable, boolean ownerOnly) {
		if (!(securityWrapper.canRead() && securityWrapper.canWrite())) {
			return false;
		}
		
		return hostFile.setWritable(writable, ownerOnly);
	}
	
	public long length() {
		if (!securityWrapper.canRead()) {
			return 0;
		}
		
		return hostFile.length();
	}
	
	public String[] list() {
		// Null on denial matches what File.list returns on an I/O error.
		if (!securityWrapper.canRead()) {
			return null;
		}
		
		return hostFile.list();
	}
	
	public boolean mkdir() {
		if (!securityWrapper.canWrite()) {
			return false;
		}
		
		return hostFile.mkdir();
	}
	
	public boolean createNewFile(String pathname) throws IOException {
		// Denial throws IOException rather than returning false, the way File.createNewFile
		// reports I/O failures.
		if (!securityWrapper.canWrite()) {
			throw new IOException("Permission denied");
		}
		
		return hostFile.createNewFile();
	}

	public boolean renameTo(FileBackend dest) {
		// The source must be readable and writable and the destination writable; read permission
		// on the destination is not required.
		if (!(securityWrapper.canWrite() && securityWrapper.canRead() && dest.securityWrapper.canWrite())) {
			return false;
		}
		
		return hostFile.renameTo(dest.hostFile);
	}
	
	public boolean setExecutable(boolean executable, boolean ownerOnly) {
		if (!(securityWrapper.canRead() && securityWrapper.canWrite())) {
			return false;
		}
		
		// Directories skip the exec rule; any other path also needs isAllowedFileExec from the
		// wrapper.
		if (!(hostFile.isDirectory() || securityWrapper.isAllowedFileExec())) {
			return false;
		}
		
		return hostFile.setExecutable(executable, ownerOnly);
	}
	
	public boolean canExecute() {
		if (!securityWrapper.canRead()) {
			return false;
		}
		
		if (!(hostFile.isDirectory() || securityWrapper.isAllowedFileExec())) {
			return false;
		}
		
		return hostFile.canExecute();
	}
	
	public static String generateTempFile(String prefix, String suffix, FileBackend directory) throws IOException {
		// Checks write on the target directory, then only generates a name inside it through the
		// JDK helper; nothing in this method creates the file.
		if (!directory.securityWrapper.canWrite()) {
			throw new IOException("Permission denied");
		}
		
		File file = PrivilegedAccessor.generateTempFile(prefix, suffix, directory.hostFile);
		
		return file.getPath();
	}
	
	/**
	 * The wrapper receives the original File plus its absolute path string, so relative paths are
	 * judged by where they resolve against the working directory; a FILE_EXEC legacy interceptor
	 * is added when that path is absolute.
	 */
	private FileEntitySecurityWrapper<File> getAbsoluteHostFileSecurityWrapper() {
		if (hostFile == null) {
			return null;
		}
		
		File absFile = hostFile.getAbsoluteFile();
		
		FileEntitySecurityWrapper<File> fesw = new FileEntitySecurityWrapper<File>(hostFile, absFile.getPath());
		
		if (absFile.isAbsolute()) {
			fesw.addLegacyInterceptor(RuleType.FILE_EXEC);
		}
		
		return fesw;
	}
	
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		private static File generateTempFile(String prefix, String suffix, File directory) throws IOException {
			// Delegates to the JDK's package-private File.TempDirectory helper, which returns a
			// File with a generated name in directory.
			return File.TempDirectory.generateFile(prefix, suffix, directory);
		}
	}
	
	private static void initResolveAccess() {
		if (resolveAccess == null) {
			// On Windows hosts the method may live on WinNTFileSystem or Win32FileSystem, so the
			// latter is tried when the former is not supported.
			if (isWinNTFileSystem()) {
				resolveAccess = new MethodAccess<String>(BuiltInSelfTest.IO, "java/io/WinNTFileSystem.resolve(Ljava/io/File;)Ljava/lang/String;");
				
				if (!resolveAccess.isSupported()) {
					resolveAccess = new MethodAccess<String>(BuiltInSelfTest.IO, "java/io/Win32FileSystem.resolve(Ljava/io/File;)Ljava/lang/String;");
				}
			} else {
				// Other hosts use fs's own class in internal form, e.g. java.io.UnixFileSystem
				// becomes java/io/UnixFileSystem.resolve(...).
				resolveAccess = new MethodAccess<String>(BuiltInSelfTest.IO, fsClassName.replace('.', '/') + ".resolve(Ljava/io/File;)Ljava/lang/String;");
			}
		}
	}
	
	public String resolve() throws IOException {
		initResolveAccess();
		
		String res = resolveAccess.invoke(fs, hostFile);
		
		// Non-Unix hosts also check read access on the resolved string and throw if it is denied;
		// on Unix the result is returned unchecked.
		if (!isUnixFileSystem()) {
			if (!new FileEntitySecurityWrapper<File>(new File(res), res).canRead()) {
				throw new IOException("Access denied.");
			}
		}
		
		return res;
	}
	
	private static void initCreateFileExclusivelyAccess() {
		if (createFileExclusivelyAccess == null) {
			if (isWinNTFileSystem()) {
				createFileExclusivelyAccess = new MethodAccess<String>(BuiltInSelfTest.IO, "java/io/WinNTFileSystem.createFileExclusively(Ljava/lang/String;)Z");
				
				if (!createFileExclusivelyAccess.isSupported()) {
					createFileExclusivelyAccess = new MethodAccess<String>(BuiltInSelfTest.IO, "java/io/Win32FileSystem.createFileExclusively(Ljava/lang/String;)Z");
				}
			} else {
				createFileExclusivelyAccess = new MethodAccess<String>(BuiltInSelfTest.IO, fsClassName.replace('.', '/') + ".createFileExclusively(Ljava/lang/String;)Z");
			}
		}
	}
	
	public static boolean createFileExclusively(String pathname) throws IOException {
		initCreateFileExclusivelyAccess();
		
		// The permission check uses a temporary FileBackend for pathname, but creation goes
		// straight to fs with the raw string.
		FileBackend file = new FileBackend(pathname);
		
		if (!file.securityWrapper.canWrite()) {
			throw new IOException("Access denied.");
		}
		
		return createFileExclusivelyAccess.invokeBoolean(fs, pathname);
	}
	
	private static void initSunManagementFileSystem() {
		if (sunManagementFS == null) {
			sunManagementFS = SUN_MANAGEMENT_FS_OPEN.invokeStatic();
		}
	}
	
	public boolean supportsFileSecurity() throws IOException {
		// The management file system is opened before the read check, so it is fetched even when
		// access is then denied.
		initSunManagementFileSystem();
		
		if (!securityWrapper.canRead()) {
			throw new IOException("Access denied.");
		}
		
		return SUN_MANAGEMENT_FS_SUPPORTS_FILE_SECURITY.invokeBoolean(sunManagementFS, hostFile);
	}
	
	public boolean isAccessUserOnly() throws IOException {
		initSunManagementFileSystem();
		
		if (!securityWrapper.canRead()) {
			throw new IOException("Access denied.");
		}
		
		return SUN_MANAGEMENT_FS_IS_ACCESS_USER_ONLY.invokeBoolean(sunManagementFS, hostFile);
	}
	
	private static void initListRootsWindowsAccess() {
		if (listRootsWindowsAccess == null) {
			listRootsWindowsAccess = new MethodAccess<File>(BuiltInSelfTest.IO, "java/io/WinNTFileSystem.listRoots0()I");
			
			if (!listRootsWindowsAccess.isSupported()) {
				listRootsWindowsAccess = new MethodAccess<File>(BuiltInSelfTest.IO, "java/io/Win32FileSystem.listRoots0()I");
			}
		}
	}
	
	public static int listRootsWindows() {
		initListRootsWindowsAccess();
		
		// listRoots0 is static, hence the null receiver; its int result is passed back without any
		// security check.
		return listRootsWindowsAccess.invokeInt(null);
	}
}
