package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.recompiler.OSInfo;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.StandardSocketOptionsMarshalling;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;
import valvirel.host.nio.channels.FileLockBackend;

/**
 * Guest side of the asynchronous channel conversions: the counterpart of the host's
 * AsynchronousChannelUtils. Addresses cross as InetSocketAddressStruct, buffers as their
 * ByteBufferBackend, option sets as names, and host results are turned into guest objects.
 */
@Inaccessible
final class GuestChannelUtils {

    private GuestChannelUtils() {
    }

    /**
     * A null address stays null; callers have checked that any other is an InetSocketAddress. The
     * stored host string is taken as is, without a lookup.
     */
    static InetSocketAddressStruct toStruct(SocketAddress socketAddress) {
        if (socketAddress == null)
            return null;

        InetSocketAddress address = (InetSocketAddress) socketAddress;
        InetSocketAddressStruct struct = new InetSocketAddressStruct();
        struct.setHost(address.getHostString());
        struct.setAddress(InetAddressHandle.toStruct(address.getAddress()));
        struct.setPort(address.getPort());
        return struct;
    }

    /**
     * Only address and port are used, as on the host side.
     */
    static SocketAddress fromStruct(InetSocketAddressStruct struct) {
        if (struct == null)
            return null;

        return new InetSocketAddress(InetAddressHandle.fromStruct(struct.getAddress()), struct.getPort());
    }

    /**
     * Turns the option names the backend supports back into the guest's standard options. Names
     * of other options are left out: the backend can set and get only the standard ones.
     */
    static Set<SocketOption<?>> getSocketOptions(String[] optionNames) {
        Set<SocketOption<?>> options = new HashSet<SocketOption<?>>(optionNames.length);
        for (StandardSocketOptionsEnum e : StandardSocketOptionsEnum.values()) {
            if (Arrays.asList(optionNames).contains(e.name()))
                options.add(StandardSocketOptionsMarshalling.fromEnum(e));
        }
        return options;
    }

    static ByteBufferBackend getBackend(ByteBuffer buffer) {
        return PrivilegedAccessor.getByteBackend(buffer);
    }

    /**
     * The backends of buffers[offset .. offset+length-1], in order.
     */
    static ByteBufferBackend[] getBackends(ByteBuffer[] buffers, int offset, int length) {
        ByteBufferBackend[] backends = new ByteBufferBackend[length];
        for (int i = 0; i < length; i++)
            backends[i] = getBackend(buffers[offset + i]);
        return backends;
    }

    /**
     * Converts a value handed over by the host layer to the guest type: numbers and other plain
     * values pass as they are, a socket channel backend becomes a guest asynchronous socket
     * channel, and a file lock backend becomes a guest lock on the channel saved with it (the
     * array AsynchronousFileChannelHooks.lock builds: channel, position, size, shared).
     */
    static Object getTypeForGuest(Object hostValue) {
        if (hostValue instanceof AsynchronousSocketChannelBackend) {
            AsynchronousSocketChannelBackend backend = (AsynchronousSocketChannelBackend) hostValue;
            AsynchronousChannelProvider provider = AsynchronousChannelProvider.provider();
            if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS))
                return WindowsAsynchronousChannelProviderHooks.newSocketChannel(provider, backend);
            return UnixAsynchronousChannelProviderHooks.newSocketChannel(provider, backend);
        } else if (hostValue instanceof FileLockBackend) {
            FileLockBackend backend = (FileLockBackend) hostValue;
            Object[] state = backend.getSavedAsyncState();
            return FileLockImplHooksJava7Plus.newFileLockImpl((AsynchronousFileChannel) state[0],
                (Long) state[1], (Long) state[2], (Boolean) state[3], backend);
        }
        return hostValue;
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static ByteBufferBackend getByteBackend(ByteBuffer buffer) {
            return ByteBufferHooks.getProxy(buffer).__byte_backend;
        }
    }
}
