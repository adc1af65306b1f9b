/*
 * Holds one enum constant per self-test area, each with a description and an enabled bit that
 * changes only while the BuiltInSelfTest flag is parsed. checkFlags reads the flag and passes it
 * to configure, which enables or disables constants, records an optional report directory and
 * prints the settings table through ConsoleLogger. Code on a checked path calls failIfEnabled or
 * fail. When the constant is enabled, fail builds a text report (test, cause, agent and guest jar
 * identity, current thread, all threads), logs it, may write it to a file and halts the VM;
 * otherwise failIfEnabled returns an UnsupportedOperationException.
 */
package valvirel.core.config;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.Environment;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.TraceExceptions;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;

/**
 * The built-in self-test (BIST) consists of a series of tests, each of which can be enabled or disabled through the
 * com.obnonex.BuiltInSelfTest flag. When an enabled test detects an invalid condition, a diagnostic report is logged
 * (and optionally written to a report directory) and the VM is halted.
 */
@Inaccessible
public enum BuiltInSelfTest {
	@KeepClassMember
	RECOMPILER("Recompiler"),
	@KeepClassMember
	JNI("Java Native Interface"),
	@KeepClassMember
	REFLECTION("Reflection"),
	@KeepClassMember
	RULES2("Rules2.0"),
	@KeepClassMember
	TAINTING("Memory Tainting"),
	@KeepClassMember
	THREADING("Threading"),
	@KeepClassMember
	NSLR("NSLR"),
	@KeepClassMember
	CLASSLOADING("Class Loading"),
	@KeepClassMember
	JMX("Java Management Extensions"),
	@KeepClassMember
	CRYPTO("Cryptography"),
	@KeepClassMember
	IO("Input/Output"),
	@KeepClassMember
	NET("Network"),
	@KeepClassMember
	AWT("Abstract Window Toolkit"),
	@KeepClassMember
	DYNATRACE("Dynatrace"),
	@KeepClassMember
	ENVIRONMENT("Environment"),
	@KeepClassMember
	SERVLET("Servlet API"),
	@KeepClassMember
	SQL("SQL API"),
	@KeepClassMember
	LEXING("Tainted Lexical Analysis"),
	@KeepClassMember
	DE_ESCALATION("Privilege De-escalation"),
	@KeepClassMember
	INSTRUMENTATION("Instrumentation API"),
	@KeepClassMember
	LOGGING("Security Logging");


	private static final String SHOW_COMMAND = "show";
	private static final String ALL_COMMAND = "all";
	private static final String STAR_COMMAND = "*";
	private static final String FILE_COMMAND = "file=";
	private static final String REPORT_FILE_PREFIX = "WRTK-BIST-";
	private static final String REPORT_FILE_TIME_FORMAT = "yyyyMMdd-HHmmss-SSS";
	private static final String REPORT_FILE_SUFFIX = ".log";
	/**
	 * Canonical path of a writable directory taken from the last valid "file=" option; while null,
	 * reports go only to the logger.
	 */
	private static String reportDirectory = null;

	/**
	 * Makes configure run at most once, so later calls leave all test state as it is.
	 */
	private static boolean configured;

	/**
	 * With no flag value nothing is configured and every test stays disabled.
	 */
	public static void checkFlags() {
		final String value = Flag.getValue("com.obnonex.BuiltInSelfTest");
		if (value != null)
			BuiltInSelfTest.configure(value);
	}

