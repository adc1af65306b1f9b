/*
 * Declares one abstract hook that turns a Runnable into a ThreadBackend for callers.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import valvirel.host.lang.ThreadBackend;

@Inaccessible
public abstract class ThreadFactoryGuestAccessor {
	
	public abstract ThreadBackend newThread(Runnable runnable);
	
}
