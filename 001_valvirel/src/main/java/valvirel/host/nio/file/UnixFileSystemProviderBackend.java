/*
 * Backs the guest's default file system provider on a Unix-like host by forwarding each request to
 * the host's default FileSystemProvider. Most public methods first ask the
 * FileEntitySecurityWrapper of each path whether it may be read, written or executed, and throw
 * AccessDeniedException before touching the host when it may not. Guest option, access mode and
 * attribute values arrive as names or object arrays and are converted through HostNioFileUtils
 * before the host call. Relative paths in the symbolic link and directory stream methods are
 * resolved against a guest-supplied default directory, and the check runs on the resolved path.
 * Guest path strings are parsed to URIs through a static cache shared by every instance.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.channels.AsynchronousChannelUtils;
import valvirel.host.nio.channels.AsynchronousFileChannelBackend;
import valvirel.host.nio.channels.ExecutorServiceGuestAccessor;

/**
 * This class implements the backend part of @Inaccessible {@link FileSystemProvider}s that allows to
 * forward file system calls from the provider of the default file system of the guest VM.
 *
 * For unix like OS
 */
@Inaccessible
public final class UnixFileSystemProviderBackend {

    /**
     * Each call wraps the host default file system's provider in a new backend.
     */
    public static UnixFileSystemProviderBackend attachToDefault() {
        return new UnixFileSystemProviderBackend(FileSystems.getDefault().provider());
    }

    /**
     * The system file system provider of the default file system on the host.
     */
    private final FileSystemProvider hostProvider;


    private UnixFileSystemProviderBackend(FileSystemProvider provider) {
        this.hostProvider = provider;
    }

    /*-- Private util methods --*/

    private void checkSecurityOnAccessModes(FileEntitySecurityWrapper<Path> security, AccessMode[] modes)
    throws AccessDeniedException, NoSuchFileException {
        // Modes come from the guest's names; each one is checked in turn and the first one the
        // wrapper denies throws.
        String pathName = security.getEntity().toString();
        // No modes means only existence is tested, and an unreadable path is reported as missing
        // rather than denied.
        if (modes.length == 0) {

            // i.e. just a test for the existance of the file which is essentially a read
            if (!security.canRead()) {

                throw new NoSuchFileException(pathName);

            }

        } else for (AccessMode mode : modes) {

            switch (mode) {

                case READ:

                    if (!security.canRead()) {

                        throw new AccessDeniedException(pathName);

                    }
                    break;

                case WRITE:

                    if (!security.canWrite()) {

                        throw new AccessDeniedException(pathName);

                    }
                    break;

                case EXECUTE:

                    if (!security.isAllowedFileExec()) {

                        throw new AccessDeniedException(pathName);

                    }
                    break;

            }

        }

    }

    /* Backend methods for java.nio.file.spi.FileSystemProvider public methods */

    public void checkAccess(FileEntitySecurityWrapper<Path> pathSecurity,
                            String[] guestAccessModeNames) throws IOException {

        // The host check runs first, so a missing file is reported by the host as
        // NoSuchFileException before any security rule is applied.
        AccessMode[] modes = HostNioFileUtils.toAccessModes(guestAccessModeNames);

        this.hostProvider.checkAccess(pathSecurity.getEntity(), modes);

        // Checked after the host has accepted the modes; for example READ on an existing file the
        // wrapper marks unreadable throws AccessDeniedException here.
        this.checkSecurityOnAccessModes(pathSecurity, modes);

    }

    /**
     * Source must be readable and target writable; the source is tested first, so it is the path
     * named when both fail.
     */
    public void copy(FileEntitySecurityWrapper<Path> sourcePathSecurity,
                     FileEntitySecurityWrapper<Path> targetPathSecurity,
                     String[] guestOptionNames) throws IOException {

        if (!sourcePathSecurity.canRead()) {

            throw new AccessDeniedException(sourcePathSecurity.getEntity().toString());

        } else if (!targetPathSecurity.canWrite()) {

            throw new AccessDeniedException(targetPathSecurity.getEntity().toString());

        }

        this.hostProvider.copy(sourcePathSecurity.getEntity(), targetPathSecurity.getEntity(),
                               HostNioFileUtils.toFileOptions(guestOptionNames, CopyOption.class));
    }