	private static void configure(final String value) {
		if (BuiltInSelfTest.configured)
			return;
		BuiltInSelfTest.configured = true;

		// Options are split on commas, trimmed and applied left to right, so "all,-jni" enables
		// everything but JNI, while "-jni,all" leaves JNI enabled.
		final String[] parts = value.split(",");
		boolean showUsed = false;

		for (final String part: parts) {
			final String option = part.trim();
			if (option.equalsIgnoreCase(BuiltInSelfTest.SHOW_COMMAND))
				showUsed = true;
			else if (option.equalsIgnoreCase(BuiltInSelfTest.ALL_COMMAND)
					|| option.equalsIgnoreCase(BuiltInSelfTest.STAR_COMMAND)) {
				// "all" and "*" still go through enable, so NSLR can be refused by its own flag
				// checks.
				for (BuiltInSelfTest test : BuiltInSelfTest.class.getEnumConstants())
					test.enable();
			} else if (option.regionMatches(true,
					0,
					BuiltInSelfTest.FILE_COMMAND,
					0,
					BuiltInSelfTest.FILE_COMMAND.length())) {
				String pathName = option.substring(BuiltInSelfTest.FILE_COMMAND.length(), option.length());
				try {
					// A missing, non-directory or unwritable path only logs a warning and keeps
					// any directory set by an earlier option.
					final File dir = new File(pathName);
					if (!dir.isDirectory())
						throw new IOException("Invalid directory");
					if (!dir.canWrite())
						throw new IOException("Cannot write to directory");
					BuiltInSelfTest.reportDirectory = dir.getCanonicalPath();
				} catch (IOException e) {
					String detail = e.getMessage();
					if (detail == null)
						detail = e.toString();
					ConsoleLogger.warning("Invalid file option '" + pathName + "' for "
							+ "com.obnonex.BuiltInSelfTest" + "; " + detail);
				}
			} else if (option.length() > 0) {
				try {
					// A leading '-' means disable; the rest is upper-cased to match a constant
					// name, so "-rules2" disables RULES2. A lone "-" or an unknown name makes
					// valueOf throw IllegalArgumentException, which becomes a warning.
					boolean disable = option.charAt(0) == '-';
					String name = option.substring((disable ? 1 : 0), option.length()).toUpperCase();
					final BuiltInSelfTest test = Enum.valueOf(BuiltInSelfTest.class, name);
					if (disable)
						test.disable();
					else
						test.enable();
				} catch (IllegalArgumentException e) {
					ConsoleLogger.warning("Invalid option '" + option + "' for "
							+ "com.obnonex.BuiltInSelfTest");
				}
			}
		}

		// If any test ended up enabled, one warning with the raw flag value goes to standard error
		// and the settings table is shown even without "show".
		for (BuiltInSelfTest test : BuiltInSelfTest.values()) {
			if (test.isEnabled()) {
				showUsed = true;
				System.err.println("Norvale warning (BuiltInSelfTest): "
						+ "self-testing enabled for command=" + value);
				break;
			}
		}
		
		if (showUsed)
			BuiltInSelfTest.showSettings();
	}

	/**
	 * Lists every constant by lower-case name with its enabled state; ConsoleLogger sorts the rows
	 * by name.
	 */
	private static final void showSettings() {
		ConsoleLogger.startOptionTableInfo("Built-In-Self-Test Flags");
		for (BuiltInSelfTest test : BuiltInSelfTest.class.getEnumConstants()) {
			final String name = test.toString().toLowerCase();
			final String value = String.valueOf(test.enabled);
			final String description = test.description;
			ConsoleLogger.addOptionTableInfo(FlagValueType.BOOLEAN, name, value, description);
		}
		ConsoleLogger.endOptionTableInfo();
	}

	private BuiltInSelfTest(String description) {
		this.description = description;
	}

	private boolean enabled;
	private final String description;

	/**
	 * NSLR is enabled only when UseNSLR is on and NSLRBits is at least Long.SIZE (64); otherwise a
	 * warning is logged and the bit stays false. VerboseStackTrace only adds a warning and does
	 * not block enabling.
	 */
	private void enable() {
		if (this == NSLR) {
			if (!Flag.getBoolean("com.obnonex.UseNSLR")) {
				ConsoleLogger.warning("Ignoring option 'nslr' for " + "com.obnonex.BuiltInSelfTest"
						+ "; " + "com.obnonex.UseNSLR" + " is disabled");
				return;
			}
			if (Flag.getInteger("com.obnonex.NSLRBits") < Long.SIZE) {
				ConsoleLogger.warning("Ignoring option 'nslr' for " + "com.obnonex.BuiltInSelfTest"
						+ "; " + "com.obnonex.NSLRBits" + " must be >= " + Long.SIZE);
				return;
			}
			if (Flag.getBoolean("com.obnonex.VerboseStackTrace")) {
				ConsoleLogger.warning("Option 'nslr' for " + "com.obnonex.BuiltInSelfTest"
						+ " may report incorrect detections when " + "com.obnonex.VerboseStackTrace"
						+ " is enabled; consider disabling " + "com.obnonex.VerboseStackTrace");
			}
		}
		enabled = true;
	}

