package valvirel.host.nio.channels;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.FileLock;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.host.HostThread;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.nio.ByteBufferBackend;

/**
 * Misc. helper classes and methods
 */
@Inaccessible
public final class AsynchronousChannelUtils {

    /** Indicates whether host VM is a debug build or not */
    final static boolean        DEBUG_BUILD = BuildInfo.isDebugBuild();

    //
    //  Socket option table and provider-specific definitions
    //

    private static volatile HashMap<String, SocketOption>   standardSocketOptions;
        
    /**
     * Compared against the class name of the system-wide default provider.
     */
    private static final String LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME
                                = "sun.nio.ch.LinuxAsynchronousChannelProvider";
    private static final String SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME 
                                = "sun.nio.ch.SolarisAsynchronousChannelProvider";
    private static final String AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME
                                = "sun.nio.ch.AixAsynchronousChannelProvider";
    
    //
    //  A set of methods which determine host channel provider type
    //
    public static boolean isLinuxChannelProvider() {
        return getHostProviderName().equals(LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME);
    }

    public static boolean isSolarisChannelProvider() {
        return getHostProviderName().equals(SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME);
    }

    public static boolean isAixChannelProvider() {
        return getHostProviderName().equals(AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME);
    }

    /** Gets host channel provider name */
    public static String getHostProviderName() {
        
        // The fully qualified class name, so the provider checks above are exact string matches.
        return AsynchronousChannelProvider.provider().getClass().getName();
    }
        
    //
    // Conversion methods
    //

    /**
     * Converts host values to guest type values and wraps them to the appropriate backend class
     * if necessary
     * @param hostValue value provided by host layer
     * @param sharedArrayData state passed on to wrapped file locks
     * @return converted value
     */
    static Object getTypeForGuest(Object hostValue, Object[] sharedArrayData) {

        // A null host result stays null for the guest.
        if (hostValue == null)
            return null;

        Class cls = hostValue.getClass();

        // Number is matched with instanceof, so every numeric subclass passes through. String,
        // Boolean and Character must match the class exactly.
        if ((hostValue instanceof Number) || 
              cls == java.lang.String.class ||
              cls == java.lang.Boolean.class ||
              cls == java.lang.Character.class) {
            /*
             *  All of the mentioned types have the same representation between host and guest levels,
             *  that's why we can simply return them w/o any conversion
             */
            return hostValue;

        } else if (hostValue instanceof AsynchronousSocketChannel) {
            /* Network Channels wrapping */
            return new AsynchronousSocketChannelBackend((AsynchronousSocketChannel)hostValue);

        } else if (hostValue instanceof FileLock) {
            // The shared state goes to the lock wrapper. Callers that keep no state pass null
            // here.
            return new FileLockBackend((FileLock)hostValue, sharedArrayData);
            
        } else {
            // Any other type reaches this assertion.
            VMLog.__assert(false, "unexpected type=" + cls);
                
            return false;
        }
    }

    /**
     * Extracts byte buffers from given byte buffer backend array
     * @param guestBuffersArray byte buffer array to convert host buffers from
     */
    static ByteBuffer[] getByteBuffers(ByteBufferBackend[] guestBuffersArray) {

        // A null array gives null, not an empty array. Every element must be non-null. Order is
        // kept index for index.
        if (guestBuffersArray != null) {
            ByteBuffer[] hostByteBuffers = new ByteBuffer[guestBuffersArray.length];
            for (int i = 0; i < hostByteBuffers.length; i++)
                hostByteBuffers[i] = guestBuffersArray[i].getByteBuffer();
            return hostByteBuffers;
        }

        return null;
    }

    /**
     * Gets a string containing names of the options supported
     * @param socketOptions option set of channel
     * @return array of string containing option names
     */
    static String[] getSocketOptions(Set socketOptions) {
        // Names follow the set's iteration order. The array is sized from size(), so the set must
        // not change during the call.
        Iterator it = socketOptions.iterator();
        String[] optionNames = new String[socketOptions.size()];
        for (int i = 0; i < optionNames.length; i++)
            optionNames[i] = ((SocketOption)it.next()).name();
        return optionNames;
    }

