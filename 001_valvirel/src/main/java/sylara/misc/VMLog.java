/*
 * Provides the runtime's logging and soft-assertion calls. The static initialiser reads
 * com.obnonex.debug.log and related properties once, fixing the output stream, the minimum level,
 * the category filter and whether failed asserts throw; nothing changes them afterwards. Every
 * debug, info, warn and error overload funnels into writeOut, which applies the level and category
 * checks and prints one timestamped line. Throwables and failed asserts print their stack traces
 * through LOG_STREAM, a wrapper that forwards bytes to LOG. __assert logs at ERROR under
 * CLASS_ASSERT and rethrows only when assertions are enabled.
 */
package sylara.misc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import valvirel.core.utils.ReflectionUtils;

/**
 * Static logging facade, configured once from system properties when the class loads. When
 * com.obnonex.debug.log is unset, LOG is null and every message is dropped.
 */
public final class VMLog {

	/**
	 * Set last in the static block; it is null outside a debug build or when the log file cannot
	 * be opened, and writeOut and LogStream then drop everything.
	 */
	public static final PrintStream LOG;

	//Log level configured via system property
	public enum LogLevel {
		/**
		 * Declaration order matters: isLogLevelEnabled compares ordinals, so a configured level
		 * admits itself and every constant declared above it, and DISABLED admits no level that
		 * anything logs at.
		 */
		DISABLED,
		@Deprecated
		ERROR,
		@Deprecated
		WARN,
		INFO,
		DEBUG;

		/**
		 * Matching ignores case, so "debug" gives DEBUG, while an unknown name such as "verbose"
		 * gives INFO instead of failing.
		 */
		static LogLevel fromString(final String level) {
			try {
				return LogLevel.valueOf(level.toUpperCase());
			} catch (final IllegalArgumentException e) {
				return INFO;
			}
		}
	};

	/**
	 * A PrintStream over LogStream, which reads LOG at each write; stack traces are printed
	 * through it under its own lock.
	 */
	private static final PrintStream LOG_STREAM = new PrintStream(new LogStream());
	/**
	 * An empty set means no category filter.
	 */
	static final Set<LogCategory> LOG_CATEGORIES;
	/**
	 * Wall-clock milliseconds taken during class initialisation.
	 */
	public static final long START_TIME;

	/**
	 * Fixed at class load; decides whether propagateAssertionFailure throws after logging.
	 */
	private static final boolean ASSERTIONS_ENABLED;
	static final LogLevel LOG_LEVEL;

	// SimpleDateFormat is not thread-safe, so every use is synchronized on it.
	private static final DateFormat TIMESTAMP_FORMAT =
			new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

	/**
	 * Holds an absolute path built from a directory, the raw property value, or null;
	 * parseLogDestination reads it.
	 */
	private static String LOG_FILE_NAME;
	static {
		final String logFileName = System.getProperty ("com.obnonex.debug.log"); // Check if logging is disabled
		if (logFileName != null)
		{
			System.setProperty("com.obnonex.VerboseStackTrace", "true");

			//set log level to DEBUG here because the LOG_LEVEL is computed once below
			setPropertyIfNotAlreadySet("com.obnonex.debug.log_level", "DEBUG");
			setPropertyIfNotAlreadySet("valvirel.host.preprocessors.debug", "true");
			final File file = new File(logFileName);
			// A directory gets a fresh file per run, for example vm_ts<boot stamp>_pid4711.log;
			// any other value is used as the path exactly as given, including the names stdout and
			// stderr, which parseLogDestination recognises.
			if (file.exists() && file.isDirectory())
				LOG_FILE_NAME = new File(logFileName, "vm_ts" + getLogTimeStamp() + "_pid" + getPID() + ".log").getAbsolutePath();
			else
				LOG_FILE_NAME = logFileName;
		}
		else
		{
			LOG_FILE_NAME = null;
		}
		START_TIME = System.currentTimeMillis();
		ASSERTIONS_ENABLED = parseAssertionsEnabled();
		// parseLogLevel must run after the log_level default was set above, and
		// parseLogDestination after LOG_FILE_NAME, because each reads that earlier state.
		LOG_LEVEL = parseLogLevel();
		LOG_CATEGORIES = parseLogCategories();
		LOG = parseLogDestination();
	}

