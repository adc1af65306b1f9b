package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import valvirel.core.cache.ThreadEvent2;
import valvirel.core.cache.ThreadEventStack;
import valvirel.core.config.Flag;
import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.CallerHookFor;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.LocalVariableHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.Tainter;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.io.ObjectStreamBackend;
import valvirel.host.lang.reflect.SunReflectionBackend;

@Inaccessible
public final class ObjectStreamHandle {

	private static final ThreadEventStack DESERIAL_EVENTS = new ThreadEventStack();

	private static final boolean ACCELERATE_READ_OBJECTS = Flag.getBoolean("com.obnonex.AccelerateReadObjects");

	private static final Object BOOTSTRAP_LOADER_TOKEN = new Object();

	@MethodHookFor(override = false, method = "java/io/ObjectStreamClass.initNative()V")
	public static void oneTimeInitialization(Tag t, Class<?> c) {}

	@MethodHookFor(override = false, method = "java/io/ObjectStreamClass.hasStaticInitializer(Ljava/lang/Class;)Z")
	public static boolean hasClinit(Tag t, Class<?> c, Class<?> cl) {

		return ObjectStreamBackend.hasClinit(cl);
	}

	@MethodHookFor(override = false, method = "java/io/ObjectInputStream.latestUserDefinedLoader()Ljava/lang/ClassLoader;")
	public static ClassLoader latestUserDefinedLoader(Tag t, Class<?> c) {

		ThreadEvent2 event = DESERIAL_EVENTS.currentEvent();

		if (event != null) {

			Object o = event.value;

			if (o == BOOTSTRAP_LOADER_TOKEN) {

				return null;
			}

			if (o != null) {

				return (ClassLoader) o;
			}

			if (ACCELERATE_READ_OBJECTS) {

				o = accelerateReadObjectsImpl(event);

				if (o != null) {

					return o == BOOTSTRAP_LOADER_TOKEN ? null : (ClassLoader) o;
				}
			}
		}

		return latestUserDefinedLoaderSlow(event);
	}

	// Reuses the loader of an enclosing deserialization event and caches it on the current one.
	private static Object accelerateReadObjectsImpl(ThreadEvent2 event) {

		ThreadEvent2 next = event.nextEvent();

		while (next != null) {

			Object o = next.value;

			if (o != null) {

				event.value = o;

				return o;
			}

			next = next.nextEvent();
		}

		return null;
	}

	private static ClassLoader latestUserDefinedLoaderSlow(ThreadEvent2 event) {

		ClassLoaderBackend backend = SunReflectionBackend.latestUserDefinedLoaderForReadObject();

		if (backend != null) {

			Object o = backend.getGuestClassLoader();

			if (o != null) {

				if (event != null) {

					event.value = o;
				}

				return (ClassLoader) o;
			}
		}

		if (event != null) {

			event.value = BOOTSTRAP_LOADER_TOKEN;
		}

		return null;
	}

	@MethodHookFor(override = false, method = "java/io/ObjectInputStream.bytesToFloats([BI[FII)V")
	public static void bytesToFloats(Tag t, Class<?> c, byte[] buf, int byteOffset, float[] dst, int dstOffset, int numFloats) {

		ObjectStreamBackend.bytesToFloats(buf, byteOffset, dst, dstOffset, numFloats);
	}

	@MethodHookFor(override = false, method = "java/io/ObjectInputStream.bytesToDoubles([BI[DII)V")
	public static void bytesToDoubles(Tag t, Class<?> c, byte[] buf, int byteOffset, double[] dst, int dstOffset, int numDoubles) {

		ObjectStreamBackend.bytesToDoubles(buf, byteOffset, dst, dstOffset, numDoubles);
	}

	@MethodHookFor(override = false, method = "java/io/ObjectOutputStream.floatsToBytes([FI[BII)V")
	public static void floatsToBytes(Tag t, Class<?> c, float[] src, int srcOffset, byte[] buf, int byteOffset, int numFloats) {

		ObjectStreamBackend.floatsToBytes(src, srcOffset, buf, byteOffset, numFloats);
	}

	@MethodHookFor(override = false, method = "java/io/ObjectOutputStream.doublesToBytes([DI[BII)V")
	public static void doublesToBytes(Tag t, Class<?> c, double[] src, int srcOffset, byte[] buf, int byteOffset, int numDoubles) {

		ObjectStreamBackend.doublesToBytes(src, srcOffset, buf, byteOffset, numDoubles);
	}

	static DeserialBackend getDeserialBackend() {

		return DeserialBackend.getBackend();
	}

	@InvokeHookFor(method = "java/io/ObjectInputStream.readObject()Ljava/lang/Object;")
	public static Object readObjectCallerless(ObjectInputStream in) throws ClassNotFoundException, IOException {

		return readObject(in, null);
	}

