package valvirel.core.jaf.util;

import java.io.File;
import java.util.Set;

/**
 * Watches one file and fires CREATED, MODIFIED or DELETED when its existence or modification time
 * changes.
 */
public class SingleFileWatcher extends Watcher {
	private final File file;
	private long lastModified;

	public SingleFileWatcher(Set<FileEventListener> listeners, File file) {
		super(DEFAULT_SLEEP_TIME_MS, listeners);
		if (file == null) throw new IllegalArgumentException("SingleFileWatcher can only watch a file");
		this.file = file;
		// lastModified() is 0 for a missing file.
		this.lastModified = file.lastModified();
	}

	@Override
	protected void checkForFileEvents() {
		long mod = file.lastModified();

		if (mod == lastModified) {
			return;
		}

		WatchedFileEvent event = (lastModified == 0) ? WatchedFileEvent.CREATED
				: (mod == 0) ? WatchedFileEvent.DELETED : WatchedFileEvent.MODIFIED;
		lastModified = mod;
		fireEvent(file, event);
	}
}