	/**
	 * Sets the System property to the specified default value, if not already set.
	 *
	 * @param propertyName The property name
	 * @param defaultValue The property's default value
	 */
	private static void setPropertyIfNotAlreadySet(final String propertyName, final String defaultValue){
		// An existing value is written back unchanged, so only a missing property receives the
		// default.
		System.setProperty(propertyName, System.getProperty(propertyName, defaultValue));
	}

	/**
	 * Obtains the agent boot time stamp used in the log file name when
	 * com.obnonex.debug.log points to a directory.
	 */
	private static long getLogTimeStamp() {
		// Class.forName with a null loader looks the class up through the bootstrap loader without
		// initialising it, and the field is read as a static long.
		try {
			return ReflectionUtils.getDeclaredFieldUnsafe(
					Class.forName("obnonex.safezone.Configuration", false, null), "AGENT_BOOT_TIME_STAMP").getLong(null);
		} catch (final ClassNotFoundException | NoSuchFieldException | IllegalAccessException ignored) {
			// Fall back to the current time when the time stamp is not available
			return System.currentTimeMillis();
		}
	}

	private static String getPID() {
		//Obtain ProcessID from the RuntimeMXBean name, which has the form pid@host
		String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		if (jvmName.contains("@"))
		{
			// Example: "4711@buildhost" gives "4711"; a name without "@" is returned whole.
			return jvmName.split("@")[0];
		}
		return jvmName;
	}

	private static boolean parseAssertionsEnabled() {
		// Defaults to true in a debug build and false otherwise; an explicit property overrides
		// either way, and any value other than "true", ignoring case, means false.
		return Boolean.parseBoolean(System.getProperty("com.obnonex.debug.enable_asserts", BuildInfo.isDebugBuild() ? "true" : "false"));
	}

	private static LogLevel parseLogLevel() {
		if (!BuildInfo.__isLoggingEnabled())
			return LogLevel.DISABLED;

		// An unrecognised property value falls back to INFO through fromString.
		return LogLevel.fromString(System.getProperty("com.obnonex.debug.log_level", LogLevel.ERROR.toString()));
	}

	private static Set<LogCategory> parseLogCategories() {
		if (!BuildInfo.__isLoggingEnabled())
			return Collections.emptySet();

		return LogCategory.parse(System.getProperty("com.obnonex.debug.log_category"));
	}

	/**
	 * Chooses the stream: an empty or missing name means stderr, and "stdout" or "stderr" in any
	 * case opens /dev/<name> for appending. The self-test marker name discards output, and
	 * anything else is a file opened for appending.
	 */
	private static PrintStream parseLogDestination() {
		if (!BuildInfo.__isLoggingEnabled())
			return null;

		String destination = LOG_FILE_NAME;
		if (destination == null || destination.length() == 0)
			destination = "stderr";

		if (destination.equalsIgnoreCase("stdout") || destination.equalsIgnoreCase("stderr")) {
			final String devFileName = "/dev/" + destination;
			try {
				// Open /dev/stdout or /dev/stderr as FileOutputStreams
				final FileOutputStream fileStream = new FileOutputStream(devFileName, true);
				return new PrintStream(fileStream);
			}
			catch (final FileNotFoundException e) {
				System.err.println("Cannot open '" + devFileName + "' for writing, permission denied.");
				// Example: "stderr".substring(3) is "err", so the message names System.err.
				System.err.println("Using 'System." + destination.substring(3) + "' instead");
				return destination.equalsIgnoreCase("stdout") ? System.out : System.err;
			}
		}

		if (destination.equals("com.obnonex.RunSelfTests")) {
			// Self tests discard the log output
			return new PrintStream(new SelfTestOutputStream());
		}

		try {
			return new PrintStream(new FileOutputStream(destination, /*appending*/true));
		} catch (final FileNotFoundException e) {
			// the file might not exist or permissions could be set incorrectly
			System.err.println("Cannot open '" + destination + "' for writing, permission denied.");
			// Since LOG is final, returning null here turns logging off for the rest of the run.
			return null;
		}
	}



