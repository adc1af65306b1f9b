/*
 * Routes a guest's console traffic to the host process's standard streams. Writes go through
 * stdWrite, which may first send a copy through copyAndDebugWrite for flag-driven tracing or
 * echoing. It then performs the real write and hands any failure to handleErrorAndInterrupt, which
 * turns it into an IOException. Reads, skips and availability checks on standard input pass
 * straight to System.in. attachToPrime keeps one backend per container, and the flags are read
 * once when the class initializes.
 */
package valvirel.host.io;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.Console;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintStream;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.host.jvc.ContainerReference;

@Inaccessible
public final class ConsoleBackend {

	/**
	 * Reads a password from the system console.
	 */
	public static char[] readPassword() {
		// System.console() is null when no interactive console is attached, for example when input
		// is redirected, and that case becomes an IOError.
		final Console console = System.console();
		if (console != null) {
			return console.readPassword();
		}
		throw new IOError(new NullPointerException("Console is unavailable"));
	}

	/**
	 * Returns the console backend of the referenced container, creating it on first use.
	 */
	public static ConsoleBackend attachToPrime(final ContainerReference prime) {
		// The backend is stored on the dereferenced container, so later calls for the same
		// container get the same instance.
		if (prime.dereference().getConsoleBackend() != null) {
			return prime.dereference().getConsoleBackend();
		}
		final ConsoleBackend consoleBackend = new ConsoleBackend();
		prime.dereference().setConsoleBackend(consoleBackend);
		return consoleBackend;
	}

	//
	// STDIO logging
	//

	private static final String TRACE_STDIO_VALUE = Flag.getValue("com.obnonex.TraceSTDIO");
	/**
	 * Both flags and the build mode are read once at class initialization. A null trace value
	 * turns tracing off, as isTraceStdioEnabled checks.
	 */
	private static final boolean PRINT_STDIO_TO_HOST = Flag.getBoolean("com.obnonex.print_stdio_to_host");
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

	private ConsoleBackend() {

	}

	private void traceStdio(final String str) {
		// Output containing the flag's text logs the match, with newlines removed so it fits on
		// one line, and dumps the current stack to show the writer.
		if (str != null && str.contains(TRACE_STDIO_VALUE)) {
			ConsoleLogger.debug("com.obnonex.TraceSTDIO", "found '" + TRACE_STDIO_VALUE + "' in '" + str.replace("\n", "") + "'");
			Thread.dumpStack();
		}
	}

	private static boolean isTraceStdioEnabled() {
		return TRACE_STDIO_VALUE != null;
	}

	private PrintStream getPrintStream(final ConsoleBackendType consoleType) {
		// Only the two output channels map to streams. STDIN reaching here trips the assertion and
		// throws InternalError.
		if (consoleType == ConsoleBackendType.STDOUT) {
			return System.out;
		}
		if (consoleType == ConsoleBackendType.STDERR) {
			return System.err;
		}
		VMLog.__assert(false, "should not happen");
		throw new InternalError("Console error");
	}

	//
	// reading from system.in
	//

	public int stdIn(final byte[] b, final int off, final int len) throws IOException {
		return System.in.read(b, off, len);
	}

	public final long stdInSkip(long n) throws IOException {
		return System.in.skip(n);
	}

	public int stdInAvailable() throws IOException {
		return System.in.available();
	}

	//
	// writing to console (with debug)
	//

	private void copyAndDebugWrite(final ConsoleBackendType consoleType, final String str, final boolean ln) {
		try {
			// String.valueOf turns a null into the text null, so tracing and echoing still work on
			// it.
			final String value = String.valueOf(str);
			if (isTraceStdioEnabled()) {
				traceStdio(value);
			}
			if (PRINT_STDIO_TO_HOST) {
				final PrintStream consoleBackend = getPrintStream(consoleType);
				if (ln) {
					consoleBackend.println(value);
				} else {
					consoleBackend.print(value);
				}
			}
		} catch (final Throwable e) {
			// The copy is only a side channel, so its errors are swallowed, asserted only in debug
			// builds, and never stop the real write.
			if (DEBUG_BUILD) {
				VMLog.__assert(false, e);
			}
		}
	}

