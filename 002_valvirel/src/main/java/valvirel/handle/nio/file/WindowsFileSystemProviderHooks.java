package valvirel.handle.nio.file;

import com.sun.nio.file.ExtendedOpenOption;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.FilePermission;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.LinkPermission;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.ProviderMismatchException;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.nio.file.spi.FileTypeDetector;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.io.RandomAccessFileHandle;
import valvirel.handle.lang.SystemHooks;
import valvirel.handle.nio.channels.AsynchronousFileChannelHooks;
import valvirel.handle.nio.channels.ExecutorServiceGuestAccessorImpl;
import valvirel.handle.nio.channels.FileChannelHooks;
import valvirel.host.io.RandomAccessFileBackend;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.channels.FileChannelBackend;
import valvirel.host.nio.file.AttributeViewBackend;
import valvirel.host.nio.file.HostNioFileUtils;
import valvirel.host.nio.file.WindowsFileSystemProviderBackend;

import sun.nio.fs.AbstractFileSystemProvider;

/**
 * Holds only static hooks and helpers, so its state is the two static fields plus the lazily
 * created reflective handles further down.
 */
@Inaccessible
public final class WindowsFileSystemProviderHooks {
	/**
	 * Attached once, when the class initializes, and shared by every hook, so every host operation
	 * in this class runs through this one backend.
	 */
	private static final WindowsFileSystemProviderBackend attachedBackend = WindowsFileSystemProviderBackend.attachToDefault();
	/**
	 * Written only by instantiateFileSystemProvider; while it is null, getDefaultDirectory falls
	 * back to the user.dir property.
	 */
	private static String defaultDirectory;

	/**
	 * Gives this class two JDK internals: AbstractFileSystemProvider.split, and direct writes to
	 * FileDescriptor's int fd field.
	 */
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		/**
		 * setAttribute depends on the result holding the view at index 0 and the attribute name at
		 * index 1.
		 */
		static String[] split(String attribute) {
			return AbstractFileSystemProvider.split(attribute);
		}