	// Used when running self tests; discards everything written to it.
	private final static class SelfTestOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
		}

		@Override
		public void write(byte[] b) throws IOException {
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
		}

		@Override
		public void flush() throws IOException {
		}

		@Override
		public void close() throws IOException {
		}
	}

	/**
	 * In a debug build given a property name, the result is Boolean.getBoolean of that property,
	 * true only when it is set to "true"; in a release build the result is false whatever name is
	 * passed.
	 */
	public static boolean isDebugBuild(final String testPropertyName) {
		final boolean isDebug = BuildInfo.isDebugBuild();
		return (isDebug && (testPropertyName != null)) ? Boolean.getBoolean(testPropertyName) : isDebug;
	}

	private static boolean isLogLevelEnabled(final LogLevel level) {
		// Example: with LOG_LEVEL INFO, ERROR, WARN and INFO pass because their ordinals are not
		// greater, while DEBUG is rejected.
		return LOG_LEVEL.compareTo(level) >= 0;
	}

	/**
	 * The throwable overloads use the return value to decide whether to print the stack trace, so
	 * a trace appears only under a header that was written.
	 */
	private static boolean writeOut(final LogLevel level, final LogCategory category, final Object msg) {

		if (LOG == null || !isLogLevelEnabled(level))
			return false;

		// A null category passes only when no filter is set, since contains(null) on the EnumSet
		// is false.
		if (!LOG_CATEGORIES.isEmpty() && !LOG_CATEGORIES.contains(category))
			return false;

		String categoryAndLevel;
		// Tag example: INFO with HTTP gives "[INFO.HTTP]", and INFO with no category gives
		// "[INFO_]".
		if (category == null)
			categoryAndLevel = level.toString() + "_";
		else
			categoryAndLevel = level.toString() + "." + category.name();

		String dateAndTime;
		synchronized (TIMESTAMP_FORMAT) {
			dateAndTime = TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime());
		}

		// Line shape: "<yyyy.MM.dd HH:mm:ss.SSS>: [WARN.NIO] text", with msg turned into text by
		// String.format.
		LOG.println(String.format("%s: [%s] %s", dateAndTime, categoryAndLevel, msg));
		return true;
	}

	private static void logGenericWithTrace(final LogLevel level, final LogCategory category, final String caller,
			String message) {
		// The caller frame text is appended, as in "text <CALLER: pkg.Cls.m(Cls.java:42)>".
		writeOut(level, category, message + " <CALLER: " + caller + ">");
	}

	private static void logGeneric(final LogLevel level, final LogCategory category, final String message) {
		writeOut(level, category, message);
	}

	private static void logGenericWithTrace(final LogLevel level, final LogCategory category, final String caller,
			Throwable throwable) {
		// The header carries the caller frame, and the trace follows only when the header passed
		// the level and category checks.
		final boolean shouldPrintStackTrace = writeOut(level, category, caller + ", stack trace:");
		if (shouldPrintStackTrace)
		{
			// Holding the LOG_STREAM lock keeps one trace's lines from mixing with another trace
			// printed under the same lock; the flush pushes them through to LOG.
			synchronized(LOG_STREAM)
			{
				throwable.printStackTrace(LOG_STREAM);
				LOG_STREAM.flush();
			}
		}
	}

	private static void logGeneric(final LogLevel level, final LogCategory category, final Throwable throwable) {
		final boolean shouldPrintStackTrace = writeOut(level, category, "stack trace:");
		if (shouldPrintStackTrace)
		{
			synchronized(LOG_STREAM)
			{
				throwable.printStackTrace(LOG_STREAM);
				LOG_STREAM.flush();
			}
		}
	}

	/**
	 * The WithTrace overloads add the calling frame to the line, and the overloads without a
	 * category log under null, which a non-empty category filter drops.
	 */
	public static void debugWithTrace(final Throwable throwable) {
		debug(null, throwable, true);
	}

	public static void debugWithTrace(final String message) {
		debug(null, message, true);
	}

	public static void debugWithTrace(final LogCategory category, final Throwable throwable) {
		debug(category, throwable, true);
	}

	public static void debugWithTrace(final LogCategory category, final String message) {
		debug(category, message, true);
	}

	public static void debug(final Throwable throwable) {
		debug(null, throwable, false);
	}

	public static void debug(final String message) {
		debug(null, message, false);
	}

	public static void debug(final LogCategory category, final Throwable throwable) {
		debug(category, throwable, false);
	}

	public static void debug(final LogCategory category, final String message) {
		debug(category, message, false);
	}

	public static void debug(final LogCategory category, final String message,
			final boolean showStackTrace) {
		if (showStackTrace)
			logGenericWithTrace(LogLevel.DEBUG, category, getCallerClass(), message);
		else
			logGeneric(LogLevel.DEBUG, category, message);
	}

	public static void debug(final LogCategory category,final Throwable throwable,
			final boolean showStackTrace) {
		if (showStackTrace)
			logGenericWithTrace(LogLevel.DEBUG, category, getCallerClass(), throwable);
		else
			logGeneric(LogLevel.DEBUG, category, throwable);
	}

	public static void infoWithTrace(final String message) {
		info(null, message, true);
	}

	public static void infoWithTrace(final LogCategory category, final String message) {
		info(category, message, true);
	}

	public static void info(final String message) {
		info(null, message, false);
	}

	public static void info(final LogCategory category, final Throwable throwable) {
		info(category, throwable, false);
	}

	public static void info(final LogCategory category, final String message) {
		info(category, message, false);
	}

	public static void info(final LogCategory category, final String message,
			final boolean showStackTrace) {
		if (showStackTrace)
			logGenericWithTrace(LogLevel.INFO, category, getCallerClass(), message);
		else
			logGeneric(LogLevel.INFO, category, message);
	}

	public static void info(final LogCategory category,
			final Throwable throwable, final boolean showStackTrace) {
		if (showStackTrace)
			logGenericWithTrace(LogLevel.INFO, category, getCallerClass(), throwable);
		else
			logGeneric(LogLevel.INFO, category, throwable);
	}

	@Deprecated
	public static void warnWithTrace(final String message) {
		warn(null, message, true);
	}

	@Deprecated
	public static void warn(final Throwable throwable) {
		warn(null, throwable, false);
	}

	@Deprecated
	public static void warn(final String message) {
		warn(null, message, false);
	}

	@Deprecated
	public static void warn(final LogCategory category, final Throwable throwable) {
		warn(category, throwable, false);
	}

	@Deprecated
	public static void warn(final LogCategory category, final String message) {
		warn(category, message, false);
	}

	public static void warn(final LogCategory category, final String message,
			final boolean showStackTrace) {
		if (showStackTrace)
			logGenericWithTrace(LogLevel.WARN, category, getCallerClass(), message);
		else
			logGeneric(LogLevel.WARN, category, message);
	}

	public static void warn(final LogCategory category,
			final Throwable throwable, final boolean showStackTrace) {
		if (showStackTrace)
			logGenericWithTrace(LogLevel.WARN, category, getCallerClass(), throwable);
		else
			logGeneric(LogLevel.WARN, category, throwable);
	}

	@Deprecated
	public static void errorWithTrace(final Throwable throwable) {
		error(null, throwable, true);
	}

	@Deprecated
	public static void errorWithTrace(final String message) {
		error(null, message, true);
	}

	@Deprecated
	public static void errorWithTrace(final LogCategory category, final Throwable throwable) {
		error(category, throwable, true);
	}


	@Deprecated
	public static void error(final Throwable throwable) {
		error(null, throwable, false);
	}

	@Deprecated
	public static void error(final String message) {
		error(null, message, false);
	}

	@Deprecated
	public static void error(final LogCategory category, final Throwable throwable) {
		error(category, throwable, false);
	}

	@Deprecated
	public static void error(final LogCategory category, final String message) {
		error(category, message, false);
	}

	@Deprecated
	public static void errorWithTrace(final LogCategory category, final String message, final Throwable throwable) {
		// Produces two entries, the message line with its caller and then the trace with its own
		// header; each is filtered separately.
		error(category, message, true);
		error(category, throwable, true);
	}

	@Deprecated
	public static void error(final LogCategory category, final String message, final Throwable throwable) {
		error(category, message, false);
		error(category, throwable, false);
	}

	public static void error(final LogCategory category, final String message, final boolean showStackTrace) {
		if (showStackTrace)
			logGenericWithTrace(LogLevel.ERROR, category, getCallerClass(), message);
		else
			logGeneric(LogLevel.ERROR, category, message);
	}

	public static void error(final LogCategory category, final Throwable throwable,	final boolean showStackTrace) {
		if (showStackTrace)
			logGenericWithTrace(LogLevel.ERROR, category, getCallerClass(), throwable);
		else
			logGeneric(LogLevel.ERROR, category, throwable);
	}

	private static String getCallerClass() {
		return getCallerClass(0);
	}

	// Returns the first stack frame outside VMLog, after skipping framesToSkip such frames.
	private static String getCallerClass(final int framesToSkip) {
		final StackTraceElement[] frames = Thread.currentThread().getStackTrace();

		if (frames != null) {
			int framesLeftToSkip = framesToSkip;
			// Scanning starts at index 4 and passes over every frame whose text begins with the
			// VMLog class name, so the first other frame is the code that called into logging;
			// framesToSkip then skips that many further non-VMLog frames.
			for (int i = 4; i < frames.length; ++i) {
				final String current = frames[i].toString();

				if (!current.startsWith("sylara.misc.VMLog")) {
					if (framesLeftToSkip <= 0)
						return current;

					framesLeftToSkip--;
				}
			}
		}
		// Also returned when every frame from index 4 on belongs to VMLog or the stack is shorter
		// than that.
		return "<trace unavailable>";
	}

	private static void propagateAssertionFailure(final LogCategory category, final String callerClass,
			final AssertionError assertError) {
		// Unlike the logGeneric paths, the trace below is printed whatever writeOut returned, so a
		// failed assert reaches the log whenever LOG is open, even if ERROR or CLASS_ASSERT is
		// filtered out.
		writeOut(LogLevel.ERROR, category, callerClass + ", stack trace:");
		synchronized(LOG_STREAM)
		{
			assertError.printStackTrace(LOG_STREAM);
			LOG_STREAM.flush();
		}

		// With assertions off, the failure is only logged and execution continues after the
		// __assert call.
		if (ASSERTIONS_ENABLED)
		{
			throw assertError;
		}
	}

	/**
	 * __assert writes the failed assertion to the log and throws the corresponding AssertionError
	 * if com.obnonex.debug.enable_asserts is true
	 * @param condition Assert condition
	 * @param throwable Throwable corresponding to the assert
	 */
	@Deprecated
	public static void __assert(final boolean condition, final Throwable throwable) {
		if (condition)
			return; // assert passed

		// A throwable that is not an AssertionError becomes the cause of a new one, so its trace
		// appears under "Caused by".
		final AssertionError assertError =
			(throwable instanceof AssertionError) ? (AssertionError) throwable : new AssertionError(throwable);

		propagateAssertionFailure(LogCategory.CLASS_ASSERT, getCallerClass(), assertError);
	}

	/**
	 * __assert writes the failed assertion to the log and throws the corresponding AssertionError
	 * if com.obnonex.debug.enable_asserts is true
	 * @param condition Assert condition
	 * @param message Message of the AssertionError
	 */
	@Deprecated
	public static void __assert(final boolean condition, final String message) {
		if (condition)
			return; // assert passed

		final AssertionError assertError = new AssertionError(message);
		propagateAssertionFailure(LogCategory.CLASS_ASSERT, getCallerClass(), assertError);
	}

	public static void dumpStack(final String message) {

		// Only the level is checked; the trace goes to LOG_STREAM even when the category filter
		// rejected the header, and it is dropped when LOG is null.
		if (!isLogLevelEnabled(LogLevel.DEBUG))
			return;

		writeOut(LogLevel.DEBUG, LogCategory.DUMP_STACK, " " + message);
		(new Throwable("[DUMP_STACK]")).printStackTrace(LOG_STREAM);
	}

	/**
	 * Forwards bytes to LOG, reading the field at each call, and discards them while it is null.
	 */
	private static class LogStream extends OutputStream
	{
		@Override
		public void write(final int b)
		{
			final byte[] bb = new byte[1];
			// Keeps only the low eight bits of the int, as OutputStream.write(int) defines.
			bb[0] = (byte)(b & 0xff);
			write(bb, 0, 1);
		}

		@Override
		public void write(final byte b[]) { write(b, 0, b.length); }

		@Override
		public void write(final byte b[], final int off, final int len)
		{
			if(LOG == null) {
				return;
			}

			LOG.write(b, off, len);
		}

		@Override
		public void flush() throws IOException
		{
			if(LOG == null) {
				return;
			}

			LOG.flush();
		}
	}

	/** Returns the log stream, or null when logging is disabled */
	public static PrintStream getLog() {
		return LOG;
	}
}