    //
    // StandardSocketOptions support methods
    //
    private static synchronized HashMap<String, SocketOption> initStandardSocketOptions() {
        
        // Re-checked under the class lock, so only one caller builds the table; the volatile field
        // is read once into a local.
        HashMap<String, SocketOption> standardSocketOptions = AsynchronousChannelUtils.standardSocketOptions;
        
        if (standardSocketOptions == null) {
            standardSocketOptions = new HashMap<String, SocketOption>();
            // Keys are the exact upper-case option names, and lookups are case-sensitive.
            standardSocketOptions.put("IP_MULTICAST_IF", StandardSocketOptions.IP_MULTICAST_IF);
            standardSocketOptions.put("IP_MULTICAST_LOOP", StandardSocketOptions.IP_MULTICAST_LOOP);
            standardSocketOptions.put("IP_MULTICAST_TTL", StandardSocketOptions.IP_MULTICAST_TTL);
            standardSocketOptions.put("IP_TOS", StandardSocketOptions.IP_TOS);
            standardSocketOptions.put("SO_BROADCAST", StandardSocketOptions.SO_BROADCAST);
            standardSocketOptions.put("SO_KEEPALIVE", StandardSocketOptions.SO_KEEPALIVE);
            standardSocketOptions.put("SO_LINGER", StandardSocketOptions.SO_LINGER);
            standardSocketOptions.put("SO_RCVBUF", StandardSocketOptions.SO_RCVBUF);
            standardSocketOptions.put("SO_REUSEADDR", StandardSocketOptions.SO_REUSEADDR);
            standardSocketOptions.put("SO_SNDBUF", StandardSocketOptions.SO_SNDBUF);
            standardSocketOptions.put("TCP_NODELAY", StandardSocketOptions.TCP_NODELAY);
            AsynchronousChannelUtils.standardSocketOptions = standardSocketOptions;
        }
        return standardSocketOptions;
    }

    static SocketOption getSocketOption(String optionName) {
        // Fast path: once the table exists, lookups take no lock.
        HashMap<String, SocketOption> standardSocketOptions = AsynchronousChannelUtils.standardSocketOptions;
        if (standardSocketOptions == null)
            standardSocketOptions = initStandardSocketOptions();
        
        // Any name missing from the table, including non-standard options, is rejected with
        // UnsupportedOperationException rather than returning null.
        SocketOption option = standardSocketOptions.get(optionName);
        if (option != null)
            return option;
        else
            throw new UnsupportedOperationException("'" + optionName + "' not supported");
    }
    
    //
    //  Backend classes to/from struct conversions
    //
    static final InetSocketAddressStruct toStruct(SocketAddress socketAddress) {
        // A null address stays null.
        if (socketAddress == null)
            return null;
        
        // Only InetSocketAddress is accepted; any other SocketAddress throws ClassCastException.
        InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
        InetSocketAddressStruct struct = new InetSocketAddressStruct();
        // Reading the holder fields takes the stored hostname as is, possibly null, instead of
        // calling getHostName, which can do a reverse lookup.
        struct.setHost(AsynchronousChannelUtils.PrivilegedAccessor.getHolderHostname(inetSocketAddress));
        struct.setAddress(InetAddressBackend.toStruct(AsynchronousChannelUtils.PrivilegedAccessor.getHolderAddr(inetSocketAddress)));
        struct.setPort(AsynchronousChannelUtils.PrivilegedAccessor.getHolderPort(inetSocketAddress));

        return struct;
    }

    static final InetSocketAddress fromStruct(InetSocketAddressStruct struct) {
        if (struct == null)
            return null;

        // Only address and port are used; the struct's host string is ignored. If the converted
        // address is null, the InetSocketAddress constructor uses the wildcard address.
        return new InetSocketAddress(InetAddressBackend.fromStruct(struct.getAddress()), struct.getPort());
    }

    //
    //  Support classes
    //

    /**
     * Thread factory adapter.
     * Please note that we need such an adapter since AsynchronousChannelGroup class requires hosted
     * thread factory to match the one defined in java.util.concurrent package. Since in guest execution
     * layer there are a number of thread factories, this class wraps these guest factories to conform
     * to supported thread factory type.
     */
    @Inaccessible
    public final static class GuestThreadFactory implements ThreadFactory {

        private ThreadFactoryGuestAccessor guestAccessor;

        GuestThreadFactory(ThreadFactoryGuestAccessor accessor) {
            guestAccessor = accessor;
        }

        public Thread newThread(Runnable r) {

            // The guest factory may decline to create a thread. Null is passed on, which
            // ThreadFactory permits.
            ThreadBackend thread = this.guestAccessor.newThread(r);

            if (thread == null)
                return null;

            Thread localThread = thread.getLocalThread();

            // A thread that is not a HostThread is still returned; it is only logged.
            if (!(localThread instanceof HostThread))
                VMLog.warn(LogCategory.NIO, "GuestThreadFactory returning a non-HostThread");

            return localThread;
        }
    }

