/*
 * Forwards log messages to a logger singleton that is loaded through the system class loader and
 * obtained from its static getInstance when this class initializes; a failure there throws
 * InternalError and leaves the class unusable. Each level method looks up the matching logger
 * method by name and parameter type on first use, caches it in a static field and invokes it
 * reflectively. Between startOptionTableInfo and endOptionTableInfo, rows are collected in a
 * name-sorted buffer, and direct logging throws IllegalStateException until endOptionTableInfo
 * clears the buffer and logs the rows.
 */
package valvirel.core.config;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.TreeMap;

/**
 * This class acts as a wrapper for the agent Logger singleton class, reached reflectively through the system class
 * loader. It is inaccessible to user code.
 */
@Inaccessible
public final class ConsoleLogger {

	/**
	 * Type is right-aligned in 9 columns, name left-aligned in 41, "= value" left-aligned in 17,
	 * then "{description}" and a line separator.
	 */
	private final static String OPTION_TABLE_FORMAT_STRING = "%9s %-41s %-17s %s %n";
	private final static String AGENT_LOGGER_CLASS_NAME = "obnonex.safezone.Logger";
	private final static String SEVERE_METHOD_NAME    = "severe";
	private final static String WARNING_METHOD_NAME   = "warning";
	private final static String INFO_METHOD_NAME      = "info";
	private final static String CONFIG_METHOD_NAME    = "config";

	private static final Class AGENT_LOGGER_CLASS;
	private static final Object AGENT_LOGGER_INSTANCE;

	static {
		try {
			// Passing false only loads the class; its static initializer runs when getInstance is
			// invoked.
			AGENT_LOGGER_CLASS = Class.forName(
					AGENT_LOGGER_CLASS_NAME,
					false,
					ClassLoader.getSystemClassLoader());
			AGENT_LOGGER_INSTANCE = AGENT_LOGGER_CLASS.getDeclaredMethod("getInstance").invoke(null);
		} catch (Throwable t) {
			VMLog.__assert(false, t);
			throw new InternalError("Agent initialization error");
		}
	}

	/**
	 * Finds only a method declared by the logger class itself with exactly one parameter of type
	 * c, and setAccessible lets non-public methods be called.
	 */
	private static Method getAgentMethod(final String name, final Class c) {
		try {
			Method method = AGENT_LOGGER_CLASS.getDeclaredMethod(name, c);
			method.setAccessible(true);
			return method;
		} catch (Throwable t) {
			VMLog.__assert(false, t);
			throw new InternalError("Agent initialization error");
		}
	}

	/**
	 * Any failure of the reflective call, including an exception thrown inside the logger method,
	 * is reported to the VM log and rethrown as InternalError.
	 */
	private static void invokeAgentMethod(final Method method, final Object arg) {
		// Direct logging is not allowed while an option table is being collected
		if (optionTableBuffer != null) throw new IllegalStateException();
		try {
			method.invoke(AGENT_LOGGER_INSTANCE, arg);
		} catch (Throwable t) {
			VMLog.__assert(false, t);
			throw new InternalError("Agent access error");
		}
	}

	/** Cached agent methods, by parameter type */

	private static Method severeThrowableMethod;
	private static Method severeStringMethod;
	private static Method warningMethod;
	private static Method infoMethod;
	private static Method configMethod;

	/**
	 * Non-null exactly while an option table is open; volatile because invokeAgentMethod reads it
	 * without holding the lock.
	 */
	private static volatile TreeMap<String, String> optionTableBuffer;

	/**
	 * Brackets the logging of information related to the option table.
	 */
	public synchronized static void startOptionTableInfo(final String title) {
		// Tables cannot nest, and the title is logged before the buffer is set because info
		// refuses to log while a buffer exists.
		if (optionTableBuffer != null) throw new IllegalStateException();
		info("[Norvale " + title + "]");
		optionTableBuffer = new TreeMap<String, String>();
	}

	public synchronized static void addOptionTableInfo(FlagValueType type,
	                                                   String        name,
	                                                   String        value,
	                                                   String        description) {
		if (optionTableBuffer == null) throw new IllegalStateException();
		final Formatter formatter = new Formatter();
		formatter.format(OPTION_TABLE_FORMAT_STRING,
				type.toString(),
				name,
				"= " + value,
				"{" + description + "}");
		final String line = formatter.toString(); 
		// Rows are keyed by name, so a repeated name replaces the earlier row, and rows come out
		// in string order.
		optionTableBuffer.put(name, line);
	}

	/**
	 * See startOptionTableInfo
	 */
	public synchronized static void endOptionTableInfo() {
		if (optionTableBuffer == null) throw new IllegalStateException();
		// The field is cleared before the rows are logged, because info would throw while it is
		// still set.
		final TreeMap<String, String> optionTableBuffer = ConsoleLogger.optionTableBuffer;
		ConsoleLogger.optionTableBuffer = null;
		for (String line: optionTableBuffer.values()) {
			ConsoleLogger.info(line);
		}
	}

	public static void severe(final Throwable throwable) {
		if (severeThrowableMethod == null) {
			severeThrowableMethod = getAgentMethod(SEVERE_METHOD_NAME, Throwable.class);
		}
		invokeAgentMethod(severeThrowableMethod, throwable);
	}

	public static void severe(final String message) {
		if (severeStringMethod == null) {
			severeStringMethod = getAgentMethod(SEVERE_METHOD_NAME, String.class);
		}
		invokeAgentMethod(severeStringMethod, message);
	}

	public static void warning(final String message) {
		if (warningMethod == null) {
			warningMethod = getAgentMethod(WARNING_METHOD_NAME, String.class);
		}
		invokeAgentMethod(warningMethod, message);
	}

	/**
	 * The flag namespace prefix is removed, so a name ending in ".UseNSLR" with message "m" gives
	 * "(UseNSLR) m"; a null or empty name gives "(unknown) m".
	 */
	public static void warning(final String name, final String message) {
		String shortName = name;
		if (shortName == null || shortName.length() == 0) {
			shortName = "unknown";
		} else if (shortName.startsWith("com.obnonex.")) {
			shortName = shortName.substring("com.obnonex.".length(), shortName.length());
		}
		warning("(" + shortName + ") " + message);
	}

	public static void info(final String message) {
		if (infoMethod == null) {
			infoMethod = getAgentMethod(INFO_METHOD_NAME, String.class);
		}
		invokeAgentMethod(infoMethod, message);
	}

	public static void config(final String message) {
		if (configMethod == null) {
			configMethod = getAgentMethod(CONFIG_METHOD_NAME, String.class);
		}
		invokeAgentMethod(configMethod, message);
	}

	/**
	 * Shortens the name the same way as warning but logs at info level under a "debug" label.
	 */
	public static void debug(final String name, final String message) {
		String shortName = name;
		if (shortName == null || shortName.length() == 0) {
			shortName = "unknown";
		} else if (shortName.startsWith("com.obnonex.")) {
			shortName = shortName.substring("com.obnonex.".length(), shortName.length());
		}
		ConsoleLogger.info("Norvale debug (" + shortName + "): " + message);
	}
}
