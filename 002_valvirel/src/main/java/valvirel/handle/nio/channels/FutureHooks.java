/*
 * Backs guest sun.nio.ch.PendingFuture objects with a host future. newPendingFuture creates a
 * PendingFuture instance and attaches to its tag a FutureHooks record holding the host future. The
 * hooked cancel, isDone, isCancelled and get methods look that record up from the tag and forward
 * to the host future. get converts the host result into a guest object, caches it, and runs the
 * installed SecurityManager's accept check when the result is an AsynchronousSocketChannel.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.TagAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.nio.channels.AsynchronousChannelUtils;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;

@Inaccessible
public final class FutureHooks {
    /**
     * Per-future state: result caches the converted value, exc holds a security denial that later
     * gets rethrow, and currentSM is the security manager the accept check last ran against.
     */
    private AsynchronousChannelUtils.HostFuture attachedBackend;
    private Object result;
    private Throwable exc;
    private SecurityManager currentSM;

    /**
     * Created lazily on first use and shared by all futures.
     */
    private static ObjectAccess<Future> pendingFutureImpl;
    private static TagAccess<FutureHooks> pendingFutureTag;

    private FutureHooks(AsynchronousChannelUtils.HostFuture backend) {
        attachedBackend = backend;
    }

    static Future newPendingFuture(AsynchronousChannelUtils.HostFuture backend) {
        if (pendingFutureImpl == null) {
            pendingFutureImpl = new ObjectAccess<Future>(BuiltInSelfTest.REFLECTION,
                BootstrapClassLoader.getBootstrapClassLoader(),
                "sun.nio.ch.PendingFuture");
        }

        // Every hooked method reads the tag reference set next, so the guest future works only
        // once that assignment is done.
        Future guestFuture = pendingFutureImpl.allocateInstance();

        getTagAccess().setReference(guestFuture,
            new FutureHooks(backend));

        return guestFuture;
    }

    private static TagAccess<FutureHooks> getTagAccess() {
        if (pendingFutureTag == null) {
            pendingFutureTag = new TagAccess<FutureHooks>(BuiltInSelfTest.REFLECTION,
                FutureHooks.class);
        }

        return pendingFutureTag;
    }

    private static FutureHooks getHook(Tag tag) {
        return (FutureHooks) getTagAccess().getReference(tag);
    }

    private static AsynchronousChannelUtils.HostFuture getBackend(Tag tag) {
        return getHook(tag).attachedBackend;
    }

    /**
     * Forwarded straight to the host future; the annotation limits the hook to the listed JRE and
     * OS tags.
     */
    @MethodHookFor(override=false,
        method="sun/nio/ch/PendingFuture.cancel(Z)Z",
        jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean cancel(Tag tag, Future future, boolean mayInterruptIfRunning) {
        return getBackend(tag).cancel(mayInterruptIfRunning);
    }

    @MethodHookFor(override=false,
        method="sun/nio/ch/PendingFuture.isDone()Z",
        jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean isDone(Tag tag, Future future) {
        return getBackend(tag).isDone();
    }

    @MethodHookFor(override=false,
        method="sun/nio/ch/PendingFuture.isCancelled()Z",
        jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean isCancelled(Tag tag, Future future) {
        return getBackend(tag).isCancelled();
    }

    /**
     * The check runs once per installed SecurityManager: while the manager is unchanged nothing is
     * rechecked, and only a recorded exc is rethrown.
     */
    private static void doSecurityAcceptCheck(final FutureHooks hook) throws ExecutionException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null && sm != hook.currentSM) {
            AsynchronousSocketChannel channel = (AsynchronousSocketChannel) hook.result;
            AsynchronousSocketChannelBackend channelBackend =
                AsynchronousSocketChannelHooks.getBackend(TagAccessor.getTag(channel));

            try {
                // The remote address is read from the host channel backend and converted to a
                // guest address before checkAccept.
                InetSocketAddress addr = (InetSocketAddress)
                    GuestChannelUtils.fromStruct(channelBackend.getRemoteAddressField());

                sm.checkAccept(addr.getAddress().getHostAddress(), addr.getPort());
            } catch (IOException e) {
                ExecutionException ee = new ExecutionException(e);
                throw ee;
            } catch (SecurityException e) {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                hook.exc = e;
            }
            hook.currentSM = sm;
        }

        if (hook.exc != null) {
            throw new ExecutionException(hook.exc);
        }
    }

    @MethodHookFor(override=false,
        method="sun/nio/ch/PendingFuture.get(JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;",
        jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Object get(Tag tag, Future future, long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        FutureHooks hook = getHook(tag);

        // result doubles as the cache: the host future is waited on only while it is null, and
        // each value is converted to its guest form once.
        if (hook.result == null) {
            // The timeout is passed as milliseconds, and TimeUnit.convert truncates, so 2 SECONDS
            // becomes 2000 while 500 MICROSECONDS becomes 0.
            Object res = hook.attachedBackend.get(TimeUnit.MILLISECONDS.convert(timeout, unit));

            hook.result = GuestChannelUtils.getTypeForGuest(res);
        }

        // The accept check runs on every get, not just the first, so a security manager installed
        // after the first get is still consulted.
        if (hook.result instanceof AsynchronousSocketChannel) {
            doSecurityAcceptCheck(hook);
        }

        return hook.result;
    }

    @MethodHookFor(override=false,
        method="sun/nio/ch/PendingFuture.get()Ljava/lang/Object;",
        jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Object get(Tag tag, Future future) throws ExecutionException, InterruptedException {
        // Same as the timed get, but it waits on the host future with no limit.
        FutureHooks hook = getHook(tag);

        if (hook.result == null) {
            Object res = hook.attachedBackend.get();

            hook.result = GuestChannelUtils.getTypeForGuest(res);
        }

        if (hook.result instanceof AsynchronousSocketChannel) {
            doSecurityAcceptCheck(hook);
        }

        return hook.result;
    }
}
