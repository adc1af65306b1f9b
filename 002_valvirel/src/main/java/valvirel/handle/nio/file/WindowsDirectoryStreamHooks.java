package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;

import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.file.WindowsDirectoryStreamBackend;

/**
 * The guest directory stream WindowsFileSystemProviderHooks.newDirectoryStream returns on
 * Windows: entries come from the WindowsDirectoryStreamBackend, become guest paths of the
 * backend's guest file system and pass the backend's guest filter before the caller sees them.
 */
@Inaccessible
public final class WindowsDirectoryStreamHooks {

    private WindowsDirectoryStreamHooks() {
    }

    static DirectoryStream<Path> newDirectoryStream(WindowsDirectoryStreamBackend backend) {
        return new GuestDirectoryStream(backend);
    }

    @Inaccessible
    private static final class GuestDirectoryStream implements DirectoryStream<Path> {

        private final WindowsDirectoryStreamBackend backend;

        private boolean closed;

        private boolean iteratorReturned;

        /** The next accepted entry, read ahead by hasNext. */
        private Path nextPath;

        GuestDirectoryStream(WindowsDirectoryStreamBackend backend) {
            this.backend = backend;
        }

        public synchronized void close() throws IOException {
            if (!closed) {
                closed = true;
                backend.close();
            }
        }

        /**
         * As DirectoryStream requires: one iterator only, and none once closed.
         */
        public synchronized Iterator<Path> iterator() {
            if (closed)
                throw new IllegalStateException("Directory stream is closed");
            if (iteratorReturned)
                throw new IllegalStateException("Iterator already obtained");
            iteratorReturned = true;
            backend.cacheSingletonIterator();

            return new Iterator<Path>() {
                public boolean hasNext() {
                    return readNext() != null;
                }

                public Path next() {
                    Path path = readNext();
                    if (path == null)
                        throw new NoSuchElementException();
                    nextPath = null;
                    return path;
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        /**
         * Skips entries the filter rejects. A closed stream has no more entries; an IOException of
         * the filter is wrapped because an iterator cannot throw it.
         */
        private synchronized Path readNext() {
            while (nextPath == null && !closed && backend.peekNext() != null) {
                FileEntitySecurityWrapper<Path> entry = backend.consumeNext();
                Path path = WindowsFileSystemHooks.newWindowsPath((FileSystem) backend.getGuestFileSystem(), entry);
                DirectoryStream.Filter<Path> filter = (DirectoryStream.Filter<Path>) backend.getGuestFilter();
                try {
                    if (filter == null || filter.accept(path))
                        nextPath = path;
                } catch (IOException e) {
                    throw new DirectoryIteratorException(e);
                }
            }
            return nextPath;
        }
    }
}
