/*
 * Forwards guest calls to one host AsynchronousFileChannel, turning guest byte buffer backends
 * into host ByteBuffers and guest completion accessors into host CompletionHandlers. Each
 * asynchronous operation has two forms. The future form returns a HostFuture whose get converts
 * the result for the guest. The handler form reports through the guest accessor. Both lock forms
 * pass the caller's sharedArrayData along, so the host FileLock becomes a FileLockBackend that
 * carries that state.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileLock;

import valvirel.host.nio.ByteBufferBackend;

/**
 * Backend wrapper class to delegate calls to java.nio.channels.AsynchronousFileChannel
 */
@Inaccessible
public final class AsynchronousFileChannelBackend {

    /**
     * Package-private, so other backends in this package can reach the host channel directly.
     */
    AsynchronousFileChannel     hostChannel;

    public AsynchronousFileChannelBackend(AsynchronousFileChannel hostChannel) {
        this.hostChannel = hostChannel;
    }

    //
    //  Delegating methods
    //
    public boolean   isOpen() {
        return this.hostChannel.isOpen();
    }
    
    public AsynchronousChannelUtils.HostFuture lock(long position, long size, boolean shared, Object[] sharedArrayData) {
        // When the future completes, getTypeForGuest wraps the host FileLock into a
        // FileLockBackend built with sharedArrayData.
        return AsynchronousChannelUtils.getHostFuture(this.hostChannel.lock(position, size, shared), sharedArrayData);
    }
    
    public void lock(long position, long size, boolean shared, Object attachment, 
                           CompletionHandlerGuestAccessor accessor, Object[] sharedArrayData) {

        // The handler keeps sharedArrayData and applies the same FileLock conversion before
        // calling the guest's completed method.
        this.hostChannel.lock(position, size, shared, attachment,
                                    AsynchronousChannelUtils.getGuestCompletionHandler(accessor, sharedArrayData));
    }
    
    public AsynchronousChannelUtils.HostFuture read(ByteBufferBackend dst, long position) {
        // The result is an Integer byte count, which getTypeForGuest returns unchanged because
        // Numbers need no conversion.
        return AsynchronousChannelUtils.getHostFuture(this.hostChannel.read(dst.getByteBuffer(), position));
    }
    
    public void read(ByteBufferBackend dst, long position, Object attachment, CompletionHandlerGuestAccessor accessor) {
        this.hostChannel.read(dst.getByteBuffer(), position, attachment, AsynchronousChannelUtils.getGuestCompletionHandler(accessor));
    }

    public AsynchronousChannelUtils.HostFuture write(ByteBufferBackend src, long position) {
        // Passing null state behaves exactly like the one-argument getHostFuture overload.
        return AsynchronousChannelUtils.getHostFuture(this.hostChannel.write(src.getByteBuffer(), position), null);
    }
    
    public void write(ByteBufferBackend src, long position, Object attachment, 
                       CompletionHandlerGuestAccessor accessor) {

        this.hostChannel.write(src.getByteBuffer(), position, attachment, 
                                        AsynchronousChannelUtils.getGuestCompletionHandler(accessor));
    }
    
    public void   close() throws IOException {
        
        try {
            // Every Throwable reaches the caller as an IOException, wrapped if it is not one
            // already.
            this.hostChannel.close();

        } catch (Throwable t){
            if (!(t instanceof IOException))
                t = new IOException(t);
            throw (IOException)t;
        }
    }

    public long size() throws IOException {
        return this.hostChannel.size();
    }
    
    public void truncate(long size) throws IOException {
        this.hostChannel.truncate(size);
    }

    public void force(boolean metadata) throws IOException {
        this.hostChannel.force(metadata);
    }

    public FileLockBackend tryLock(long position, long size, boolean shared) throws IOException {
        // Unlike lock, the result is wrapped with the single-argument FileLockBackend constructor,
        // so no shared state is attached.
        FileLock hostFileLock = this.hostChannel.tryLock(position, size, shared);
        return new FileLockBackend(hostFileLock);
    }
}
