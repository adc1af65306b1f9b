/*
 * Routes guest Throwable operations (printing, reading and writing stack traces, encoding and
 * decoding them) to one ThrowableBackend fetched at class init. Print calls wrap the target
 * PrintStream or PrintWriter in a PrintStreamOrWriter adapter: lock() returns the wrapped object
 * and println forwards to it. forInputString builds the NumberFormatException message directly,
 * and isKernelThrowableClass tells apart throwables whose class is not a guest class.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.PrintStream;
import java.io.PrintWriter;

import valvirel.core.env.KeepClassMember;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.ThrowableBackend;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class ThrowableHooks {

	/**
	 * Fetched once and shared by every method below.
	 */
	private static final ThrowableBackend attachedBackend = ThrowableBackend.getBackend();

	public static void rethrowAsUncheckedException(Throwable t) {
		ThrowableBackend.rethrowAsUncheckedException(t);
	}

	@IntrinsicImpl(alias = "java/lang/NumberFormatException.forInputString(Ljava/lang/String;)Ljava/lang/NumberFormatException;")
	public static NumberFormatException forInputString(String s) {
		// For example, s="12x" gives the message For input string: "12x".
		return new NumberFormatException("For input string: \"" + s + "\"");
	}

	@KeepClassMember
	public static void Throwable_printStackTrace(Throwable throwable) {
		// System.err is read on each call, not captured once.
		attachedBackend.printStackTrace(throwable, new WrappedPrintStream(System.err), ThrowableBackend.GetSuppressed.SUPPORTED);
	}

	@KeepClassMember
	public static void Throwable_printStackTrace(Throwable throwable, PrintStream s) {
		attachedBackend.printStackTrace(throwable, new WrappedPrintStream(s), ThrowableBackend.GetSuppressed.SUPPORTED);
	}

	@KeepClassMember
	public static void Throwable_printStackTrace(Throwable throwable, PrintWriter s) {
		attachedBackend.printStackTrace(throwable, new WrappedPrintWriter(s), ThrowableBackend.GetSuppressed.SUPPORTED);
	}

	@KeepClassMember
	public static boolean isKernelThrowableClass(Object o) {
		// A null argument or a non-Throwable returns false, since instanceof fails for both.
		if (o instanceof Throwable) {
			return !ClassBackend.isGuestClass(o.getClass());
		}
		return false;
	}

	static final class WrappedPrintStream extends ThrowableBackend.PrintStreamOrWriter {
		private final PrintStream printStream;

		WrappedPrintStream(final PrintStream printStream) {
			this.printStream = printStream;
		}

		@Override
		public Object lock() {
			// Returns the wrapped stream itself, not the adapter, so the lock object is the one
			// the caller's stream already uses.
			return printStream;
		}

		@Override
		public void println(final Object obj) {
			printStream.println(obj);
		}
	}

	static final class WrappedPrintWriter extends ThrowableBackend.PrintStreamOrWriter {
		private final PrintWriter printWriter;

		WrappedPrintWriter(final PrintWriter printWriter) {
			this.printWriter = printWriter;
		}

		@Override
		public Object lock() {
			return printWriter;
		}

		@Override
		public void println(final Object obj) {
			printWriter.println(obj);
		}
	}

	public static StackTraceElement[] getStackTraceField(final Throwable throwable) {
		return attachedBackend.getStackTraceForGuest(throwable);
	}

	/**
	 * Uses setStackTraceFieldForGuest, a different backend method from the one
	 * Throwable_setStackTrace calls.
	 */
	public static void setStackTraceField(final Throwable throwable, final StackTraceElement[] stackTrace) {
		attachedBackend.setStackTraceFieldForGuest(throwable, stackTrace);
	}

	@KeepClassMember
	public static StackTraceElement[] Throwable_getStackTrace(final Throwable throwable) {
		return attachedBackend.getStackTraceForGuest(throwable);
	}

	@KeepClassMember
	public static void Throwable_setStackTrace(final Throwable throwable, final StackTraceElement[] newStackTraceForThis) {
		attachedBackend.setStackTraceForGuest(throwable, newStackTraceForThis);
	}

	@KeepClassMember
	public static StackTraceElement[] Throwable_decodeStackTrace(StackTraceElement[] stackTraceElement) {
		// A null array returns null without calling the backend. Throwable_encodeStackTrace does
		// the same.
		if (stackTraceElement == null) {
			return null;
		}
		return attachedBackend.decodeStackTraceForGuest(stackTraceElement);
	}

	@KeepClassMember
	public static StackTraceElement[] Throwable_encodeStackTrace(StackTraceElement[] stackTraceElement) {
		if (stackTraceElement == null) {
			return null;
		}
		return attachedBackend.encodeStackTraceForGuest(stackTraceElement);
	}
}
