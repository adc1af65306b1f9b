package valvirel.host.io;

/**
 * Enumeration of supported console channels.
 */
public enum  ConsoleBackendType {
	/**
	 * Only STDOUT and STDERR can be written; a write to STDIN ends in IOException.
	 */
	STDIN,
	STDOUT,
	STDERR;
}