	private final void handleErrorAndInterrupt(final Throwable localThrowable, final PrintStream consoleBackend) throws IOException {
		final boolean ioError;
		// If getPrintStream threw, the stream is null, but this branch is skipped because a
		// throwable was recorded.
		if (localThrowable == null) {
			// Clearing the stream's error flag after it is seen means one failure raises one
			// IOException, not one on every later write.
			ioError = consoleBackend.checkError();
			if (ioError) {
				PrivilegedAccessor.clearError(consoleBackend);
			}
		} else {
			if (DEBUG_BUILD) {
				VMLog.__assert(false, localThrowable);
			}
			VMLog.error(localThrowable);
			ioError = true;
		}
		if (ioError) {
			// The IOException has no message or cause; only thrown errors reach VMLog.
			throw new IOException();
		}
	}

	/**
	 * System.out
	 * System.err
	 */
	public void stdWrite(ConsoleBackendType consoleType, byte[] b, int off, int len) throws IOException {
		if (isTraceStdioEnabled() || PRINT_STDIO_TO_HOST) {
			// The copy is decoded with the platform default charset and made before the real
			// write, so it exists even if that write fails.
			copyAndDebugWrite(consoleType, new String(b, off, len), false);
		}
		Throwable localThrowable = null;
		PrintStream consoleBackend = null;
		try {
			consoleBackend = getPrintStream(consoleType);
			consoleBackend.write(b, off, len);
		} catch (final Throwable e) {
			localThrowable = e;
		}
		handleErrorAndInterrupt(localThrowable, consoleBackend);
	}

	public void stdWrite(ConsoleBackendType consoleType, Object object, boolean ln) throws IOException {
		if (isTraceStdioEnabled() || PRINT_STDIO_TO_HOST) {
			copyAndDebugWrite(consoleType, String.valueOf(object), ln);
		}

		Throwable localThrowable = null;

		PrintStream consoleBackend = null;

		try {
			consoleBackend = getPrintStream(consoleType);
			if (ln) {
				// print and println of the Object use its string form, matching the String.valueOf
				// copy made above.
				consoleBackend.println(object);
			} else {
				consoleBackend.print(object);
			}
		} catch (final Throwable e) {
			localThrowable = e;
		}

		handleErrorAndInterrupt(localThrowable, consoleBackend);
	}

	/**
	 * Each hostValueOf overload returns String.valueOf of its primitive argument.
	 */
	public static final String hostValueOf(final boolean value) {
		return String.valueOf(value);
	}

	public static final String hostValueOf(final byte value) {
		return String.valueOf(value);
	}

	public static final String hostValueOf(final short value) {
		return String.valueOf(value);
	}

	public static final String hostValueOf(final char value) {
		return String.valueOf(value);
	}

	public static final String hostValueOf(final float value) {
		return String.valueOf(value);
	}

	public static final String hostValueOf(final int value) {
		return String.valueOf(value);
	}

	public static final String hostValueOf(final double value) {
		return String.valueOf(value);
	}

	public static final String hostValueOf(final long value) {
		return String.valueOf(value);
	}

	public static boolean isCopyToHost() {
		return PRINT_STDIO_TO_HOST;
	}

	public static void out_println(final String str) {
		System.out.println(str);
	}

	private static void out_printStackTrace(final Throwable throwable) {
		try {
			// Errors while printing are ignored so that a dump never disturbs the caller.
			if (throwable != null) {
				throwable.printStackTrace(System.out);
			}
		} catch (final Throwable ignore) {
		}
	}

	public static void dumpStack() {
		out_printStackTrace(new Exception("Stack trace"));
	}

	/**
	 * Prints a stack trace to the host's System.out only when echoing to the host is on.
	 */
	public static void dumpStackFromGuest() {
		if (isCopyToHost()) {
			dumpStack();
		}
	}

	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		private static void clearError(final PrintStream stream) {
			stream.clearError();
		}
	}
}
