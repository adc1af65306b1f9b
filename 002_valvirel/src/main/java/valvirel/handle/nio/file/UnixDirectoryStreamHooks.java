/*
 * Replaces native directory reading in sun.nio.fs.UnixDirectoryStream with a host-side
 * UnixDirectoryStreamBackend kept in the stream's tag. newDirectoryStream builds the JRE stream
 * and attaches the backend. The iterator hook then pulls names from that backend under the
 * stream's read lock, and the close hook marks the stream closed and releases the backend. The
 * JRE's private members are reached through the static access objects, so their descriptors must
 * match the hooked JRE classes.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.file.UnixDirectoryStreamBackend;

@Inaccessible
public final class UnixDirectoryStreamHooks {

    private static final ConstructorAccess<DirectoryStream> DIRECTORY_STREAM_CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.IO,
        "sun/nio/fs/UnixDirectoryStream.<init>(Lsun/nio/fs/UnixPath;JLjava/nio/file/DirectoryStream$Filter;)V");

    private static final MethodAccess IS_OPEN_METHOD = new MethodAccess(BuiltInSelfTest.IO,
            "sun/nio/fs/UnixDirectoryStream.isOpen()Z");

    private static final FieldAccess IS_CLOSED_FIELD = new FieldAccess(BuiltInSelfTest.IO,
        "sun/nio/fs/UnixDirectoryStream.isClosed");

    private static final FieldAccess<ReentrantReadWriteLock> STREAM_LOCK_FIELD = new FieldAccess(BuiltInSelfTest.IO,
        "sun/nio/fs/UnixDirectoryStream.streamLock");

    private static final FieldAccess<DirectoryStream.Filter> FILTER_FIELD = new FieldAccess(BuiltInSelfTest.IO,
        "sun/nio/fs/UnixDirectoryStream.filter");

    private static final FieldAccess<Path> DIR_FIELD = new FieldAccess(BuiltInSelfTest.IO,
        "sun/nio/fs/UnixDirectoryStream.dir");

    private static final FieldAccess EOF_FIELD = new FieldAccess(BuiltInSelfTest.IO,
        "sun/nio/fs/UnixDirectoryStream$UnixDirectoryIterator.atEof");

    private static final FieldAccess<DirectoryStream> STREAM_FIELD = new FieldAccess(BuiltInSelfTest.IO,
        "sun/nio/fs/UnixDirectoryStream$UnixDirectoryIterator.stream");

    private static UnixDirectoryStreamBackend getBackend(Tag t) {
        return (UnixDirectoryStreamBackend) t.reference;
    }

    private static void setBackend(Tag t, UnixDirectoryStreamBackend b) {
        t.reference = b;
    }

    /**
     * Calls the JRE constructor with -1 for its long argument, and entries come from the backend
     * stored on the new stream's tag instead. That tag must be set before the stream is handed
     * out.
     */
    static DirectoryStream newDirectoryStream(UnixDirectoryStreamBackend backend,
                                        Path path, DirectoryStream.Filter<? super Path> filter) {
        DirectoryStream stream = DIRECTORY_STREAM_CONSTRUCTOR.newInstance(path, -1, filter);
        setBackend(TagAccessor.getTag(stream), backend);
        return stream;
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixDirectoryStream.closeImpl()Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static boolean closeImpl(Tag t, DirectoryStream stream) throws IOException {
        // Only the first call sees isClosed as false, so the backend is closed at most once and
        // only that call returns true.
        if(!IS_CLOSED_FIELD.getBoolean(stream)) {
            IS_CLOSED_FIELD.setBoolean(stream, true);

            UnixDirectoryStreamBackend backend = getBackend(t);
            if(backend != null)
                backend.close();

            return true;
        }

        return false;
    }

    /* Iterator */

    @MethodHookFor(
        method = "sun/nio/fs/UnixDirectoryStream$UnixDirectoryIterator.readNextEntry()Ljava/nio/file/Path;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static Path readNextEntry(Tag t, Iterator iterator) {
        // The hook receives the iterator's own tag, but the backend lives on the stream's tag. So
        // the stream is fetched from the iterator's field first.
        DirectoryStream stream = STREAM_FIELD.getObject(iterator);
        Path dir = DIR_FIELD.getObject(stream);
        UnixDirectoryStreamBackend backend = getBackend(TagAccessor.getTag(stream));

        for(;;) {
            ReentrantReadWriteLock streamLock = STREAM_LOCK_FIELD.getObject(stream);
            FileEntitySecurityWrapper name = null;

            // Holding the read lock across both the isOpen check and the backend read keeps a
            // write-lock holder from closing the stream between the two. A closed stream leaves
            // name null.
            streamLock.readLock().lock();
            try {
                if(IS_OPEN_METHOD.invokeBoolean(stream)) {
                    name = backend.iteratorNext();
                }
            }
            finally {
                streamLock.readLock().unlock();
            }

            // A null name means either that the stream is closed or that the backend is exhausted.
            // In both cases atEof is set and iteration ends with null.
            if(name == null) {
                EOF_FIELD.setBoolean(iterator, true);
                return null;
            }

            Path result = UnixFileSystemHooks.newUnixPath(dir.getFileSystem(),
                    name);

            DirectoryStream.Filter filter = FILTER_FIELD.getObject(stream);
            // Entries the filter rejects loop back for the next name. An IOException from the
            // filter is rethrown unchecked as DirectoryIteratorException, because Iterator methods
            // cannot throw checked exceptions.
            try {
                if (filter == null || filter.accept(result)) {
                    return result;
                }
            } catch (IOException e) {
                throw new DirectoryIteratorException(e);
            }
        }
    }

}
