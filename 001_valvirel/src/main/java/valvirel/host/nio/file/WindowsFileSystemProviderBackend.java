/*
 * Forwards file operations to a host FileSystemProvider, the default platform one via
 * attachToDefault, and gates each call on the FileEntitySecurityWrapper that comes with every
 * path. Most methods follow one order: check canRead or canWrite and throw AccessDeniedException
 * naming the path, convert string options and guest attribute arrays with HostNioFileUtils, then
 * call the provider and wrap the returned path, store, view or channel. Relative link and
 * directory paths are resolved against a supplied directory before their checks. Requested POSIX
 * permissions for new files and directories are checked against the wrapper too. Parsed URIs are
 * cached in a static weak map shared by all instances.
 */
package valvirel.host.nio.file;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.spi.FileSystemProvider;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.channels.AsynchronousChannelUtils;
import valvirel.host.nio.channels.AsynchronousFileChannelBackend;
import valvirel.host.nio.channels.ExecutorServiceGuestAccessor;

@Inaccessible
public final class WindowsFileSystemProviderBackend
{
	/**
	 * The constructor is private, so this is the only way to get an instance.
	 */
	public static WindowsFileSystemProviderBackend attachToDefault()
	{
		return new WindowsFileSystemProviderBackend (FileSystems.getDefault().provider());
	}

	/**
	 * The host check runs first, so a missing file or a host denial surfaces as the provider's
	 * exception before the wrapper's own check runs on the same modes.
	 */
	public void checkAccess (FileEntitySecurityWrapper <Path> wrapper, String [] modes)
		throws IOException
	{
		AccessMode [] ams = HostNioFileUtils.toAccessModes (modes);
		this.hostFsProvider.checkAccess (wrapper.getEntity(), ams);
		checkSecurityOnAccessModes (wrapper, ams);
	}

	/**
	 * Read on source and write on target are both required; the source is checked first, so when
	 * both fail the exception names the source.
	 */
	public void copy (FileEntitySecurityWrapper <Path> source, FileEntitySecurityWrapper <Path> target, String [] options)
		throws IOException
	{
		if (! source.canRead())
			throw new AccessDeniedException (source.getEntity().toString());

		if (! target.canWrite())
			throw new AccessDeniedException (target.getEntity().toString());

		this.hostFsProvider.copy (
			source.getEntity(),
			target.getEntity(),
			HostNioFileUtils.toFileOptions (options, CopyOption.class));
	}

	/**
	 * Write on the new directory's path is required, and any requested POSIX permissions are then
	 * checked with isDirectory true, which lets execute bits pass without isAllowedFileExec.
	 */
	public void createDirectory (FileEntitySecurityWrapper <Path> wrapperdDir, Object [][] guestAttrs)
		throws IOException
	{
		if (! wrapperdDir.canWrite())
			throw new AccessDeniedException (wrapperdDir.getEntity().toString());

		FileAttribute <?> [] attrs = HostNioFileUtils.fileAttributesFromGuest (guestAttrs);
		checkNewFileAttributes (wrapperdDir, attrs, true);
		this.hostFsProvider.createDirectory (wrapperdDir.getEntity(), attrs);
	}

	/**
	 * The existing file must be readable and the new link path writable before the hard link is
	 * made.
	 */
	public void createLink (FileEntitySecurityWrapper <Path> link, FileEntitySecurityWrapper <Path> existing)
		throws IOException
	{
		if (! existing.canRead())
			throw new AccessDeniedException (existing.getEntity().toString());

		if (! link.canWrite())
			throw new AccessDeniedException (link.getEntity().toString());

		this.hostFsProvider.createLink (link.getEntity(), existing.getEntity());
	}

	/**
	 * Relative link and target paths are resolved against dir to choose the wrappers that are
	 * checked; with dir C:\a and link b, write permission is checked on C:\a\b.
	 */
	public void createSymbolicLink (
			FileEntitySecurityWrapper <Path> linkWrapper, FileEntitySecurityWrapper <Path> targetWrapper,
			FileEntitySecurityWrapper <Path> dirWrapper,
			Object [][] guestAttrs)
		throws IOException
	{
		Path dir = dirWrapper.getEntity();
		Path target = targetWrapper.getEntity();

		FileEntitySecurityWrapper <Path> targetW = target.isAbsolute() ? targetWrapper :
				HostNioFileUtils.getPathSecurityWrapper (dir.resolve (target));

		Path link = linkWrapper.getEntity();
		FileEntitySecurityWrapper <Path> linkW = link.isAbsolute() ? linkWrapper :
				HostNioFileUtils.getPathSecurityWrapper (dir.resolve (link));

		if (! targetW.canRead())
			throw new AccessDeniedException (targetW.getEntity().toString());

		if (! linkW.canWrite())
			throw new AccessDeniedException (linkWrapper.getEntity().toString());

		this.hostFsProvider.createSymbolicLink (
			linkW.getEntity(),
			targetWrapper.getEntity(),
			HostNioFileUtils.fileAttributesFromGuest (guestAttrs));
	}

