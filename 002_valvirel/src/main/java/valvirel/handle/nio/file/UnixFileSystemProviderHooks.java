/*
 * Intercepts methods of the JDK's internal Unix file system provider classes (sun.nio.fs) and
 * sends each operation to one shared UnixFileSystemProviderBackend. Each hook is a static method
 * marked @MethodHookFor, and it receives a Tag plus the receiver before the original arguments.
 * Most hooks follow the same path. They repeat the SecurityManager checks, resolve the guest Path
 * against the default directory, look up a FileEntitySecurityWrapper through UnixFileSystemHooks,
 * and turn options and attributes into host form with GuestNioFileUtils. They then call the
 * backend and wrap its result in a guest object. The UnixFileSystem constructor hook records the
 * default directory, and the backend, that directory and lazily created reflective accessors are
 * state shared by every hook.
 */
package valvirel.handle.nio.file;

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
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.spi.FileSystemProvider;
import java.nio.file.spi.FileTypeDetector;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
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
import valvirel.host.nio.file.UnixFileSystemProviderBackend;

import sun.nio.fs.AbstractFileSystemProvider;

import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.config.BuiltInSelfTest.REFLECTION;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.AIX;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;

/**
 * Holds only static state and static methods. newByteChannel and newFileChannel share
 * openLegacyValvirelFileChannel, and every path-based hook depends on getDefaultDirectory.
 */
@Inaccessible
public final class UnixFileSystemProviderHooks {
	
	/**
	 * Created while the class initializes. If attachToDefault throws, the class fails to
	 * initialize and no hook in it can run.
	 */
	private static final UnixFileSystemProviderBackend attachedBackend = UnixFileSystemProviderBackend.attachToDefault();
	