    public void createDirectory(FileEntitySecurityWrapper<Path> dirPathSecurity,
                                Object[][] guestFAttributesValues) throws IOException {

        // Only write permission on the directory path is required before its requested permissions
        // are checked.
        if (!dirPathSecurity.canWrite()) {

            throw new AccessDeniedException(dirPathSecurity.getEntity().toString());

        }
        FileAttribute<?>[] hostAttributes =
            HostNioFileUtils.fileAttributesFromGuest(guestFAttributesValues);

        // Passing true lets execute bits through even when file execution is not allowed for this
        // path.
        this.checkNewFileAttributes(dirPathSecurity, hostAttributes, true);

        this.hostProvider.createDirectory(dirPathSecurity.getEntity(),hostAttributes);

    }

    public void createLink(FileEntitySecurityWrapper<Path> linkPathSecurity,
                           FileEntitySecurityWrapper<Path> existingPathSecurity) throws IOException {
        // The existing file is checked for read before the link path is checked for write.
        if (!existingPathSecurity.canRead()) {

            throw new AccessDeniedException(existingPathSecurity.getEntity().toString());

        } else if (!linkPathSecurity.canWrite()) {

            throw new AccessDeniedException(linkPathSecurity.getEntity().toString());

        }

        this.hostProvider.createLink(linkPathSecurity.getEntity(), existingPathSecurity.getEntity());

    }

    public void createSymbolicLink(FileEntitySecurityWrapper<Path> linkSecurity,
                                   FileEntitySecurityWrapper<Path> sourceSecurity,
                                   FileEntitySecurityWrapper<Path> defaultDirectorySecurity,
                                   Object[][] fileAttributes) throws IOException {

        // The default directory is the base for a relative link path and, when the link has no
        // parent, for a relative target.
        Path defaultDir = defaultDirectorySecurity.getEntity();

        /* RESOLUTION */

        Path linkPath = linkSecurity.getEntity();

        FileEntitySecurityWrapper<Path> resolvedLink;

        if (linkPath.isAbsolute()) {

            resolvedLink = linkSecurity;

        } else {

            // For example link a/l with default directory /home/d is checked as /home/d/a/l.
            resolvedLink = HostNioFileUtils.getPathSecurityWrapper(defaultDir.resolve(linkPath));

        }

        Path sourcePath = sourceSecurity.getEntity();

        FileEntitySecurityWrapper<Path> resolvedSource;

        if (sourcePath.isAbsolute()) {

            resolvedSource = sourceSecurity;

        } else {

            // a relative link target is resolved against the directory holding the link
            Path linkParent = resolvedLink.getEntity().getParent();

            // Continuing the example, target ../t is checked as /home/d/a/../t; without a parent
            // the default directory is used instead.
            Path sourceBase = (linkParent != null) ? linkParent : defaultDir;

            resolvedSource  =
                HostNioFileUtils.getPathSecurityWrapper(sourceBase.resolve(sourcePath));

        }

        if (!resolvedSource.canRead()) {

            throw new AccessDeniedException(resolvedSource.getEntity().toString());

        } else if (!resolvedLink.canWrite()) {

            // The error names the link path as the guest gave it, not its resolved form.
            throw new AccessDeniedException(linkSecurity.getEntity().toString());

        }

        /* ACTUAL CREATION */

        this.hostProvider.createSymbolicLink(resolvedLink.getEntity(), sourceSecurity.getEntity(),
        HostNioFileUtils.fileAttributesFromGuest(fileAttributes));
    }

    public void delete(FileEntitySecurityWrapper<Path> pathSecurity) throws IOException {

        if (!pathSecurity.canWrite()) {

            throw new AccessDeniedException(pathSecurity.getEntity().toString());

        }

        // Deleting needs write permission only; the host reports a missing file.
        this.hostProvider.delete(pathSecurity.getEntity());

    }

    public boolean deleteIfExists(FileEntitySecurityWrapper<Path> pathSecurity) throws IOException {

        // Unlike delete, both read and write are required, checked before the host is asked
        // whether the file exists.
        if (!pathSecurity.canRead() || !pathSecurity.canWrite()) {
            throw new AccessDeniedException(pathSecurity.getEntity().toString());

        }

        return this.hostProvider.deleteIfExists(pathSecurity.getEntity());
    }

    public AttributeViewBackend getFileAttributeViewByGuestClass(FileEntitySecurityWrapper<Path>
                                                                 pathSecurity, Class guestAttributeViewClass, String[] guestOptionNames) {
        // Guest option names become LinkOptions, for example whether symbolic links are followed.
        LinkOption[] linkOptions = HostNioFileUtils.toFileOptions(guestOptionNames, LinkOption.class);

        Class hostAttributeViewClass =
            HostNioFileUtils.getFileAttributeClassForHost(guestAttributeViewClass);

        // no host counterpart means the view is not supported
        if (hostAttributeViewClass == null) {

            // The guest sees null, the same result a provider gives for an unsupported view type.
            return null;

        } else {

            // the real one is the result, we don't do much with it
            FileAttributeView realView =
                this.hostProvider.getFileAttributeView(pathSecurity.getEntity(), hostAttributeViewClass, linkOptions);

            // The host view is paired with the path's security wrapper; no access check is made in
            // this method.
            return AttributeViewBackend.newBackend(realView, pathSecurity);

        }

    }

