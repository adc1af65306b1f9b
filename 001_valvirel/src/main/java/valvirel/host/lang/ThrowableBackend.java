/*
 * Converts stack traces between a host view and a guest view. Frames are taken from a throwable's
 * stored stackTrace field or, if that is empty, from the JRE through reflective accessors picked
 * once by Java version. They are then decoded: frames whose class
 * BootstrapClassLoader.isObnonexClass recognises are dropped, the container file-name prefix is
 * stripped, and class names go through NSLRManager. Frames encoded for guests get a "..."
 * class-name marker, so a later decode only removes the marker. A printStackTrace variant renders
 * host traces with suppressed throwables and causes, and getBackend lazily creates the single
 * instance holding the decoding prefix.
 */
package valvirel.host.lang;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.TraceLogThrowable;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public class ThrowableBackend
{
	/**
	 * decodeStackTrace drops frames for which this returns true unless it is asked to include
	 * them.
	 */
	public static boolean isObnonexFrame(StackTraceElement element)
	{
		return BootstrapClassLoader.isObnonexClass(element.getClassName());
	}

	/////////////////////
	// display methods //
	/////////////////////

	public static abstract class PrintStreamOrWriter
	{
		public abstract void println(Object o);
		/**
		 * printStackTrace holds this monitor for the whole trace, so output from other threads on
		 * the same stream cannot interleave with it.
		 */
		public abstract Object lock();
	}

	/**
	 * SUPPORTED is the only constant, so isSupported returns true for any non-null value and
	 * suppressed throwables are always printed.
	 */
	public static enum GetSuppressed
	{
		SUPPORTED;

		public final boolean isSupported()
		{
			return this == GetSuppressed.SUPPORTED;
		}
	}

	/**
	 * The identity set is shared by every recursive call, so a throwable reached twice is printed
	 * as a CIRCULAR REFERENCE line rather than recursing forever. Identity is used so that
	 * throwables overriding equals are not merged.
	 */
	public void printStackTrace(Throwable e, PrintStreamOrWriter s, GetSuppressed getSuppressed)
	{
		Set<Throwable> dejaVu = Collections.newSetFromMap(new IdentityHashMap<>());
		dejaVu.add(e);

		synchronized (s.lock())
		{
			s.println(e);
			// This host trace becomes the enclosing trace for every suppressed throwable and cause
			// printed below.
			StackTraceElement[] trace = getStackTraceForHost(e);

			for (StackTraceElement traceElement : trace)
			{
				s.println("\tat " + traceElement);
			}

			if (getSuppressed.isSupported())
			{
				Throwable[] suppressedExceptions = e.getSuppressed();
				for (Throwable t : suppressedExceptions)
				{
					// Suppressed throwables are indented by a tab, while the cause below is
					// printed at the same level as this throwable.
					printEnclosedStackTrace(t, s, trace, SUPPRESSED_CAPTION, "\t", dejaVu, getSuppressed);
				}
			}

			Throwable ourCause = e.getCause();
			if (ourCause != null)
			{
				printEnclosedStackTrace(ourCause, s, trace, CAUSE_CAPTION, "", dejaVu, getSuppressed);
			}
		}
	}

	/**
	 * Prints one nested throwable. Its trailing frames that equal the enclosing trace are
	 * collapsed into a "... N more" line, and then its own suppressed throwables and cause are
	 * printed recursively.
	 */
	private void printEnclosedStackTrace(Throwable e, PrintStreamOrWriter out, StackTraceElement[] enclosingTrace,
			String caption, String prefix, Set<Throwable> dejaVu, GetSuppressed getSuppressed)
	{
		if (dejaVu.contains(e))
		{
			out.println("\t[CIRCULAR REFERENCE:" + e + "]");
		}
		else
		{
			// Compute number of frames in common between this and enclosing trace
			dejaVu.add(e);
			StackTraceElement[] trace = getStackTraceForHost(e);
			// The comparison walks both traces from the end. For example, a 5-frame trace whose
			// last 3 frames match the end of a 7-frame enclosing trace stops with m=1, gives
			// framesInCommon=3, prints trace[0..1] and then "... 3 more".
			int m = trace.length - 1;
			int n = enclosingTrace.length - 1;
			while (m >= 0 && n >= 0 && trace[m].equals(enclosingTrace[n]))
			{
				m--;
				n--;
			}
			int framesInCommon = trace.length - 1 - m;

			// Print our stack trace
			out.println(prefix + caption + e);
			for (int i = 0; i <= m; i++)
			{
				out.println(prefix + "\tat " + trace[i]);
			}
			if (framesInCommon != 0)
			{
				out.println(prefix + "\t... " + framesInCommon + " more");
			}

			if (getSuppressed.isSupported())
			{
				// Print suppressed exceptions, if any
				Throwable[] suppressedExceptions = e.getSuppressed();
				for (Throwable t : suppressedExceptions)
				{
					// Nested suppressed throwables add another tab and are compared against this
					// throwable's trace, not the outer one.
					printEnclosedStackTrace(t, out, trace, SUPPRESSED_CAPTION, prefix + "\t", dejaVu, getSuppressed);
				}
			}

			// Print cause, if any
			Throwable ourCause = e.getCause();
			if (ourCause != null)
			{
				printEnclosedStackTrace(ourCause, out, trace, CAUSE_CAPTION, prefix, dejaVu, getSuppressed);
			}
		}
	}

	/////////////////////
	// private methods //
	/////////////////////

	private ThrowableBackend()
	{
		// With the constants below this prefix is "Container-1)(", and decodeFileName strips it.
		stackTracePrefix = encodeFileNameForContainer("");
	}

	private final String stackTracePrefix;

	private static final String CONTAINER_PREFIX = "Container";
	private static final String CONTAINER_SUFFIX = ")(";
	private static final String UNKNOWN_SOURCE = "Unknown Source";
	private static final String CONTAINER_ID = "1";

	private static final String SKIP_DECODING_PREFIX = "...";

	private static final String CAUSE_CAPTION = "Caused by: ";
	private static final String SUPPRESSED_CAPTION = "Suppressed: ";

	/**
	 * When true, host traces keep the frames that would be filtered and skip name decoding.
	 * Otherwise host traces are decoded just like guest traces.
	 */
	private static final boolean VERBOSE_STACK_TRACE = Flag.getBoolean("com.obnonex.VerboseStackTrace");
	private static final boolean JAVA9_PLUS = JREInfo.getHostInfo().isJava9Plus();

	/**
	 * Set only on pre-9 runtimes and used as the receiver for the JavaLangAccess calls.
	 */
	private static Object JAVA_LANG_ACCESS;
	private static final String JAVA_LANG_ACCESS_CLASS_STRING_JAVA8MINUS = "sun/misc/JavaLangAccess";
	private static final String SHARED_SECRETS_CLASS_STRING_JAVA8MINUS = "sun/misc/SharedSecrets";

	private static FieldAccess STACK_DEPTH_JAVA9PLUS;
	/**
	 * stripModuleName reads this field to decide whether a frame must be rebuilt without its
	 * module name.
	 */
	private static final FieldAccess MODULE_NAME = new FieldAccess("java/lang/StackTraceElement.moduleName");

	// FIXME: everywhere we use these, we assume they are non-null
	private static MethodAccess STACK_TRACE_ELEMENT_OF_JAVA9PLUS;
	private static MethodAccess SHARED_SECRETS_GET_JAVA_LANG_ACCESS_JAVA8MINUS;
	private static MethodAccess JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS;
	private static MethodAccess JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS;

	static
	{
		// Exactly one set of accessors is initialised. The other set stays null, so every later
		// use branches on JAVA9_PLUS the same way.
		if (JAVA9_PLUS)
		{
			SHARED_SECRETS_GET_JAVA_LANG_ACCESS_JAVA8MINUS = null;
			JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS = null;
			JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS = null;
			JAVA_LANG_ACCESS = null;
			// On Java 9+, the depth is read from Throwable.depth and the frames are built by the
			// static StackTraceElement.of(Throwable, int).
			STACK_DEPTH_JAVA9PLUS = new FieldAccess(BuiltInSelfTest.REFLECTION, "java/lang/Throwable.depth");
			STACK_TRACE_ELEMENT_OF_JAVA9PLUS = new MethodAccess(BuiltInSelfTest.REFLECTION,
					"java/lang/StackTraceElement.of(Ljava/lang/Throwable;I)[Ljava/lang/StackTraceElement;");
		}
		else
		{
			SHARED_SECRETS_GET_JAVA_LANG_ACCESS_JAVA8MINUS = new MethodAccess(SHARED_SECRETS_CLASS_STRING_JAVA8MINUS
					+ ".getJavaLangAccess()" + "L" + JAVA_LANG_ACCESS_CLASS_STRING_JAVA8MINUS + ";");

			JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS = new MethodAccess(JAVA_LANG_ACCESS_CLASS_STRING_JAVA8MINUS
					+ ".getStackTraceDepth(Ljava/lang/Throwable;)I");
			JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS = new MethodAccess(JAVA_LANG_ACCESS_CLASS_STRING_JAVA8MINUS
					+ ".getStackTraceElement(Ljava/lang/Throwable;I)Ljava/lang/StackTraceElement;");

			// The JavaLangAccess instance is fetched once during class initialisation and reused
			// for every depth and element call.
			JAVA_LANG_ACCESS = SHARED_SECRETS_GET_JAVA_LANG_ACCESS_JAVA8MINUS.invokeStatic();

			STACK_DEPTH_JAVA9PLUS = null;
			STACK_TRACE_ELEMENT_OF_JAVA9PLUS = null;
		}
	}

	/**
	 * Prefixes a file name with the container tag. For example, "Foo.java" becomes
	 * "Container-1)(Foo.java", and null becomes "Container-1)(Unknown Source", so decodeFileName
	 * can later restore the null.
	 */
	public static String encodeFileNameForContainer(String s)
	{
		if (s == null)
		{
			s = UNKNOWN_SOURCE;
		}
		int containerDataLen = CONTAINER_PREFIX.length() + CONTAINER_ID.length() + CONTAINER_SUFFIX.length()
				+ s.length();
		StringBuilder sb = new StringBuilder(containerDataLen + 2); // 2 extra for separators
		sb.append(CONTAINER_PREFIX).append('-').append(CONTAINER_ID).append(CONTAINER_SUFFIX).append(s);
		return sb.toString();
	}

	/**
	 * Does the reverse of encodeFileNameForContainer. "Container-1)(Foo.java" yields "Foo.java",
	 * and "Container-1)(Unknown Source" yields null. Names without the prefix, including null, are
	 * returned unchanged.
	 */
	private String decodeFileName(String s)
	{
		if (s != null && s.startsWith(stackTracePrefix))
		{
			s = s.substring(stackTracePrefix.length(), s.length());
			if (s.equals(UNKNOWN_SOURCE))
			{
				s = null;
			}
		}
		return s;
	}

	//////////////////////////////////////////////////////////////
	// Mark guest stack traces so that decoding skips them.     //
	//////////////////////////////////////////////////////////////

	public StackTraceElement[] encodeStackTraceForGuest(StackTraceElement[] hostStackTrace)
	{
		if (hostStackTrace == null)
		{
			return null;
		}

		// The result has the same length as the input, and null input slots stay null.
		StackTraceElement[] guestElements = new StackTraceElement[hostStackTrace.length];
		for (int i = 0; i < hostStackTrace.length; i++)
		{
			StackTraceElement element = hostStackTrace[i];
			if (element != null)
			{
				guestElements[i] = addSkipDecodingPrefix(element);
			}
		}
		return guestElements;
	}

	private static StackTraceElement addSkipDecodingPrefix(StackTraceElement e)
	{
		if (e != null)
		{
			// A new element is built because StackTraceElement is immutable. The four-argument
			// constructor carries only class, method, file and line.
			e = new StackTraceElement(SKIP_DECODING_PREFIX.concat(e.getClassName()), e.getMethodName(), e.getFileName(),
					e.getLineNumber());
		}
		return e;
	}

	private static StackTraceElement removeSkipDecodingPrefix(StackTraceElement e)
	{
		if (e != null)
		{
			String s = e.getClassName();
			// Only one marker is removed, so the class name is restored exactly as it was before
			// addSkipDecodingPrefix.
			if (s.startsWith(SKIP_DECODING_PREFIX))
			{
				s = s.substring(SKIP_DECODING_PREFIX.length(), s.length());
				e = new StackTraceElement(s, e.getMethodName(), e.getFileName(), e.getLineNumber());
			}
		}
		return e;
	}

	/**
	 * Throwables not loaded by a ClassLoaderBackend go through the public setStackTrace, which
	 * copies the array and rejects null. For the rest, the encoded array is written straight into
	 * the field.
	 */
	public void setStackTraceForGuest(Throwable t, StackTraceElement[] hostStackTrace)
	{
		StackTraceElement[] guestElements = encodeStackTraceForGuest(hostStackTrace);
		if (!(t.getClass().getClassLoader()instanceof ClassLoaderBackend))
		{
			t.setStackTrace(guestElements);
		}
		else
		{
			PrivilegedAccessor.stackTrace(t, guestElements);
		}
	}

	public void setStackTraceFieldForGuest(Throwable t, StackTraceElement[] hostStackTrace)
	{
		// The array is stored as given, with no marker added and no copy made.
		PrivilegedAccessor.stackTrace(t, hostStackTrace);
	}

	public StackTraceElement[] getStackTraceElements()
	{
		TraceLogThrowable t = new TraceLogThrowable();
		return getStackTraceForHost(t);
	}

	public static void copyStackTrace(Throwable original, Throwable newThrowable)
	{
		// The source frames are decoded for the host before being passed to setStackTrace, which
		// stores its own copy.
		StackTraceElement[] stackTrace = getBackend().getStackTraceForHost(original);
		newThrowable.setStackTrace(stackTrace);
	}

	////////////////////////////////////
	// stack trace conversion methods //
	////////////////////////////////////

	private StackTraceElement[] getStackTraceForHost(Throwable t)
	{
		// Both the frame-filtering switch and the name-decoding switch follow the same flag.
		return getStackTraceUnsafe(t, VERBOSE_STACK_TRACE, VERBOSE_STACK_TRACE);
	}

	public StackTraceElement[] getStackTraceForGuest(Throwable t)
	{
		return getStackTraceUnsafe(t, false, false);
	}

	// returns the real stacktrace of the throwable, either the stored one or the one held by the JRE.
	private StackTraceElement[] getStackTraceUnsafe(Throwable t, boolean includeObnonexFrames, boolean producingHostStackTrace)
	{
		// The stored array is copied because decodeStackTraceUnsafe compacts its argument in
		// place, which would otherwise overwrite the throwable's own trace.
		StackTraceElement[] orig = PrivilegedAccessor.stackTrace(t);
		int depth;

		StackTraceElement[] elements;
		// A null or empty stored trace falls back to the frames the JRE recorded for the
		// throwable.
		if (orig != null && orig.length > 0)
		{
			elements = Arrays.copyOf(orig, orig.length);
		}
		else
		{
			if (JAVA9_PLUS)
			{
				depth = STACK_DEPTH_JAVA9PLUS.getInt(t);
				if (depth < 0)
				{
					VMLog.__assert(false, "should not happen");
				}
				// The receiver is null because StackTraceElement.of is static.
				elements = (StackTraceElement[]) STACK_TRACE_ELEMENT_OF_JAVA9PLUS.invoke(null, t, depth);
			}
			else
			{
				depth = JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS.invokeInt(JAVA_LANG_ACCESS, t);
				if (depth < 0)
				{
					VMLog.__assert(false, "should not happen");
				}
				// On pre-9 runtimes, frames are fetched one index at a time up to the reported
				// depth.
				elements = new StackTraceElement[depth];
				for (int i = 0; i < depth; i++)
				{
					elements[i] = (StackTraceElement) JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS.invoke(
							JAVA_LANG_ACCESS, t, i);
				}
			}
		}
		return decodeStackTraceUnsafe(elements, includeObnonexFrames, producingHostStackTrace);
	}

	public StackTraceElement[] decodeStackTraceForGuest(StackTraceElement[] stackTrace)
	{
		return decodeStackTraceUnsafe(stackTrace, false, false);
	}

	public StackTraceElement decodeStackTraceForGuest(StackTraceElement element)
	{
		return decodeStackTrace(element, false, false);
	}

	/**
	 * Decodes the frames and compacts the survivors to the front of the same array. For example,
	 * [a, X, b] with X filtered becomes [a, b, b] with dest=2, and then copyOf returns [a, b].
	 */
	private StackTraceElement[] decodeStackTraceUnsafe(StackTraceElement[] stackTrace,
			boolean includeObnonexFrames, boolean producingHostStackTrace)
	{
		if (stackTrace == null)
		{
			return null;
		}
		int dest = 0;
		for (int i = 0; i < stackTrace.length; i++)
		{
			StackTraceElement element = stackTrace[i];
			element = decodeStackTrace(element, includeObnonexFrames, producingHostStackTrace);
			if (element != null)
			{
				stackTrace[dest] = element;
				dest++;
			}
		}

		// optimise the stack trace....
		if (dest >= 2 && stackTrace[0].getMethodName().equals("getStackTrace")
				&& stackTrace[1].getMethodName().equals("getStackTrace"))
		{
			// When the first two surviving frames are both named getStackTrace, the first one is
			// dropped along with the unused tail.
			return Arrays.copyOfRange(stackTrace, 1, dest);
		}
		else if (dest < stackTrace.length)
		{
			return Arrays.copyOf(stackTrace, dest);
		}

		// When no frame was removed, the input array itself is returned.
		return stackTrace;
	}

	private StackTraceElement decodeStackTrace(StackTraceElement stackTraceItem, boolean includeObnonexFrames,
			boolean producingHostStackTrace)
	{
		if (stackTraceItem == null)
		{
			return null;
		}

		String classname = stackTraceItem.getClassName();
		// Frames marked for guests only lose the marker. They are neither filtered nor
		// name-decoded.
		if (classname.startsWith(SKIP_DECODING_PREFIX))
		{
			return removeSkipDecodingPrefix(stackTraceItem);
		}
		else
		{
			if (!includeObnonexFrames)
			{
				if (isObnonexFrame(stackTraceItem))
				{
					return null;
				}
			}

			String fileName = stackTraceItem.getFileName();
			if (!producingHostStackTrace)
			{
				fileName = decodeFileName(fileName);
				classname = NSLRManager.decodeName(classname);
			}

			// don't recreate unless needed.
			if (!(stackTraceItem.getFileName() == fileName && stackTraceItem.getClassName() == classname)
					|| stripModuleName(stackTraceItem, producingHostStackTrace))
			{
				// The == comparisons detect whether decodeFileName or decodeName returned a
				// different object. The frame is rebuilt only then, or when stripModuleName asks
				// for the module name to be dropped.
				stackTraceItem = new StackTraceElement(classname, stackTraceItem.getMethodName(), fileName,
						stackTraceItem.getLineNumber());
			}

			return stackTraceItem;
		}
	}

	/**
	 * Returns true only for guest decoding on Java 9+ when the frame carries a module name.
	 * Rebuilding such a frame with the four-argument constructor leaves that name out.
	 */
	private static boolean stripModuleName(StackTraceElement stackTraceItem, boolean producingHostStackTrace)
	{
		if (producingHostStackTrace || !JAVA9_PLUS)
		{
			return false;
		}
		return MODULE_NAME.getObject(stackTraceItem) != null;
	}

	public static void rethrowAsUncheckedException(Throwable t)
	{
		ThrowableUtils.rethrowAsUncheckedException(t);
	}

	// alternative methods to stacktrace stuff.

	/*
	 * When set, the stack trace depth and elements are read from the JRE
	 * (Throwable.depth or JavaLangAccess) instead of from a cached copy of the
	 * decoded guest stack trace.
	 */
	private static final boolean USE_SHARED_SECRETS_FOR_STACK_TRACES = Flag
			.getBoolean("com.obnonex.UseSharedSecretsForStackTraces");

	/**
	 * A one-entry cache holding the last throwable (keyRef) and its decoded guest trace
	 * (valueRef). It is volatile so a reader sees a fully built Pair.
	 */
	private static volatile Pair lastSharedSecretsThrowable;

	/**
	 * The key is compared by identity. Repeated depth and element calls on the same throwable
	 * decode its trace only once, while alternating between two throwables recomputes it each
	 * time.
	 */
	private static StackTraceElement[] getLastSharedSecretsStackTrace(Throwable t)
	{
		Pair pair = lastSharedSecretsThrowable;
		if (pair == null || pair.keyRef != t)
		{
			pair = new Pair(t, getBackend().getStackTraceForGuest(t));
			lastSharedSecretsThrowable = pair;
		}

		return (StackTraceElement[]) pair.valueRef;
	}

	/**
	 * With the flag set, this returns the raw JRE depth before any frames are filtered, which can
	 * exceed the guest trace length.
	 */
	public static int getStackTraceDepth(Throwable t)
	{
		if (USE_SHARED_SECRETS_FOR_STACK_TRACES)
		{
			if (JAVA9_PLUS)
			{
				return STACK_DEPTH_JAVA9PLUS.getInt(t);
			}
			else
			{
				return JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS.invokeInt(JAVA_LANG_ACCESS, t);
			}
		}

		return getLastSharedSecretsStackTrace(t).length;
	}

	/**
	 * With the flag set, the Java 9+ branch rebuilds the full frame array on every call and
	 * indexes it by depth. A frame that decoding filters out is replaced by an "unknown"
	 * placeholder with line -1.
	 */
	public static StackTraceElement getStackTraceElement(Throwable t, int depth)
	{
		if (USE_SHARED_SECRETS_FOR_STACK_TRACES)
		{
			StackTraceElement e = null;
			if (JAVA9_PLUS)
			{
				int JRE_depth = STACK_DEPTH_JAVA9PLUS.getInt(t);
				StackTraceElement[] stackTrace = (StackTraceElement[]) STACK_TRACE_ELEMENT_OF_JAVA9PLUS.invoke(
						null, t, JRE_depth);
				e = getBackend().decodeStackTraceForGuest(stackTrace[depth]);
			}
			else
			{
				StackTraceElement el = (StackTraceElement) JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS
						.invoke(JAVA_LANG_ACCESS, t, depth);
				e = getBackend().decodeStackTraceForGuest(el);
			}
			if (e == null)
			{
				e = new StackTraceElement("unknown", "unknown", "unknown", -1);
			}

			return e;
		}
		else
		{
			// An out-of-range depth throws ArrayIndexOutOfBoundsException from the cached array.
			return getLastSharedSecretsStackTrace(t)[depth];
		}
	}

	/**
	 * The instance is created on the first call, which also computes stackTracePrefix.
	 */
	public static ThrowableBackend getBackend()
	{
		if (singleton == null)
		{
			singleton = new ThrowableBackend();
		}
		return singleton;
	}

	private static ThrowableBackend singleton;

	/**
	 * Reads and writes Throwable's stackTrace field directly. Unlike setStackTrace, the setter
	 * neither copies the array nor checks it for null.
	 */
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		static StackTraceElement[] stackTrace(Throwable throwable)
		{
			return throwable.stackTrace;
		}

		static void stackTrace(Throwable throwable, StackTraceElement[] stackTrace)
		{
			throwable.stackTrace = stackTrace;
		}
	}
}
