/*
 * Produces toString results for objects seen by the guest, choosing a path by the object's class.
 * A String is returned unchanged. A host bootstrap class uses a custom formatter if it is in
 * StringBackend.HOST_CLASSES_WITH_CUSTOM_TO_STRING, and its own toString otherwise. A non-array,
 * non-synthetic class uses its own toString, after a one-time string-factory setup when the guest
 * JRE reports isSAP. Arrays and lambda classes get formatting built here or in
 * InvokeDynamicBackend.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.StringBackend;
import valvirel.host.lang.invoke.InvokeDynamicBackend;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class ToStringHooks {
	/**
	 * Guards initializeSAP so its reflective setup runs at most once per successful pass.
	 */
	private static boolean sap_initialized = false;

	private static void initializeSAP() {
		if (sap_initialized) {
			return;
		}
		final MethodAccess setStringFactory = new MethodAccess("com/sap/jvm/impl/lang/AbstractStringBuilder.setStringFactory(Lcom/sap/jvm/impl/lang/StringFactory;)V");
		// If the setter is missing, nothing is installed, but the flag is still set below, so the
		// lookup is not retried. Each setter gets its own new factory instance.
		if (setStringFactory.isSupported()) {
			ConstructorAccess newStringFactory = new ConstructorAccess("java/lang/String$StringFactoryImpl.<init>()V");
			setStringFactory.invokeStatic(newStringFactory.newInstance());
			new MethodAccess("com/sap/jvm/impl/lang/StringBuilder.setStringFactory(Lcom/sap/jvm/impl/lang/StringFactory;)V").invokeStatic(newStringFactory.newInstance());
		}
		sap_initialized = true;
	}

	@IntrinsicImpl(alias = "java/lang/Class.toString()Ljava/lang/String;")
	public static String Class_toString(Class clazz) {
		// The interface test comes first. A primitive such as int.class gets no prefix, only its
		// name, and every other class gets "class ".
		return (clazz.isInterface() ? "interface " : (clazz.isPrimitive() ? "" : "class ")) + ClassHandle.getName(clazz);
	}

	@KeepClassMember
	public static String toString(final Object obj) {
		Class clazz;
		// A null obj throws NullPointerException at getClass.
		if ((clazz = obj.getClass()) == String.class) {
			return (String) obj;
		}

		return toStringLevel2(obj, clazz);
	}

	private static String toStringLevel2(final Object obj, final Class clazz) {
		// Checked first, so host bootstrap classes never reach the guest branches below.
		if (ClassBackend.isHostBootstrapClassNoNull(clazz)) {
			return toStringLevel3(obj, clazz);
		} else if (ClassBackend.isNotArrayAndNotSythetic(clazz)) {
			if (BootInfo.getJRE().isSAP()) {
				initializeSAP();
			}
			return obj.toString();
		} else {
			return customToStringForGuestType(obj, clazz);
		}
	}

	private static String toStringLevel3(final Object obj, final Class clazz) {
		// An identity scan of the listed classes. A listed class that customToStringForHostType
		// does not handle ends in BuiltInSelfTest.NSLR.fail.
		for (final Class specialHostClass : StringBackend.HOST_CLASSES_WITH_CUSTOM_TO_STRING) {
			if (specialHostClass == clazz) {
				return customToStringForHostType(obj, clazz);
			}
		}
		return obj.toString();

	}

	private static String customToStringForHostType(final Object obj, final Class clazz) {
		if (clazz == StringBuilder.class) {
			return FastStringBuilderTrampoline.toString((StringBuilder) obj);
		} else if (clazz == StringBuffer.class) {
			return FastStringBufferTrampoline.toString((StringBuffer) obj);
		} else if (clazz == Class.class) {
			return Class_toString((Class) obj);
		} else if (InvokeDynamicBackend.isMethodHandlesLookupClass(clazz)) {
			return MethodHandles$Lookup_toString(obj);
		} else if (InvokeDynamicBackend.isSerializedLambdaClass(clazz)) {
			return SerializedLambda_toString(obj);
		}
		throw BuiltInSelfTest.NSLR.fail("Unknown host type '" + clazz + "'");
	}

	private static String customToStringForGuestType(final Object obj, final Class clazz) {
		if (clazz.isArray()) {
			// Arrays get the name@hex form of Object_toString rather than their own toString.
			return Object_toString(obj);
		} else if (InvokeDynamicBackend.isLambdaClass(clazz)) {
			return InvokeDynamicBackend.toStringForLambdaObject(obj);
		}
		return obj.toString();
	}

	@KeepClassMember
	public static String Throwable_toString(final Throwable t) {
		final String s = ClassHandle.getName(t.getClass());
		final String message = t.getLocalizedMessage();
		// Uses getLocalizedMessage. A null message gives just the class name; otherwise the result
		// is "name: message".
		return (message != null) ? (s + ": " + message) : s;
	}

	@KeepClassMember
	public static String Object_toString(final Object obj) {
		// Uses the virtual hashCode, not identityHashCode, in hex. A hash of 255 gives "…@ff".
		return ClassHandle.getName(obj.getClass()) + "@" + Integer.toHexString(obj.hashCode());
	}

	/**
	 * Proxy method to invoke a virtual toString on guest objects
	 *
	 * @param obj guest side Object
	 * @return object string representation
	 */
	public static String invokeToString(final Object obj) {
		return obj.toString();
	}

	public static String invokeToStringForBuilder(final StringBuilder builder) {
		return builder.toString();
	}

	public static String invokeToStringForBuffer(final StringBuffer buffer) {
		return buffer.toString();
	}

	@InvokeHookFor(method = "java/lang/invoke/MethodHandles$Lookup.toString()Ljava/lang/String;", jre = { JREInfo.ANY_7, JREInfo.ANY_8 })
	public static String MethodHandles$Lookup_toString(final Object lookup) {
		return InvokeDynamicBackend.toStringForMethodHandlesLookup(lookup);
	}

	@InvokeHookFor(method = "java/lang/invoke/SerializedLambda.toString()Ljava/lang/String;", jre = JREInfo.ANY_8)
	public static String SerializedLambda_toString(final Object serializedLambda) {
		return InvokeDynamicBackend.toStringForSerializedLambda(serializedLambda);
	}
}