    public FileStoreBackend getFileStore(FileEntitySecurityWrapper<Path> arbiraryFileInFileStore)
    throws IOException {

        // Two checks apply: the given file must be readable, and so must the store found for it.
        if (!arbiraryFileInFileStore.canRead()) {

            throw new AccessDeniedException(arbiraryFileInFileStore.getEntity().toString());

        }

        FileStoreBackend fileStore =  new FileStoreBackend(this.hostProvider.getFileStore(arbiraryFileInFileStore.getEntity()));

        FileEntitySecurityWrapper<Path> entity  = fileStore.getSecurityWrapper();

        if (!entity.canRead()) {

            // An unreadable store is reported as a plain IOException naming the store's path, not
            // as AccessDeniedException.
            throw new IOException(entity.getEntity().toString());

        }

        return fileStore;

    }

    public boolean isHidden(FileEntitySecurityWrapper<Path> pathSecurity) throws IOException {

        if (!pathSecurity.canRead()) {

            throw new AccessDeniedException(pathSecurity.getEntity().toString());

        }

        // Requires read permission first, so an unreadable path throws rather than returning a
        // result.
        return this.hostProvider.isHidden(pathSecurity.getEntity());
    }

    public boolean isSameFile(FileEntitySecurityWrapper<Path> path,
                              FileEntitySecurityWrapper<Path> otherPath) throws IOException {

        // Both paths must be readable; the first one is tested first and named when both fail.
        if (!path.canRead()) {

            throw new AccessDeniedException(path.getEntity().toString());

        }

        if (!otherPath.canRead()) {

            throw new AccessDeniedException(otherPath.getEntity().toString());

        }

        return this.hostProvider.isSameFile(path.getEntity(), otherPath.getEntity());
    }

    public void move(FileEntitySecurityWrapper<Path> source,
                     FileEntitySecurityWrapper<Path> target,
                     String[] guestCopyOptionNames) throws IOException {

        // Moving needs read and write on the source, since it is removed from its place, and write
        // on the target.
        if (!source.canRead() || !source.canWrite()) {

            throw new AccessDeniedException(source.getEntity().toString());

        } else if (!target.canWrite()) {

            throw new AccessDeniedException(target.getEntity().toString());

        }

        this.hostProvider.move(source.getEntity(),
                               target.getEntity(), HostNioFileUtils.toFileOptions(guestCopyOptionNames, CopyOption.class));

    }

    /**
     * Keyed weakly by guest path string and shared by all instances; get and put are each
     * synchronized by the wrapper map.
     */
    private static Map<String, URI> cachedUris =
        Collections.synchronizedMap(new WeakHashMap<String, URI>());

    public FileEntitySecurityWrapper<Path> getPath(String guestPathString) {

        URI uri;
        // A cache miss, including one whose entry was dropped after garbage collection, parses the
        // string into a new URI.
        if ((uri = cachedUris.get(guestPathString)) == null) {
            try {

                uri = new URI(guestPathString);

                // the key is a separate copy so that the URI does not keep its own entry alive
                cachedUris.put(new String(guestPathString), uri);

            } catch (URISyntaxException e) {

                VMLog.__assert(false, "Should never happen");

                // A string that is not valid URI syntax is turned into IllegalArgumentException
                // after the assertion.
                throw new IllegalArgumentException("Badly formed URI");

            }

        }

        // The host provider picks the path from the URI, which must use a scheme the provider
        // accepts.
        return HostNioFileUtils.getPathSecurityWrapper(this.hostProvider.getPath(uri));

    }

    public FileEntitySecurityWrapper<Path> readSymbolicLink(FileEntitySecurityWrapper<Path> link,
                                                            FileEntitySecurityWrapper<Path> startDirectory) throws IOException {

        /* DO RESOLUTION */

        Path linkEntity = link.getEntity();

        Path startDirectoryEntity = startDirectory.getEntity();

        FileEntitySecurityWrapper<Path> resolvedLink;

        // A relative link is resolved against the start directory, and that resolved path is both
        // checked and read.
        if (linkEntity.isAbsolute()) {

            resolvedLink = link;

        } else {

            resolvedLink = HostNioFileUtils.getPathSecurityWrapper(startDirectoryEntity.resolve(linkEntity));

        }

        if (!resolvedLink.canRead()) {

            // The error names the link as given, even when the resolved path was the one denied.
            throw new AccessDeniedException(link.getEntity().toString());
        }

        // The target is wrapped exactly as stored in the link, so a relative target stays
        // relative.
        return HostNioFileUtils.getPathSecurityWrapper(this.hostProvider.readSymbolicLink(resolvedLink.getEntity()));

    }