	static ThreadEvent2 startDeserialEvent(Class c) {

		ThreadEvent2 event = DESERIAL_EVENTS.startEvent();

		if (c != null) {

			ClassLoader loader = ClassHandle.getClassLoaderSafe(c);

			if (loader != null) {

				event.value = loader;
			}
		}

		return event;
	}

	static void endDeserialEvent(ThreadEvent2 event) {

		if (event != null) {

			event.endEvent();
		}
	}

	@CallerHookFor(method = "java/io/ObjectInputStream.readObject()Ljava/lang/Object;")
	public static Object readObject(ObjectInputStream in, Class c) throws ClassNotFoundException, IOException {

		ThreadEvent2 e = ObjectStreamHandle.startDeserialEvent(c);

		try {

			return readObjectImpl(in);
		}

		finally {

			ObjectStreamHandle.endDeserialEvent(e);
		}
	}

	public static Object readObjectImpl(ObjectInputStream in) throws ClassNotFoundException, IOException {

		if (!getDeserialBackend().isRuleEnabled()) {

			return (deserializationTainter.setTainted(in.readObject()));
		}

		else {

			try {

				getDeserialBackend().boundaryEntered();

				return (deserializationTainter.setTainted(in.readObject()));
			}

			finally {

				getDeserialBackend().boundaryExited();
			}
		}
	}

	@InvokeHookFor(method = "java/io/ObjectInputStream.readUnshared()Ljava/lang/Object;")
	public static Object readUnshared(ObjectInputStream in) throws ClassNotFoundException, IOException {

		if (!getDeserialBackend().isRuleEnabled()) {

			return (deserializationTainter.setTainted(in.readUnshared()));
		}

		else {

			try {

				getDeserialBackend().boundaryEntered();

				return (deserializationTainter.setTainted(in.readUnshared()));
			}

			finally {

				getDeserialBackend().boundaryExited();
			}
		}
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readLongUTF()Ljava/lang/String;")
	public static String readLongUTF(Tag t, ObjectInputStream in, String retVal) throws IOException {

		return (deserializationTainter.setTainted(retVal));
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readLine()Ljava/lang/String;")
	public static String readLine(Tag t, ObjectInputStream in, String retVal) throws IOException {

		return (deserializationTainter.setTainted(retVal));
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readString(Z)Ljava/lang/String;")
	public static String readString(Tag t, ObjectInputStream in, boolean unshared, String retVal) throws IOException {

		return (deserializationTainter.setTainted(retVal));
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readTypeString()Ljava/lang/String;")
	public static String readTypeString(Tag t, ObjectInputStream in, String retVal) throws IOException {

		return (deserializationTainter.setTainted(retVal));
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readUTF()Ljava/lang/String;")
	public static String readUTF(Tag t, ObjectInputStream in, String retVal) throws IOException {

		return (deserializationTainter.setTainted(retVal));
	}

	@LocalVariableHookFor(method = "java/io/ObjectInputStream.<init>(Ljava/io/InputStream;)V", variables = '\u0001')
	public static Action objectInputStream_init(Tag t, ObjectInputStream in, InputStream in2) throws IOException {

		return Action.NOP;
	}

	static Tainter deserializationTainter = new Tainter(TaintData.Source.JAVA_DESERIALIZATION, true);

	@EnterHookFor(override = false, method = "java/io/ObjectStreamClass.computeDefaultSUID(Ljava/lang/Class;)J", jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action computeDefaultSUID(Tag t, Class<?> c, Class<?> cl) {

		if (cl.getClassLoader() == null) {

			long serialVersionUID = ObjectStreamBackend.getSerialVersionUID(cl.getName());

			if (serialVersionUID == 0) return Action.NOP;

			return new ReturnAction(serialVersionUID);
		}

		else return Action.NOP;
	}

	@EnterHookFor(method = "java/io/ObjectInputStream.resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;")
	public static Action resolveClassEnter(Tag t, ObjectInputStream in, ObjectStreamClass desc) {

		getDeserialBackend().pauseDeEscalation("java.lang.ClassLoader.<init>");

		return Action.NOP;
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;")
	public static Class resolveClassExit(Tag t, ObjectInputStream in, ObjectStreamClass desc, Class retVal) {

		getDeserialBackend().resumeDeEscalation("java.lang.ClassLoader.<init>");

		return retVal;
	}

	@EnterHookFor(method = "java/io/ObjectInputStream.readClassDesc(Z)Ljava/io/ObjectStreamClass;")
	public static Action readClassDescEnter(Tag t, ObjectInputStream in, boolean unshared) {

		getDeserialBackend().pauseDeEscalation("java.lang.ClassLoader.<init>");

		return Action.NOP;
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readClassDesc(Z)Ljava/io/ObjectStreamClass;")
	public static ObjectStreamClass readClassDescExit(Tag t, ObjectInputStream in, boolean unshared, ObjectStreamClass retVal) {

		getDeserialBackend().resumeDeEscalation("java.lang.ClassLoader.<init>");

		return retVal;
	}
}