	/**
	 * Deleting needs only write permission.
	 */
	public void delete (FileEntitySecurityWrapper <Path> wrapper)
		throws IOException
	{
		if (! wrapper.canWrite())
			throw new AccessDeniedException (wrapper.getEntity().toString());

		this.hostFsProvider.delete (wrapper.getEntity());
	}

	/**
	 * Both read and write are required here, while delete requires only write.
	 */
	public boolean deleteIfExists (FileEntitySecurityWrapper <Path> wrapper)
		throws IOException
	{
		if (! wrapper.canRead() || ! wrapper.canWrite())
			throw new AccessDeniedException (wrapper.getEntity().toString());

		return this.hostFsProvider.deleteIfExists (wrapper.getEntity());
	}

	/**
	 * No permission check happens here; the wrapper goes to AttributeViewBackend.newBackend with
	 * the view, and null is returned when the guest class has no host counterpart.
	 */
	public AttributeViewBackend getFileAttributeViewByGuestClass (FileEntitySecurityWrapper <Path> wrapper, Class guestClass, String [] options)
	{
		LinkOption [] linkOpts = HostNioFileUtils.toFileOptions (options, LinkOption.class);
		Class clazz = HostNioFileUtils.getFileAttributeClassForHost (guestClass);
		if (clazz == null)
			return null;

		FileAttributeView view = this.hostFsProvider.getFileAttributeView (wrapper.getEntity(), clazz, linkOpts);
		return AttributeViewBackend.newBackend (view, wrapper);
	}

	/**
	 * The path must be readable, and so must the store's own wrapper when it has one; that second
	 * failure throws a plain IOException naming the store's entity.
	 */
	public FileStoreBackend getFileStore (FileEntitySecurityWrapper <Path> wrapper)
		throws IOException
	{
		if (! wrapper.canRead())
			throw new AccessDeniedException (wrapper.getEntity().toString());

		FileStoreBackend fileStore = new FileStoreBackend (this.hostFsProvider.getFileStore (wrapper.getEntity()));
		FileEntitySecurityWrapper <?> ws = fileStore.getSecurityWrapper();
		if (ws != null && ! ws.canRead())
			throw new IOException (ws.getEntity().toString());

		return fileStore;
	}

	public boolean isHidden (FileEntitySecurityWrapper <Path> wrapper)
		throws IOException
	{
		if (! wrapper.canRead())
			throw new AccessDeniedException (wrapper.getEntity().toString());

		return this.hostFsProvider.isHidden (wrapper.getEntity());
	}

	public boolean isSameFile (FileEntitySecurityWrapper <Path> wrapper1, FileEntitySecurityWrapper <Path> wrapper2)
		throws IOException
	{
		if (! wrapper1.canRead())
			throw new AccessDeniedException (wrapper1.getEntity().toString());

		if (! wrapper2.canRead())
			throw new AccessDeniedException (wrapper2.getEntity().toString());

		return this.hostFsProvider.isSameFile (wrapper1.getEntity(), wrapper2.getEntity());
	}

	/**
	 * The source needs read and write because moving removes it, and the target needs write.
	 */
	public void move (FileEntitySecurityWrapper <Path> source, FileEntitySecurityWrapper <Path> target, String [] options)
		throws IOException
	{
		if (! source.canRead() || ! source.canWrite())
			throw new AccessDeniedException (source.getEntity().toString());

		if (! target.canWrite())
			throw new AccessDeniedException (target.getEntity().toString());

		this.hostFsProvider.move (
			source.getEntity(),
			target.getEntity(),
			HostNioFileUtils.toFileOptions (options, CopyOption.class));
	}

	/**
	 * A string the URI parser rejects logs an assertion failure and throws
	 * IllegalArgumentException, so only well-formed strings reach the cache.
	 */
	public FileEntitySecurityWrapper <Path> getPath (String uri)
	{
		// Parsed URIs are cached by string in a static map shared by all instances. The key is a
		// private copy held weakly, so the collector drops entries and the map cannot grow unbounded.
		URI u = cachedUris.get (uri);
		if (u == null)
		{
			try
			{
				u = new URI (uri);
				cachedUris.put (new String (uri), u);
			}
			catch (URISyntaxException e)
			{
				VMLog.__assert (false, "Should never happen");
				throw new IllegalArgumentException ("Badly formed URI");
			}
		}

		// The resulting Path is wrapped without any permission check; checks happen when the
		// wrapper is used.
		return HostNioFileUtils.getPathSecurityWrapper (this.hostFsProvider.getPath (u));
	}

