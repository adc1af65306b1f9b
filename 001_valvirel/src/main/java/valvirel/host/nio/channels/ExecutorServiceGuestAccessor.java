/*
 * Abstract executor contract: execute runs commands, shutdown and the state queries track
 * lifecycle, awaitTermination waits up to a timeout.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

@Inaccessible
public abstract class ExecutorServiceGuestAccessor {

    public abstract void execute( Runnable command );

    public abstract void shutdown();

    public abstract boolean isShutdown();

    public abstract boolean isTerminated();

    public abstract boolean awaitTermination( long timeout ) throws InterruptedException;
}
