package valvirel.core.jaf.util;

import java.io.File;

/**
 * Told by a Watcher when a watched file is created, modified or deleted.
 */
public interface FileEventListener {
	void fileChanged(File file, WatchedFileEvent event);
}
