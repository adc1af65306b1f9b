/*
 * Takes over javax.net.ssl.SSLContext by hooking method entry. Each hook builds the result itself
 * from a host-side SSLContextBackend, usually as a ReturnAction that wraps the value for the
 * caller. newContext attaches a backend to a fresh SSLContext through its Tag, and every instance
 * hook recovers that backend with getBackend. Key and trust managers, socket factories and session
 * contexts are converted or wrapped on the way through. The default context is cached as a
 * ReturnAction in a static field that getDefault and setDefault share under the class lock.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.KeyManagerImpl;
import valvirel.host.net.ssl.SSLContextBackend;
import valvirel.host.net.ssl.SSLServerSocketFactoryBackend;
import valvirel.host.net.ssl.SSLSessionContextBackend;
import valvirel.host.net.ssl.SSLSocketFactoryBackend;
import valvirel.host.net.ssl.TrustManagerImpl;

@Inaccessible  
public class SSLContextHooksJava4Plus
{
    /**
     * Class initialization throws unless both TLSUpgradeBackend.isTLSUpgrade() and
     * BootInfo.getJRE().isJava6Minus() hold. In that case the class cannot initialize and none of
     * its hooks run.
     */
    static
    {
        if (!TLSUpgradeBackend.isTLSUpgrade() || !BootInfo.getJRE().isJava6Minus())
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    };
    
    /**
     * The object comes from UnsafeUtils.allocateInstance and gets its state only through the tag.
     * The backend stored in tag.reference is what getBackend later reads for every instance hook
     * on this context. A missing tag is reported and thrown, because the context would then have
     * no way to reach a backend.
     */
    private static SSLContext newContext(SSLContextBackend ctx)
    {
        SSLContext uninstantiated = (SSLContext)UnsafeUtils.allocateInstance(SSLContext.class);
        Tag uninstantiatedTag = TagAccessor.getTag(uninstantiated);
        if (uninstantiatedTag == null)
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        } 
        uninstantiatedTag.reference = ctx; 
        return uninstantiated;
    }

    /**
     * Cached answer for getDefault. It is null until getDefault or setDefault runs, and both
     * methods are synchronized, so only one thread builds the default backend.
     */
    private static ReturnAction defaultContext = null;

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getDefault()Ljavax/net/ssl/SSLContext;")
    public static synchronized Action getDefault(Tag tag, Class<?> cls)
    throws NoSuchAlgorithmException
    {
        // The test is on the cached action, not on the context inside it. Once setDefault has
        // stored an action, even one holding null, getDefault returns it without building a
        // backend.
        if (defaultContext == null)
        {
            SSLContextBackend ctx = SSLContextBackend.getDefault();
            defaultContext = new ReturnAction(newContext(ctx));
        }
        return defaultContext;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.setDefault(Ljavax/net/ssl/SSLContext;)V")
    public static synchronized Action setDefault(Tag tag, Class<?> cls, SSLContext ctx)
    {
        // Stores the guest context as given and answers with ReturnAction.RETURN_VOID.
        defaultContext = new ReturnAction(ctx);
        return ReturnAction.RETURN_VOID;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getInstance(Ljava/lang/String;)Ljavax/net/ssl/SSLContext;")
    public static Action getInstance(Tag tag, Class<?> cls, String protocol)
    throws NoSuchAlgorithmException
    {
        // Each call builds a new backend and a new SSLContext around it. NoSuchAlgorithmException
        // from the backend reaches the caller.
        SSLContextBackend ctx = SSLContextBackend.getInstance(protocol);
        return new ReturnAction(newContext(ctx));
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getInstance(Ljava/lang/String;Ljava/security/Provider;)Ljavax/net/ssl/SSLContext;")
    public static Action getInstance(Tag tag, Class<?> cls, String protocol, Provider pr)
    throws NoSuchAlgorithmException,
           NoSuchProviderException
    {
        // A null protocol, a null provider or a provider with a null name is rejected up front.
        // Only the provider's name reaches the backend, which must find the provider by that name.
        if (protocol == null || pr == null || pr.getName() == null)
        {
            // Bad input from the guest.
            throw new IllegalArgumentException("invalid provider");
        }
        SSLContextBackend ctx = SSLContextBackend.getInstance(protocol, (pr != null)? pr.getName() : null);
        return new ReturnAction(newContext(ctx));
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getInstance(Ljava/lang/String;Ljava/lang/String;)Ljavax/net/ssl/SSLContext;")
    public static Action getInstance(Tag tag, Class<?> cls, String protocol, String provider)
    throws NoSuchAlgorithmException, NoSuchProviderException
    {
        if (provider == null)
        {
            // Bad input from the guest.
            throw new IllegalArgumentException("missing provider");
        }
        try
        {
            SSLContextBackend ctx = SSLContextBackend.getInstance(protocol, provider);
            return new ReturnAction(newContext(ctx));
        }
        catch (NullPointerException e)
        {
            // A NullPointerException from the backend becomes NoSuchProviderException only when
            // protocol is null; any other NullPointerException is rethrown unchanged. For example,
            // getInstance(null, "X") fails with NoSuchProviderException.
            if (protocol == null)
            {
                // Bad input from the guest.
                throw new NoSuchProviderException("invalid provider");
            }
            throw e;
        }
    }

    /**
     * Unlike the PKIX hooks, this treats both a null tag and a null reference as fatal. Every
     * caller can therefore use the result without a null test.
     */
    static SSLContextBackend getBackend(Tag tag)
    {
        if (tag == null)
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }
        SSLContextBackend ctx = (SSLContextBackend)tag.reference;
        if (ctx == null)
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled("invalid tag ref");
            throw new UnsupportedOperationException("invalid tag ref");
        }
        return ctx;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.init([Ljavax/net/ssl/KeyManager;[Ljavax/net/ssl/TrustManager;Ljava/security/SecureRandom;)V")
    public static Action init(Tag tag, SSLContext uninstantiated, KeyManager[] km, TrustManager[] tm, SecureRandom r)
    throws KeyManagementException
    {
        // Each manager array is converted element by element, in order, through
        // KeyManagerHooks.getAccessor or TrustManagerHooks.getAccessor. A null array stays null,
        // and an empty array becomes a zero-length array.
        KeyManagerImpl.KeyManagerAccessor[] keyMgrAccessors = null;
        if (km != null)
        {
            keyMgrAccessors = new KeyManagerImpl.KeyManagerAccessor[km.length];
            for (int i = 0; i < km.length; ++i)
                keyMgrAccessors[i] = KeyManagerHooks.getAccessor(km[i]);
        }

        TrustManagerImpl.TrustManagerAccessor[] trustMgrAccessors = null;
        if (tm != null)
        {
            trustMgrAccessors = new TrustManagerImpl.TrustManagerAccessor[tm.length];
            for (int i = 0; i < tm.length; ++i)
                trustMgrAccessors[i] = TrustManagerHooks.getAccessor(tm[i]);
        }

        SSLContextBackend ctx = getBackend(tag);
        // The SecureRandom itself is not forwarded, only whether it was null. init(km, tm, null)
        // passes true, and any non-null generator passes false.
        ctx.init(keyMgrAccessors, trustMgrAccessors, r == null);
        return ReturnAction.RETURN_VOID;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getProtocol()Ljava/lang/String;")
    public static Action getProtocol(Tag tag, SSLContext uninstantiated)
    {
        SSLContextBackend ctx = getBackend(tag);
        return new ReturnAction(ctx.getProtocol());
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getSocketFactory()Ljavax/net/ssl/SSLSocketFactory;")
    public static Action getSocketFactory(Tag tag, SSLContext uninstantiated)
    {
        SSLContextBackend ctx = getBackend(tag);
        SSLSocketFactoryBackend f = ctx.getSocketFactory();
        // The guest-side factory wraps the backend factory together with this SSLContext, and a
        // new wrapper is created on every call.
        return new ReturnAction(new SSLSocketFactoryImpl(f, uninstantiated));
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getServerSocketFactory()Ljavax/net/ssl/SSLServerSocketFactory;")
    public static Action getServerSocketFactory(Tag tag, SSLContext uninstantiated)
    {
        SSLContextBackend ctx = getBackend(tag);
        SSLServerSocketFactoryBackend f = ctx.getServerSocketFactory();
        return new ReturnAction(new SSLServerSocketFactoryImpl(f, uninstantiated));
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getClientSessionContext()Ljavax/net/ssl/SSLSessionContext;")
    public static Action getClientSessionContext(Tag tag, SSLContext uninstantiated)
    {
        SSLContextBackend ctx = getBackend(tag);
        SSLSessionContextBackend session = ctx.getClientSessionContext();
        // With no backend session context, the hook returns a null Action rather than a
        // ReturnAction holding null.
        if (session == null)
            return null;
        // Shortcut for last accessed session
        Pair cachedSession = ctx.lastGuestClientSession;
        // The backend keeps one guest handle per context in lastGuestClientSession. The pair is
        // reused only when the backend returns the very same session object (an identity check),
        // so repeated calls hand the guest the same SSLSessionContextHandle. A different session
        // replaces the pair.
        if (cachedSession != null && cachedSession.keyRef == session)
            return new ReturnAction((SSLSessionContext)cachedSession.valueRef);
        // Cache miss
        SSLSessionContextHandle ss = new SSLSessionContextHandle(session);
        ctx.lastGuestClientSession = new Pair(session, ss);
        return new ReturnAction(ss);
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getServerSessionContext()Ljavax/net/ssl/SSLSessionContext;")
    public static Action getServerSessionContext(Tag tag, SSLContext uninstantiated)
    {
        SSLContextBackend ctx = getBackend(tag);
        SSLSessionContextBackend session = ctx.getServerSessionContext();
        if (session == null)
            return null;
        // Shortcut for last accessed session
        Pair cachedSession = ctx.lastGuestServerSession;
        // Same single-entry cache as the client path, but kept in the separate
        // lastGuestServerSession field, so client and server handles never evict each other.
        if (cachedSession != null && cachedSession.keyRef == session)
            return new ReturnAction((SSLSessionContext)cachedSession.valueRef);
        // Cache miss
        SSLSessionContextHandle ss = new SSLSessionContextHandle(session);
        ctx.lastGuestServerSession = new Pair(session, ss);
        return new ReturnAction(ss);
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getSupportedSSLParameters()Ljavax/net/ssl/SSLParameters;")
    public static Action getSupportedSSLParameters(Tag tag, SSLContext uninstantiated)
    {
        // TODO: implement
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
        // Unlike the other hooks, this one produces no ReturnAction: it returns Action.NOP after
        // the CRYPTO self-test has been notified.
        return Action.NOP;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getDefaultSSLParameters()Ljavax/net/ssl/SSLParameters;")
    public static Action getDefaultSSLParameters(Tag tag, SSLContext uninstantiated)
    {
        // TODO: implement
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
        return Action.NOP;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getProvider()Ljava/security/Provider;")
    public static Action getProvider(Tag tag, SSLContext uninstantiated)
    {
        SSLContextBackend ctx = getBackend(tag);
        // The backend reports only a provider name, which is resolved through Security.getProvider
        // against the providers installed here. A null name yields null. A name with no installed
        // provider is reported to the self-test and also yields null.
        String providerName = ctx.getProvider();
        Provider provider = null;
        if (providerName != null)
        {
            provider = Security.getProvider(providerName);
            if (provider == null)
            {
                BuiltInSelfTest.CRYPTO.failIfEnabled("cannot translate provider");
            }
        }
        return new ReturnAction(provider);
    }
}
