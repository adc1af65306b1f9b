/*
 * Exposes a host AsynchronousSocketChannel to guest code. Addresses arrive as
 * InetSocketAddressStruct and go through AsynchronousChannelUtils both ways, and guest completion
 * handlers are wrapped before the host channel sees them. Both connect overloads and bind consult
 * a security interceptor before they touch the host channel. Every timeout-taking read and write
 * passes its timeout to the host as milliseconds. Each backend owns exactly one host channel for
 * its whole life.
 */
package valvirel.host.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.TimeUnit;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
final public class AsynchronousSocketChannelBackend {

    /**
     * Every operation delegates to this channel, and it is never reassigned, so isOpen and
     * toString reflect its state directly.
     */
    private final AsynchronousSocketChannel hostChannel;

    /**
     * Asked on each bind with the requested local address; a refusal stops the call before the
     * host channel is bound.
     */
    private final UncachedSecurityInterceptor bindSecurityInterceptor;

    /**
     * Shared by both connect overloads; each backend builds its own pair of interceptors in the
     * constructor.
     */
    private final UncachedSecurityInterceptor connectSecurityInterceptor;

    /**
     * Public factory: opens the host channel through the default provider in the group's host
     * channel group, so completion handlers run on that group's threads.
     */
    public static AsynchronousSocketChannelBackend openSocketChannel( AsynchronousChannelGroupBackend group ) throws IOException {
        AsynchronousChannelGroup hostGroup = group.getChannelGroup();
        return new AsynchronousSocketChannelBackend( AsynchronousChannelProvider.provider().openAsynchronousSocketChannel( hostGroup ) );
    }

    /**
     * Package-private, so other classes in this package can wrap an already opened host channel,
     * for example one produced by an accept.
     */
    AsynchronousSocketChannelBackend( AsynchronousSocketChannel hostSocketChannel ) {
        this.hostChannel = hostSocketChannel;
        this.bindSecurityInterceptor = new UncachedSecurityInterceptor( RuleType.NETWORK_BIND );
        this.connectSecurityInterceptor = new UncachedSecurityInterceptor( RuleType.NETWORK_CONNECT );
    }

    public boolean isOpen() {
        return this.hostChannel.isOpen();
    }

    public void close() throws IOException {
        try {
            this.hostChannel.close();
        } catch ( Throwable e ) {
            // wrap anything that is not an IOException
            Throwable ex = e;
            // IOExceptions are rethrown unchanged and anything else, errors included, becomes the
            // cause of a new IOException, so callers only have to handle IOException.
            if ( !( e instanceof IOException ) ) ex = new IOException( ex );
            throw (IOException) ex;
        }
    }

    /**
     * A policy refusal never throws here; the caller finds the failure only when it inspects the
     * returned future.
     */
    public AsynchronousChannelUtils.HostFuture connect( InetSocketAddressStruct remoteAddress ) {
        InetSocketAddress hostSockAddr = AsynchronousChannelUtils.fromStruct( remoteAddress );
        if ( !AsynchronousChannelUtils.checkNetworkRule( this.connectSecurityInterceptor, hostSockAddr ) ) {
            // return a pre-failed future
            return AsynchronousChannelUtils.getHostFuture(
                    new AsynchronousChannelUtils.RuleViolationFuture( "Connection refused due to security violation" ) );
        }
        return AsynchronousChannelUtils.getHostFuture( hostChannel.connect( hostSockAddr ) );
    }

    public void connect( InetSocketAddressStruct remoteAddress, Object attach, CompletionHandlerGuestAccessor handler ) {
        InetSocketAddress hostSockAddr = AsynchronousChannelUtils.fromStruct( remoteAddress );
        AsynchronousChannelUtils.GuestCompletionHandler wrappedHandler = AsynchronousChannelUtils.getGuestCompletionHandler( handler );
        // On refusal the handler's failed() runs synchronously on the calling thread, before
        // connect returns, and the host connect is never started.
        if ( !AsynchronousChannelUtils.checkNetworkRule( this.connectSecurityInterceptor, hostSockAddr ) ) {
            // just call failed() on the handler
            wrappedHandler.failed( new IOException( "Connection refused due to security violation" ), attach );
            return;
        }
        hostChannel.connect(hostSockAddr, attach, wrappedHandler );
    }

    public AsynchronousChannelUtils.HostFuture read( ByteBufferBackend buffer ) {
        return AsynchronousChannelUtils.getHostFuture( hostChannel.read( buffer.getByteBuffer() ) );
    }