	private void disable() {
		enabled = false;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * When enabled, fail ends in publishReportAndShutdown, which halts the VM, so the return is
	 * reached for a disabled test or when reporting itself throws.
	 */
	public UnsupportedOperationException failIfEnabled() {
		if (isEnabled()) {
			fail();
		}
		return unsupported(null);
	}

	public UnsupportedOperationException failIfEnabled(Object cause) {
		if (isEnabled()) {
			fail(cause);
		}
		return unsupported(cause);
	}

	public UnsupportedOperationException failIfEnabled(final Object cause, final String ... detail) {
		if (isEnabled()) {
			fail(cause, detail);
		}
		return unsupported(cause);
	}

	/**
	 * A Throwable cause supplies both the message and the chained cause; any other non-null cause
	 * supplies only its toString. An exception from getMessage or toString is swallowed, leaving a
	 * null message, so an exception object is still returned.
	 */
	private UnsupportedOperationException unsupported(final Object cause) {
		String detail = null;
		Throwable throwable = null;
		try {
			if (cause instanceof Throwable) {
				throwable = (Throwable) cause;
				detail = throwable.getMessage();
			} else if (cause != null) {
				detail = cause.toString();
			}			
		} catch (Throwable e) {
			// Ignored
		}
		return new UnsupportedOperationException(detail, throwable);
	}

	public Error fail() {
		return fail(null);
	}

	public Error fail(final Object cause) {
		return fail(cause, (String[]) null);
	}

	/**
	 * The report is written to an in-memory buffer (4 KB at first, growing as needed) so it can be
	 * logged and saved as one block. The guest line appears only when the ContainerHome flag is
	 * set, and without an installed Environment each binary prints "unknown".
	 */
	public Error fail(final Object cause, final String ... detail) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * 1024);
		final PrintStream ps = new PrintStream(baos);
		BuiltInSelfTest.recordTestInfo(ps, this);
		BuiltInSelfTest.recordCauseInfo(ps, cause, detail);
		ps.print("Host binary: ");
		BuiltInSelfTest.recordBinaryInfo(ps, Environment.isInstalled() ? Environment.getEnvironment().getAgentJarFile() : null);
		if (Flag.getValue("com.obnonex.ContainerHome") != null) {
			ps.print("Guest binary: ");
			BuiltInSelfTest.recordBinaryInfo(ps, Environment.isInstalled() ? Environment.getEnvironment().getGuestJarFile() : null);
		}
		BuiltInSelfTest.recordCurrentThreadInfo(ps);
		BuiltInSelfTest.recordProcessInfo(ps);
		BuiltInSelfTest.publishReportAndShutdown(baos.toByteArray());
		return new InternalError("Built-in self-test failure");
	}

	private static void recordTestInfo(PrintStream ps, BuiltInSelfTest self) {
		ps.print("An invalid condition was detected for ");
		ps.print("BuiltInSelfTest.");
		ps.println(self.name());
	}

	/**
	 * Prints the quoted manifest title, version and vendor, then the absolute path and a hex CRC32
	 * of the whole file, e.g. "\"T version 2.1, V\" at /a/b.jar (CRC32:1f2e3d4c)". If the manifest
	 * cannot be read the quoted part is left out; if the file bytes cannot be read the checksum is
	 * left out.
	 */
	private static void recordBinaryInfo(final PrintStream ps, final File file) {
		if (file == null || !file.isFile()) {
			ps.println("unknown");
			return;
		}

		try {
			final JarFile jarFile = new JarFile(file);
			final Attributes attributes;
			try {
				attributes = jarFile.getManifest().getMainAttributes();
			} finally {
				jarFile.close();
			}
			final String title = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
			final StringBuilder sb = new StringBuilder();
			sb.append("\"");
			if (title != null)
				sb.append(title);
			final String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			if (version != null)
				sb.append(" version " + version);
			final String vendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
			if (vendor != null)
				sb.append(", " + vendor);
			sb.append("\" at ");
			ps.print(sb.toString());
		} catch (IOException e) {
			// Ignore - handled below
		}

		ps.print(file.getAbsolutePath());
		FileInputStream fis = null;
		try {
			final CRC32 crc = new CRC32();
			fis = new FileInputStream(file);
			final byte buffer[] = new byte[1024];
			for (;;) {
				// read returns -1 at end of file; each chunk of up to 1024 bytes updates the
				// running checksum.
				final int n = fis.read(buffer);
				if (n < 0)
					break;
				crc.update(buffer, 0, n);
			}
			ps.print(" (CRC32:" + Long.toHexString(crc.getValue()) + ")");
		} catch (IOException e) {
			// Ignore
		} finally {
			if (fis != null) try {
				fis.close();
			} catch (IOException e) {
				// Ignored
			}
		}
		ps.println();
	}

	/**
	 * Extra details are joined with spaces on a "Detail:" line. A Throwable cause prints its full
	 * stack trace and any other object its string value. With no cause, the first frame outside
	 * Thread and this class, the caller of fail, is printed as the location.
	 */
	private static void recordCauseInfo(final PrintStream ps, final Object cause, final String ... detail) {
		if (detail != null && detail.length > 0) {
			ps.print("Detail: ");
			ps.println(StringUtils.join(" ", detail));
		}
		ps.print("Caused by: ");
		if (cause instanceof Throwable)
			((Throwable) cause).printStackTrace(ps);
		else if (cause != null)
			ps.println(String.valueOf(cause));
		else {
			// Find the first stack frame that is not in Thread or this class
			final StackTraceElement[] elements = BuiltInSelfTest.removeThisClassFrames(
					Thread.currentThread().getStackTrace());
			ps.println(elements.length > 0 ? elements[0].toString() : "unknown");			
		}
	}

	/**
	 * Skips leading frames of Thread (getStackTrace itself) and of this enum and returns the rest
	 * from the first other frame. For example, [Thread.getStackTrace, recordCauseInfo, fail,
	 * Caller.run] gives [Caller.run]. If every frame matches, the input array is returned as it
	 * is.
	 */
	private static StackTraceElement[] removeThisClassFrames(final StackTraceElement[] elements) {
		for (int i = 0; i < elements.length; i++) {
			final StackTraceElement element = elements[i];
			if (!element.getClassName().equals(Thread.class.getName())
					&& !element.getClassName().equals(BuiltInSelfTest.class.getName())) {
				return ArraysUtils.copyOfRange(elements, i, elements.length);
			}
		}
		return elements;
	}

	private static void recordCurrentThreadInfo(PrintStream ps) {
		ps.println("---------------  T H R E A D  ---------------");
		ps.print("Current thread: ");
		final Thread thread = Thread.currentThread();
		BuiltInSelfTest.recordThreadDetail(ps, thread);
		for (StackTraceElement element : BuiltInSelfTest.removeThisClassFrames(thread.getStackTrace())) {
			ps.print("\tat ");
			ps.print(element.getClassName());
			ps.print(".");
			ps.print(element.getMethodName());
			ps.print("(");
			ps.print(element.getFileName());
			ps.print(":");
			ps.print(element.getLineNumber());
			ps.println(")");
		}
	}

	/**
	 * The command line comes from the sun.java.command system property and prints "null" if that
	 * is unset. The thread list comes from the keys of getAllStackTraces, with "=>" marking the
	 * calling thread.
	 */
	private static void recordProcessInfo(PrintStream ps) {
		ps.println("---------------  P R O C E S S  ---------------");
		ps.println("Command line: ");
		ps.println(System.getProperty("sun.java.command"));

		ps.println("All threads: ( => current thread )");
		final Thread thisThread = Thread.currentThread();
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			ps.print(thread == thisThread ? "=>" : "  ");
			BuiltInSelfTest.recordThreadDetail(ps, thread);
		}
	}

	private static void recordThreadDetail(final PrintStream ps, final Thread thread) {
		ps.print(thread.getClass().getName());
		ps.print(" \"");
		ps.print(thread.getName());
		ps.println("\"");
	}

	/**
	 * Profiler data and exception traces are flushed first, then the report is logged as severe.
	 * If a directory is set, the report is also saved as WRTK-BIST-<yyyyMMdd-HHmmss-SSS>.log
	 * there; any failure while writing is ignored so the halt still runs.
	 */
	private static void publishReportAndShutdown(final byte[] report) {
		BuiltInProfiler.showNow();
		TraceExceptions.showNow();
		ConsoleLogger.severe(new String(report));
		if (BuiltInSelfTest.reportDirectory != null) {
			try {
				final StringBuilder sb = new StringBuilder();
				sb.append(BuiltInSelfTest.REPORT_FILE_PREFIX);
				sb.append(new SimpleDateFormat(BuiltInSelfTest.REPORT_FILE_TIME_FORMAT).format(new Date()));
				sb.append(BuiltInSelfTest.REPORT_FILE_SUFFIX);
				final File reportFile = new File(BuiltInSelfTest.reportDirectory, sb.toString());
				final FileOutputStream fos = new FileOutputStream(reportFile);
				fos.write(report);
				fos.flush();
				fos.close();
			} catch (Throwable t) {
				// Ignored
			}
		}

		// halt ends the VM at once without running shutdown hooks.
		Runtime.getRuntime().halt(-1);
	}

}