	/**
	 * A relative link is resolved against dir before the read check, and the link target returned
	 * by the host is wrapped without a check.
	 */
	public FileEntitySecurityWrapper <Path> readSymbolicLink (
			FileEntitySecurityWrapper <Path> linkWrapper,
			FileEntitySecurityWrapper <Path> dirWrapper)
		throws IOException
	{
		Path link = linkWrapper.getEntity();
		Path dir = dirWrapper.getEntity();

		FileEntitySecurityWrapper <Path> wrapper = link.isAbsolute() ? linkWrapper :
				HostNioFileUtils.getPathSecurityWrapper (dir.resolve (link));

		if (! wrapper.canRead())
			throw new AccessDeniedException (linkWrapper.getEntity().toString());

		return HostNioFileUtils.getPathSecurityWrapper (this.hostFsProvider.readSymbolicLink (wrapper.getEntity()));
	}

	/**
	 * A relative dir is resolved against target, so dir sub with target C:\base is checked and
	 * listed as C:\base\sub. The host stream is opened unfiltered, and guestFilter with
	 * filterState goes to WindowsDirectoryStreamBackend. A SecureDirectoryStream only logs a
	 * warning and is used as a plain stream.
	 */
	public WindowsDirectoryStreamBackend newDirectoryStreamWithFilter (
		FileEntitySecurityWrapper <Path> dir,
		FileEntitySecurityWrapper <Path> target,
		Object guestFilter,
		Object filterState)
			throws IOException
	{
		Path d = dir.getEntity();

		FileEntitySecurityWrapper <Path> wrapper = d.isAbsolute() ? dir :
				HostNioFileUtils.getPathSecurityWrapper (target.getEntity().resolve (d));

		if (! wrapper.canRead())
			throw new AccessDeniedException (wrapper.getEntity().toString());

		DirectoryStream <Path> hostStream = Files.newDirectoryStream (wrapper.getEntity());
		if (hostStream instanceof SecureDirectoryStream)
			VMLog.warn (LogCategory.NIO_FILE, "SecureDirectoryStream not supported yet");

		return new WindowsDirectoryStreamBackend (hostStream, guestFilter, filterState);
	}

	/**
	 * attrs is the provider's attribute selector, such as basic:size,lastModifiedTime, and the
	 * returned map is turned into structs.
	 */
	public HostNioFileUtils.AttributeValueStruct [] readAttributes (
			FileEntitySecurityWrapper <Path> wrapper, String attrs, String [] options)
			throws IOException
	{
		if (! wrapper.canRead())
			throw new AccessDeniedException (wrapper.getEntity().toString());

		return HostNioFileUtils.toAttributeValueStructs (
			this.hostFsProvider.readAttributes (
				wrapper.getEntity(),
				attrs,
				HostNioFileUtils.toFileOptions (options, LinkOption.class)));
	}

	public AsynchronousFileChannelBackend newAsynchronousFileChannel (
			FileEntitySecurityWrapper <Path> path,
			String [] options,
			ExecutorServiceGuestAccessor exec,
			Object [][] guestAttrs)
		throws IOException
	{
		// convert file options
		Set <OpenOption> openOptions = HostNioFileUtils.toFileOptionSet (options, OpenOption.class);
		FileAttribute <?> [] attrs = HostNioFileUtils.fileAttributesFromGuest (guestAttrs);

		// verify security on file options
		if (path.getEntity().toFile().exists())
		{
			// A null option set skips the check. A set without READ or WRITE opens the file for
			// reading, so read permission is required. Otherwise READ needs read, and WRITE or
			// DELETE_ON_CLOSE need write.
			if (openOptions == null);
			else if (openOptions.isEmpty())
			{
				if (! path.canRead())
					throw new AccessDeniedException (path.getEntity().toString());
			}
			else
			{
				if (! openOptions.contains (StandardOpenOption.READ) && ! openOptions.contains (StandardOpenOption.WRITE)
					&& ! path.canRead())
					throw new AccessDeniedException (path.getEntity().toString());
				// With options READ and DELETE_ON_CLOSE on a file that is readable but not
				// writable, READ passes and DELETE_ON_CLOSE fails, so the open is denied.
				for (OpenOption ro: openOptions)
					if (isReadOptionNotAllowed (ro, path) || isWriteOptionNotAllowed (ro, path))
						throw new AccessDeniedException (path.getEntity().toString());
			}
		}
		else
		{
			if (openOptions != null && openOptions.contains (StandardOpenOption.WRITE) && ! path.canWrite())
				throw new AccessDeniedException (path.getEntity().toString());
			checkNewFileAttributes (path, attrs, false);
		}

		// open channel
		AsynchronousFileChannel channel = this.hostFsProvider.newAsynchronousFileChannel (
			path.getEntity(), openOptions,
			AsynchronousChannelUtils.getGuestExecutorService (exec), attrs);

		// Callbacks of the host channel run on the executor obtained from exec.
		return new AsynchronousFileChannelBackend (channel);
	}

