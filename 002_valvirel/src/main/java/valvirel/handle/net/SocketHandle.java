/*
 * Redirects parts of java.net.Socket through MethodHookFor hooks, so that each Socket gets a
 * SocketImplFrontend unless a SocketImplFactory supplies its own impl. It also takes the ephemeral
 * port range from SocketBackend. The nested PrivilegedAccessor writes Socket's non-public fields
 * directly: it installs the impl, links the impl back to its socket, and marks accepted sockets as
 * created, bound and connected.
 */
package valvirel.handle.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.net.Socket;
import java.net.SocketImpl;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.net.ssl.SSLSocketHandle;
import valvirel.host.net.SocketBackend;

@Inaccessible
public class SocketHandle {
    /**
     * Reflective handle on Socket.impl, created on first use in setImpl and reused afterwards.
     */
    private static FieldAccess<SocketImpl> socketImplFieldAccess;

    public static void postAccept(Socket socket) {
        PrivilegedAccessor.postAccept(socket);
    }

    static SocketImpl createSocksSocket(Object proxy) {
        // A non-null proxy only produces an assertion report; the frontend is still built with
        // whatever proxy was passed.
        if (null != proxy) {
            VMLog.__assert(false, "java.net.Proxy support not implemented yet");
        }

        return new SocketImplFrontend(proxy);
    }

    // Replaces Socket.checkOldImpl with a no-op.
    @MethodHookFor(override = false, method = "java/net/Socket.checkOldImpl()V", os = {OSInfo.LINUX, OSInfo.SOLARIS,
            OSInfo.WINDOWS})
    public static void checkOldImpl(Tag instructionTag, Socket socket) {
    }

    @MethodHookFor(override = false, method = "java/net/Socket.setImpl()V", os = {OSInfo.LINUX, OSInfo.SOLARIS,
            OSInfo.WINDOWS})
    public static void setImpl(Tag instructionTag, Socket socket) {
        // SSL socket handles are left untouched.
        if(socket instanceof SSLSocketHandle)
            return;

        if (socketImplFieldAccess == null) {
            socketImplFieldAccess = new FieldAccess<SocketImpl>(BuiltInSelfTest.IO, "java/net/Socket.impl");
        }

        // With a factory installed, the factory's impl is stored through the field accessor, and
        // then the checkOldImpl hook, a no-op here, is called.
        if (!PrivilegedAccessor.isFactoryNull(socket)) {
            SocketImpl impl = PrivilegedAccessor.createSocketImpl(socket);
            socketImplFieldAccess.setObject(socket, impl);
            checkOldImpl(instructionTag, socket);
        }
        else {
            // No factory installed: use the platform socket implementation.
            PrivilegedAccessor.setImplField(socket, createSocksSocket(null));
        }
        // Only a non-null impl is told which Socket owns it, so a factory returning null leaves
        // the socket unlinked.
        if (socketImplFieldAccess.getObject(socket) != null) {
            PrivilegedAccessor.setSocket(socket);
        }
    }

    /**
     * Supplies the lower bound of the ephemeral port range from the socket backend.
     */
    @MethodHookFor(method = "sun/net/PortConfig.getLower0()I")
    public static int getLower0(Tag instructionTag, Class<?> clazz) {
        return SocketBackend.portConfigGetLower();
    }

    /**
     * Supplies the upper bound of the ephemeral port range from the socket backend.
     */
    @MethodHookFor(method = "sun/net/PortConfig.getUpper0()I")
    public static int getUpper0(Tag instructionTag, Class<?> clazz) {
        return SocketBackend.portConfigGetUpper();
    }

    @Inaccessible
    final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        public static void initializeCloseLock(Socket socket) {
            socket.closeLock = new Object();
        }

        public static SocketImpl createSocketImpl(Socket socket) {
            return socket.factory.createSocketImpl();
        }

        public static boolean isFactoryNull(Socket socket) {
            return socket.factory == null;
        }

        public static void setSocket(Socket socket) {
            socket.impl.setSocket(socket);

        }

        public static void setImplField(Socket socket, SocketImpl impl) {
            socket.impl = impl;
        }

        /**
         * Sets Socket's state flags directly so that an accepted socket reports itself as created,
         * bound and connected.
         */
        public static void postAccept(Socket clientSocket) {
            clientSocket.created = true;
            clientSocket.bound = true;
            clientSocket.connected = true;
        }
    }
}