	/**
	 * Opens a FileChannel in several steps. It first validates the initial attributes and decodes
	 * the open options into flags. It then applies the option rules, checks whether the file
	 * exists, runs the permission and symbolic-link checks, and builds a RandomAccessFile mode
	 * string. Finally it attaches a backend RAF, applies the attributes, truncates or seeks, and
	 * wraps the backend channel. If any step after the RAF is created fails, the RAF is closed and
	 * the error is rethrown.
	 */
	static FileChannel openLegacyValvirelFileChannel(Path path, Set<OpenOption> options, FileAttribute... attrs) throws IOException {
		// All initial attributes are checked before any option is decoded, so an unsupported
		// attribute name throws UnsupportedOperationException even when the options are also
		// invalid.
		for (FileAttribute<?> attr : attrs) {

			String n = attr.name();
			if (!(n.equals("posix:permissions") || n.equals("unix:permissions")))
				throw new UnsupportedOperationException("'" + n + "' not supported as initial attribute");
		}
		
		// Looked up once from the path as given. The same wrapper feeds both the attribute view
		// used for the existence check and the symbolic-link check further down.
		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(path);

		boolean flagRead = false;
		boolean flagWrite = false;
		boolean flagAppend = false;
		boolean flagTruncateExisting = false;
		boolean flagCreate = false;
		boolean flagCreateNew = false;
		boolean flagDeleteOnClose = false;
		boolean flagSync = false;
		boolean flagDSync = false;

		// After collecting the options, these combinations are rejected:
		// (a) READ && APPEND
		// (b) APPEND && TRUNCATE_EXISTING

		boolean flagNoFollowLinks = false;

		// Each option only sets a flag. SPARSE is accepted but sets nothing. NOFOLLOW_LINKS is the
		// only option accepted that is not a StandardOpenOption. Duplicate options have no extra
		// effect because they set the same flag again.
		for (OpenOption option : options) {

			if (option instanceof StandardOpenOption) {
				switch ((StandardOpenOption) option) {
				case READ:
					flagRead = true;
					break;
				case WRITE:
					flagWrite = true;
					break;
				case APPEND:
					flagAppend = true;
					break;
				case TRUNCATE_EXISTING:
					flagTruncateExisting = true;
					break;
				case CREATE_NEW:
					flagCreateNew = true;
					break;
				case CREATE:
					flagCreate = true;
					break;
				case DELETE_ON_CLOSE:
					flagDeleteOnClose = true;
					break;
				case SPARSE:
					// ignore
					break;
				case SYNC:
					flagSync = true;
					break;
				case DSYNC:
					flagDSync = true;
					break;
				default:
					throw new UnsupportedOperationException();
				}
			} else if (option == LinkOption.NOFOLLOW_LINKS) {
				flagNoFollowLinks = true;
			} else {
				// A null option reaches this branch because instanceof is false for null and null
				// is not NOFOLLOW_LINKS. It therefore gets a NullPointerException rather than
				// UnsupportedOperationException.
				if (option == null)
					throw new NullPointerException();
				throw new UnsupportedOperationException(option + " not supported");
			}

		}
		// These checks run on the raw flags, before APPEND is turned into WRITE. So {READ, APPEND}
		// is rejected even though the result would be a writable channel.
		if (flagRead && flagAppend)
			throw new IllegalArgumentException("READ + APPEND not allowed");
		if (flagAppend && flagTruncateExisting)
			throw new IllegalArgumentException("APPEND + TRUNCATE_EXISTING not allowed");

		// APPEND implies WRITE. That makes a later security checkWrite and the "w" in the mode
		// string apply to append-only opens.
		if (flagAppend) {
			flagWrite = true;
		}
		// With no access option, the channel opens for reading. For example, {CREATE} alone sets
		// flagRead here, and the read-only block below then clears flagCreate, so a missing file
		// is not created.
		if (!(flagRead || flagWrite || flagAppend)) {
			flagRead = true;
		}
		// Read-only access ignores the create and truncate options
		if (flagRead && !flagWrite) {
			flagCreateNew = false;
			flagTruncateExisting = false;
			flagCreate = false;
		}

		// (c) Check
		// NOFOLLOW_LINKS+DELETE_ON_CLOSE+CREATE_NEW
		boolean followLinks = true;

		// CREATE_NEW keeps links followed. Otherwise NOFOLLOW_LINKS or DELETE_ON_CLOSE turns link
		// following off. When O_NOFOLLOW is unavailable and DELETE_ON_CLOSE is set, the file's own
		// attributes are read first and a symbolic link is refused.
		if (!flagCreateNew) {
			if (flagNoFollowLinks || flagDeleteOnClose) {
				if (flagDeleteOnClose && !supportsNoFollowLinks()) {

					// followLinks is false, so the attributes describe the link itself. flagCreate
					// is passed as ignoreNotFound, so a missing file returns null only when CREATE
					// is set; otherwise ENOENT becomes an IOException.
					PosixFileAttributes fileAttrs = getFileAttributes(path, false, flagCreate);

					if (fileAttrs != null && fileAttrs.isSymbolicLink()) {
						throw new IOException("DELETE_ON_CLOSE specified and file is a symbolic link");
					}
				}
				followLinks = false;
			}
		}

		// set when the file already exists
		boolean replace = false;

		// This array always holds NOFOLLOW_LINKS, whatever the caller passed. The view below
		// therefore describes the entry at the path itself.
		LinkOption[] followLinksOption = new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
		String[] followLinksOptionNames = GuestNioFileUtils.toFileOptionNames(followLinksOption);

		// The view is obtained for every open, but only its readAttributes call below uses it, as
		// an existence probe.
		AttributeViewBackend viewBackend = attachedBackend.getFileAttributeViewByGuestClass(hostPathSecurityWrapper, BasicFileAttributeView.class, followLinksOptionNames);

		// Existence is checked only when CREATE_NEW or TRUNCATE_EXISTING needs it. A successful
		// read means the file exists, and any IOException is treated as absence. An existing file
		// with CREATE_NEW fails here, before any permission check or open.
		if ((flagCreateNew) || (flagTruncateExisting)) {
			// Existence check via the backend attribute view
			try {
				viewBackend.readAttributes();
				replace = true;
			}
			catch (IOException e) {
				replace = false;
			}

			if (replace && flagCreateNew) {
				throw new FileAlreadyExistsException(path.toString());
			}
		}

		// Permission checks
		final SecurityManager security = System.getSecurityManager();
		// The checks follow the normalized flags. An APPEND-only open therefore triggers
		// checkWrite, and an open with no access option triggers checkRead.
		if (security != null) {
			if (flagRead) {
				security.checkRead(path.toString());
			}
			if (flagWrite) {
				security.checkWrite(path.toString());
			}
			if (flagDeleteOnClose) {
				security.checkDelete(path.toString());
			}
		}

		/*
		 * If file is a sym link the open is blocked when links must not be followed.
		 */
		if (HostNioFileUtils.isSymbolicLink(hostPathSecurityWrapper) && !followLinks) {
			throw new IOException("Too many levels of symbolic links (NOFOLLOW_LINKS specified)");
		}

		// Builds the mode from the normalized flags. For example, {READ} gives "r", {WRITE,
		// CREATE} gives "w", {READ, WRITE, SYNC} gives "rws" and {APPEND, DSYNC} gives "wd". SYNC
		// takes precedence over DSYNC. Create and truncate flags add "w" only when the open is not
		// read-only, since they were cleared for read-only opens.
		String makeRandomAccessFileMode = (flagRead ? "r" : "") +
		                                   (flagWrite || flagAppend || flagCreate || flagCreateNew || flagTruncateExisting ? "w" : "") +
				                           (flagSync ? "s" : flagDSync ? "d" : "");

		// Dummy RAF that the backend gets attached to
		RandomAccessFile dummyDelegateRaf = RandomAccessFileHandle.createDummyRandomAccessFile();

		// The backend RAF is attached to the placeholder RandomAccessFile made just above. That
		// same placeholder is later handed to the guest FileChannel.
		RandomAccessFileBackend raf = RandomAccessFileHandle.createAttachRAF(dummyDelegateRaf, path.toFile(), makeRandomAccessFileMode);
		// Everything that can fail after the backend RAF exists sits inside this try, so the catch
		// below can close it.
		try {
			// apply the initial attributes to a newly created file
			if (flagCreateNew) {
				// Initial attributes are applied only for CREATE_NEW, where the file is known to
				// be new. With plain CREATE they are validated at the top but never applied.
				for (FileAttribute<?> attr : attrs) {
					Files.setAttribute(path, attr.name(), attr.value());
				}
			}

			// truncate an existing regular file
			if (replace && flagTruncateExisting && Files.isRegularFile(path)) {
				// Truncates only when the probe above found the file and Files.isRegularFile
				// confirms a regular file. For example, TRUNCATE_EXISTING on a directory skips
				// this step.
				raf.setLength(0);
			}

			// if APPEND is set then the position should be set to end of file
			if (flagAppend)
				raf.seek(raf.length());

			// The append and delete-on-close behaviour is handed to the backend channel. The
			// position was already moved to the end above for APPEND.
			FileChannelBackend ch = raf.openRandomChannel(flagAppend, flagDeleteOnClose);

			// The channel's descriptor number is copied into a new FileDescriptor, so the guest
			// FileChannel reports the same descriptor value as the backend channel.
			return FileChannelHooks.newFileChannelImpl(ch, PrivilegedAccessor.newFileDescriptor(ch.getFdValue()), path.toString(), flagRead, flagWrite, flagAppend, dummyDelegateRaf);
		}
		catch (Throwable t) {
			// If close also fails, its error is attached to the original as suppressed, so the
			// first failure stays the one reported.
			try {
				raf.close();
			}
			catch (Throwable suppressed) {
				t.addSuppressed(suppressed);
			}
			// Rethrowing a Throwable compiles under "throws IOException" because of Java 7 precise
			// rethrow: the try block can only throw IOException or unchecked throwables.
			throw t;
		}
	}
	