    public UnixDirectoryStreamBackend newDirectoryStreamWithFilter(FileEntitySecurityWrapper<Path> dirSecurity,
                                                                   FileEntitySecurityWrapper<Path> guestDefaultDirectory) throws IOException {

        Path guestDefaultDirectoryEntity = guestDefaultDirectory.getEntity();

        /* DO RESOLUTION */

        Path dir = dirSecurity.getEntity();

        FileEntitySecurityWrapper<Path> resolvedDir;

        if (dir.isAbsolute()) {

            resolvedDir = dirSecurity;

        } else {

            // A relative directory is resolved against the guest's default directory before the
            // read check and the listing.
            resolvedDir = HostNioFileUtils.getPathSecurityWrapper(guestDefaultDirectoryEntity.resolve(dir));

        }

        if (!resolvedDir.canRead()) {

            throw new AccessDeniedException(resolvedDir.getEntity().toString());

        }

        // Opened through Files, which uses the host default provider, and listed without a
        // host-side filter.
        DirectoryStream<Path> hostDirectoryStream = Files.newDirectoryStream(resolvedDir.getEntity());
        if (hostDirectoryStream instanceof SecureDirectoryStream) {
            // Only a warning is logged; the stream is still used as an ordinary DirectoryStream.
            VMLog.warn(LogCategory.NIO_FILE, "SecureDirectoryStream not supported yet");
        }
        // The guest default directory goes with the stream to the backend that serves the guest's
        // iteration.
        return new UnixDirectoryStreamBackend(hostDirectoryStream, guestDefaultDirectoryEntity);

    }

    @SuppressWarnings("unchecked")
    public HostNioFileUtils.AttributeValueStruct[] readAttributes(FileEntitySecurityWrapper<Path> pathSecurity,
                                                 String attributes,
                                                 String[] guestOptionNames) throws IOException {
        // Attributes need only read permission; the attribute string is passed to the host
        // unchanged.
        if (!pathSecurity.canRead()) {

            throw new AccessDeniedException(pathSecurity.getEntity().toString());

        }

        LinkOption[] linkOptions = HostNioFileUtils.toFileOptions(guestOptionNames, LinkOption.class);

        // The host map of attribute names to values is converted to structs for the guest.
        return HostNioFileUtils.toAttributeValueStructs(this.hostProvider.readAttributes(pathSecurity.getEntity(), attributes, linkOptions));

    }

    @SuppressWarnings("unchecked")
    public AsynchronousFileChannelBackend newAsynchronousFileChannel(FileEntitySecurityWrapper<Path> pathSecurity,
                                                                     String[] guestOptionNames,
                                                                     ExecutorServiceGuestAccessor guestExecutorService,
                                                                     Object[][] guestFAttributeValues) throws IOException {

        Set<OpenOption> options = HostNioFileUtils.toFileOptionSet(guestOptionNames, OpenOption.class);

        FileAttribute<?>[] fattrs = HostNioFileUtils.fileAttributesFromGuest(guestFAttributeValues);

        // Existence is tested on the host, and the two branches apply different rules.
        if (pathSecurity.getEntity().toFile().exists()) {

            // When options are null no permission check is made for an existing file.
            if (options != null) {

                // No options opens for reading, so read permission is required.
                if (options.isEmpty()) {

                    if (!pathSecurity.canRead()) {

                        throw new AccessDeniedException(pathSecurity.getEntity().toString());

                    }

                } else {

                    // without READ or WRITE the channel is opened for reading
                    if (!options.contains(StandardOpenOption.READ) && !options.contains(StandardOpenOption.WRITE) && !pathSecurity.canRead()) {

                        throw new AccessDeniedException(pathSecurity.getEntity().toString());

                    }

                    // Each option is checked; for example WRITE and APPEND with write allowed but
                    // read denied passes, since WRITE skips the implicit read check and APPEND is
                    // not tested.
                    Iterator<OpenOption> optiter = options.iterator();

                    while (optiter.hasNext()) {

                        OpenOption option = optiter.next();

                        if (isReadOptionNotAllowed(option, pathSecurity) ||
                            isWriteOptionNotAllowed(option, pathSecurity)) {

                            throw new AccessDeniedException(pathSecurity.getEntity().toString());

                        }

                    }

                }

            }

        } else {

            // For a file to be created, WRITE needs write permission, and the requested POSIX
            // permissions are then checked as for a regular file.
            if (options != null && options.contains(StandardOpenOption.WRITE) && !pathSecurity.canWrite()) {

                throw new AccessDeniedException(pathSecurity.getEntity().toString());

            }

            this.checkNewFileAttributes(pathSecurity, fattrs, false);

        }

        // The guest executor is converted to a host executor service that runs the channel's
        // completion handlers.
        AsynchronousFileChannel hostChannel = this.hostProvider.newAsynchronousFileChannel(pathSecurity.getEntity(),
                                              options,
                                              AsynchronousChannelUtils.getGuestExecutorService(guestExecutorService),
                                              fattrs);

        return new AsynchronousFileChannelBackend(hostChannel);

    }

