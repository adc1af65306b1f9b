package valvirel.host.nio.file;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;

import valvirel.host.jaf.FileEntitySecurityWrapper;

/**
 * This class implements the backend part of the guest directory stream
 * for Windows calls.
 */
@Inaccessible
public class WindowsDirectoryStreamBackend {

    /**
     * The stream this wrapper wraps
     */
    private final DirectoryStream<Path> hostStream;

    private final Object guestFileSystem;

    /**
     * if not null filters out 'unwanted' entries
     */
    private final Object guestFilter;

    /**
     * The iterator obtained once from the host stream
     */
    private Iterator<Path> singletonIterator;

    /**
     * If non-null the entry that has been peeked but not yet consumed
     */
    private FileEntitySecurityWrapper<Path> peekedPath;

    WindowsDirectoryStreamBackend(DirectoryStream<Path> streamDelegate,
                                  Object guestFileSystem, Object guestFilter) {

        this.hostStream = streamDelegate;

        if (guestFileSystem == null) {

            VMLog.__assert(false, "should not be null");
            throw new InternalError("Directory stream error");

        } else {

            this.guestFileSystem = guestFileSystem;

        }

        this.guestFilter = guestFilter;

    }

    /**
     * getter for the filter the filter object passed in by the guest VM if
     * any or null otherwise
     */
    public Object getGuestFilter() {

        return this.guestFilter;

    }

    public Object getGuestFileSystem() {

        return this.guestFileSystem;

    }

    public void close() throws IOException {

        if (this.hostStream != null) {
            this.hostStream.close();
        }

    }

    public void cacheSingletonIterator() {

        this.singletonIterator = this.hostStream.iterator();

    }

    public boolean hasPeekedNext() {

        return this.peekedPath != null;
    }

    public FileEntitySecurityWrapper<Path> peekNext() {

        if (this.peekedPath != null) {
            return this.peekedPath;
        }

        if (this.singletonIterator.hasNext()) {

            this.peekedPath = HostNioFileUtils.getPathSecurityWrapper(this.singletonIterator.next());

        }

        return this.peekedPath;

    }

    public FileEntitySecurityWrapper<Path> consumeNext() {

        FileEntitySecurityWrapper<Path> safeNext = this.peekedPath;

        // clear the peeked entry so the next peek advances the iterator
        this.skipNext();

        return safeNext;

    }

    public void skipNext() {

        this.peekedPath = null;

    }

}
