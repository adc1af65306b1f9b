/*
 * Implements a java.nio ServerSocketChannel on top of a ServerSocketChannelBackend handle that
 * does the binding, accepting, blocking mode, options and closing. Instances come from
 * newInstance, which calls a constructor named by a descriptor string: the Java7Plus subclass on
 * 7+ runtimes and this class otherwise. accept wraps each backend connection in a
 * SocketChannelImplJava4Plus and, on 7+ runtimes, checks it against any SecurityManager. bind
 * validates the address, rejects a second bind via getLocalAddress, and forwards the address
 * struct, port and backlog. socket() lazily creates a ServerSocket adapter chosen by runtime
 * version, and the closed flag makes close idempotent and gates bind and getLocalAddress.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.ChannelServerSocketJava4Plus;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.channels.spi.SelectorProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.StandardSocketOptionEnumMarshalling;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@Inaccessible
@KeepClass
public abstract class ServerSocketChannelImplJava4Plus
    extends ServerSocketChannel
{
    /**
     * Protected so the Java7Plus subclass can reach the backend; the constructor sets it once
     * through setAttachedBackend.
     */
    protected ServerSocketChannelBackend attachedBackend;

    /*
    * Lazily created server socket adapter for this channel.
    */
    private ServerSocket socket;

    /**
     * Set by implCloseSelectableChannel; once it is true, bind and getLocalAddress throw
     * ClosedChannelException and a second close returns early.
     */
    private boolean closed;

    /**
     * The AlreadyBoundException class is looked up in java.nio.channels on 7+ runtimes and in
     * sun.nio.ch otherwise. Its no-arg constructor is therefore reached by descriptor and typed as
     * its IllegalStateException supertype.
     */
    private static final ConstructorAccess<IllegalStateException> ALREADY_BOUND_EXCEPTION =
        new ConstructorAccess<IllegalStateException>(BuiltInSelfTest.IO,
                (BootInfo.getJRE().isJava7Plus() ? "java/nio/channels/AlreadyBoundException.<init>()V" :
                                                     "sun/nio/ch/AlreadyBoundException.<init>()V"));

    /**
     * Builds a constructor descriptor from class names with dots replaced by slashes. For example,
     * on a 7+ runtime it reads '<Java7Plus class path>.<init>(L<backend class
     * path>;Ljava/nio/channels/spi/SelectorProvider;)V', which must match the (backend, provider)
     * constructor of the chosen class.
     */
    private static final ConstructorAccess<ServerSocketChannel> CONSTRUCTOR =
        new ConstructorAccess<ServerSocketChannel>(BuiltInSelfTest.IO,
               (BootInfo.getJRE().isJava7Plus() ? ProGuardNames.valvirel_handle_nio_channels_ServerSocketChannelImplJava7Plus.replace('.', '/') :
                                                   ProGuardNames.valvirel_handle_nio_channels_ServerSocketChannelImplJava4Plus.replace('.', '/'))
                   + ".<init>(L" +
                   ProGuardNames.valvirel_host_nio_channels_ServerSocketChannelBackend.replace('.', '/') +
                   ";Ljava/nio/channels/spi/SelectorProvider;)V");


    /**
     * Created on first use by initializeChannelServerSocket and reused afterwards.
     */
    private static ConstructorAccess<ServerSocket> channelServerSocketConstructor;

    /**
     * Factory used in place of the constructors, which are protected here and private in
     * ServerSocketChannelImplJava7Plus; the returned object is of the class chosen for the running
     * runtime.
     */
    public static ServerSocketChannel newInstance(ServerSocketChannelBackend backend, SelectorProvider selectorProvider)
    {
        return CONSTRUCTOR.newInstance(backend, selectorProvider);
    }

    /* ----------------- Constructor ----------------- */
    protected ServerSocketChannelImplJava4Plus(ServerSocketChannelBackend backend, SelectorProvider selectorProvider)
    {
        super(selectorProvider);
        setAttachedBackend(backend);
    }

    /**
     * Accept a connection.
     *
     * @return SocketChannel the accepted socket channel, or null.
     *
     * @exception    SecurityException
     *     If there is a security manager and its checkAccept method
     *     denies the connection
     * @exception    IOException
     *     If some other I/O error occurs
     */
    @Override
    @KeepClassMember
    public SocketChannel accept() throws IOException
    {
        // Accept connection and create SocketChannelImplJava4Plus
        SocketChannelBackend channelBackend;

        // A null result from the backend is passed straight through, which
        // ServerSocketChannel.accept callers read as no connection pending.
        channelBackend = attachedBackend.accept();

        if (channelBackend == null)
        {
            return null;
        }

        // create SocketChannel instance
        SocketChannelImplJava4Plus socketChannel = (SocketChannelImplJava4Plus) SocketChannelImplJava4Plus.newInstance(channelBackend,
                (SelectorProviderImpl) provider(), true);

        // The channel is built before the security check so that a refused connection can be
        // closed rather than left open.
        if (BootInfo.getJRE().isJava7Plus())
        {
            SecurityManager securityManager = System.getSecurityManager();

            if (securityManager != null)
            {
                try
                {
                    // The host string comes from turning the backend's remote address struct into
                    // an InetAddress and taking getHostAddress; the port is read from the backend
                    // again for the second argument.
                    securityManager.checkAccept(
                            new InetSocketAddress(InetAddressHandle.fromStruct(channelBackend.getRemoteAddress()),
                                    channelBackend.getRemotePort()).getAddress().getHostAddress(),
                            channelBackend.getRemotePort());
                }
                catch(SecurityException e)
                {
                    // Closes the accepted connection before rethrowing so a refused peer does not
                    // keep an open channel.
                    socketChannel.close();
                    throw e;
                }
            }
        }

        return socketChannel;
    }

    /**
     * Synchronized so concurrent callers get the same adapter object: the first call creates it
     * and later calls return it.
     */
    @Override
    @KeepClassMember
    public synchronized ServerSocket socket()
    {
        // if socket is null, initialize it.
        if (socket != null)
            return socket;

        socket = newChannelServerSocket(this);
        return socket;
    }

    @Override
    @KeepClassMember
    public void implCloseSelectableChannel() throws IOException
    {
        // Close can be requested more than once; only the first call reaches the backend, and a
        // null backend is skipped.
        if (closed)
            return;

        closed = true;
        if(attachedBackend != null)
        {
            attachedBackend.close();
        }
    }

    /**
     * Blocking mode lives in the backend; AbstractSelectableChannel.configureBlocking calls this
     * after its own checks.
     */
    @Override
    @KeepClassMember
    public void implConfigureBlocking(boolean block) throws IOException
    {
        // configure the attachedBackend channel
        attachedBackend.configureBlocking(block);
    }

    public ServerSocketChannelBackend getAttachedBackend()
    {
        return attachedBackend;
    }

    private void setAttachedBackend(ServerSocketChannelBackend attachedBackend)
    {
        this.attachedBackend = attachedBackend;
    }

    /**
     * Validates a non-null bind address in this order: a non-InetSocketAddress gives
     * UnsupportedAddressTypeException, an unresolved one gives UnresolvedAddressException, and one
     * that is neither IPv4 nor IPv6 gives IllegalArgumentException. For example,
     * InetSocketAddress.createUnresolved("host", 80) fails at the unresolved test.
     */
    private static InetSocketAddress checkAddress(SocketAddress socketAddress)
    {
        if (socketAddress == null)
        {
            throw new NullPointerException();
        }
        if (!(socketAddress instanceof InetSocketAddress))
        {
            throw new UnsupportedAddressTypeException();
        }
        InetSocketAddress checked = (InetSocketAddress)socketAddress;
        if (checked.isUnresolved())
        {
            throw new UnresolvedAddressException();
        }
        InetAddress address = checked.getAddress();
        if (!(address instanceof Inet4Address) && !(address instanceof Inet6Address))
        {
            throw new IllegalArgumentException("Invalid address type");
        }
        return checked;
    }

    @Override
    @KeepClassMember
    public ServerSocketChannel bind(SocketAddress socketAddress, int backlog) throws IOException
    {
        InetSocketAddress checked;
        InetAddress address;
        int port;

        if (closed)
            throw new ClosedChannelException();

        // A non-null local address means the channel is already bound, so a second bind throws the
        // runtime's AlreadyBoundException before any address checks.
        if (getLocalAddress() != null)
        {
            // throw AlreadyBoundException
            IllegalStateException exception = ALREADY_BOUND_EXCEPTION.newInstance();

            throw exception;
        }

        // A null socketAddress is allowed and means an unspecified address: checked and address
        // stay null and port becomes -1. For example, bind(null, 0) calls checkListen(0) and then
        // backend bind(null, -1, 0).
        checked = (socketAddress == null) ? null : checkAddress(socketAddress);
        address = (checked == null) ? null : checked.getAddress();
        port = (checked == null) ? -1 : checked.getPort();

        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        {
            if (checked == null)
                sm.checkListen(0);
            else
                sm.checkListen(port);
        }

        // call backend bind method
        InetAddressStruct inetAddress = (address == null ? null
            : InetAddressHandle.toStruct(address));

        // The backlog value is forwarded unchanged, so any meaning of zero or negative values is
        // left to the backend.
        attachedBackend.bind(inetAddress, port, backlog);

        return this;
    }

    @KeepClassMember
    public boolean isBound()
    {
        // Exceptions thrown while building the local address are reported as false.
        try
        {
            return localAddress() != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @KeepClassMember
    public InetSocketAddress localAddress()
    {
        // Builds the address from one backend struct holding both address and port, whereas
        // getLocalAddress reads them with two separate backend calls.
        InetSocketAddressStruct localAddress = attachedBackend.localAddress();
        return new InetSocketAddress(InetAddressHandle.fromStruct(localAddress.getAddress()), localAddress.getPort());
    }

    @KeepClassMember
    public <T> ServerSocketChannel setOption(StandardSocketOptionsEnum name, T value)
            throws IOException
    {
        // The option is already in backend enum form; only the value is converted, into a backend
        // value struct by StandardSocketOptionEnumMarshalling.
        attachedBackend.setOption(name, StandardSocketOptionEnumMarshalling.toValueStruct(value));
        return this;
    }

    @SuppressWarnings("unchecked")
    @KeepClassMember
    public <T> T getOption(StandardSocketOptionsEnum name, Class<?> type) throws IOException
    {
        // type tells the marshalling which Java type to rebuild from the backend's value struct;
        // the cast to T is unchecked.
        return (T) StandardSocketOptionEnumMarshalling.fromValueStruct(type, attachedBackend.getOption(name));
    }

    @Override
    @KeepClassMember
    public SocketAddress getLocalAddress() throws IOException
    {
        if (closed)
            throw new ClosedChannelException();
        // A null address from fromStruct is taken to mean unbound and yields null; bind relies on
        // this to allow the first bind.
        InetAddress address = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());

        return address == null ? null : new InetSocketAddress(address, attachedBackend.getLocalPort());
    }


    /**
     * Called from newChannelServerSocket each time; the constructor lookup is created only while
     * the field is still null. It names the 7+ adapter and is used only on the 7+ branch.
     */
    private static void initializeChannelServerSocket()
    {
        if (channelServerSocketConstructor == null)
        {
            channelServerSocketConstructor = new ConstructorAccess<ServerSocket>(BuiltInSelfTest.IO,
                "java/net/ChannelServerSocketJava7Plus.<init>(Ljava/nio/channels/ServerSocketChannel;)V");
        }
    }

    private static ServerSocket newChannelServerSocket(ServerSocketChannelImplJava4Plus channel)
    {
        initializeChannelServerSocket();
        try
        {
            // On 7+ runtimes the adapter comes from the looked-up constructor; otherwise it is
            // created directly through the nested accessor.
            if (BootInfo.getJRE().isJava7Plus())
            {
                return channelServerSocketConstructor.newInstance(channel);
            } else
            {
                return PrivilegedAccessor.newChannelServerSocketJava4Plus(channel);
            }
        }
        catch (IOException e)
        {
            // An IOException from either adapter constructor is wrapped in an Error, since
            // socket() declares no checked exceptions.
            throw new Error(e);
        }
    }

    /**
     * Creates the pre-7 adapter ChannelServerSocketJava4Plus with a direct constructor call rather
     * than by descriptor.
     */
    @Inaccessible
    final static class PrivilegedAccessor
        extends sylara.unsafe.PrivilegedAccessor
    {
        static ServerSocket newChannelServerSocketJava4Plus(ServerSocketChannelImplJava4Plus channel)
                throws IOException
        {
            return new ChannelServerSocketJava4Plus(channel);
        }
    }
}
