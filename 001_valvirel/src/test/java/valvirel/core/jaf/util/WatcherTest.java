package valvirel.core.jaf.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WatcherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private final FileEventListener listener = new FileEventListener() {
		public void fileChanged(File file, WatchedFileEvent event) {
			events.add(file.getName() + " " + event);
		}
	};

	private List<String> drained() {
		List<String> list = new ArrayList<String>();
		events.drainTo(list);
		return list;
	}

	private static void touch(File file, long delta) {
		file.setLastModified(file.lastModified() + delta);
	}

	@Test
	public void changedRulesFileReachesListenerFromWatcherThread() throws Exception {
		File changed = tmp.newFile("changed.armr");
		tmp.newFile("unchanged.armr");
		File other = tmp.newFile("notes.txt");
		DirWatcher watcher = new DirWatcher(20, Collections.singleton(listener), tmp.getRoot(),
				DirWatcher.VALID_ARMR_FILES_FILTER);
		watcher.startWatching();
		try {
			touch(other, 10000);
			Thread.sleep(100);
			touch(changed, 10000);
			assertEquals("changed.armr MODIFIED", events.poll(3, TimeUnit.SECONDS));
			Thread.sleep(100);
		} finally {
			watcher.stopWatching();
		}
		assertEquals(Collections.emptyList(), drained());
	}

	@Test
	public void dirWatcherReportsCreatedAndDeletedFiles() throws Exception {
		DirWatcher watcher = new DirWatcher(Collections.singleton(listener), tmp.getRoot(),
				DirWatcher.VALID_ARMR_FILES_FILTER);
		File added = tmp.newFile("added.armr");
		watcher.checkForFileEvents();
		watcher.checkForFileEvents();
		added.delete();
		watcher.checkForFileEvents();
		assertEquals(Arrays.asList("added.armr CREATED", "added.armr DELETED"), drained());
	}

	@Test
	public void singleFileWatcherReportsCreatedModifiedDeleted() throws Exception {
		File file = new File(tmp.getRoot(), "rules.armr");
		SingleFileWatcher watcher = new SingleFileWatcher(Collections.singleton(listener), file);
		file.createNewFile();
		watcher.checkForFileEvents();
		watcher.checkForFileEvents();
		touch(file, 10000);
		watcher.checkForFileEvents();
		file.delete();
		watcher.checkForFileEvents();
		assertEquals(Arrays.asList("rules.armr CREATED", "rules.armr MODIFIED",
				"rules.armr DELETED"), drained());
	}
}
