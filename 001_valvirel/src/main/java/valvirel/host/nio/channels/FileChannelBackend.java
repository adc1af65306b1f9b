package valvirel.host.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.file.Files;

import valvirel.core.recompiler.JREInfo;
import valvirel.host.jvc.Container;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.MappedByteBufferBackend;

import sun.nio.ch.FileChannelImpl;
import sun.nio.ch.FileLockImpl;

/**
 * Wraps a host FileChannel and applies two separate permission checks before each read or write.
 * The type bits (TYPE_R, TYPE_W) fail with NonReadableChannelException or
 * NonWritableChannelException. The mode bits (0x1 read, 0x2 write) are checked afterwards and fail
 * with an IOException reading "Bad file descriptor". For example, with type TYPE_R and mode 0x3,
 * reads work, but any write throws NonWritableChannelException before the mode is looked at.
 */
@Inaccessible
public final class FileChannelBackend
{
    /**
     * Type bits are tested as masks, so TYPE_R | TYPE_W, which is 3, allows both directions.
     */
    public static final int TYPE_R = 1;
    public static final int TYPE_W = (1 << 1);

    /**
     * Raw map modes accepted by map(); fromRawMode translates exactly these three values.
     */
    public static final int MAP_READ_ONLY = 0;
    public static final int MAP_READ_WRITE = 1;
    public static final int MAP_PRIVATE = 2;

    /**
     * {@link FileChannel} used to implement this wrapper class.
     */
    private FileChannel hostChannel;

    /**
     * {@link FileDescriptor} used to create this wrapper class.
     */
    private FileDescriptor fd;

    /**
     * Mode bit-mask used to create this wrapper class
     * (bit 0x1: readable, bit 0x2: writable, bit 0x10000: append).
     */
    private int mode;

    /**
     * Type bit-mask used to create this wrapper class.
     */
    private int type;

