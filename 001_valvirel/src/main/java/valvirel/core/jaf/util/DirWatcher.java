/*
 * Polls one directory and turns the differences between successive listings into created, modified
 * and deleted events for the listeners held by the base class. Its only state is a map from each
 * accepted file to its last-modified time. The constructor seeds that map, and each poll compares
 * a fresh filtered listing against it and then brings the map up to date.
 */
package valvirel.core.jaf.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.jaf.RulesDir;

public class DirWatcher extends Watcher {
	/**
	 * Shared empty result for a missing directory or a failed listing, so callers can iterate
	 * without null checks.
	 */
	private static final File[] NO_FILES = new File[0];

	/**
	 * Reusable filter that admits only files the rules directory accepts.
	 */
	public static final FileFilter VALID_ARMR_FILES_FILTER = new FileFilter() {
		public boolean accept(File pathname) {
			return RulesDir.isValidArmrFile(pathname);
		};
	};

	private final File dir;
	private final FileFilter fileFilter;
	private final Map<File,Long> watchedFilesLastModified = new HashMap<File,Long>();

	public DirWatcher(Set<FileEventListener> listeners, File dir, FileFilter fileFilter) {
		this(DEFAULT_SLEEP_TIME_MS, listeners, dir, fileFilter);
	}

	protected DirWatcher(long sleepTime, Set<FileEventListener> listeners, File dir, FileFilter fileFilter) {
		super(sleepTime, listeners);
		if (dir == null) throw new IllegalArgumentException("DirWatcher can only watch a directory");
		this.dir = dir;
		if (fileFilter == null) throw new NullPointerException("fileFilter can not be null");
		this.fileFilter = fileFilter;

		// Seeding with the files already present means the first poll reports only changes made
		// after construction, rather than every existing file as created.
		for (File file : getExistingFileEntriesFromDir()) {
			watchedFilesLastModified.put(file, file.lastModified());
		}
	}

	@Override
	protected void checkForFileEvents() {
		File firedFile = null;
		WatchedFileEvent firedEvent = null;

		File[] fileEntries = getExistingFileEntriesFromDir();

		// Any tracked file absent from the new listing counts as deleted; when the directory
		// vanishes or cannot be listed, that is every tracked file.
		Set<File> deletedFiles = new HashSet<File>(watchedFilesLastModified.keySet());
		deletedFiles.removeAll(Arrays.asList(fileEntries));

		for (File deleted : deletedFiles) {
			firedFile = deleted;
			firedEvent = WatchedFileEvent.DELETED;
			watchedFilesLastModified.remove(deleted);
		}

		for (File file : fileEntries) {
			if (watchedFilesLastModified.containsKey(file)) {
				long mod = file.lastModified();
				if (watchedFilesLastModified.get(file) != mod) {
					firedFile = file;
					firedEvent = WatchedFileEvent.MODIFIED;
					watchedFilesLastModified.put(file, mod);
				}
			} else {
				firedFile = file;
				firedEvent = WatchedFileEvent.CREATED;
				watchedFilesLastModified.put(file, file.lastModified());
			}
		}

		// Only the last change found in a pass is fired: if one file is deleted and another
		// created, only the creation reaches listeners, though both are recorded in the map.
		if (firedFile != null) {
			fireEvent(firedFile, firedEvent);
		}
	}

	private File[] getExistingFileEntriesFromDir() {
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles(fileFilter);
			return (files != null ? files : NO_FILES);
		} else {
			return NO_FILES;
		}
	}
}
