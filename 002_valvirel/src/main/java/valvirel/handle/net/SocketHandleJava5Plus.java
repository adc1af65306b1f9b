/*
 * Takes over the Socket(Proxy) constructor so that the socket's impl is chosen here. SOCKS and
 * HTTP proxies get a proxy-carrying SocketImplFrontend after address and connect-permission
 * checks. NO_PROXY gets a plain frontend or the factory's impl, and any other proxy is rejected
 * with IllegalArgumentException. The non-public JDK members it needs, ApplicationProxy.create and
 * Socket.checkAddress, are reached through MethodAccess handles created on first use.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketImpl;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class SocketHandleJava5Plus {

    /**
     * Both handles stay null until their first use and are then reused.
     */
    private static MethodAccess CHECK_ADDRESS_METHOD_ACCESS;
    private static MethodAccess<Proxy> CREATE_PROXY_METHOD_ACCESS;

    /**
     * Hook for the Socket(Proxy) constructor. The close lock is created first, so it exists even
     * when the proxy check below throws.
     */
    @MethodHookFor(
            override = false,
            method = "java/net/Socket.<init>(Ljava/net/Proxy;)V",
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    @SuppressWarnings("unchecked")
    public static void Socket_init(
            Tag instructionTag,
            Socket socket,
            Proxy constructionProxy
    ) {
        // Create the locks used in Socket.java
        SocketHandle.PrivilegedAccessor.initializeCloseLock(socket);

        Proxy proxy;

        // Check parameter.

        if (constructionProxy == null) {
            throw new IllegalArgumentException("Invalid Proxy");
        }

        // Let sun.net.ApplicationProxy wrap the proxy.
        proxy = getProxy(constructionProxy);

        // For SOCKS or HTTP, a resolved proxy address goes through Socket.checkAddress. With a
        // security manager present, connect permission is checked against the host name if the
        // address is still unresolved, and otherwise against the numeric host address.
        if (proxy.type() == Proxy.Type.SOCKS || proxy.type() == Proxy.Type.HTTP) {
            SecurityManager security = System.getSecurityManager();
            InetSocketAddress epoint = (InetSocketAddress) proxy.address();
            if (epoint.getAddress() != null) {
                checkAddress(socket, epoint.getAddress(), "Socket");
            }
            if (security != null) {

                // Re-create an unresolved address so that checkConnect gets the resolved host when possible.
                if(epoint.isUnresolved()) epoint = new InetSocketAddress(epoint.getHostName(),epoint.getPort());

                if (epoint.isUnresolved()) {
                    security.checkConnect(epoint.getHostName(), epoint.getPort());
                } else {
                    security.checkConnect(epoint.getAddress().getHostAddress(),
                           epoint.getPort());
                }
            }
            // The impl carries the proxy and is linked back to the socket before the constructor
            // returns.
            SocketHandle.PrivilegedAccessor.setImplField(socket, SocketHandle.createSocksSocket(proxy));

            SocketHandle.PrivilegedAccessor.setSocket(socket);
            return ;
        } else if (proxy != Proxy.NO_PROXY) {
            throw new IllegalArgumentException("Invalid Proxy");
        }
        else{
        	// Without a factory a plain frontend is installed here; with one, SocketHandle.setImpl
        	// asks the factory for the impl.
        	if(SocketHandle.PrivilegedAccessor.isFactoryNull(socket)){
	         SocketHandle.PrivilegedAccessor.setImplField(socket, createPlainSocket());
	         SocketHandle.PrivilegedAccessor.setSocket(socket);
        	}
        	else
        		SocketHandle.setImpl(instructionTag, socket);
        }

    }

    private static Proxy getProxy(Proxy proxy) {
        if (CREATE_PROXY_METHOD_ACCESS == null) {
            CREATE_PROXY_METHOD_ACCESS = new MethodAccess(BuiltInSelfTest.IO, "sun/net/ApplicationProxy.create(Ljava/net/Proxy;)Lsun/net/ApplicationProxy;");
        }

        // NO_PROXY is returned as the same instance, which keeps the identity comparison in
        // Socket_init valid; any other proxy is wrapped through ApplicationProxy.create.
        return (proxy == Proxy.NO_PROXY)
                ? Proxy.NO_PROXY
                : (Proxy) CREATE_PROXY_METHOD_ACCESS.invokeOrObject(proxy, null, new Object[]{proxy});
    }

    private static void checkAddress(Socket socket, InetAddress address, String op) {
        if (CHECK_ADDRESS_METHOD_ACCESS == null) {
            CHECK_ADDRESS_METHOD_ACCESS = new MethodAccess(BuiltInSelfTest.IO, "java/net/Socket.checkAddress(Ljava/net/InetAddress;Ljava/lang/String;)V");
        }

        // When Socket.checkAddress is not available, the address check is skipped.
        if (CHECK_ADDRESS_METHOD_ACCESS.isSupported()) {
            CHECK_ADDRESS_METHOD_ACCESS.invoke(socket, new Object[]{address, op});
        }
    }

    /**
     * Plain frontend used for NO_PROXY sockets when no factory is installed.
     */
    private static SocketImpl createPlainSocket() {
        return new SocketImplFrontend(Proxy.NO_PROXY);
    }
}