    /**
     * Creates a guest accessor if necessary and returns it.
     */
    public static GuestExecutorService getGuestExecutorService(ExecutorServiceGuestAccessor guestAccessor) {
        // A null accessor yields null here instead of reaching the constructor's null check.
        return guestAccessor == null ? null : new GuestExecutorService(guestAccessor);
    }

    /**
     * Stub for java.util.concurrent.ExecutorService implementation.
     * Please take into account that we don't need a full-scale implementation, since we
     * use it only to wrap guest accessor.
     */
    @Inaccessible
    public static final class GuestExecutorService implements ExecutorService {

        private ExecutorServiceGuestAccessor guestAccessor;

        private GuestExecutorService(ExecutorServiceGuestAccessor guestAccessor) {
            // The accessor is required; it backs every supported method.
            if (guestAccessor == null)
                throw new NullPointerException();
            this.guestAccessor = guestAccessor;
        }

        //
        //  Supported methods
        //
        public void   execute(Runnable command) {
            guestAccessor.execute(command);
        }

        public void shutdown() {
            guestAccessor.shutdown();
        }

        public boolean isShutdown() {
            return guestAccessor.isShutdown();
        }

        public boolean isTerminated() {
            return guestAccessor.isTerminated();
        }

        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            // The guest side takes milliseconds: 2 SECONDS becomes 2000. Sub-millisecond amounts
            // truncate to 0, and overflow saturates at Long.MAX_VALUE.
            return guestAccessor.awaitTermination(TimeUnit.MILLISECONDS.convert(timeout, unit));
        }

        //
        // Unsupported methods (assert and return null)
        //

