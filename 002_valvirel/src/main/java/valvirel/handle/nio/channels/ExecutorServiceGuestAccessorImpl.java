/*
 * Wraps a guest ExecutorService so host code can run tasks, shut the service down and wait for it
 * to finish. The factory returns null for a null service instead of creating a wrapper.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import valvirel.host.nio.channels.ExecutorServiceGuestAccessor;

@Inaccessible
public final class ExecutorServiceGuestAccessorImpl extends ExecutorServiceGuestAccessor
{
	private ExecutorService guestService;

	public static ExecutorServiceGuestAccessorImpl getGuestAccessor( final ExecutorService guestService )
	{
		if ( guestService == null )
			return null;
		else
			return new ExecutorServiceGuestAccessorImpl( guestService );
	}

	private ExecutorServiceGuestAccessorImpl( final ExecutorService service )
	{
		guestService = service;
	}

	public void execute( final Runnable command )
	{
		// Each command is wrapped in a fresh anonymous Runnable, so the guest service never
		// receives the caller's own Runnable object.
		guestService.execute( new Runnable() {
			public void run()
			{
				command.run();
			}
		} );
	}

	public void shutdown()
	{
		// shutdown runs inside doPrivileged, so permission checks stop at this class's protection
		// domain and do not include every caller on the stack.
		AccessController.doPrivileged( new PrivilegedAction<Void>() {
			public Void run()
			{
				guestService.shutdown();
				return null;
			}
		} );
	}

	public boolean isShutdown()
	{
		return guestService.isShutdown();
	}

	public boolean isTerminated()
	{
		return guestService.isTerminated();
	}

	public boolean awaitTermination( final long timeout ) throws InterruptedException
	{
		// The timeout is in milliseconds; for example, 1500 waits up to one and a half seconds.
		return guestService.awaitTermination( timeout, TimeUnit.MILLISECONDS );
	}
}
