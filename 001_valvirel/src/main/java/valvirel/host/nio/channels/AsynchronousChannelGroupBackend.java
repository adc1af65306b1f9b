/*
 * Wraps a host AsynchronousChannelGroup opened through the default provider so the guest side can
 * query and control its lifecycle. The group runs either on a guest executor service or on a fixed
 * number of threads made by a guest thread factory. The two static factories are the only way to
 * build an instance. Other backends reach the wrapped group through getChannelGroup, and the
 * remaining methods forward lifecycle calls.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.TimeUnit;

/**
 * Backend wrapper class to delegate calls to java.nio.channels.AsynchronousChannelGroup
 */
@Inaccessible
public final class AsynchronousChannelGroupBackend {

    /**
     * Assigned once by the private constructor and never reassigned afterwards.
     */
    private AsynchronousChannelGroup hostGroup;

    //
    //  Static factory methods
    //
    public static AsynchronousChannelGroupBackend openChannelGroup(ExecutorServiceGuestAccessor guestExecutor, int initialSize) throws IOException {
        // The guest executor accessor is adapted to an ExecutorService; a null accessor becomes a
        // null executor here, and initialSize is passed on unchanged.
        AsynchronousChannelGroup hostGroup =
            AsynchronousChannelProvider.provider().openAsynchronousChannelGroup(
                AsynchronousChannelUtils.getGuestExecutorService(guestExecutor), initialSize);

        return new AsynchronousChannelGroupBackend(hostGroup);
    }

    public static AsynchronousChannelGroupBackend openChannelGroup(int numThreads, ThreadFactoryGuestAccessor guestThreadFactory) 
        throws IOException
    {
        // Each thread the host group asks for is created by the guest factory, and
        // GuestThreadFactory hands back that guest thread's local thread.
        AsynchronousChannelGroup hostGroup = 
            AsynchronousChannelProvider.provider().openAsynchronousChannelGroup(numThreads,
                new AsynchronousChannelUtils.GuestThreadFactory(guestThreadFactory));
        
        return new AsynchronousChannelGroupBackend(hostGroup);
    }
    
    //
    //  Private constructor
    //
    private AsynchronousChannelGroupBackend(AsynchronousChannelGroup hostGroup) {
        this.hostGroup = hostGroup;
    }

    //
    //  Accessor for the wrapped host group
    //
    public AsynchronousChannelGroup getChannelGroup() {
        return this.hostGroup;
    }

    //
    //  Delegating method(s)
    //
    public boolean isShutdown() {
        return this.hostGroup.isShutdown();
    }

    public boolean isTerminated() {
        return this.hostGroup.isTerminated();
    }

    public void shutdown() {


        try {
            // Any Throwable from the host group is swallowed, so callers never see a shutdown
            // failure.
            this.hostGroup.shutdown();

        }catch (Throwable t){
            // failures on shutdown are ignored
        }
    }

    public void shutdownNow() throws IOException {
        // Every Throwable, including unchecked ones, reaches the caller as an IOException, wrapped
        // if needed.
        try {
            this.hostGroup.shutdownNow();
        } catch (Throwable t) {
            if (!(t instanceof IOException))
                t = new IOException(t);
            throw (IOException)t;
        }
    }
    
    public boolean awaitTermination(long millis) throws InterruptedException {
        // The timeout is always read as milliseconds; for example 1500 waits up to 1.5 seconds.
        return this.hostGroup.awaitTermination(millis, TimeUnit.MILLISECONDS);
    }
}
