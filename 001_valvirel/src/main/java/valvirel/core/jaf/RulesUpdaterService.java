/*
 * Keeps the firewall's rules current while it runs. start() registers this service as the only
 * listener on a watcher for the rules file and, when a rules directory is configured, on a second
 * watcher for its Arm'R files. Each create, modify or delete event then reloads the rules through
 * the firewall.
 */
package valvirel.core.jaf;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.jaf.util.DirWatcher;
import valvirel.core.jaf.util.FileEventListener;
import valvirel.core.jaf.util.SingleFileWatcher;
import valvirel.core.jaf.util.WatchedFileEvent;
import valvirel.core.jaf.util.Watcher;

@Inaccessible
public class RulesUpdaterService implements FileEventListener {

	private static final LogCategory LOG_CATEGORY = LogCategory.RULES_UPDATER_SERVICE;

	private final JavaApplicationFirewall jaf;

	private final Set<Watcher> watchers = new HashSet<Watcher>();

	public RulesUpdaterService(JavaApplicationFirewall jaf) {
		this.jaf = jaf;
	}

	@Override
	public void fileChanged(File file, WatchedFileEvent event) {
		// Other event kinds are ignored, so they never cause a reload.
		if (event == WatchedFileEvent.CREATED || event == WatchedFileEvent.MODIFIED || event == WatchedFileEvent.DELETED) {
			refreshRulesSilently();
		}
	}

	public void start() {
		watchers.add(new SingleFileWatcher(new HashSet<FileEventListener>(Arrays.asList(this)), jaf.getRulesFile()));

		final RulesDir rulesDir = jaf.getRulesDir();
		if (rulesDir != null) {
			watchers.add(new DirWatcher(new HashSet<FileEventListener>(Arrays.asList(this)), rulesDir.getDir(), DirWatcher.VALID_ARMR_FILES_FILTER));
		}

		for (Watcher watcher : watchers) {
			watcher.startWatching();
		}
	}

	public void stop() {
		cleanUpWatchers();
	}

	private void cleanUpWatchers() {
		for (Watcher watcher : watchers) {
			watcher.stopWatching();
		}
		
		// Clearing the set after stopping lets a later start() build fresh watchers instead of
		// restarting stopped ones.
		watchers.clear();
	}
	
	private void refreshRulesSilently() {
		try {
			jaf.refreshRules();
		} catch (InvalidRuleException e) {
			VMLog.info(LOG_CATEGORY, e.getMessage());
		}
	}
}
