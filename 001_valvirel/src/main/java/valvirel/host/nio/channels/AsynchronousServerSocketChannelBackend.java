/*
 * Exposes a host AsynchronousServerSocketChannel to the guest and gates bind and accept on network
 * rules. The rules are checked through two security interceptors created for each instance.
 * Addresses cross the boundary as InetSocketAddressStruct values converted by the utility class,
 * and socket options are named by string and resolved against the standard option table. Accepted
 * host socket channels are wrapped by getTypeForGuest into AsynchronousSocketChannelBackend before
 * the guest receives them.
 */
package valvirel.host.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.NetworkInterface;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.spi.AsynchronousChannelProvider;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.host.net.InetSocketAddressStruct;

/**
 * Backend wrapper class to delegate calls to java.nio.channels.AsynchronousServerSocketChannel
 */
@Inaccessible
public final class AsynchronousServerSocketChannelBackend {

    private final   AsynchronousServerSocketChannel hostChannel;


    public static AsynchronousServerSocketChannelBackend openServerSocketChannel(AsynchronousChannelGroupBackend group) 
        throws IOException
    {
        // group must be non-null, since its host group is read before the provider is called.
        AsynchronousServerSocketChannel hostChannel =
            AsynchronousChannelProvider.provider().openAsynchronousServerSocketChannel(group.getChannelGroup());

        return new AsynchronousServerSocketChannelBackend(hostChannel);
    }


    /**
     * One interceptor per rule type; it is asked about an "address:port" string for each check.
     */
    private final UncachedSecurityInterceptor serverBindSecurityInterceptor;
    private final UncachedSecurityInterceptor acceptSecurityInterceptor;
    private AsynchronousServerSocketChannelBackend(AsynchronousServerSocketChannel hostChannel) {
        this.hostChannel = hostChannel;

        /* Instantiate security interceptors to check network rules */
        this.serverBindSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_SERVERBIND);
        this.acceptSecurityInterceptor = new UncachedSecurityInterceptor(RuleType.NETWORK_ACCEPT);
    }

    public AsynchronousChannelUtils.HostFuture accept() {
        
        if (!AsynchronousChannelUtils.checkNetworkRule(this.acceptSecurityInterceptor, 
                                                       AsynchronousChannelUtils.getLocalAddress(this.hostChannel))) {
            // A denial yields an already-done future whose get throws ExecutionException wrapping
            // an IOException with this message, which matches the shape of a host accept failure.
            return AsynchronousChannelUtils.getHostFuture(
                new AsynchronousChannelUtils.RuleViolationFuture("Accept not allowed due to security violation"));
        }
       
        return AsynchronousChannelUtils.getHostFuture(this.hostChannel.accept());
    }

    public void   accept(Object attachment, CompletionHandlerGuestAccessor accessor) {

        // The handler is built before the rule check so a denial can be reported through it.
        AsynchronousChannelUtils.GuestCompletionHandler guestHandler =
            AsynchronousChannelUtils.getGuestCompletionHandler(accessor);

        if (!AsynchronousChannelUtils.checkNetworkRule(this.acceptSecurityInterceptor, 
                                                       AsynchronousChannelUtils.getLocalAddress(this.hostChannel))) {
            // A denial is reported on the calling thread, and the host channel is never asked to
            // accept.
            guestHandler.failed(new IOException("Accept not allowed due to security violation"), attachment);
            return;
        }
       
        this.hostChannel.accept(attachment, guestHandler);
    }

    public void setOption(String name, Object value) throws IOException {
        // An unknown option name throws UnsupportedOperationException before the host channel is
        // called.
        this.hostChannel.setOption(AsynchronousChannelUtils.getSocketOption(name), value);
    }

    public void bind(InetSocketAddressStruct socketAddrStruct, int backlog) throws IOException {
        
        if (!AsynchronousChannelUtils.checkNetworkRule(this.serverBindSecurityInterceptor, 
                                                  AsynchronousChannelUtils.fromStruct(socketAddrStruct)))
            throw new BindException("Address already in use");

        this.hostChannel.bind(AsynchronousChannelUtils.fromStruct(socketAddrStruct), backlog);
    }

    public void  close() throws IOException {
        
        try {
            this.hostChannel.close();

        } catch (Throwable t){
            if (!(t instanceof IOException))
                t = new IOException(t);
            throw (IOException)t;
        }
    }

    //
    //  Methods which return objects
    //

    public InetSocketAddressStruct getLocalAddress() throws IOException {
        // If the channel is not bound, the host returns null and toStruct passes that null
        // through.
        return AsynchronousChannelUtils.toStruct(this.hostChannel.getLocalAddress());
    }

    public Object getOption(String name) throws IOException {
        
        Object result = this.hostChannel.getOption(AsynchronousChannelUtils.getSocketOption(name));

        // NetworkInterface values, such as the IP_MULTICAST_IF option, are never handed to the
        // guest; they become null, and debug builds also assert.
        if (result instanceof NetworkInterface) {
            
            if (AsynchronousChannelUtils.DEBUG_BUILD)
                VMLog.__assert(false, "not implemented yet");
            
            result = null;  // network interfaces are not passed to the guest
        }
        
        return result;
    }

    public String[] supportedOptions() {
        // The names follow the iteration order of the host's option set.
        return AsynchronousChannelUtils.getSocketOptions(this.hostChannel.supportedOptions());
    }

    //
    //  Delegating methods
    //
    public boolean   isOpen() {
        return this.hostChannel.isOpen();
    }


    @Override
    public String toString() {
        return this.hostChannel.toString();
    }
}