	/**
	 * Uses Files.probeContentType rather than the provider, after a read check.
	 */
	public String probeContentType (FileEntitySecurityWrapper <Path> wrapper)
			throws IOException
	{
		if (! wrapper.canRead())
			throw new AccessDeniedException (wrapper.getEntity().toString());

		return Files.probeContentType (wrapper.getEntity());
	}

	/**
	 * Both read and write are required, and the guest value struct is converted back to a host
	 * object before it is set.
	 */
	public void setAttribute (
			FileEntitySecurityWrapper <Path> wrapper, String attr, HostNioFileUtils.AttributeValueStruct guestValue, String [] options)
			throws IOException
	{
		if (! wrapper.canRead() || ! wrapper.canWrite())
			throw new AccessDeniedException (wrapper.getEntity().toString());

		LinkOption [] linkOpts = HostNioFileUtils.toFileOptions (options, LinkOption.class);
		this.hostFsProvider.setAttribute (
			wrapper.getEntity(),
			attr,
			HostNioFileUtils.fromAttributeValueStruct (guestValue),
			linkOpts);
	}

	// - internal -----------------------------------------------------------------------------------------------------

	private final FileSystemProvider hostFsProvider;

	private WindowsFileSystemProviderBackend (FileSystemProvider hostFsProvider)
	{
		this.hostFsProvider = hostFsProvider;
	}

	/**
	 * Empty modes mean an existence check, so an unreadable path is reported as
	 * NoSuchFileException and looks absent. Otherwise the modes are checked in order and the first
	 * one that fails throws.
	 */
	private void checkSecurityOnAccessModes (FileEntitySecurityWrapper <Path> wrapper, AccessMode [] modes)
		throws AccessDeniedException, NoSuchFileException
	{

		String path = wrapper.getEntity().toString();
		if (modes.length == 0)
		{
			if (! wrapper.canRead())
				throw new NoSuchFileException (path);
			else
				return;
		}

		for (AccessMode mode: modes)
			switch (mode)
			{
				case READ:
					if (! wrapper.canRead())
						throw new AccessDeniedException (path);
					break;

				case WRITE:
					if (! wrapper.canWrite())
						throw new AccessDeniedException (path);
					break;

				case EXECUTE:
					// EXECUTE is gated by isAllowedFileExec rather than by read or write
					// permission.
					if (! wrapper.isAllowedFileExec())
						throw new AccessDeniedException (path);
					break;

				default:
					break;
			}
	}

	/**
	 * Static and synchronized, so it is shared by all instances and threads; WeakHashMap compares
	 * keys by equals, so the copied key still matches later lookups with an equal string.
	 */
	private static Map <String, URI> cachedUris = Collections.synchronizedMap (new WeakHashMap <String, URI>());

	private static boolean isReadOptionNotAllowed (OpenOption option, FileEntitySecurityWrapper <Path> path)
	{
		return option == StandardOpenOption.READ && ! path.canRead();
	}

	private static boolean isWriteOptionNotAllowed (OpenOption option, FileEntitySecurityWrapper <Path> path)
	{
		return (option == StandardOpenOption.WRITE || option == StandardOpenOption.DELETE_ON_CLOSE)
			&& ! path.canWrite();
	}

	/**
	 * Each attribute value is cast to a Set of PosixFilePermission, and every permission is
	 * examined. Failures accumulate in need2deny, and one AccessDeniedException is thrown after
	 * the loop. Example: OWNER_READ and OWNER_EXECUTE for a file whose wrapper allows reading but
	 * not exec sets need2deny and throws. A null array means nothing was requested.
	 */
	private static void checkNewFileAttributes (
		FileEntitySecurityWrapper <Path> file, FileAttribute <?> [] attributes, boolean isDirectory)
		throws AccessDeniedException
	{
		if (attributes == null)
			return;

		boolean need2deny = false;
		for (FileAttribute <?> a: attributes)
		{
			Set <?> ps = (Set <?>) a.value();
			for (Object p: ps)
				switch ((PosixFilePermission) p)
				{
					case OTHERS_READ:
					case GROUP_READ:
					case OWNER_READ:
						need2deny = need2deny || ! file.canRead();
						break;

					case OTHERS_WRITE:
					case GROUP_WRITE:
					case OWNER_WRITE:
						need2deny = need2deny || ! file.canWrite();
						break;

					case OTHERS_EXECUTE:
					case GROUP_EXECUTE:
					case OWNER_EXECUTE:
						need2deny = need2deny || ! (isDirectory || file.isAllowedFileExec());
						break;

					default:
						break;

				}
		}

		if (need2deny)
			throw new AccessDeniedException (file.getEntity().toString());
	}
}
