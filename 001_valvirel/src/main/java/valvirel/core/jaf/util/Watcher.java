/*
 * Base for pollers: a daemon thread sleeps a fixed interval and then calls the subclass check,
 * which reports changes through fireEvent to the shared listener set. startWatching and
 * stopWatching manage that single thread.
 */
package valvirel.core.jaf.util;

import java.io.File;
import java.util.Set;

import valvirel.core.config.Flag;

public abstract class Watcher implements Runnable {
	/**
	 * The flag value is multiplied by 1000, so it is read as seconds; it is read once, when the
	 * class loads.
	 */
	public static final long DEFAULT_SLEEP_TIME_MS = 1000 * Flag.getInteger("com.obnonex.rules.autoreload.interval");

	protected final long sleepTime;
	private final Set<FileEventListener> listeners;
	private Thread watcherThread;

	protected Watcher(long sleepTime, Set<FileEventListener> listeners) {
		this.sleepTime = sleepTime;
		this.listeners = listeners;
	}

	public void startWatching() {
		// A second start while a thread exists is ignored.
		if (watcherThread != null) {
			return;
		}
		watcherThread = new Thread(this);
		watcherThread.setDaemon(true);
		watcherThread.start();
	}

	public void stopWatching() {
		if (watcherThread != null) {
			// The interrupt ends the loop if it lands in or before the sleep, and join then waits
			// for the thread to exit.
			watcherThread.interrupt();
			try {
				watcherThread.join();
			} catch (InterruptedException e) {
			}
			watcherThread = null;
		}
	}

	@Override
	public final void run() {
		while (true) {
			try {
				// Sleeping before the check means the first check runs one interval after start.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				return;
			}
			checkForFileEvents();
		}
	}

	protected abstract void checkForFileEvents();

	protected final void fireEvent(File file, WatchedFileEvent event) {
		// Listeners run on the watcher thread, one after another.
		for (FileEventListener listener : listeners) {
			listener.fileChanged(file, event);
		}
	}
}