		/**
		 * Writes the backend's descriptor number straight into a fresh FileDescriptor, so the
		 * guest channel carries the same number the host channel uses.
		 */
		static FileDescriptor newFileDescriptor(int fdValue) {
			FileDescriptor fd = new FileDescriptor();
			fd.fd = fdValue;
			return fd;
		}
	}

	// opens the file through a RandomAccessFile backend, following the option handling of WindowsChannelFactory
	static FileChannel openLegacyValvirelFileChannel(Path path, Set<OpenOption> optionSet, FileAttribute... initialFileAttributes) throws IOException {
		// Initial attributes are checked before any file is touched. A null entry gives
		// NullPointerException, and any name other than "acl:acl" gives
		// UnsupportedOperationException, so a bad attribute never leaves a created file behind.
		for (FileAttribute<?> attr: initialFileAttributes) {
			if (attr == null) {
				throw new NullPointerException();
			}
			if (!attr.name().equals("acl:acl")) {
				throw new UnsupportedOperationException("'" + attr.name() +
						"' not supported as initial attribute");
			}
		}
		// Looked up from the path exactly as given, not resolved against the default directory; it
		// is used for the existence probe and the symbolic link test.
		final FileEntitySecurityWrapper fileWrapper = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(path);
		// Each flag starts false and the option loop only ever sets flags to true, so the order of
		// options in the set does not matter.
		boolean readAccessRequired = false;
		boolean writeAccessRequired = false;
		boolean append = false;
		boolean truncateExisting = false;
		boolean create = false;
		boolean createNew = false;
		boolean deleteOnClose = false;
		boolean sync = false;
		boolean dsync = false;
		boolean sparse = false;
		// Starts at 1; any of the three NOSHARE options below sets it to 0.
		int shareFlag = 1;
		boolean noFollowLinks = false;
		boolean openReparsePoint = false;
		// Each recognised option sets one flag. A StandardOpenOption or ExtendedOpenOption value
		// without a case here reaches its default branch and throws UnsupportedOperationException.
		for (OpenOption option : optionSet) {
			if (option instanceof StandardOpenOption) {
				switch ((StandardOpenOption) option) {
				case READ:
					readAccessRequired = true;
					continue;
				case WRITE:
					writeAccessRequired = true;
					continue;
				case APPEND:
					append = true;
					continue;
				case TRUNCATE_EXISTING:
					truncateExisting = true;
					continue;
				case CREATE:
					create = true;
					continue;
				case CREATE_NEW:
					createNew = true;
					continue;
				case DELETE_ON_CLOSE:
					deleteOnClose = true;
					continue;
				// SPARSE is accepted and sets nothing, so it neither fails nor changes the access
				// mode.
				case SPARSE:
					continue;
				case SYNC:
					sync = true;
					continue;
				case DSYNC:
					dsync = true;
					continue;
				default:
					throw new UnsupportedOperationException();
				}
			} else if (option instanceof ExtendedOpenOption) {
				switch ((ExtendedOpenOption) option) {
				case NOSHARE_DELETE:
					shareFlag = 0;
					continue;
				case NOSHARE_READ:
					shareFlag = 0;
					continue;
				case NOSHARE_WRITE:
					shareFlag = 0;
					continue;
				default:
					throw new UnsupportedOperationException();
				}
			} else if (option == LinkOption.NOFOLLOW_LINKS) {
				// Compared by identity against the LinkOption constant.
				noFollowLinks = true;
				continue;
			} else if (isOpenReparsePointOption(option)) {
				// Identity match against the JDK's own OPEN_REPARSE_POINT object, read through
				// reflection.
				openReparsePoint = true;
			} else {
				// Options that none of the tests above match end up here: null gives
				// NullPointerException, and anything else gives UnsupportedOperationException
				// naming the option.
				if (option == null) {
					throw new NullPointerException();
				}
				throw new UnsupportedOperationException(option + " not supported");
			}
		}
		// When neither READ nor WRITE is given, APPEND implies write and anything else implies
		// read. For example, {CREATE} becomes a read open, and the read-only step below then
		// clears create.
		if (!readAccessRequired && !writeAccessRequired) {
			if (append) {
				writeAccessRequired = true;
			} else {
				readAccessRequired = true;
			}
		}
		// These conflict checks run after the default access is chosen, so {APPEND} alone passes
		// (write only), while {READ, APPEND} fails.
		if (readAccessRequired && append) {
			throw new IllegalArgumentException("READ + APPEND not allowed");
		}
		if (append && truncateExisting) {
			throw new IllegalArgumentException("APPEND + TRUNCATE_EXISTING not allowed");
		}
		// A pure read open drops every create and truncate flag. For example, {READ, CREATE_NEW}
		// on an existing file neither probes for existence nor throws FileAlreadyExistsException.
		if (readAccessRequired && (writeAccessRequired == false)) {// readonly File open
			createNew = false;
			truncateExisting = false;
			create = false;
		}
		// Links are not followed when createNew is false and NOFOLLOW_LINKS or DELETE_ON_CLOSE is
		// present. Because the second clause requires one of those two, {OPEN_REPARSE_POINT} alone
		// leaves followLinks true.
		boolean followLinks = true;
		if (!createNew && (noFollowLinks || openReparsePoint || deleteOnClose) && (noFollowLinks || deleteOnClose)) {
			followLinks = false;
		}
		// Determined only when createNew or truncateExisting is set; otherwise it stays false,
		// which also keeps the truncate step below from running.
		boolean exists = false;
		// The probe view is always opened with NOFOLLOW_LINKS, so it reads the entry at the path
		// itself rather than whatever a link points to.
		String[] fileOptionNames = GuestNioFileUtils.toFileOptionNames(new LinkOption[] { LinkOption.NOFOLLOW_LINKS });
		final AttributeViewBackend fileAttributeView = attachedBackend.getFileAttributeViewByGuestClass(
				fileWrapper,
				BasicFileAttributeView.class, fileOptionNames);
		// Any IOException from readAttributes is taken to mean the file does not exist.
		if (createNew || truncateExisting) {
			try {
				fileAttributeView.readAttributes();
				exists = true;
			} catch (IOException ignored) {
			}
			// CREATE_NEW on an existing path fails here, before the security checks and before
			// anything is opened.
			if (exists && createNew) {
				throw new FileAlreadyExistsException(path.toString());
			}
		}
		// check permissions
		SecurityManager securityManager = System.getSecurityManager();
		// The checks use the unresolved path string and come after the existence probe, so
		// FileAlreadyExistsException can be thrown before a SecurityException would be.
		if (securityManager != null) {
			if (readAccessRequired) {
				securityManager.checkRead(path.toString());
			}
			if (writeAccessRequired) {
				securityManager.checkWrite(path.toString());
			}
			if (deleteOnClose) {
				securityManager.checkDelete(path.toString());
			}
		}
		// RandomAccessFile mode built from the access flags
		String mode = (readAccessRequired ? "r" : "") +
				((writeAccessRequired || append || create || createNew || truncateExisting) ? "w" : "") +
				(sync ? "s" : (dsync ? "d" : ""));
		// The mode above is "r" for read, "w" when any writing or creating flag is set, then "s"
		// for SYNC or else "d" for DSYNC, with SYNC taking precedence. For example, {READ, WRITE,
		// SYNC, DSYNC} gives "rws", and an empty set gives "r". The placeholder RandomAccessFile
		// made here is attached to the host file by createAttachRAF and later handed to the
		// channel.
		final RandomAccessFile raf = RandomAccessFileHandle.createDummyRandomAccessFile();
		RandomAccessFileBackend rafBackend = RandomAccessFileHandle.createAttachRAF(raf, path.toFile(), mode);
		// This test runs after the host file is already open, so the backend is closed before
		// throwing to avoid leaving the handle open.
		if (HostNioFileUtils.isSymbolicLink(fileWrapper) && (followLinks == false)) {
			// avoid unclosed stream
			rafBackend.close();
			throw new IOException("File is symbolic link");
		}
		// From here on, any IOException or RuntimeException from setting attributes, truncating or
		// opening the channel closes rafBackend and rethrows the original exception.
		FileChannelBackend randomFileChannelBackend;
		try {
		// Initial attributes are applied only on CREATE_NEW. With CREATE alone they are still
		// validated at the top but are never set.
		if (createNew && initialFileAttributes.length != 0) {
			for (FileAttribute<?> attr: initialFileAttributes) {
				Files.setAttribute(path, attr.name(), attr.value());
			}
		}
		// Truncation happens only when the probe found the file and it is a regular file, so a
		// directory is never set to length 0.
		if (exists && truncateExisting) {
			if (Files.isRegularFile(path)) {
				rafBackend.setLength(0);
			}
		}
		// APPEND and DELETE_ON_CLOSE are passed to the backend channel here; they are not part of
		// the RandomAccessFile mode string.
		randomFileChannelBackend = rafBackend.openRandomChannel(append, deleteOnClose);
		} catch (IOException | RuntimeException e) {
			// avoid unclosed stream
			rafBackend.close();
			throw e;
		}
		// The guest-side descriptor is built from the backend channel's number, so both sides
		// refer to the same value.
		final FileDescriptor fd = PrivilegedAccessor.newFileDescriptor(randomFileChannelBackend.getFdValue());
		// open file for random access
		return FileChannelHooks.newFileChannelImpl(randomFileChannelBackend,
				fd,
				path.toString(), readAccessRequired, writeAccessRequired, append, raf);
	}

	/**
	 * Reflective handle on WindowsChannelFactory's static OPEN_REPARSE_POINT option; it is read
	 * with a null receiver because the field is static.
	 */
	private static final FieldAccess<OpenOption> OPEN_REPARSE_POINT_FIELD = new FieldAccess<OpenOption>(
			BuiltInSelfTest.REFLECTION,
			"sun/nio/fs/WindowsChannelFactory.OPEN_REPARSE_POINT");

	/**
	 * Reads the field on every call and compares by identity, so only the JDK's own instance
	 * matches.
	 */
	private static boolean isOpenReparsePointOption(OpenOption option) {
		return option == OPEN_REPARSE_POINT_FIELD.getObject(null);
	}

	/**
	 * Reflective handle used once, in instantiateFileSystemProvider, to read the default directory
	 * of the provider's file system.
	 */
	private static final MethodAccess<String> DEFAULT_DIRECTORY_METHOD = new MethodAccess<String>(
			BuiltInSelfTest.REFLECTION,
			"sun.nio.fs.WindowsFileSystem.defaultDirectory()Ljava/lang/String;");

	/**
	 * Loads the class by name, calls its no-argument constructor even when it is private, and then
	 * records the provider file system's default directory into defaultDirectory as a side effect.
	 * Any failure along the way is wrapped in AssertionError.
	 */
	private static FileSystemProvider instantiateFileSystemProvider(final String className) {
		Class<?> c;
		try {
			c = Class.forName(className);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		final Constructor<?> ctor;
		try {
			ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			FileSystemProvider p = (FileSystemProvider) ctor.newInstance();
			defaultDirectory = (String) DEFAULT_DIRECTORY_METHOD.invoke(WindowsFileSystemHooks.getDefault(p));
			return p;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void checkUri(URI uri) {
		if (!uri.getScheme().equalsIgnoreCase("file")) {
			throw new IllegalArgumentException("URI does not match this provider");
		}
		if (uri.getAuthority() != null) {
			throw new IllegalArgumentException("Authority component present");
		}
		if (uri.getPath() == null) {
			throw new IllegalArgumentException("Path component is undefined");
		}
		if (!uri.getPath().equals("/")) {
			throw new IllegalArgumentException("Path component should be '/'");
		}
		if (uri.getQuery() != null) {
			throw new IllegalArgumentException("Query component present");
		}
		if (uri.getFragment() != null) {
			throw new IllegalArgumentException("Fragment component present");
		}
	}

	// Java 7, 8 version
	@SuppressWarnings("rawtypes")
	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.checkAccess(Ljava/nio/file/Path;[Ljava/nio/file/AccessMode;)V", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static void checkAccess(Tag tag, FileSystemProvider fileSystemProvider, Path path,
			AccessMode... fileAccessModes)
					throws IOException {
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			if (fileAccessModes.length == 0) {
				securityManager.checkRead(path.toString());
			} else {
				for (AccessMode access : fileAccessModes) {
					switch (access) {
					case READ:// r
						securityManager.checkRead(path.toString());
						break;
					case WRITE:// w
						securityManager.checkWrite(path.toString());
						break;
					case EXECUTE:// x
						securityManager.checkExec(path.toString());
						break;
					default:
						throw new AssertionError("Should not get here");
					}
				}
			}
		}
		// The security checks above use the path string as given, while the host lookup uses the
		// resolved path. For example, "a.txt" is checked as "a.txt" but looked up as the default
		// directory joined with "a.txt".
		FileEntitySecurityWrapper hostPath = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path));
		String[] hostAccessModes = GuestNioFileUtils.toAccessModeNames(fileAccessModes);
		attachedBackend.checkAccess(hostPath, hostAccessModes);
	}

	/**
	 * Under a security manager, the source needs read access and the target needs write access.
	 * The source's attributes are read only to decide whether LinkPermission "symbolic" is also
	 * required. Because following links reads the link's target, that extra permission can only be
	 * demanded when NOFOLLOW_LINKS is present.
	 */
	@SuppressWarnings("rawtypes")
	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.copy(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)V", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static void copy(Tag tag, FileSystemProvider fsProvider, Path source, Path target,
			CopyOption... copyOptions)//
					throws IOException {
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkRead(source.toString());
			securityManager.checkWrite(target.toString());
			boolean followSymbolicLinks = true;
			for (CopyOption copyOption : copyOptions) {
				// Only the presence of NOFOLLOW_LINKS matters for this check, but every copy
				// option, including this one, is still passed to the backend below.
				if (copyOption == LinkOption.NOFOLLOW_LINKS) {// stop with first occurrence
					followSymbolicLinks = false;
					break;
				}
			}
			BasicFileAttributes basicFileAttributes;
			if (followSymbolicLinks) {
				basicFileAttributes = fsProvider.getFileAttributeView(source, BasicFileAttributeView.class)
						.readAttributes();
			} else {
				basicFileAttributes = fsProvider
						.getFileAttributeView(source, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
						.readAttributes();
			}
			if (basicFileAttributes.isSymbolicLink()) {
				securityManager.checkPermission(new LinkPermission("symbolic"));
			}
		}
		// Both paths are resolved against the default directory before lookup, and the options
		// travel to the backend as names.
		FileEntitySecurityWrapper hostSrcFile = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(source));
		FileEntitySecurityWrapper hostTargetFile = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(target));
		String[] hostCopyOptions = GuestNioFileUtils.toFileOptionNames(copyOptions);
		attachedBackend.copy(hostSrcFile, hostTargetFile, hostCopyOptions);
	}

	/**
	 * The URI string goes straight to the backend, without checkUri, and the returned wrapper
	 * becomes a WindowsPath on the provider's default file system.
	 */
	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.getPath(Ljava/net/URI;)Ljava/nio/file/Path;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static Path getPath(Tag tag, FileSystemProvider p, URI uri) {
		FileEntitySecurityWrapper wrappedPath = attachedBackend.getPath(uri.toString());
		return WindowsFileSystemHooks.newWindowsPath(WindowsFileSystemHooks.getDefault(p), wrappedPath);
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.createDirectory(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)V", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static void createDirectory(Tag tag, FileSystemProvider fileSystemProvider, Path path,
			FileAttribute... initialFileAttributes) throws IOException {
		// Only write access to the directory path is checked; initial attributes are converted to
		// host form and applied by the backend.
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkWrite(path.toString());
		}
		FileEntitySecurityWrapper hostPath = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path));
		attachedBackend.createDirectory(hostPath, GuestNioFileUtils.fileAttributesToHost(initialFileAttributes));
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.createLink(Ljava/nio/file/Path;Ljava/nio/file/Path;)V", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static void createLink(Tag tag, FileSystemProvider unusedNewProvider, Path link, Path existing)
			throws IOException {
		// Creating a hard link needs LinkPermission "hard" plus write access to both the new link
		// and the existing file.
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkPermission(new LinkPermission("hard"));
			securityManager.checkWrite(link.toString());
			securityManager.checkWrite(existing.toString());
		}
		attachedBackend.createLink(
				WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(link)),
				WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(existing)));
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.createSymbolicLink(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)V", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static void createSymbolicLink(Tag tag, FileSystemProvider provider, Path link, Path target,
			FileAttribute<?>... initialFileAttributes)//
					throws IOException {
		// Only the link path is write-checked. The link and target are looked up as given, not
		// resolved, and the default directory is passed to the backend as a separate wrapper.
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkPermission(new LinkPermission("symbolic"));
			securityManager.checkWrite(link.toString());
		}
		attachedBackend.createSymbolicLink(
				WindowsFileSystemHooks.lookupHostPathSecurityWrapper(link),
				WindowsFileSystemHooks.lookupHostPathSecurityWrapper(target),
				WindowsFileSystemHooks.lookupHostPathSecurityWrapper(getDefaultDirectory()),
				GuestNioFileUtils.fileAttributesToHost(initialFileAttributes));
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/AbstractFileSystemProvider.delete(Ljava/nio/file/Path;)V", jre = {
			JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void delete(Tag tag, FileSystemProvider fsProvider, Path fileParameter) throws IOException {
		 // fsProvider not used
		SecurityManager securityManager = System.getSecurityManager();
		// Although this hook also applies on Linux and Solaris, the path is resolved with this
		// class's default directory.
		if (securityManager != null) {
			securityManager.checkDelete(fileParameter.toString());
		}
		FileEntitySecurityWrapper hostFileParameter = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(fileParameter));
		attachedBackend.delete(hostFileParameter);
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/AbstractFileSystemProvider.deleteIfExists(Ljava/nio/file/Path;)Z", jre = {
			JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean deleteIfExists(Tag tag, FileSystemProvider instance, Path path) throws IOException {
		SecurityManager securityManager = System.getSecurityManager();
		// Returns the backend's answer unchanged; the delete check applies whether or not the file
		// exists.
		if (securityManager != null) {
			securityManager.checkDelete(path.toString());
		}
		FileEntitySecurityWrapper hostPath = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path));
		return attachedBackend.deleteIfExists(hostPath);
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static FileAttributeView getFileAttributeView(Tag tag, FileSystemProvider fsProvider, Path guestPath,
			Class viewClass, LinkOption... options) {
		// A class that is not a FileAttributeView returns null before any lookup. This hook makes
		// no security check and does not resolve the path.
		if (!FileAttributeView.class.isAssignableFrom(viewClass)) {
			return null;
		}
		final FileEntitySecurityWrapper hostPath = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(guestPath);
		final String[] hostOptionNames = GuestNioFileUtils.toFileOptionNames(options);
		final AttributeViewBackend fileAttributeViewBackend = attachedBackend.getFileAttributeViewByGuestClass(hostPath,
				viewClass, hostOptionNames);
		// The backend view is wrapped into a guest view of the requested class.
		return (FileAttributeView) WindowsAttributeViewHooks.newAttributeView(fileAttributeViewBackend, viewClass);
	}

	/*
	 * (non-Javadoc)
	 * @see java.nio.file.spi.FileSystemProvider#getFileStore(java.nio.file.Path)
	 */
	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.getFileStore(Ljava/nio/file/Path;)Ljava/nio/file/FileStore;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static FileStore getFileStore(Tag tag, FileSystemProvider fileSystemProvider, Path path)
			throws IOException {
		// Reading a file store needs RuntimePermission "getFileStoreAttributes" in addition to
		// read access to the path.
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkPermission(new RuntimePermission("getFileStoreAttributes"));
			securityManager.checkRead(path.toString());
		}
		FileEntitySecurityWrapper hostPath = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path));
		return WindowsFileStoreHooks.newFileStore(attachedBackend.getFileStore(hostPath));
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.getFileSystem(Ljava/net/URI;)Ljava/nio/file/FileSystem;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static FileSystem getFileSystem(Tag tag, FileSystemProvider instance, URI uri) {
		// Returns the provider's single default file system; any other URI fails in checkUri with
		// IllegalArgumentException.
		checkUri(uri);
		return WindowsFileSystemHooks.getDefault(instance);
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.create()Ljava/nio/file/spi/FileSystemProvider;", jre = {
			JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static FileSystemProvider create(Tag tag, Class<?> providerClass) {
		// The providerClass argument is ignored; this always builds
		// sun.nio.fs.WindowsFileSystemProvider, which also sets defaultDirectory.
		return instantiateFileSystemProvider("sun.nio.fs.WindowsFileSystemProvider");
	}

	/**
	 * Path.resolve returns an absolute argument unchanged and appends a relative one. With a
	 * default of C:\work, "a\b.txt" becomes C:\work\a\b.txt, while "D:\x" stays as it is.
	 */
	static Path resolveWithDefaultDirectory(Path path) {
		return getDefaultDirectory().resolve(path);
	}

	static Path getDefaultDirectory() {
		// Read on every call, so the user.dir fallback applies only until create has stored the
		// provider's directory.
		return defaultDirectory == null ? Paths.get(SystemHooks.getPropertyUnsafe("user.dir", null)) : Paths
				.get(defaultDirectory);
	}

	/**
	 * Runs nothing in place of the native dispatcher's ID setup.
	 */
	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsNativeDispatcher.initIDs()V", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static void initIDs(Tag tag, Class<?> WindowsNativeDispatcherClass) {
		// no-op
	}

	/**
	 * The detector's construction does nothing; content type probing goes to the backend in
	 * probeContentType below.
	 */
	@MethodHookFor(override = false, method = "sun/nio/fs/RegistryFileTypeDetector.<init>()V", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static void setup(Tag tag, Object originalInstance) {
		// no-op
	}

	/**
	 * No security check is made; the file is resolved against the default directory before lookup.
	 */
	@MethodHookFor(override = false, method = "sun/nio/fs/RegistryFileTypeDetector.implProbeContentType(Ljava/nio/file/Path;)Ljava/lang/String;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static String probeContentType(Tag tag, FileTypeDetector unused, Path file) throws IOException {
		// just defers to attachedBackend.probeContentType()
		FileEntitySecurityWrapper hostFile = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(file));
		return attachedBackend.probeContentType(hostFile);
	}

	/**
	 * Reflective handles for the attribute name sets and owner constants, each created on the
	 * first request for its view and then reused.
	 */
	private static FieldAccess<Set<String>> basicAttributeNamesField;
	private static FieldAccess<Set<String>> dosAttributeNamesField;
	private static FieldAccess<String> windowsAclFileAttributeViewOwnerNameField;
	private static FieldAccess<String> fileOwnerAttributeViewImplOwnerNameField;

	/**
	 * "acl" and "owner" each return a new one-element set holding the JDK's owner-name constant.
	 * "basic" and "dos" return the set read from the JDK's own static field. Any other view,
	 * including "user", returns null.
	 */
	private static Set<String> getAttributeNameSet(String view) {
		HashSet<String> names = new HashSet<String>();
		switch (view) {
			case "acl":
				if (windowsAclFileAttributeViewOwnerNameField == null) {
					windowsAclFileAttributeViewOwnerNameField = new FieldAccess<String>(BuiltInSelfTest.IO,
							"sun/nio/fs/WindowsAclFileAttributeView.OWNER_NAME");
				}
				names.add(windowsAclFileAttributeViewOwnerNameField.getString(null));
				return names;
			case "owner":
				if (fileOwnerAttributeViewImplOwnerNameField == null) {
					fileOwnerAttributeViewImplOwnerNameField = new FieldAccess<String>(BuiltInSelfTest.IO,
							"sun/nio/fs/FileOwnerAttributeViewImpl.OWNER_NAME");
				}
				names.add(fileOwnerAttributeViewImplOwnerNameField.getString(null));
				return names;
			case "basic":
				if (basicAttributeNamesField == null) {
					basicAttributeNamesField = new FieldAccess<Set<String>>(BuiltInSelfTest.IO,
							"sun/nio/fs/WindowsFileAttributeViews$Basic.basicAttributeNames");
				}
				return (Set<String>) basicAttributeNamesField.getObject(null);
			case "dos":
				if (dosAttributeNamesField == null) {
					dosAttributeNamesField = new FieldAccess<Set<String>>(BuiltInSelfTest.IO,
							"sun/nio/fs/WindowsFileAttributeViews$Dos.dosAttributeNames");
				}
				return (Set<String>) dosAttributeNamesField.getObject(null);
			// A null result makes setAttribute throw UnsupportedOperationException unless the view
			// is "user".
			default:
				return (Set<String>) null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.nio.file.spi.FileSystemProvider#isHidden(java.nio.file.Path)
	 */
	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.isHidden(Ljava/nio/file/Path;)Z", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static boolean isHidden(Tag tag, FileSystemProvider fileSystemProvider, Path path)
			throws IOException {
		// No security check is made; the hidden flag comes from the backend for the resolved path.
		FileEntitySecurityWrapper hostPath = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path));
		return attachedBackend.isHidden(hostPath);
	}

	/*
	 * (non-Javadoc)
	 * @see java.nio.file.spi.FileSystemProvider#isSameFile(java.nio.file.Path, java.nio.file.Path)
	 */
	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.isSameFile(Ljava/nio/file/Path;Ljava/nio/file/Path;)Z", jre = {
			JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static boolean isSameFile(Tag tag, FileSystemProvider fileSystemProvider, Path path0, Path path1)
			throws IOException {
		// Paths with identical strings return true immediately, with no security check or host
		// lookup. "a.txt" and ".\a.txt" differ as strings, so that pair goes through the checks
		// and on to the backend.
		String parm0File = path0.toString();
		String parm1File = path1.toString();
		if (parm0File.equals(parm1File)) {
			return true;
		}

		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkRead(parm0File);
			securityManager.checkRead(parm1File);
		}
		return attachedBackend.isSameFile(
				WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path0)),
				WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path1)));
	}

	/*
	 * (non-Javadoc)
	 * @see java.nio.file.spi.FileSystemProvider#move(java.nio.file.Path, java.nio.file.Path, java.nio.file.CopyOption[])
	 */
	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.move(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)V", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static void move(Tag tag, FileSystemProvider fileSystemProvider, Path source, Path target,
			CopyOption... copyOptions) throws IOException {
		// Both source and target need write access, since the move removes the source.
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkWrite(source.toString());
			securityManager.checkWrite(target.toString());
		}
		FileEntitySecurityWrapper hostSource = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(source));
		FileEntitySecurityWrapper hostTarget = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(target));
		attachedBackend.move(hostSource, hostTarget, GuestNioFileUtils.toFileOptionNames(copyOptions));
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.readSymbolicLink(Ljava/nio/file/Path;)Ljava/nio/file/Path;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static Path readSymbolicLink(Tag tag, FileSystemProvider fsProvider, Path link) throws IOException {
		// Only FilePermission "readlink" is checked. The link is looked up unresolved, and the
		// default directory goes to the backend separately.
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkPermission(new FilePermission(link.toString(), "readlink"));
		}
		FileEntitySecurityWrapper linkMount = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(link);
		FileEntitySecurityWrapper resolvedLink = attachedBackend.readSymbolicLink(linkMount,
				WindowsFileSystemHooks.lookupHostPathSecurityWrapper(getDefaultDirectory()));
		// The resolved target returned by the backend becomes a WindowsPath on the provider's
		// default file system.
		return WindowsFileSystemHooks.newWindowsPath(WindowsFileSystemHooks.getDefault(fsProvider), resolvedLink);
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.newAsynchronousFileChannel(Ljava/nio/file/Path;Ljava/util/Set;Ljava/util/concurrent/ExecutorService;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/AsynchronousFileChannel;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static AsynchronousFileChannel newAsynchronousFileChannel(Tag tag, FileSystemProvider fileSystemProvider,
			Path path,
			Set<OpenOption> setOpenOptions, ExecutorService executor, FileAttribute... fileAttributes)
					throws IOException {
		// Only security checks happen in this method; the options themselves are validated by the
		// backend.
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			// Stays true only while no READ or WRITE has been seen. {WRITE, DELETE_ON_CLOSE}
			// yields checkWrite and checkDelete with no read check, while {APPEND} yields a single
			// read check.
			boolean read = true;
			String file = path.toString();
			for (OpenOption option : setOpenOptions) {
				if (option == StandardOpenOption.READ) {
					read = false;
					securityManager.checkRead(file);
					continue;
				}
				if (option == StandardOpenOption.WRITE) {
					read = false;
					securityManager.checkWrite(file);
					continue;
				}
				if (option == StandardOpenOption.DELETE_ON_CLOSE) {
					securityManager.checkDelete(file);
				}
			}

			// neither READ nor WRITE given: opened for reading by default
			if (read) {
				securityManager.checkRead(file);
			}
		}
		// The guest executor is wrapped in an accessor so the backend can run work through it, and
		// the host channel is wrapped back into a guest AsynchronousFileChannel.
		return AsynchronousFileChannelHooks.newAsynchronousFileChannel(
				attachedBackend.newAsynchronousFileChannel(
						WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path)),
						GuestNioFileUtils.toFileOptionNames(setOpenOptions),
						ExecutorServiceGuestAccessorImpl.getGuestAccessor(executor),
						GuestNioFileUtils.fileAttributesToHost(fileAttributes)));
	}

	/*default*/static boolean instanceofWindowsPath(Path path) {
		// Tests against the JDK's WindowsPath class through reflection, since that class is not
		// public.
		return WINDOWS_PATH.isInstanceOf(path);
	}

	/**
	 * Reflective handle on sun.nio.fs.WindowsPath, used only by instanceofWindowsPath.
	 */
	private static final ObjectAccess WINDOWS_PATH = new ObjectAccess(BuiltInSelfTest.REFLECTION,
			"sun.nio.fs.WindowsPath");

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.newByteChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/SeekableByteChannel;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static SeekableByteChannel newByteChannel(Tag tag, FileSystemProvider provider,
			Path path, Set<OpenOption> options, FileAttribute... initialFileAttributes)//
					throws IOException {
		// Null gives NullPointerException and a non-WindowsPath gives ProviderMismatchException;
		// after that, the option checks and security checks happen in
		// openLegacyValvirelFileChannel.
		if (path == null) {
			throw new NullPointerException();
		}
		if (!instanceofWindowsPath(path)) {
			throw new ProviderMismatchException();
		}
		return openLegacyValvirelFileChannel(path, options, initialFileAttributes);
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.newDirectoryStream(Ljava/nio/file/Path;Ljava/nio/file/DirectoryStream$Filter;)Ljava/nio/file/DirectoryStream;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static DirectoryStream<Path> newDirectoryStream(Tag tag, FileSystemProvider fileSystemProvider, Path dir,
			DirectoryStream.Filter<Path> filter) throws IOException {
		// The read check uses WindowsPathHooks.toString with the directory's own tag. It runs
		// before the null-filter test, so a SecurityException takes precedence over
		// NullPointerException.
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkRead(WindowsPathHooks.toString(TagAccessor.getTag(dir), dir));
		}
		if (filter == null) {
			throw new NullPointerException();
		}
		// The directory is looked up unresolved. The default directory, the guest file system and
		// the filter all go to the backend.
		FileEntitySecurityWrapper hostDir = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(dir);
		FileEntitySecurityWrapper hostDefaultDirectory = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(getDefaultDirectory());
		return WindowsDirectoryStreamHooks.newDirectoryStream(attachedBackend.newDirectoryStreamWithFilter(hostDir,
				hostDefaultDirectory, dir.getFileSystem(), filter));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.newFileChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/FileChannel;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static FileChannel newFileChannel(Tag tag, FileSystemProvider provider, Path path,
			Set<OpenOption> options, FileAttribute... initialFileAttributes)//
					throws IOException {
		// Null gives NullPointerException here; the checks inside openLegacyValvirelFileChannel
		// apply after that.
		if (path == null) {
			throw new NullPointerException();
		}
		// Same validation as newByteChannel. Both hooks return the channel built by
		// openLegacyValvirelFileChannel.
		if (!instanceofWindowsPath(path)) {
			throw new ProviderMismatchException();
		}
		return openLegacyValvirelFileChannel(path, options, initialFileAttributes);
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileSystemProvider.newFileSystem(Ljava/net/URI;Ljava/util/Map;)Ljava/nio/file/FileSystem;", jre = {
	JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = OSInfo.WINDOWS)
	public static FileSystem newFileSystem(Tag tag, FileSystemProvider instance, URI uri, Map<String, ?> map) {
		// Never returns. A valid URI gives FileSystemAlreadyExistsException, and an invalid one
		// gives IllegalArgumentException from checkUri.
		checkUri(uri);
		throw new FileSystemAlreadyExistsException();
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/AbstractFileSystemProvider.setAttribute(Ljava/nio/file/Path;Ljava/lang/String;Ljava/lang/Object;[Ljava/nio/file/LinkOption;)V", jre = {
			JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void setAttribute(Tag tag, FileSystemProvider fileSystemProvider, Path path, String attribute,
			Object value, LinkOption... options) throws IOException {
		// An empty attribute, or an empty view part, gives IllegalArgumentException.
		String[] s = PrivilegedAccessor.split(attribute);
		if (attribute.isEmpty() || s[0].length() == 0) {
			throw new IllegalArgumentException(attribute);
		}
		String view = s[0];
		String name = s[1];
		// The view and name are checked before the security check, so an unknown name throws
		// before any SecurityException would. For example, "posix:permissions" gives
		// UnsupportedOperationException because no set exists for "posix", and "user:anything" is
		// accepted without a name check.
		Set<String> names = getAttributeNameSet(view);
		if (!view.equals("user")) { // user defined attributes are
			if (names == null) { // always accepted
				throw new UnsupportedOperationException("View '" + view + "' not available");
			}
			if (!names.contains(name)) {
				throw new IllegalArgumentException("'" + view + ":" + name + "' not recognized");
			}
		}
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkWrite(path.toString());
		}
		// The path is looked up unresolved, and the value is converted to its host form using the
		// full attribute string.
		attachedBackend.setAttribute(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(path),
				attribute, GuestNioFileUtils.toAttributeValueStruct(attribute, value),
				GuestNioFileUtils.toFileOptionNames(options));
	}

	@MethodHookFor(override = false, method = "sun/nio/fs/AbstractFileSystemProvider.readAttributes(Ljava/nio/file/Path;Ljava/lang/String;[Ljava/nio/file/LinkOption;)Ljava/util/Map;", jre = {
			JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static Map<String, Object> readAttributes(Tag tag, FileSystemProvider fileSystemProvider, Path path,
			String attributes, LinkOption... options)
					throws IOException {
		// Only a read check is made here. The attribute string is not parsed locally; it goes
		// whole to the backend, and the returned structs are converted back into a name-to-value
		// map.
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkRead(path.toString());
		}
		FileEntitySecurityWrapper hostPath = WindowsFileSystemHooks
				.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path));
		String[] hostOptionNames = GuestNioFileUtils.toFileOptionNames(options);
		return GuestNioFileUtils.fromAttributeValueStructs(attachedBackend.readAttributes(hostPath,
				attributes, hostOptionNames));
	}
}