    /**
     * Used only by close(), which deletes this path when deleteOnClose is set.
     */
    private String hostPath;
    private boolean deleteOnClose;
    //----------------------------------------------------------------------------------------------
    /**
     * Implementation-specific.
     * 
     * @param type
     * @param mode
     */
    public FileChannelBackend(int type, int mode)
    {
        // This constructor leaves the host channel and the descriptor null. setHostChannel must
        // run before any I/O, size or close call, because all of them dereference hostChannel.
        hostChannel = null;
        this.type = type;
        this.mode = mode;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * 
     * @param fd
     * @param parent
     * @param type
     * @param mode
     * @param hostPath
     * @param deleteOnClose
     */
    public FileChannelBackend(
        FileDescriptor  fd,
        Object          parent,
        int             type,
        int             mode,
        String          hostPath,
        boolean         deleteOnClose
    )
    {
        this.fd = fd;
        this.type = type;
        this.mode = mode;
        this.hostPath = hostPath;
        this.deleteOnClose = deleteOnClose;

        // Decodes the mode bits; 0x10003, for example, is readable, writable and append.
        boolean readable = (mode & 1) != 0;
        boolean writable = (mode & 2) != 0;
        boolean append = (mode & 0x10000) != 0;

        // The host open call is chosen by the running JRE version.
        if (JREInfo.getHostInfo().isJava11Plus())
        {
            hostChannel = openChannelJava11(fd, hostPath, readable, writable, parent);
        }
        else
        {
            hostChannel = openChannelJava8(fd, hostPath, readable, writable, append, parent);
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * 
     * @param fd
     * @param path
     * @param readable
     * @param writable
     * @param parent
     * @return
     */
    private static FileChannel openChannelJava11(FileDescriptor fd, String path,
                     boolean readable, boolean writable, Object parent)
    {
        return FileChannelImpl.open(fd, path, readable, writable, false, parent);
    }

    //----------------------------------------------------------------------------------------------
    /**
    * 
    * @param fd
    * @param path
    * @param readable
    * @param writable
    * @param append
    * @param parent
    * @return
    */
    private static FileChannel openChannelJava8(FileDescriptor fd, String path,
                                boolean readable, boolean writable, boolean append, Object parent)
    {
        return FileChannelImpl.open(fd, path, readable, writable, append, parent);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Implementation-specific.
     * 
     * @param hostChannel
     */
    public void setHostChannel(FileChannel hostChannel)
    {
        // Replaces the channel without closing the previous one; the caller still owns the old
        // channel.
        this.hostChannel = hostChannel;
    }

    //--------------------------------------------------------------------------------------------------
    /*
     * Implementation of the methods from the base {@link AbstractInterruptibleChannel} class.
     * Required for closing asynchronous channels on thread interruption.
     */
    //--------------------------------------------------------------------------------------------------
    /**
     * Marks the beginning of an I/O operation that might block indefinitely.
     * 
     */
    public void begin()
    {
        // AbstractInterruptibleChannel.begin and end are protected, so they are reached through
        // the nested accessor. Every begin must be paired with end(completed) in a finally block,
        // or the channel stays armed for interrupt handling.
        PrivilegedAccessor.begin (hostChannel);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Marks the end of an I/O operation that might block indefinitely.
     * 
     * @param completed
     * @throws AsynchronousCloseException
     */
    public void end (boolean completed)
    throws AsynchronousCloseException
    {
        // Throws AsynchronousCloseException when another thread closed the channel during the
        // operation. Throws its subclass ClosedByInterruptException when this thread was
        // interrupted.
        PrivilegedAccessor.end (hostChannel, completed);
    }

    //--------------------------------------------------------------------------------------------------
    /*
     * Implementation of the methods from the abstract class FileChannel.
     */
    //--------------------------------------------------------------------------------------------------
    /**
     * 
     * @param bbb
     * @return
     */
    public int read (ByteBufferBackend bbb)
    throws IOException
    {
        return read (bbb.getByteBuffer());
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Reads from the host channel into the given buffer after checking the
     * channel type and mode.
     * 
     * @param bb
     * @return
     */
    private int read(ByteBuffer bb)
    throws IOException
    {
        // Type is checked before mode, so a channel lacking both reports
        // NonReadableChannelException.
        if ((type & TYPE_R) == 0)
            throw new NonReadableChannelException();

        if ((mode & 1) != 0)
            return hostChannel.read(bb);
        else
            throw new IOException ("Bad file descriptor");
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * 
     * @param ba
     * @param offset
     * @param length
     * @return
     * @throws IOException
     */
    public final long read (Object[] ba, int offset, int length)
    throws IOException
    {
        // The array must have runtime type ByteBuffer[]; any other Object[] fails here with
        // ClassCastException before the permission checks run.
        ByteBuffer[] bbs = (ByteBuffer[]) ba;

        if ((type & TYPE_R) == 0)
            throw new NonReadableChannelException();

        if ((mode & 1) == 0)
            throw new IOException ("Bad file descriptor");

        long bytesRead = 0;
        long n = 0;

        int end = offset+length;
        // Fills buffers in order from offset to offset+length-1. It stops at the first buffer that
        // was not filled completely, because the file supplied no more at that point.
        for(int i=offset; i<end; i++)
        {
            ByteBuffer bb = bbs[i];
            int bytesToRead = bb.remaining();

            // Goes through the private read(ByteBuffer), which repeats the type and mode checks
            // for every buffer.
            n = read (bb);
            
            if (n >= 0)
            {
                bytesRead += n;

                if (n != bytesToRead)
                {
                    break;
                }
            }
            else
            {
                // End of stream is returned as -1 only when no earlier buffer received bytes.
                // Otherwise the loop carries on, and the count read so far is returned.
                if (bytesRead == 0)
                    return n;
            }
        }
        
        return bytesRead;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Writes a sequence of bytes to this channel from a buffer backend.
     * 
     * @param dbb byte buffer backend.
     * @return number of bytes actually written.
     * @throws IOException if fail to write.
     */
    public int write(ByteBufferBackend dbb)
    throws IOException
    {
        return write (dbb.getByteBuffer());
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Writes the given buffer to the host channel after checking the
     * channel type and mode.
     * 
     * @param bb
     * @return
     * @throws IOException
     */
    private int write(ByteBuffer bb)
    throws IOException
    {
        if ((type & TYPE_W) == 0 )
            throw new NonWritableChannelException();

        if ((mode & 2) != 0)
            return hostChannel.write(bb);
        else
            throw new IOException("Bad file descriptor");
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * 
     * @param ba
     * @param offset
     * @param length
     * @return
     * @throws IOException
     */
    public long write(Object[] ba, int offset, int length)
    throws IOException
    {
        ByteBuffer[] bbs = (ByteBuffer[]) ba;

        if ( (type & TYPE_W) == 0 )
        {
            throw new NonWritableChannelException();
        }

        if ( (mode & 2) == 0 )
        {
            throw new IOException("Bad file descriptor");
        }

        long result = 0;
        int n = 0;
        int bytesToWrite = 0;

        int end = offset + length;
        for (int i = offset; i < end; i++)
        {
            ByteBuffer bb = bbs[i];
            bytesToWrite = bb.remaining();

            n = write(bb);

            result += n;

            // A short write means the host took no more for now. Later buffers are left untouched
            // and the partial total is returned.
            if (n != bytesToWrite)
            {
                break;
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Returns the current position of this channel's file.
     *
     * @return The current position, a non-negative integer counting the number of bytes
     * from the beginning of the file to the current position
     */
    public final long position() throws IOException
    {
        return hostChannel.position();
    }

    //--------------------------------------------------------------------------------------------------
    /**
     *
     * @param pos
     * @throws IOException
     */
    public final void position(long pos)
    throws IOException
    {
        // size() is read on every call, so in append mode "the end" means the size at that moment.
        if( (mode & 0x10000) != 0 && pos != size())
        {
            // In append mode the position is only moved to the end of the file.
            return;
        }
        hostChannel.position (pos);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Returns the current size of this channel's file.
     *
     * @return The current size of this channel's file, measured in bytes
     */
    public final long size ()
    throws IOException
    {
        return hostChannel.size();
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Truncates this channel's file to the given size.
     *
     * @param size The new size, a non-negative byte count
     */
    public final void truncate (long size)
    throws IOException
    {
        if ((type & TYPE_W) == 0)
        {
            throw new NonWritableChannelException();
        }

        // The position is captured before truncating so it can be compared with the new size
        // afterwards.
        long pos = position();
        hostChannel.truncate (size);
        // Only a position past the new end is pulled back. For example, position 100 truncated to
        // 40 becomes 40, while position 20 stays 20. In append mode position(size) is accepted
        // because it equals the current size.
        if (pos > size && this.position() != size)
        {
            this.position (size);
        }
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Forces any updates to this channel's file to be written to the storage device that contains it.
     *
     * @param metaData If true then this method is required to force changes to both the file's content and
     * metadata to be written to storage; otherwise, it need only force content changes to be written
     */
    public final void force (boolean metaData)
    throws IOException
    {
        hostChannel.force (metaData);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Transfers the contents of this channel's file to the given writable byte channel frontend.
     * The frontend is wrapped in a {@link WritableByteChannelBackend} to match the
     * {@link FileChannel#transferTo(long, long, java.nio.channels.WritableByteChannel)} signature
     * of the host channel.
     *
     * @param position The position within the file at which the transfer is to begin; must be non-negative
     * @param count The maximum number of bytes to be transferred; must be non-negative
     * @param out frontend target of the transfer
     * @return The number of bytes, possibly zero, that were actually transferred
     */
    public final long transferTo (long position, long count, WritableByteChannelFrontend out)
    throws IOException
    {
        // Only this channel's read permission is checked; the wrapper around out carries no type
        // or mode bits.
        if ((type & TYPE_R) == 0)
        {
            throw new NonReadableChannelException();
        }

        if ((mode & 1) == 0)
        {
            throw new IOException("Bad file descriptor");
        }

        // out is adapted afresh on each call, so the host writes to it through
        // WritableByteChannelBackend.
        return hostChannel.transferTo(position, count, new WritableByteChannelBackend(out));
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Transfers the contents of this channel's file to the target file channel.
     *
     * @param position
     * @param count
     * @param target target file channel backend
     * @return
     * @throws IOException
     */
    public final long transferTo (long position, long count, FileChannelBackend target)
    throws IOException
    {
        if ((type & TYPE_R) == 0)
            throw new NonReadableChannelException();

        // Both ends are checked: this channel must be readable and target must be writable, by
        // type first and then by mode.
        if ( (target.type & TYPE_W) == 0 )
            throw new NonWritableChannelException();

        if( (mode & 1) == 0 || (target.mode & 2) == 0 )
            throw new IOException("Bad file descriptor");

            long n = hostChannel.transferTo(position, count, target.hostChannel);

        return n;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Transfers the contents of readable byte channel frontend to this file channel.
     *
     * @param rbcf {@link ReadableByteChannel} frontend implementation.
     * @param position
     * @param count
     * @return number of bytes transferred.
     */
    public final long transferFrom(ReadableByteChannelFrontend rbcf, long position, long count)
    throws IOException
    {
        if ((type & TYPE_W) == 0)
            throw new NonWritableChannelException();

        if ((mode & 2) == 0)
            throw new IOException("Bad file descriptor");

        // The number transferred is bounded by count and by what rbcf.read supplies before it
        // reports end of stream.
        return hostChannel.transferFrom(
            new ReadableByteChannelBackend(rbcf),
            position,
            count);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Transfers the contents of the given file backend to this file channel.
     *
     * @param source
     * @param position
     * @param count
     * @return
     * @throws IOException
     */
    public final long transferFrom (FileChannelBackend source, long position, long count)
    throws IOException
    {
        if ((type & TYPE_W) == 0)
            throw new NonWritableChannelException();

        if ((source.type & TYPE_R) == 0)
            throw new NonReadableChannelException();

        if ((mode & 2) == 0 || (source.mode & 1) == 0)
            throw new IOException("Bad file descriptor");

        // position refers to this file; bytes are taken from the source starting at its own
        // current position.
        return hostChannel.transferFrom (source.hostChannel, position, count);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Reads a sequence of bytes from this channel into the given buffer, starting at the given file position.
     *
     * @param bbb The buffer into which bytes are to be transferred
     * @param position The file position at which the transfer is to begin; must be non-negative
     * @return The number of bytes read, possibly zero, or -1 if the given position is greater than or equal to the file's current size
     */
    public final int read (ByteBufferBackend bbb, long position)
    throws IOException
    {
        ByteBuffer bb = bbb.getByteBuffer();

        if ((type & TYPE_R) == 0)
            throw new NonReadableChannelException();

        if ( (mode & 1) == 0 )
            throw new IOException("Bad file descriptor");

        // Positional read: this channel's position is left unchanged. Returns -1 when position is
        // at or past the current size.
        return hostChannel.read (bb, position);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Writes a sequence of bytes from the given buffer to this channel.
     *
     * @param bbb The buffer from which bytes are to be transferred
     * @param position The file position at which the transfer is to begin; must be non-negative
     * @return The number of bytes written, possibly zero
     */
    public final int write (ByteBufferBackend bbb, long position)
    throws IOException
    {
        ByteBuffer bb = bbb.getByteBuffer();

        if ((type & TYPE_W) == 0)
            throw new NonWritableChannelException ();

        if ((mode & 2) == 0)
            throw new IOException ("Bad file descriptor");

        // Positional write: this channel's position is left unchanged, and writing past the end
        // grows the file.
        return hostChannel.write (bb, position);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * 
     * 
     * @param mode
     * @param position
     * @param size
     * @return
     * @throws IOException
     */
    public MappedByteBufferBackend map(int mode, long position, long size)
    throws IOException
    {
        // A read-only mapping needs read permission. READ_WRITE and PRIVATE both take the write
        // checks in the else branch.
        FileChannel.MapMode mapMode = fromRawMode(mode);

        if (mapMode == FileChannel.MapMode.READ_ONLY)
        {
            if ((type & TYPE_R) == 0)
                throw new NonReadableChannelException();

            if ((this.mode & 1) == 0)
                throw new IOException("Bad file descriptor");
        }
        else
        {
            if ((type & TYPE_W) == 0)
                throw new NonWritableChannelException();

            if ((this.mode & 2) == 0)
                throw new IOException("Bad file descriptor");
        }

        return new MappedByteBufferBackend(
            hostChannel.map(mapMode, position, size), null);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * 
     * @param rawMode
     * @return
     */
    private static FileChannel.MapMode fromRawMode(int rawMode)
    {
        // Translates the three raw constants to host map modes; any other value trips the
        // assertion and then reaches return null.
        switch (rawMode)
        {
            case MAP_READ_ONLY:
                return FileChannel.MapMode.READ_ONLY;
            case MAP_READ_WRITE:
                return FileChannel.MapMode.READ_WRITE;
            case MAP_PRIVATE:
                return FileChannel.MapMode.PRIVATE;
            default:
                VMLog.__assert(false, "shouldnt be here");
        }

        return null;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * 
     * @param owner
     * @param position
     * @param size
     * @param shared
     * @return
     * @throws IOException
     */
    public FileLockBackend lock(Object owner, long position, long size, boolean shared)
    throws IOException
    {
        // lock blocks until the region can be locked; a null result is passed on as null rather
        // than wrapped.
        FileLock fl = hostChannel.lock(position, size, shared);
        if (fl == null)
        {
            return null;
        }
        return new FileLockBackend(fl);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * 
     * @param owner
     * @param position
     * @param size
     * @param shared
     * @return
     * @throws IOException
     */
    public FileLockBackend tryLock(Object owner, long position, long size, boolean shared)
    throws IOException
    {
        // tryLock returns null when another program holds an overlapping lock; that null reaches
        // the caller unwrapped.
        FileLock fl = hostChannel.tryLock(position, size, shared);
        if (fl == null)
        {
            return null;
        }
        return new FileLockBackend(fl);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Implementation of the {@link FileChannel#close()} method.
     *
     * @throws IOException
     */
    public void close()
    throws IOException
    {
        // The host channel is closed before the file is deleted, so the descriptor is released
        // first. If close throws, neither the delete nor free runs.
        hostChannel.close();

        if (deleteOnClose)
        {
            // deleteIfExists turns an already missing file into a no-op rather than an error.
            Files.deleteIfExists(new File(hostPath).toPath());
        }

        free();
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * 
     */
    private void free()
    {
        // Any failure here is reported through the VM assertion and is never thrown out of
        // close().
        try
        {
            Container container = Container.instance();

            /*
             * Only close here when no container is running or it is shutting down,
             * and the descriptor and channel are still open.
             */
            if (
                (container == null || container.shuttingDown())
                &&
                fd.valid()
                &&
                hostChannel.isOpen()
            )
            {
                /*
                 * We need to close the channel here to free up the host FileDescriptor.
                 */
                hostChannel.close ();
            }
        }
        catch (Throwable e)
        {
            VMLog.__assert(false, e);
        }
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Check if the host channel is open.
     *
     * @return true if the channel is open
     */
    public boolean isOpen()
    {
        return hostChannel.isOpen();
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Get the referenced host file descriptor.
     * 
     * @return
     */
    public FileDescriptor getFd()
    {
        return fd;
    }

    public int getFdValue()
    {
        // Reads the int that FileDescriptor keeps privately, through the accessor.
        return PrivilegedAccessor.getFdValue(fd);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Implementation-specific.
     * 
     * @param fd
     */
    public void setFd(FileDescriptor fd)
    {
        // Replaces only the stored descriptor; hostChannel is not reopened. getFd and free see the
        // new descriptor, while I/O still uses the existing channel.
        this.fd = fd;
    }

    //--------------------------------------------------------------------------------------------------
    // Privileged actions.
    //--------------------------------------------------------------------------------------------------
    @Inaccessible
    private static final class PrivilegedAccessor
    extends sylara.unsafe.PrivilegedAccessor
    {
        /**
         * Each method here reaches a member that is not public on the host class. Code outside
         * goes through the public wrappers above.
         */
        private static void begin (FileChannel fk)
        {
            fk.begin();
        }

        //----------------------------------------------------------------------------------------------
        private static void end (FileChannel fk, boolean completed)
        throws AsynchronousCloseException
        {
            fk.end (completed);
        }

        //----------------------------------------------------------------------------------------------
        private static FileLock newFileLockImpl (FileChannel fk, long pos, long size, boolean shared)
        {
            return new FileLockImpl (fk, pos, size, shared);
        }

        //----------------------------------------------------------------------------------------------
        private static int getFdValue(FileDescriptor fd)
        {
            // fd is a private field of the host FileDescriptor class.
            return fd.fd;
        }
    }
}
