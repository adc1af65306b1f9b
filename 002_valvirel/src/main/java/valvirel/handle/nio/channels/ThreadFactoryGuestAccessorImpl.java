/*
 * Adapts a guest ThreadFactory to the host-side ThreadFactoryGuestAccessor. It creates threads
 * through the guest factory and hands back each thread's attached host backend.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.util.concurrent.ThreadFactory;

import valvirel.host.lang.ThreadBackend;
import valvirel.host.nio.channels.ThreadFactoryGuestAccessor;

@Inaccessible
public class ThreadFactoryGuestAccessorImpl extends ThreadFactoryGuestAccessor {

	private ThreadFactory guestFactory;

	protected ThreadFactoryGuestAccessorImpl(ThreadFactory factory) {
		guestFactory = factory;
	}

	public ThreadBackend newThread(Runnable runnable) {
		Thread guestThread = guestFactory.newThread(runnable);
		// A null Thread from the guest factory is passed on as a null backend instead of being
		// dereferenced.
		if (guestThread == null) {
			return null;
		}
		return PrivilegedAccessor.getBackend(guestThread);
	}

	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		static ThreadBackend getBackend(Thread object) {
			return object.attachedBackend;
		}
	}
}