	private static final FieldAccess UNIX_CONSTANTS_NO_FOLLOW_FIELD = new FieldAccess(IO, "sun/nio/fs/UnixConstants.O_NOFOLLOW");
	/**
	 * Reads UnixConstants.O_NOFOLLOW reflectively. A nonzero value means the platform offers the
	 * flag, and zero means openLegacyValvirelFileChannel must check for links itself.
	 */
	private static boolean supportsNoFollowLinks() {
		return UNIX_CONSTANTS_NO_FOLLOW_FIELD.getInt(null) != 0;
	}

	private static final FieldAccess UNIX_CONSTANTS_ENOENT_FIELD = new FieldAccess(IO, "sun/nio/fs/UnixConstants.ENOENT"); 
	private static final MethodAccess<PosixFileAttributes> UNIX_FILE_ATTRIBUTES_GET_METHOD = new MethodAccess<>(REFLECTION, "sun/nio/fs/UnixFileAttributes.get(Lsun/nio/fs/UnixPath;Z)Lsun/nio/fs/UnixFileAttributes;");
	private static final ObjectAccess UNIX_EXCEPTION = new ObjectAccess(REFLECTION, "sun/nio/fs/UnixException");
	private static final MethodAccess UNIX_EXCEPTION_ERROR_NO_METHOD = new MethodAccess(REFLECTION, "sun/nio/fs/UnixException.errno()I");
	/**
	 * Calls UnixFileAttributes.get reflectively, so the path must be a UnixPath at run time. A
	 * UnixException whose errno equals ENOENT gives null only when ignoreNotFound is true. Any
	 * other UnixException is wrapped in an IOException, and other exceptions pass through
	 * unchanged.
	 */
	private static PosixFileAttributes getFileAttributes(Path path, boolean followLinks, boolean ignoreNotFound) throws IOException {
		try {
			return UNIX_FILE_ATTRIBUTES_GET_METHOD.invoke(null, path, followLinks);
		}
		catch (Exception x) {
			if (UNIX_EXCEPTION.isInstanceOf(x)) {
				if (ignoreNotFound && UNIX_EXCEPTION_ERROR_NO_METHOD.invokeInt(x) == UNIX_CONSTANTS_ENOENT_FIELD.getInt(null)) {
					return null;
				}
				throw new IOException(x);
			}
			throw x;
		}
	}



	// -----------------------------------------------------------------------------------------------
	// Recompiler hooks
	// -----------------------------------------------------------------------------------------------

	private static FieldAccess<Set<String>> basicAttributeNamesFieldAccess;
	/**
	 * These accessors, together with the basic-names accessor above, are created the first time
	 * getAttributeNameSet asks for their view, and stay null until then.
	 */
	private static FieldAccess<Set<String>> posixAttributeNamesFieldAccess;
	private static FieldAccess<Set<String>> unixAttributeNamesFieldAccess;
	private static FieldAccess<Set<String>> dosAttributeNamesFieldAccess;
	private static FieldAccess<String> ownerNameFieldAccess;
	/**
	 * Used only by newUnixFileSystem, which creates each one on first use.
	 */
	private static FieldAccess providerFieldAccess;
	private static FieldAccess rootDirectoryFieldAccess;
	private static ConstructorAccess unixPathConstructor;

