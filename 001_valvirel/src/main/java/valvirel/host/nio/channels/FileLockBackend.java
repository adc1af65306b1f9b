package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.FileLock;

/**
 * Wraps a host FileLock. savedAsyncState is null unless the two-argument constructor supplied it.
 */
@Inaccessible
public final class FileLockBackend
{
    private final FileLock hostLock;
    private final Object[] savedAsyncState;
    //----------------------------------------------------------------------------------------------
    /**
     * Implementation-specific.
     * 
     * @param fl
     */
    FileLockBackend(FileLock fl)
    {
        this(fl, null);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Implementation-specific.
     * 
     * @param fl
     * @param savedAsyncState support for asynchronous file locking
     */
    FileLockBackend(FileLock fl, Object[] savedAsyncState)
    {
        this.hostLock = fl;
        this.savedAsyncState = savedAsyncState;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Check if the lock is still valid and not released.
     *
     * @return true if the lock is valid
     */
    public boolean isValid()
    {
        return hostLock.isValid();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Releases this lock.
     *
     * @throws IOException
     */
    public void release()
    throws IOException
    {
        // Releasing a lock that is already invalid has no effect. If its channel is closed,
        // ClosedChannelException is thrown.
        hostLock.release();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Implementation-specific.
     *
     * @return
     */
    public Object[] getSavedAsyncState()
    {
        // May return null for locks built with the one-argument constructor.
        return savedAsyncState;
    }
}
