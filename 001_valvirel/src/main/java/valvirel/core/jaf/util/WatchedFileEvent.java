package valvirel.core.jaf.util;

/**
 * What happened to a watched file.
 */
public enum WatchedFileEvent {
	CREATED, DELETED, MODIFIED
}