	/**
	 * Holds a path starting with '/' once set. While it is null, getDefaultDirectory falls back to
	 * the user.dir property.
	 */
	private static String defaultDirectory; // set by the UnixFileSystem constructor hook

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.checkAccess(Ljava/nio/file/Path;[Ljava/nio/file/AccessMode;)V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static void checkAccess(Tag tag, FileSystemProvider provider, Path path, AccessMode... modes) throws IOException {
		// Voluntary permission check
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			if (modes.length == 0) {
				sm.checkRead(path.toString());
			}
			else {
				for (AccessMode mode : modes) {
					switch (mode) {
						case READ:
							sm.checkRead(path.toString());
							break;
						case WRITE:
							sm.checkWrite(path.toString());
							break;
						case EXECUTE:
							sm.checkExec(path.toString());
							break;
						default:
							throw new AssertionError("Should not get here");
					}
				}
			}
		}

		Path absoluteHostPath = UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path);
		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(absoluteHostPath);

		String[] strings = GuestNioFileUtils.toAccessModeNames(modes);

		attachedBackend.checkAccess(hostPathSecurityWrapper, strings);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.copy(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static void copy(Tag tag, FileSystemProvider provider, Path source, Path target, CopyOption... options) throws IOException {
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkRead(source.toString());
			sm.checkWrite(target.toString());

			boolean followLinks = true;
			for (CopyOption opt : options) {
				if (opt == LinkOption.NOFOLLOW_LINKS) {
					followLinks = false;
					break;
				}
			}
			BasicFileAttributes attrs = null;
			if (followLinks) {
				// The attributes are read through the same provider instance, and only when a
				// SecurityManager is present.
				attrs = provider.getFileAttributeView(source, BasicFileAttributeView.class).readAttributes();
			}
			else {
				attrs = provider.getFileAttributeView(source, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).readAttributes();
			}

			if (attrs.isSymbolicLink()) {
				sm.checkPermission(new LinkPermission("symbolic"));
			}
		}

		Path absoluteSourcePath = UnixFileSystemProviderHooks.resolveWithDefaultDirectory(source);
		Path absoluteTargetPath = UnixFileSystemProviderHooks.resolveWithDefaultDirectory(target);

		FileEntitySecurityWrapper hostSourcePathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(absoluteSourcePath);
		FileEntitySecurityWrapper hostTargetPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(absoluteTargetPath);

		attachedBackend.copy(hostSourcePathSecurityWrapper, hostTargetPathSecurityWrapper, GuestNioFileUtils.toFileOptionNames(options));
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.getPath(Ljava/net/URI;)Ljava/nio/file/Path;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static Path getPath(Tag tag, FileSystemProvider provider, URI u) {
		FileEntitySecurityWrapper hostPathSecurityWrapper = attachedBackend.getPath(u.toString());

		return UnixFileSystemHooks.newUnixPath(UnixFileSystemHooks.getDefault(provider), hostPathSecurityWrapper);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.createDirectory(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static void createDirectory(Tag tag, FileSystemProvider provider, Path dir, FileAttribute... attrs) throws IOException {
		// Voluntary permission check
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkWrite(dir.toString());
		}

		Path absoluteHostPath = UnixFileSystemProviderHooks.resolveWithDefaultDirectory(dir);
		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(absoluteHostPath);

		Object[][] osdCompatibleAttrs = GuestNioFileUtils.fileAttributesToHost(attrs);

		attachedBackend.createDirectory(hostPathSecurityWrapper, osdCompatibleAttrs);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.createLink(Ljava/nio/file/Path;Ljava/nio/file/Path;)V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static void createLink(Tag tag, FileSystemProvider provider, Path link, Path existing) throws IOException {
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new LinkPermission("hard"));
			sm.checkWrite(link.toString());
			sm.checkWrite(existing.toString());
		}

		attachedBackend.createLink(
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(link)),
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(existing)));
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.createSymbolicLink(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static void createSymbolicLink(Tag tag, FileSystemProvider provider, Path link, Path target, FileAttribute<?>... attrs)
			throws IOException {
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new LinkPermission("symbolic"));
			sm.checkWrite(link.toString());
		}

