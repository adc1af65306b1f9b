/*
 * Backs guest FileLockImpl objects with host FileLockBackend instances kept in each lock's tag
 * reference. lock and tryLock first acquire through the channel's FileChannelBackend. They then
 * build a FileLockImpl for the guest channel and store the host lock in its tag. The hooked
 * isValid and release read that reference back and forward to it.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.nio.channels.FileChannelBackend;
import valvirel.host.nio.channels.FileLockBackend;

import sun.nio.ch.FileLockImpl;

@Inaccessible
public class FileLockImplHooks {
    private static FileLockBackend getBackend(Tag tag) {
        return (FileLockBackend) tag.reference;
    }

    /**
     * This must run before guest code calls isValid or release on the lock, because those hooks
     * call the stored reference with no null check.
     */
    protected static void setBackend(FileLock fileLock, FileLockBackend reference) {
        TagAccessor.getTag(fileLock).reference = reference;
    }

    @MethodHookFor(override=false,
        method="sun/nio/ch/FileLockImpl.isValid()Z")
    public static boolean isValid(Tag tag, FileLock fileLock) {
        FileLockBackend fileLockBackend = getBackend(tag);

        return fileLockBackend.isValid();
    }

    @MethodHookFor(override=false,
        method="sun/nio/ch/FileLockImpl.release()V")
    public static void release(Tag tag, FileLock fileLock) throws IOException {
        FileLockBackend fileLockBackend = getBackend(tag);

        fileLockBackend.release();
    }

    static FileLock tryLock(FileChannel fileChannel,
        final long position, final long size,
        final boolean shared, FileChannelBackend channel) throws IOException {
        FileLockBackend hostLock = channel.tryLock(
            fileChannel, position, size, shared);

        // With no host lock, null goes back to the caller and no guest FileLockImpl is created.
        if (hostLock == null) {
            return null;
        }

        FileLock fileLock = PrivilegedAccessor.newFileLock(
            fileChannel, position, size, shared);

        setBackend(fileLock, hostLock);

        return fileLock;
    }

    static FileLock lock(FileChannel fileChannel,
        final long position, final long size,
        final boolean shared, FileChannelBackend channel) throws IOException {
        // The host lock is obtained first, so a failing acquire throws before any guest lock
        // object exists.
        FileLockBackend hostLock = channel.lock(
            fileChannel, position, size, shared);

        FileLock fileLock = PrivilegedAccessor.newFileLock(
            fileChannel, position, size, shared);

        setBackend(fileLock, hostLock);

        return fileLock;
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static FileLock newFileLock(FileChannel channel,
            final long position, final long size,
            final boolean shared) {
            return new FileLockImpl(channel, position, size, shared);
        }
    }
}