        public List<Runnable> shutdownNow() {
            // Only execute and the lifecycle queries are forwarded. Every method below asserts and
            // returns null.
            VMLog.__assert(false, "should not be called"); return null;
        }
        public <T> Future<T>   submit(Callable<T> task) {
            VMLog.__assert(false, "should not be called"); return null;
        }
        public <T> Future<T>   submit(Runnable task, T result) {
            VMLog.__assert(false, "should not be called"); return null;
        }
        public Future<?>   submit(Runnable task) {
            VMLog.__assert(false, "should not be called"); return null;
        }
        public <T> List<Future<T>>   invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
            VMLog.__assert(false, "should not be called"); return null;
        }
        public <T> List<Future<T>>   invokeAll(
                Collection<? extends Callable<T>> tasks, 
                long timeout, 
                TimeUnit unit) throws InterruptedException {
            VMLog.__assert(false, "should not be called"); return null;
        }
        public <T> T   invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, 
                                                                                 ExecutionException {
            VMLog.__assert(false, "should not be called"); return null;
        }
        public <T> T   invokeAny(
                Collection<? extends Callable<T>> tasks, 
                long timeout, 
                TimeUnit unit) throws InterruptedException, 
                                      ExecutionException, 
                                      TimeoutException {
            VMLog.__assert(false, "should not be called"); return null;
        }
    }

    /**
     * Creates a guest accessor if necessary and returns it.
     */
    public static GuestCompletionHandler getGuestCompletionHandler(CompletionHandlerGuestAccessor accessor) {
        // A null accessor gives a null handler.
        return accessor == null ? null : new GuestCompletionHandler(accessor);
    }

    /**
     * Creates a completion handler wrapper which keeps the given state for result conversion.
     */
    public static GuestCompletionHandler getGuestCompletionHandler(CompletionHandlerGuestAccessor accessor,
                                                                   Object[] shareInfo) {

        // The shared state is applied later to the result when the operation completes.
        return accessor == null ? null : new GuestCompletionHandler(accessor, shareInfo);
    }

    /**
     * An adapter class which 'wraps' java completion handler to provide the appropriate guest layer access.
     */
    @Inaccessible
    public final static class GuestCompletionHandler implements CompletionHandler {

        private CompletionHandlerGuestAccessor  guestAccessor;
        
        private Object[]        savedAsyncState;

        private GuestCompletionHandler(CompletionHandlerGuestAccessor accessor) {
            this(accessor, null);
        }

        private GuestCompletionHandler(CompletionHandlerGuestAccessor accessor, Object[] savedAsyncState) {
            this.guestAccessor = accessor;
            this.savedAsyncState = savedAsyncState;
        }

        public void completed(Object result, Object attachment) {
            // The result is converted for the guest before delivery; the attachment passes through
            // unchanged.
            guestAccessor.completed(AsynchronousChannelUtils.getTypeForGuest(result, savedAsyncState), attachment);
        }

        public void failed(Throwable exc, Object attachment) {
            // Failures are forwarded without conversion.
            guestAccessor.failed(exc, attachment);
        }
    }

    /**
     * Wraps a host future into a HostFuture object. 
     */
    public static AsynchronousChannelUtils.HostFuture getHostFuture(Future hostFuture) {
        // A null host future gives null.
        return hostFuture == null ? null : new AsynchronousChannelUtils.HostFuture(hostFuture);
    }

    public static AsynchronousChannelUtils.HostFuture getHostFuture(Future hostFuture, Object[] sharedArrayData) {
        return hostFuture == null ? null : new AsynchronousChannelUtils.HostFuture(hostFuture, sharedArrayData);
    }

    /**
     * HostFuture wrapper class to provide an access to java.util.concurrent.Future public methods
     */
    @Inaccessible
    public static final class HostFuture {

        private Future          hostFuture;
        
        private Object[]        savedAsyncState;

        private HostFuture(Future hostFuture) {
            this(hostFuture, null);
        }

        private HostFuture(Future hostFuture, Object[] sharedArrayData) {
            this.hostFuture = hostFuture;
            this.savedAsyncState = sharedArrayData;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return this.hostFuture.cancel(mayInterruptIfRunning);
        }
        public boolean isCancelled() {
            return this.hostFuture.isCancelled();
        }
        public boolean isDone() {
            return this.hostFuture.isDone();
        }

        public Object get() throws InterruptedException, ExecutionException{
            // The conversion runs on every get, so each call wraps the result in a new backend
            // object.
            return AsynchronousChannelUtils.getTypeForGuest(this.hostFuture.get(), savedAsyncState);
        }
        public Object get(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
            // The timeout is always taken as milliseconds.
            return AsynchronousChannelUtils.getTypeForGuest(
                this.hostFuture.get(timeout, TimeUnit.MILLISECONDS),
                savedAsyncState);
        }
    }

    /**
     * A 'dummy' future for the rule violation cases
     */
    @Inaccessible
    public final static class RuleViolationFuture <T> implements Future <T> {

        /**
         * A future that is already done and cannot be cancelled. Every get fails with an
         * ExecutionException wrapping an IOException that carries this message.
         */
        private String errorMessage = null;

        RuleViolationFuture(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public T get() throws InterruptedException, ExecutionException {
            throw new ExecutionException(new IOException(this.errorMessage));
        }

        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // A null unit is still rejected, as Future requires. The timeout is otherwise ignored
            // because the result is already final.
            if (unit == null)
                throw new NullPointerException();
            return this.get();
        }

        public boolean isDone() {
            return true;
        }
    }

    //
    //  Misc. methods
    //
    static final InetSocketAddress getLocalAddress(AsynchronousServerSocketChannel hostChannel) {

        // Any IOException, a closed channel included, yields null, as does a channel that is not
        // bound.
        try {
            return (InetSocketAddress)hostChannel.getLocalAddress();

        } catch (IOException e) {
            // no local address available
        }
        return null;
    }

    /**
     * Performs the network rule check
     * @param securityInterceptor interceptor used to check the network rule
     * @param socketAddr address (host, port) to check
     */
    static final boolean  checkNetworkRule(UncachedSecurityInterceptor securityInterceptor, InetSocketAddress socketAddr) {

        if (socketAddr != null) {
            InetAddress addr = socketAddr.getAddress();
            // An unresolved address has no InetAddress and is allowed without a check.
            if (addr != null && !securityInterceptor.isAllowed(addr.getHostAddress() + ":" + socketAddr.getPort()))
                return false;
        }

        return true;    // no socket address or it's null-- no rule, no violation!
    }
    
    //
    //  Privileged accesses to java.net.InetSocketAddress  
    //
    @Inaccessible
    final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        /**
         * Reads the package-private holder fields of InetSocketAddress directly.
         */
        static String getHolderHostname(InetSocketAddress inetSocketAddress) {
            return inetSocketAddress.holder.hostname;
        }
        static InetAddress getHolderAddr(InetSocketAddress inetSocketAddress) {
            return inetSocketAddress.holder.addr;
        }
        static int getHolderPort(InetSocketAddress inetSocketAddress) {
            return inetSocketAddress.holder.port;
        }
    }
}
