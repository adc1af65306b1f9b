package valvirel.core.trampolines;

import java.net.UnknownHostException;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Static entry points that replace the hooked host name lookups in recompiled code, forwarded to
 * the first subclass instance. InetAddress values are passed as Object.
 */
public abstract class DNSLookupTrampoline extends BootstrapTrampoline {

    /** The first instance created becomes the active implementation. */
    private static DNSLookupTrampoline impl;

    protected DNSLookupTrampoline() {
        if (impl == null) {
            DNSLookupTrampoline.impl = this;
        }
    }

    protected abstract Object getByNameImpl(String hostname) throws UnknownHostException;
    protected abstract Object[] getAllByNameImpl(String hostname) throws UnknownHostException;
    protected abstract String getCanonicalHostNameImpl(Object inetAddress) throws UnknownHostException;
    protected abstract String getHostFromNameServiceImpl(Object inetAddress, boolean check);
    protected abstract Object[] lookupAllHostAddrImpl(Object nameService, String hostname) throws UnknownHostException;

    @InvokeHookFor(method = "java/net/InetAddress.getByName(Ljava/lang/String;)Ljava/net/InetAddress;")
    public static Object getByName(String hostname) throws UnknownHostException {
        return impl.getByNameImpl(hostname);
    }

    @InvokeHookFor(method = "java/net/InetAddress.getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static Object[] getAllByName(String hostname) throws UnknownHostException {
        return impl.getAllByNameImpl(hostname);
    }

    @InvokeHookFor(method = "java/net/InetAddress.getCanonicalHostName()Ljava/lang/String;")
    public static String getCanonicalHostName(Object inetAddress) throws UnknownHostException {
        return impl.getCanonicalHostNameImpl(inetAddress);
    }

    @InvokeHookFor(method = "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;")
    public static String getHostFromNameService(Object inetAddress, boolean check) {
        return impl.getHostFromNameServiceImpl(inetAddress, check);
    }

    /** Java 8 name service providers, and the JDK's own name service from Java 9 on. */
    @InvokeHookFor(method = "sun/net/spi/nameservice/NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;",
            types = {"java/net/InetAddress$NameService"})
    public static Object[] lookupAllHostAddr(Object nameService, String hostname) throws UnknownHostException {
        return impl.lookupAllHostAddrImpl(nameService, hostname);
    }
}