    public void read( ByteBufferBackend dst, long timeout, Object attach, CompletionHandlerGuestAccessor handler ) {
        hostChannel.read( dst.getByteBuffer(), timeout, TimeUnit.MILLISECONDS, attach, AsynchronousChannelUtils.getGuestCompletionHandler( handler ) );
    }

    /**
     * offset and length index into the converted buffer array, so the host channel's bounds checks
     * apply to them unchanged.
     */
    public void read( ByteBufferBackend[] dsts, int offset, int length, long timeout, Object attach, CompletionHandlerGuestAccessor handler ) {
        // timeout is in milliseconds
        hostChannel.read( AsynchronousChannelUtils.getByteBuffers( dsts ), offset, length, timeout, TimeUnit.MILLISECONDS, attach, AsynchronousChannelUtils.getGuestCompletionHandler( handler ) );
    }

    /**
     * Returns at once; the byte count or failure is read from the wrapped future.
     */
    public AsynchronousChannelUtils.HostFuture write( ByteBufferBackend src ) {
        return AsynchronousChannelUtils.getHostFuture( hostChannel.write( src.getByteBuffer() ) );
    }

    public void write( ByteBufferBackend src, long timeout, Object attach, CompletionHandlerGuestAccessor handler ) {
        hostChannel.write( src.getByteBuffer(), timeout, TimeUnit.MILLISECONDS, attach, AsynchronousChannelUtils.getGuestCompletionHandler( handler ) );
    }

    /**
     * Gather form of the timed write: the guest buffers are converted to one host array first, and
     * offset and length select the slice written.
     */
    public void write( ByteBufferBackend[] srcs, int offset, int length, long timeout, Object attach, CompletionHandlerGuestAccessor handler ) {
        hostChannel.write( AsynchronousChannelUtils.getByteBuffers( srcs ), offset, length, timeout, TimeUnit.MILLISECONDS, attach, AsynchronousChannelUtils.getGuestCompletionHandler( handler ) );
    }

    /**
     * Must run before the host bind, so a refused address is never bound, even briefly.
     */
    public void bind( InetSocketAddressStruct localAddressField ) throws IOException {
        if ( !AsynchronousChannelUtils.checkNetworkRule( this.bindSecurityInterceptor, AsynchronousChannelUtils.fromStruct( localAddressField ) ) ) {
            // A policy refusal is reported as a BindException carrying the same message an
            // occupied address gives, so guest code handles both cases alike.
            throw new BindException( "Address already in use" );
        }
        hostChannel.bind( AsynchronousChannelUtils.fromStruct( localAddressField ) );
    }

    public InetSocketAddressStruct getLocalAddress() throws IOException {
        return AsynchronousChannelUtils.toStruct( hostChannel.getLocalAddress() );
    }

    public void setOption( String name, Object value ) throws IOException {
        hostChannel.setOption( AsynchronousChannelUtils.getSocketOption( name ), value );
    }

    /**
     * The option is looked up by its string name, so the names must match those returned by
     * supportedOptions.
     */
    public Object getOption( String name ) throws IOException {
        Object value = hostChannel.getOption( AsynchronousChannelUtils.getSocketOption( name ) );
        // Option values of type NetworkInterface are not converted; callers always get null for
        // them, and debug builds also assert.
        if ( value instanceof NetworkInterface ) {
            if ( AsynchronousChannelUtils.DEBUG_BUILD ) VMLog.__assert( false, "not implemented yet" );
            value = null;
        }
        return value;
    }

    /**
     * Option names come back as strings; callers pass these names to setOption and getOption.
     */
    public String[] supportedOptions(){
        return AsynchronousChannelUtils.getSocketOptions( hostChannel.supportedOptions() );
    }

    public InetSocketAddressStruct getRemoteAddress() throws IOException {
        return AsynchronousChannelUtils.toStruct( hostChannel.getRemoteAddress() );
    }

    public void shutdownInput() throws IOException {
        hostChannel.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        hostChannel.shutdownOutput();
    }

    @Override
    public String toString() {
        return hostChannel.toString();
    }

    /**
     * Same lookup as getRemoteAddress, except the host address is cast to InetSocketAddress before
     * conversion.
     */
    public InetSocketAddressStruct getRemoteAddressField() throws IOException {
        return AsynchronousChannelUtils.toStruct( (InetSocketAddress)hostChannel.getRemoteAddress() );
    }
}
