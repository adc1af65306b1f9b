/*
 * Tracks host threads by thread id, holding each ThreadBackend only through a WeakReference. An
 * entry whose backend was collected is dropped when a lookup for that id or a count next reaches
 * it. Each public method locks the threads map, and that lock also guards the daemon counter that
 * add and remove keep in step.
 */
package valvirel.host.management.impl;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.host.lang.ThreadBackend;

@Inaccessible
public class ThreadImpl {

	private static MethodAccess<ThreadMXBean> GET_THREAD_MXBEAN_METHOD = new MethodAccess<>(BuiltInSelfTest.JMX, "sun/management/ManagementFactoryHelper.getThreadMXBean()Ljava/lang/management/ThreadMXBean;");

	public static final int MAX_PRIORITY = 10;

	private int daemon = 0;
	private final HashMap<Long, WeakReference<ThreadBackend>> threads = new HashMap<>();

	public ThreadBackend getThreadBackend(long tid) {
		synchronized (threads) {
			Long tidL = new Long(tid);
			WeakReference wr = (WeakReference) threads.get(tidL);
			if (wr != null) {
				ThreadBackend ti = (ThreadBackend)wr.get();
				if (ti != null) {
					return ti;
				} else {
					threads.remove(tid);
				}
			}
			return null;
		}
	}

	/**
	 * The caller must hold the threads lock. Only backends whose thread is still alive are
	 * counted, and cleared references are removed through the iterator, which avoids a
	 * ConcurrentModificationException.
	 */
	private int purgeAndCount() {
		int activeThreadCount = 0;
		Iterator<Map.Entry<Long, WeakReference<ThreadBackend>>> it = threads.entrySet().iterator();
		while (it.hasNext()) {
			WeakReference<ThreadBackend> v = it.next().getValue();
			ThreadBackend ti = v.get();
			if (ti != null) {
				if (ti.getLocalThread().isAlive())
					++activeThreadCount;
			} else {
				it.remove();
			}
		}

		return activeThreadCount;
	}

	public int getThreadCount() {
		synchronized (threads) {
			return purgeAndCount();
		}
	}

	public void addActiveThreadCount(ThreadBackend ti) {
		synchronized (threads) {
			Thread t = ti.getLocalThread();

			Long tid = new Long(t.getId());
			// A second registration for the same id is logged and ignored, so the daemon count is
			// not incremented twice.
			if (threads.containsKey(tid) == false) {
				threads.put(tid, new WeakReference(ti));
				if (t.isDaemon())
					++daemon;
			} else {
				VMLog.errorWithTrace("not expecting this to happen, are we creating duplicate thread references?");
			}
		}
	}

	public void removeThreadCount(long tid, long ttime) {
		synchronized (threads) {
			// The backend is looked up before removal to learn whether it was a daemon. The nested
			// synchronized block on the same map is reentrant.
			ThreadBackend ti = getThreadBackend(tid);
			if (ti != null && ti.getLocalThread().isDaemon())
				--daemon;
			threads.remove(tid);
		}
	}

	public int getDaemonThreadCount() {
		synchronized (threads) {
			return daemon;
		}
	}

}