		Object[][] osdCompatibleAttrs = GuestNioFileUtils.fileAttributesToHost(attrs);
		attachedBackend.createSymbolicLink(
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(link),
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(target),
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.getDefaultDirectory()),
				osdCompatibleAttrs);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/AbstractFileSystemProvider.delete(Ljava/nio/file/Path;)V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS, WINDOWS })
	public static void delete(Tag tag, FileSystemProvider provider, Path path) throws IOException {
		// Voluntary permission check
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkDelete(path.toString());
		}

		attachedBackend.delete(UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path)));
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/AbstractFileSystemProvider.deleteIfExists(Ljava/nio/file/Path;)Z",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS, WINDOWS })
	public static boolean deleteIfExists(Tag tag, FileSystemProvider provider, Path path) throws IOException {
		// Voluntary permission check
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkDelete(path.toString());
		}

		return attachedBackend.deleteIfExists(UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path)));
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static FileAttributeView UnixFileSystemProvider_getFileAttributeView(Tag tag, FileSystemProvider provider, Path path, Class type, LinkOption... options) {
		if (!FileAttributeView.class.isAssignableFrom(type)) {
			return null;
		}

		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(path);

		AttributeViewBackend viewBackend = attachedBackend.getFileAttributeViewByGuestClass(
				hostPathSecurityWrapper,
				(Class<? extends FileAttributeView>) type,
				GuestNioFileUtils.toFileOptionNames(options));

		return (FileAttributeView) UnixAttributeViewHooks.newAttributeView(viewBackend, type);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/LinuxFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;",
			jre = { ORACLE_7, ORACLE_8 },
			os = LINUX)
	public static FileAttributeView LinuxFileSystemProvider_getFileAttributeView(Tag tag, FileSystemProvider provider, Path path, Class type, LinkOption... options) {
		if (!FileAttributeView.class.isAssignableFrom(type)) {
			return null;
		}

		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(path);

		AttributeViewBackend viewBackend = attachedBackend.getFileAttributeViewByGuestClass(
				hostPathSecurityWrapper,
				(Class<? extends FileAttributeView>) type,
				GuestNioFileUtils.toFileOptionNames(options));

		return (FileAttributeView) UnixAttributeViewHooks.newAttributeView(viewBackend, type);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/SolarisFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;",
			jre = { ORACLE_7, ORACLE_8 },
			os = SOLARIS)
	public static FileAttributeView SolarisFileSystemProvider_getFileAttributeView(Tag tag, FileSystemProvider provider, Path path, Class type, LinkOption... options) {
		if (!FileAttributeView.class.isAssignableFrom(type)) {
			return null;
		}

		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(path);

		AttributeViewBackend viewBackend = attachedBackend.getFileAttributeViewByGuestClass(
				hostPathSecurityWrapper,
				(Class<? extends FileAttributeView>) type,
				GuestNioFileUtils.toFileOptionNames(options));

		return (FileAttributeView) UnixAttributeViewHooks.newAttributeView(viewBackend, type);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/AixFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;",
			jre = { ORACLE_7, ORACLE_8 },
			os = AIX)
	public static FileAttributeView AixFileSystemProvider_getFileAttributeView(Tag tag, FileSystemProvider provider, Path path, Class type, LinkOption... options) {
		if (!FileAttributeView.class.isAssignableFrom(type)) {
			return null;
		}

		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(path);

		AttributeViewBackend viewBackend = attachedBackend.getFileAttributeViewByGuestClass(
				hostPathSecurityWrapper,
				(Class<? extends FileAttributeView>) type,
				GuestNioFileUtils.toFileOptionNames(options));

		return (FileAttributeView) UnixAttributeViewHooks.newAttributeView(viewBackend, type);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.getFileStore(Ljava/nio/file/Path;)Ljava/nio/file/FileStore;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static FileStore getFileStore(Tag tag, FileSystemProvider provider, Path path) throws IOException {
		// Voluntary permission check
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new RuntimePermission("getFileStoreAttributes"));
			sm.checkRead(path.toString());
		}

		return UnixFileStoreHooks.newFileStore(attachedBackend.getFileStore(
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path))));
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.getFileSystem(Ljava/net/URI;)Ljava/nio/file/FileSystem;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static FileSystem getFileSystem(Tag tag, FileSystemProvider provider, URI uri) {
		checkUri(uri);
		return UnixFileSystemHooks.getDefault(provider);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/DefaultFileSystemProvider.create()Ljava/nio/file/spi/FileSystemProvider;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS, AIX })
	public static FileSystemProvider create(Tag tag, Class<?> clazz) {
		if (OSInfo.getHostInfo().equals(OSInfo.LINUX)) {
			return instantiateFileSystemProvider("sun.nio.fs.LinuxFileSystemProvider");
		}
		else if (OSInfo.getHostInfo().equals(OSInfo.SOLARIS)) {
			return instantiateFileSystemProvider("sun.nio.fs.SolarisFileSystemProvider");
		}
		else if (OSInfo.getHostInfo().equals(OSInfo.AIX)) {
			return instantiateFileSystemProvider("sun.nio.fs.AixFileSystemProvider");
		}
		else {
			return null;
		}
	}

	/**
	 * Loads the class by name and calls its declared no-arg constructor after setAccessible(true).
	 * Any failure, whether the class is missing, the constructor is absent or construction throws,
	 * becomes an AssertionError carrying the cause.
	 */
	private static FileSystemProvider instantiateFileSystemProvider(String name) {
		Class fileSystemProviderClass;
		try {
			fileSystemProviderClass = Class.forName(name);
		}
		catch (Exception e) {
			throw new AssertionError(e);
		}

		try {
			Constructor constructor = fileSystemProviderClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return (FileSystemProvider) constructor.newInstance();
		}
		catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void checkUri(URI uri) {
		if (!uri.getScheme().equalsIgnoreCase("file"))
			throw new IllegalArgumentException("URI does not match this provider");
		if (uri.getAuthority() != null)
			throw new IllegalArgumentException("Authority component present");
		if (uri.getPath() == null)
			throw new IllegalArgumentException("Path component is undefined");
		if (!uri.getPath().equals("/"))
			throw new IllegalArgumentException("Path component should be '/'");
		if (uri.getQuery() != null)
			throw new IllegalArgumentException("Query component present");
		if (uri.getFragment() != null)
			throw new IllegalArgumentException("Fragment component present");
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.isHidden(Ljava/nio/file/Path;)Z",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static boolean isHidden(Tag tag, FileSystemProvider provider, Path path) throws IOException {
		return attachedBackend.isHidden(UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path)));
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.isSameFile(Ljava/nio/file/Path;Ljava/nio/file/Path;)Z",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static boolean isSameFile(Tag tag, FileSystemProvider provider, Path path1, Path path2) throws IOException {
		String guestPath1 = path1.toString();
		String guestPath2 = path2.toString();

		if (guestPath1.equals(guestPath2)) {
			return true;
		}

		// Voluntary permission check
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkRead(guestPath1);
			sm.checkRead(guestPath2);
		}

		return attachedBackend.isSameFile(
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path1)),
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path2)));
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.move(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static void move(Tag tag, FileSystemProvider provider, Path source, Path target, CopyOption... options) throws IOException {
		// Voluntary permission check
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkWrite(source.toString());
			sm.checkWrite(target.toString());
		}

		attachedBackend.move(
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(source)),
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(target)),
				GuestNioFileUtils.toFileOptionNames(options));
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.readSymbolicLink(Ljava/nio/file/Path;)Ljava/nio/file/Path;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static Path readSymbolicLink(Tag tag, FileSystemProvider provider, Path link) throws IOException {
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new FilePermission(link.toString(), "readlink"));
		}

		FileEntitySecurityWrapper linkTargetFileEntity = attachedBackend.readSymbolicLink(
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(link),
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.getDefaultDirectory()));

		return UnixFileSystemHooks.newUnixPath(UnixFileSystemHooks.getDefault(provider), linkTargetFileEntity);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.newAsynchronousFileChannel(Ljava/nio/file/Path;Ljava/util/Set;Ljava/util/concurrent/ExecutorService;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/AsynchronousFileChannel;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static AsynchronousFileChannel newAsynchronousFileChannel(Tag tag, FileSystemProvider provider, Path path, Set<OpenOption> options, ExecutorService pool, FileAttribute... attrs) throws IOException {
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			boolean noAccessRequested = true;
			String guestPath = path.toString();

			for (OpenOption opt : options) {
				if (opt == StandardOpenOption.READ) {
					noAccessRequested = false;
					sm.checkRead(guestPath);
				}
				else if (opt == StandardOpenOption.WRITE) {
					noAccessRequested = false;
					sm.checkWrite(guestPath);
				}
				else if (opt == StandardOpenOption.DELETE_ON_CLOSE) {
					sm.checkDelete(guestPath);
				}
			}

			if (noAccessRequested)
				sm.checkRead(guestPath);
		}

		Path absoluteHostPath = UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path);
		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(absoluteHostPath);

		return AsynchronousFileChannelHooks.newAsynchronousFileChannel(attachedBackend.newAsynchronousFileChannel(
				hostPathSecurityWrapper,
				GuestNioFileUtils.toFileOptionNames(options),
				ExecutorServiceGuestAccessorImpl.getGuestAccessor(pool),
				GuestNioFileUtils.fileAttributesToHost(attrs)));
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.newByteChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/SeekableByteChannel;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static SeekableByteChannel newByteChannel(Tag tag, FileSystemProvider provider, Path path, Set<OpenOption> options, FileAttribute... attrs) throws IOException {
		return openLegacyValvirelFileChannel(path, options, attrs);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.newDirectoryStream(Ljava/nio/file/Path;Ljava/nio/file/DirectoryStream$Filter;)Ljava/nio/file/DirectoryStream;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static DirectoryStream<Path> newDirectoryStream(Tag tag, FileSystemProvider provider, Path dir, DirectoryStream.Filter<Path> filter) throws IOException {
		// Voluntary permission check
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkRead(dir.toString());
		}

		if (filter == null)
			throw new NullPointerException();

		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(dir);
		FileEntitySecurityWrapper hostDefaultDirSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.getDefaultDirectory());

		return UnixDirectoryStreamHooks.newDirectoryStream(attachedBackend.newDirectoryStreamWithFilter(hostPathSecurityWrapper, hostDefaultDirSecurityWrapper), dir, filter);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.newFileChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/FileChannel;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static FileChannel newFileChannel(Tag tag, FileSystemProvider provider, Path path, Set<OpenOption> options, FileAttribute... attrs) throws IOException {
		return openLegacyValvirelFileChannel(path, options, attrs);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystemProvider.newFileSystem(Ljava/net/URI;Ljava/util/Map;)Ljava/nio/file/FileSystem;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static FileSystem newFileSystem(Tag tag, FileSystemProvider provider, URI uri, Map<String,?> env) {
		checkUri(uri);
		throw new FileSystemAlreadyExistsException();
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/AbstractFileSystemProvider.setAttribute(Ljava/nio/file/Path;Ljava/lang/String;Ljava/lang/Object;[Ljava/nio/file/LinkOption;)V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS, WINDOWS })
	public static void setAttribute(Tag tag, FileSystemProvider provider, Path file, String attribute, Object value, LinkOption... options) throws IOException {
		String[] s = PrivilegedAccessor.split(attribute);
		if (attribute.isEmpty() || s[0].length() == 0)
			throw new IllegalArgumentException(attribute);
		String view = s[0];
		String name = s[1];

		Set<String> attributeNames = getAttributeNameSet(view);

		if (!view.equals("user")) {
			if (attributeNames == null)
				// file attribute view not supported
				throw new UnsupportedOperationException("View '" + view + "' not available");
			if (!attributeNames.contains(name))
				// file attribute not recognized
				throw new IllegalArgumentException("'" + view + ":" + name + "' not recognized");
		}

		// Voluntary permission check
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkWrite(file.toString());
		}

		attachedBackend.setAttribute(
				UnixFileSystemHooks.lookupHostPathSecurityWrapper(file),
				attribute,
				GuestNioFileUtils.toAttributeValueStruct(attribute, value),
				GuestNioFileUtils.toFileOptionNames(options));
	}

	/**
	 * Reads the JDK's static name sets reflectively, creating each accessor on its first request.
	 * "owner" builds a new one-element set from OWNER_NAME on every call. "user" and unknown views
	 * both return null, which setAttribute treats as unsupported except for "user".
	 */
	private static Set<String> getAttributeNameSet(String view) {
		switch (view) {
			case "basic":
				if (basicAttributeNamesFieldAccess == null) {
					basicAttributeNamesFieldAccess = new FieldAccess(IO, "sun/nio/fs/UnixFileAttributeViews$Basic.basicAttributeNames");
				}
				return basicAttributeNamesFieldAccess.getObject(null);
			case "posix":
				if (posixAttributeNamesFieldAccess == null) {
					posixAttributeNamesFieldAccess = new FieldAccess(IO, "sun/nio/fs/UnixFileAttributeViews$Posix.posixAttributeNames");
				}
				return posixAttributeNamesFieldAccess.getObject(null);
			case "unix":
				if (unixAttributeNamesFieldAccess == null) {
					unixAttributeNamesFieldAccess = new FieldAccess(IO, "sun/nio/fs/UnixFileAttributeViews$Unix.unixAttributeNames");
				}
				return unixAttributeNamesFieldAccess.getObject(null);
			case "user":
				return null;
			case "owner":
				HashSet<String> set = new HashSet<String>();
				if (ownerNameFieldAccess == null) {
					ownerNameFieldAccess = new FieldAccess(IO, "sun/nio/fs/FileOwnerAttributeViewImpl.OWNER_NAME");
				}
				set.add(ownerNameFieldAccess.getString(null));
				return set;
			case "dos":
				if (dosAttributeNamesFieldAccess == null) {
					dosAttributeNamesFieldAccess = new FieldAccess(IO, "sun/nio/fs/UnixFileAttributeViews.dosAttributeNames");
				}
				return dosAttributeNamesFieldAccess.getObject(null);
			default:
				// file attribute view not supported
				return null;
		}
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/AbstractFileSystemProvider.readAttributes(Ljava/nio/file/Path;Ljava/lang/String;[Ljava/nio/file/LinkOption;)Ljava/util/Map;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS, WINDOWS })
	public static Map<String, Object> readAttributes(Tag tag, FileSystemProvider provider, Path path, String attribute, LinkOption... options) throws IOException {
		// Voluntary permission check
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkRead(path.toString());
		}

		Path absoluteHostPath = UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path);
		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(absoluteHostPath);
		String[] optionNames = GuestNioFileUtils.toFileOptionNames(options);

		// The backend returns one struct per attribute; they are turned back into the guest
		// map.
		HostNioFileUtils.AttributeValueStruct[] structs = attachedBackend.readAttributes(hostPathSecurityWrapper, attribute, optionNames);

		return GuestNioFileUtils.fromAttributeValueStructs(structs);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixFileSystem.<init>(Lsun/nio/fs/UnixFileSystemProvider;Ljava/lang/String;)V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static void newUnixFileSystem(Tag tag, FileSystem self, FileSystemProvider provider, String defaultDirectory) {

		/*
		 * The fields of the new UnixFileSystem are set by reflection.
		 */

		if (providerFieldAccess == null) {
			providerFieldAccess = new FieldAccess(IO, "sun/nio/fs/UnixFileSystem.provider");
		}
		providerFieldAccess.setObject(self, provider);

		// An empty string fails here with StringIndexOutOfBoundsException from charAt(0), and
		// "tmp" fails with the RuntimeException below.
		if (defaultDirectory.charAt(0) != '/') {
			throw new RuntimeException("default directory must be absolute");
		}
		UnixFileSystemProviderHooks.defaultDirectory = defaultDirectory;

		/*
		 * Next, set the rootDirectory field to the path "/".
		 */

		if (rootDirectoryFieldAccess == null) {
			rootDirectoryFieldAccess = new FieldAccess(IO, "sun/nio/fs/UnixFileSystem.rootDirectory");
		}

		if (unixPathConstructor == null) {
			unixPathConstructor = new ConstructorAccess(IO, "sun/nio/fs/UnixPath.<init>(Lsun/nio/fs/UnixFileSystem;Ljava/lang/String;)V");
		}
		// The root path is built with this file system as its owner and the string "/".
		Path rootPath = (Path) unixPathConstructor.newInstance(self, "/");

		rootDirectoryFieldAccess.setObject(self, rootPath);
	}

	/**
	 * Path.resolve leaves an absolute path unchanged and appends a relative one. For example, with
	 * a default of /home/u, "a/b" becomes /home/u/a/b and "/etc" stays /etc.
	 */
	static Path resolveWithDefaultDirectory(Path path) {
		return getDefaultDirectory().resolve(path);
	}

	/**
	 * Builds a fresh Path on every call. Before the constructor hook runs, it reads user.dir
	 * through SystemHooks.getPropertyUnsafe with null as the default.
	 */
	static Path getDefaultDirectory() {
		if (defaultDirectory == null) { // Not yet set by the UnixFileSystem constructor hook
			return Paths.get(SystemHooks.getPropertyUnsafe("user.dir", null));
		}
		else {
			return Paths.get(defaultDirectory);
		}
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/UnixNativeDispatcher.init()I",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static int init(Tag tag, Class<?> c){ // Native initialization is skipped
		return 0;
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/GnomeFileTypeDetector.<init>()V",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS })
	public static void setup(Tag tag, Object o) {
		// Do nothing, native initialization is skipped
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/AbstractFileTypeDetector.probeContentType(Ljava/nio/file/Path;)Ljava/lang/String;",
			jre = { ORACLE_7, ORACLE_8 },
			os = { LINUX, SOLARIS, WINDOWS })
	public static String AbstractFileTypeDetector_probeContentType(Tag tag, FileTypeDetector d, Path path) throws IOException {
		Path absoluteHostPath = UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path);
		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(absoluteHostPath);
		return  attachedBackend.probeContentType(hostPathSecurityWrapper);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/GnomeFileTypeDetector.implProbeContentType(Ljava/nio/file/Path;)Ljava/lang/String;",
			jre = ORACLE_7,
			os = { LINUX, SOLARIS })
	public static String GnomeFileTypeDetector_implProbeContentType(Tag tag, FileTypeDetector d, Path path) throws IOException {
		Path absoluteHostPath = UnixFileSystemProviderHooks.resolveWithDefaultDirectory(path);
		FileEntitySecurityWrapper hostPathSecurityWrapper = UnixFileSystemHooks.lookupHostPathSecurityWrapper(absoluteHostPath);
		return  attachedBackend.probeContentType(hostPathSecurityWrapper);
	}

	@MethodHookFor(override = false,
			method = "sun/nio/fs/MagicFileTypeDetector.initialize0()Z",
			jre = ORACLE_8,
			os = { LINUX, SOLARIS })
	public static boolean initialize0(Tag tag, Class<?> clazz) {
		// the native type detector is not initialized; reporting failure without throwing

		return false;
	}
	
	// -----------------------------------------------------------------------------------------------
	// Reflection utils
	// -----------------------------------------------------------------------------------------------
	
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		/**
		 * Delegates to AbstractFileSystemProvider.split. setAttribute uses element 0 as the view
		 * and element 1 as the name.
		 */
		static String[] split(String s) {
			return AbstractFileSystemProvider.split(s);
		}

		/**
		 * Writes the descriptor number straight into the fd field of a new FileDescriptor.
		 * openLegacyValvirelFileChannel uses this to expose the backend channel's descriptor
		 * value.
		 */
		static FileDescriptor newFileDescriptor(int fd) {
			FileDescriptor se = new FileDescriptor();

			se.fd = fd;
			return se;
		}

	}

}
