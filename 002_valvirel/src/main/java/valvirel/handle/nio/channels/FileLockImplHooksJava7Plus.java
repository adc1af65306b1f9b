/*
 * Builds guest FileLockImpl objects for an AsynchronousFileChannel and tags each with a host
 * FileLockBackend through the inherited setBackend, the same way FileLockImplHooks tags locks for
 * FileChannel.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileLock;

import valvirel.host.nio.channels.AsynchronousFileChannelBackend;
import valvirel.host.nio.channels.FileLockBackend;

import sun.nio.ch.FileLockImpl;

@Inaccessible
public class FileLockImplHooksJava7Plus extends FileLockImplHooks {
    static FileLock tryLock(AsynchronousFileChannel afile, long position,
                            long size, boolean shared, AsynchronousFileChannelBackend channel) throws IOException {
        // When the backend yields no lock, null is returned and no guest lock is built.
        FileLockBackend hostLock = channel.tryLock(position, size, shared);

        if (hostLock == null) {
            return null;
        }

        FileLock fileLock = PrivilegedAccessor.newFileLock(afile, position, size, shared);

        setBackend(fileLock, hostLock);

        return fileLock;
    }

    /**
     * Wraps a backend lock the caller already holds, with nothing acquired here; the declared type
     * is Object, though the value is a FileLock.
     */
    static Object newFileLockImpl(AsynchronousFileChannel channel,
                                  final long position, final long size,
                                  final boolean shared, FileLockBackend fileLockBackend) {
        FileLock fileLock = PrivilegedAccessor.newFileLock(channel, position, size, shared);

        setBackend(fileLock, fileLockBackend);

        return fileLock;
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static FileLock newFileLock(AsynchronousFileChannel channel,
                                            final long position, final long size,
                                            final boolean shared) {
            return new FileLockImpl(channel, position, size, shared);
        }
    }
}