    /* private util methods */

    private static boolean isReadOptionNotAllowed(final OpenOption option,
                                                  final FileEntitySecurityWrapper<Path> pathSecurity) {

        // True only for READ on a path that cannot be read; any other option returns false.
        return option == StandardOpenOption.READ && !pathSecurity.canRead();

    }

    /**
     * True for WRITE or DELETE_ON_CLOSE on a path that cannot be written.
     */
    private static boolean isWriteOptionNotAllowed(final OpenOption option,
            final FileEntitySecurityWrapper<Path> pathSecurity) {

        /* delete on close is treated as a write */
        return (option == StandardOpenOption.WRITE || option == StandardOpenOption.DELETE_ON_CLOSE) &&
               !pathSecurity.canWrite();
    }

    /**
     * Denies creation when any requested POSIX permission is not allowed for the path;
     * execute permissions are always allowed for directories.
     */
    private static void checkNewFileAttributes(final FileEntitySecurityWrapper<Path> security,
            final FileAttribute<?>[] attributes, boolean isDirectory)  throws AccessDeniedException {

        // Null attributes mean nothing was requested, so nothing is denied.
        if (attributes != null) {

            boolean forbidden = false;

            // Each attribute's value is treated as a set of POSIX permissions.
            for (FileAttribute<?> attr : attributes) {

                Set<? extends PosixFilePermission> permissions =
                    (Set<? extends PosixFilePermission>) attr.value();

                // A denial is remembered and checking continues; one exception is thrown after all
                // attributes are seen.
                for (PosixFilePermission perm : permissions)
                    switch (perm) {
                        case OWNER_READ:
                        case GROUP_READ:
                        case OTHERS_READ:
                        {
                            forbidden = (forbidden || !security.canRead());
                            continue;
                        }
                        case OWNER_WRITE:
                        case GROUP_WRITE:
                        case OTHERS_WRITE:
                        {
                            forbidden = (forbidden || !security.canWrite());
                            continue;
                        }
                        case OWNER_EXECUTE:
                        case GROUP_EXECUTE:
                        case OTHERS_EXECUTE:
                        {
                            // Because && binds tighter than ||, execute bits are denied only when
                            // file execution is disallowed and the target is not a directory.
                            forbidden = (forbidden || !security.isAllowedFileExec() && !isDirectory);
                            continue;
                        }
                    }

            }

            // For example OWNER_READ and OWNER_WRITE on a path that is readable but not writable
            // sets the flag at the write case and throws here.
            if (forbidden) {

                throw new AccessDeniedException(security.getEntity().toString());

            }

        }

    }

    public String probeContentType(FileEntitySecurityWrapper<Path> pathSecurity) throws IOException {

        if (!pathSecurity.canRead()) {

            throw new AccessDeniedException(pathSecurity.getEntity().toString());

        }

        // Probed through Files, which uses the installed file type detectors, after the read
        // check.
        return Files.probeContentType(pathSecurity.getEntity());

    }

    public void setAttribute(FileEntitySecurityWrapper<Path> path,
                             String attribute, HostNioFileUtils.AttributeValueStruct value,
                             String[] guestOptionNames) throws IOException {

        // Setting an attribute needs both read and write permission on the path.
        if (!path.canRead() || !path.canWrite()) {
            throw new AccessDeniedException(path.getEntity().toString());
        }

        // The guest value struct is converted back to a host object before the host sets it.
        this.hostProvider.setAttribute(path.getEntity(), attribute,
                                       HostNioFileUtils.fromAttributeValueStruct(value),
                                       HostNioFileUtils.toFileOptions(guestOptionNames, LinkOption.class));

    }

}
