/*
 * Wraps a host java.nio FileSystem, the platform default one when built by defaultFileSystem.
 * Callers hold watch services, keys and events as plain Object handles, and they get paths only
 * inside FileEntitySecurityWrapper. Instance methods build wrappers from the held file system, and
 * the static methods cast an Object handle back to WatchService, WatchKey or WatchEvent and
 * forward the call. A watch runs as newWatchService, register, poll or take for a key, pollEvents,
 * then reset or cancel. Root directories and file stores are filtered to those whose wrapper
 * allows reading, and the principal lookup service is fetched on first use and kept.
 */
package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import valvirel.host.jaf.FileEntitySecurityWrapper;

@Inaccessible
public final class WindowsFileSystemBackend
{
	public static WindowsFileSystemBackend defaultFileSystem()
	{
		return new WindowsFileSystemBackend (FileSystems.getDefault());
	}

	@Override
	public String toString()
	{
		return this.fileSystem.toString();
	}

	/**
	 * getPath joins first and more by the host's path rules, and the result is wrapped without any
	 * permission check; the wrapper carries the checks for later calls.
	 */
	public FileEntitySecurityWrapper <Path> getHostPathSecurityWrapper (String first, String... more)
	{
		return HostNioFileUtils.getPathSecurityWrapper (this.fileSystem.getPath (first, more));
	}

	/**
	 * Returned as Object so callers hold it untyped; the static methods below cast it back to
	 * WatchService.
	 */
	public Object newWatchService()
		throws IOException
	{
		return this.fileSystem.newWatchService();
	}

	/**
	 * A null iterable from the host passes through as null, and roots whose wrapper denies reading
	 * are dropped, so three host roots with one unreadable yield an array of two.
	 */
	@SuppressWarnings ("unchecked")
	public FileEntitySecurityWrapper <Path> [] getRootDirectories()
		throws IOException
	{
		Iterable <Path> rootDirs = this.fileSystem.getRootDirectories();
		if (rootDirs == null)
			return null;

		ArrayList <FileEntitySecurityWrapper <Path>> rootDirectories = new ArrayList <FileEntitySecurityWrapper <Path>>();
		for (Path rootDir: rootDirs)
		{
			FileEntitySecurityWrapper <Path> rd = HostNioFileUtils.getPathSecurityWrapper (rootDir);
			if (rd.canRead())
				rootDirectories.add (rd);
		}

		return rootDirectories.toArray (new FileEntitySecurityWrapper [rootDirectories.size()]);
	}

	/**
	 * A store is kept only when it has a security wrapper and that wrapper allows reading; a store
	 * with a null wrapper is left out.
	 */
	public FileStoreBackend [] getFileStores()
		throws IOException
	{
		Iterable <FileStore> hostFileStores = this.fileSystem.getFileStores();
		if (hostFileStores == null)
			return null;

		ArrayList <FileStoreBackend> fileStores = new ArrayList <FileStoreBackend>();
		for (FileStore hostFileStore: hostFileStores)
		{
			FileStoreBackend fileStoreBackend = new FileStoreBackend (hostFileStore);
			FileEntitySecurityWrapper <?> ws = fileStoreBackend.getSecurityWrapper();
			if (ws != null && ws.canRead())
				fileStores.add (fileStoreBackend);
		}

		return fileStores.toArray (new FileStoreBackend [fileStores.size()]);
	}

	/**
	 * The lookup service is fetched on the first lookup of either kind and then shared with
	 * lookupPrincipalByGroupName.
	 */
	public Object lookupPrincipalByName (String name)
			throws IOException
	{
		if (this.lookupServiceForFileSystem == null)
			this.lookupServiceForFileSystem = this.fileSystem.getUserPrincipalLookupService();

		return this.lookupServiceForFileSystem.lookupPrincipalByName (name);
	}

	public Object lookupPrincipalByGroupName (String group)
			throws IOException
	{
		if (this.lookupServiceForFileSystem == null)
			this.lookupServiceForFileSystem = this.fileSystem.getUserPrincipalLookupService();

		return this.lookupServiceForFileSystem.lookupPrincipalByGroupName (group);
	}

	/**
	 * Read permission on the watched path is checked before registering; watcher must be the
	 * WatchService from newWatchService or the cast throws ClassCastException.
	 */
	public static Object register (FileEntitySecurityWrapper <Path> wrapper, Object watcher, String [] kinds, String [] modifiers)
		throws IOException
	{
		if (! wrapper.canRead())
			throw new AccessDeniedException ((wrapper.getEntity()).toString());

		return wrapper.getEntity().register (
			(WatchService) watcher,
			HostNioFileUtils.toWatchEventKinds (kinds),
			HostNioFileUtils.toWatchEventModifiers (modifiers));
	}

	public static Object poll (Object wwatchService)
	{
		return ((WatchService) wwatchService).poll();
	}

	/**
	 * timeout is in milliseconds; the result is null when no key is queued in time.
	 */
	public static Object poll (Object watchService, long timeout)
		throws InterruptedException
	{
		return ((WatchService) watchService).poll (timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * Blocks until a key is queued or the thread is interrupted.
	 */
	public static Object take (Object watchService)
		throws InterruptedException
	{
		return ((WatchService) watchService).take();
	}

	public static void close (Object watchService)
		throws IOException
	{
		 ((WatchService) watchService).close();
	}

	public static boolean isValid (Object key)
	{
		return ((WatchKey) key).isValid();
	}

	public static void cancel (Object key)
	{
		((WatchKey) key).cancel();
	}

	/**
	 * The key is passed along with its events so each struct can refer back to the key it came
	 * from.
	 */
	public static HostNioFileUtils.WatchEventStruct [] pollEvents (Object key)
	{
		return HostNioFileUtils.toWatchEventStructs (((WatchKey) key).pollEvents(), (WatchKey) key);
	}

	/**
	 * Must follow event processing so the key can be queued again; false means the key is no
	 * longer valid.
	 */
	public static boolean reset (Object key)
	{
		return ((WatchKey) key).reset();
	}

	/**
	 * A count above one means repeated events of the same kind were merged into this one.
	 */
	public static int count (Object event)
	{
		return ((WatchEvent <?>) event).count();
	}

	/**
	 * The context is cast to Path and wrapped, so the caller reaches it through the same checks as
	 * other paths.
	 */
	public FileEntitySecurityWrapper <Path> context (Object event)
	{
		return HostNioFileUtils.getPathSecurityWrapper ((Path) ((WatchEvent <?>) event).context());
	}

	// - internal -----------------------------------------------------------------------------------------------------

	private final FileSystem fileSystem;
	/**
	 * Null until the first principal lookup.
	 */
	private UserPrincipalLookupService lookupServiceForFileSystem;

	/**
	 * Package-private, so code outside this package gets instances only through defaultFileSystem.
	 */
	WindowsFileSystemBackend (FileSystem fileSystem)
	{
		this.fileSystem = fileSystem;
	}
}
