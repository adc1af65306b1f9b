/*
 * Exposes a host java.nio file system to guest VM calls, mostly by forwarding to the wrapped
 * FileSystem and converting arguments and results. Paths handed back are wrapped through
 * HostNioFileUtils.getPathSecurityWrapper, and root directories and file stores are filtered down
 * to the ones whose wrapper reports them readable. Watch services, keys and events cross the
 * boundary as plain Object values that the static methods cast back to their java.nio types. The
 * principal lookup service is fetched from the file system on first use and then kept.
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

/**
 *
 * Forwarding of UnixFileSystem requests for VM methods
 *
 */

@Inaccessible
public final class UnixFileSystemBackend {

    /**
     * Builds a new backend around the host's default file system on each call.
     */
    public static UnixFileSystemBackend defaultFileSystem() {

        return new UnixFileSystemBackend(FileSystems.getDefault());

    }

    private final FileSystem fileSystem;

    /**
     * Fetched lazily by the first principal lookup and reused by both lookup methods afterwards.
     */
    private UserPrincipalLookupService lookupServiceForFileSystem;

    UnixFileSystemBackend(final FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }


    /*-- Backend methods for java.nio.file.FileSystem --*/
    @Override
    public String toString() {

        return this.fileSystem.toString();

    }

    public FileEntitySecurityWrapper<Path> getHostPathSecurityWrapper(String first,
                                                                      String...more) {

        // The strings are joined by the host file system's own getPath rules, and the result is
        // wrapped without any access check.
        return HostNioFileUtils.getPathSecurityWrapper(this.fileSystem.getPath(first, more));

    }

    /**
     * Returned as Object; the static watch methods below cast it back to WatchService.
     */
    public Object newWatchService() throws IOException {

        return this.fileSystem.newWatchService();

    }

    @SuppressWarnings("unchecked")
    public FileEntitySecurityWrapper<Path>[] getRootDirectories() throws IOException {
        Iterable<Path> hostPathsIter = this.fileSystem.getRootDirectories();
        if (hostPathsIter == null) {
            return null;
        }

        // populate an array list initially in order to then make an array of just
        // the accepted file security wrapper object
        ArrayList<FileEntitySecurityWrapper<Path>> wrappers = new ArrayList<FileEntitySecurityWrapper<Path>>();
        // Roots the wrapper reports as unreadable are dropped, so three host roots with one
        // unreadable yield an array of length two.
        for (Path rootDir : hostPathsIter) {
            FileEntitySecurityWrapper<Path> wrapper = HostNioFileUtils.getPathSecurityWrapper(rootDir);
            // no point in returning directories which we cannot read!
            if (wrapper.canRead()) {
                wrappers.add(wrapper);
            }
        }

        // make the array and return it
        // populate the array to be returned
        FileEntitySecurityWrapper<Path>[] newArray = new FileEntitySecurityWrapper[wrappers.size()];
        // The array is sized exactly, so toArray fills and returns this same array.
        return wrappers.toArray(newArray);

    }

    public FileStoreBackend[] getFileStores() throws IOException {

        Iterable<FileStore> hostFileStoresIter = this.fileSystem.getFileStores();
        if (hostFileStoresIter == null) {
            return null;
        }

        // populate an array list initially in order to then make an array of just
        // the accepted file stores
        ArrayList<FileStoreBackend> stores = new ArrayList<FileStoreBackend>();
        for (FileStore store : hostFileStoresIter) {

            FileStoreBackend storeBackend = new FileStoreBackend(store);

            // A store is kept only when the security wrapper built by FileStoreBackend reports it
            // readable.
            if (storeBackend.getSecurityWrapper().canRead()) {

                stores.add(storeBackend);

            }

        }

        // populate the array to be returned
        return stores.toArray(new FileStoreBackend[stores.size()]);

    }

    public Object lookupPrincipalByName(final String username) throws IOException {

        if (this.lookupServiceForFileSystem == null) {

            this.lookupServiceForFileSystem = this.fileSystem.getUserPrincipalLookupService();

        }

        return this.lookupServiceForFileSystem.lookupPrincipalByName(username);

    }

    public Object lookupPrincipalByGroupName(final String groupName) throws IOException {

        if (this.lookupServiceForFileSystem == null) {

            this.lookupServiceForFileSystem = this.fileSystem.getUserPrincipalLookupService();

        }

        return this.lookupServiceForFileSystem.lookupPrincipalByGroupName(groupName);

    }

    /**
     * The watcher must be an object obtained from newWatchService; the path must be readable
     * before it is registered.
     */
    public static Object register(FileEntitySecurityWrapper<Path> path,
                                  Object watcher, String[] guestKinds, String[] guestModifiers) throws IOException {

        if (!path.canRead()) {

            throw new AccessDeniedException(path.getEntity().toString());

        }

        // Guest event kind and modifier names are converted to host WatchEvent kinds and modifiers
        // before the host registration.
        return path.getEntity().register((WatchService) watcher, HostNioFileUtils.toWatchEventKinds(guestKinds),
                                         HostNioFileUtils.toWatchEventModifiers(guestModifiers));

    }

    /*-- Backend methods for java.nio.file.WatchService--*/
    public static Object poll(Object watchService) {

        // Returns null when no key is queued, without waiting.
        return ((WatchService) watchService).poll();

    }

    public static Object poll(Object watchService, long timeoutMilliseconds) throws InterruptedException {

        // The timeout is read as milliseconds; null is returned if it expires with no key queued.
        return ((WatchService) watchService).poll(timeoutMilliseconds, TimeUnit.MILLISECONDS);

    }

    public static Object take(Object watchService) throws InterruptedException {

        // Blocks until a key is signalled or the thread is interrupted.
        return ((WatchService) watchService).take();

    }

    public static void close(Object watchService) throws IOException {

        ((WatchService) watchService).close();

    }

    /*-- BackendMethods for java.nio.file.WatchKey--*/

    public static boolean isValid(Object key) {

        return ((WatchKey) key).isValid();

    }

    public static void cancel(Object key) {

        ((WatchKey) key).cancel();

    }

    public static HostNioFileUtils.WatchEventStruct[] pollEvents(Object key) {

        // The key itself is passed along with its pending events so the resulting structs can
        // refer back to it.
        return HostNioFileUtils.toWatchEventStructs(((WatchKey) key).pollEvents(), (WatchKey) key);

    }

    public static boolean reset(Object key) {

        // Returns false once the key is no longer valid, meaning it will not be queued again.
        return ((WatchKey) key).reset();

    }

    /*-- BackendMethods for java.nio.file.WatchEvent--*/
    public static int count(Object watchEvent) {

        // A count above one means repeated identical events were merged into this event.
        return ((WatchEvent<?>) watchEvent).count();

    }

    @SuppressWarnings("unchecked")
    public FileEntitySecurityWrapper<Path> context(Object watchEvent) {

        // The event context is cast to Path and wrapped; no access check is made on it.
        return HostNioFileUtils.getPathSecurityWrapper((Path) ((WatchEvent<?>) watchEvent).context());

    }

}
