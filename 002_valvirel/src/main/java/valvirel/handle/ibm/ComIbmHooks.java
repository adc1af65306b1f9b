/*
 * Static hooks that stand in for methods of IBM JRE internal classes, each tied by its annotation
 * to one method descriptor and a set of IBM JRE versions. Many hooks return fixed answers (false,
 * -1, 0, null, an empty array) or have empty bodies, and others forward unchanged to
 * ComIbmBackend. Class-loader and caller-class questions are answered by walking the guest stack
 * through SunReflectionHandle and reading loaders through ClassHandle. Shared state is small:
 * __post_init_class stores a VMAccess object and registers the extension loader, two FieldAccess
 * fields read host fields, and loadAgentLibrary keeps one backend per Tag.
 */
package valvirel.handle.ibm;

import sylara.unsafe.Inaccessible;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.channels.SocketChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.io.ObjectStreamHandle;
import valvirel.handle.lang.ClassHandle;
import valvirel.handle.lang.SunReflectionHandle;
import valvirel.handle.nio.channels.SocketChannelImplJava4Plus;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ibm.ComIbmBackend;
import valvirel.host.jvc.BootInfo;

/**
 * Hooks for IBM JRE internals.
 */
@Inaccessible
public final class ComIbmHooks {

	/**
	 * Returns at once on non-IBM hosts. Each step whose FieldAccess or MethodAccess reports it is
	 * unsupported is skipped quietly, except the search for the extension loader, which reports to
	 * the REFLECTION self-test when it fails.
	 */
	private static void __post_init_class() throws Exception {
		// Installs a VMAccess instance and registers the extension class loader with it
		if (!JREInfo.getHostInfo().isIBM()) {
			return;
		}
		// allocateInstance makes the VMAccess object without running a constructor. It is stored
		// only when both the class and the static field are available, and the null receiver
		// selects the static field.
		ObjectAccess ofa = new ObjectAccess(BuiltInSelfTest.REFLECTION, "java.lang.VMAccess");
		FieldAccess ffa = new FieldAccess(BuiltInSelfTest.REFLECTION,
				"com/ibm/oti/vm/VM.javalangVMaccess");
		if (ofa.isSupported() && ffa.isSupported()) {
			Object va = ofa.allocateInstance();
			ffa.setObject(null, va);
		}
		// Walks up from the system class loader through getParent until one loader is an
		// ExtClassLoader. For a chain of system loader, then extension loader, then null, the
		// second step stops the loop.
		ObjectAccess oa = new ObjectAccess("sun/misc/Launcher$ExtClassLoader");
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		while (cl != null) {
			if (oa.isInstanceOf(cl)) {
				break;
			}
			cl = cl.getParent();
		}
		// The loop ends with null only when no loader in the chain matched. Whether fail throws is
		// up to BuiltInSelfTest; if it returns, null is what setExtClassLoader receives below.
		if (cl == null) {
			BuiltInSelfTest.REFLECTION.fail("Could not find ExtClassLoader");
		}
		MethodAccess ma;
		// setExtClassLoader is static, so invoke is given a null receiver.
		ma = new MethodAccess(BuiltInSelfTest.REFLECTION,
				"java/lang/VMAccess.setExtClassLoader(Ljava/lang/ClassLoader;)V");
		if (ma.isSupported()) {
			ma.invoke(null, new Object[] { cl });
		}
		// Only on IBM 6 the Harmony DefaultPolicy class is loaded through the bootstrap loader
		// during setup.
		if (BootInfo.getJRE() == JREInfo.IBM_6) {
			BootstrapClassLoader.getBootstrapClassLoader().loadGuestClass(
					"org.apache.harmony.security.fortress.DefaultPolicy", false);
		}
	}

	/**
	 * The $this receiver is ignored. The loader comes from ClassHandle.getClassLoaderSafe for the
	 * given class.
	 */
	@MethodHookFor(override=false,
			method="java/lang/VMAccess.getClassloader(Ljava/lang/Class;)Ljava/lang/ClassLoader;",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static ClassLoader getClassloader(Tag tag, Object $this, Class c) {
		return ClassHandle.getClassLoaderSafe(c);
	}

	/**
	 * The class loader that loaded the class that invoked this method or null if there is no
	 * such class.
	 * 
	 * @return the latest user-defined class loader in the current thread's stack
	 */
	@MethodHookFor(override=false,
			method="com/ibm/oti/vm/ORBVMHelpers.LatestUserDefinedLoader()Ljava/lang/ClassLoader;",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static ClassLoader LatestUserDefinedLoader(Tag tag, Class c) {
		// The Class argument is not used. The stack walk is delegated to ObjectStreamHandle, with
		// ObjectInputStream passed as the class argument.
		return ObjectStreamHandle.latestUserDefinedLoader(null, ObjectInputStream.class);
	}

	/**
	 * Reports that the -Xaggressive option is not set.
	 *
	 * @param tag tag
	 * @param c type
	 * @return false
	 */
	@MethodHookFor(override=false,
			method="java/lang/J9VMInternals.isXaggressiveImpl()Z",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static boolean isXaggressiveImpl(Tag tag, Class c) {
		return false;
	}

	/**
	 * Built once when this class loads, under the CLASSLOADING self-test. getStackClassLoader
	 * reads it as a static field with a null receiver.
	 */
	private static final FieldAccess<ClassLoader> APPLICATION_CLASSLOADER = new FieldAccess<ClassLoader>(
			BuiltInSelfTest.CLASSLOADING,
			"com/ibm/jvm/ClassLoader.applicationClassLoader");

	/**
	 * Returns the parent of the system class loader, or of the application class loader
	 * if there is no system class loader yet.
	 *
	 * @param tag tag
	 * @param c type
	 * @param index stack frame index
	 * @return class loader
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getStackClassLoader(I)Ljava/lang/ClassLoader;",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static ClassLoader getStackClassLoader(Tag tag, Class c, int index) {
		// The frame index is not used. The answer is the parent of the system class loader or,
		// while that is still null, the parent of com.ibm.jvm.ClassLoader.applicationClassLoader.
		if (ClassLoader.getSystemClassLoader() == null) {
			return ((ClassLoader) APPLICATION_CLASSLOADER.getObject(null)).getParent();
		} else {
			return ClassLoader.getSystemClassLoader().getParent();
		}
	}

	/**
	 * Hands back whatever argument array ComIbmBackend reports.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getVMArgs()[Ljava/lang/String;",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static String[] getVMArgs(Tag tag, Class c) {
		return ComIbmBackend.getVMArgs();
	}

	/**
	 * The guest index is shifted by two before it reaches SunReflectionHandle; for example, a
	 * guest index of 1 is passed on as 3.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getStackClass(I)Ljava/lang/Class;",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Class getStackClass(Tag tag, Class c, int index) {
		// 0 = getStackClass, 1 = the immediate caller of getStackClass
		return SunReflectionHandle.getCallerClass(tag, c, index + 2);
	}

	/**
	 * Returns the loader of the first caller class, counted from depth 2, whose loader is
	 * non-null. The result is null when no caller array comes back or when every caller has a null
	 * loader.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getNonBootstrapClassLoader()Ljava/lang/ClassLoader;",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static ClassLoader getNonBootstrapClassLoader(Tag tag, Class c) {
		// 0 = getNonBootstrapClassLoader, 1 = the immediate caller
		Class[] cs = SunReflectionHandle.getCallerClasses(2);
		// SunReflectionHandle may return null, and that case falls through to the final null.
		if (cs != null) {
			for (Class k : cs) {
				ClassLoader cl = ClassHandle.getClassLoaderSafe(k);
				if (cl != null) {
					return cl;
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing; the guest class loader initialization is skipped.
	 *
	 * @param tag tag
	 * @param c type
	 * @param cl class loader
	 * @param flag1 unused
	 * @param flag2 unused
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.initializeClassLoader(Ljava/lang/ClassLoader;ZZ)V",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static void initializeClassLoader(Tag tag, Class c, ClassLoader cl, boolean flag1,
			boolean flag2) {
	}

	/**
	 * Looks up the class through ClassHandle.forName() without initializing it.
	 *
	 * @param tag tag
	 * @param c type
	 * @param name class name
	 * @param cl class loader
	 * @return Class or null if it cannot be found
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.findClassOrNull(Ljava/lang/String;Ljava/lang/ClassLoader;)Ljava/lang/Class;",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Class findClassOrNull(Tag tag, Class c, String name, ClassLoader cl) {
		// Only ClassNotFoundException is turned into null. Any other exception from
		// ClassHandle.forName propagates to the guest.
		try {
			return ClassHandle.forName(name, false, cl);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Prints without adding a newline. A null string prints as "null".
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.dumpString(Ljava/lang/String;)V",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static void dumpString(Tag tag, Class c, String s) {
		System.out.print(s);
	}

	/**
	 * Together with the next three hooks, this reports the class path as empty: the index, entry
	 * type and count are all -1, and the path is an empty array.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getCPIndexImpl(Ljava/lang/Class;)I",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static int getCPIndexImpl(Tag tag, Class c, Class arg) {
		return -1;
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getClassPathEntryType(Ljava/lang/Object;I)I",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static int getClassPathEntryType(Tag tag, Class c, Object arg0, int arg1) {
		return -1;
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getClassPathCount()I",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static int getClassPathCount(Tag tag, Class c) {
		return -1;
	}

	/**
	 * An empty array rather than null, so a caller reading its length gets 0.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getPathFromClassPath(I)[B",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static byte[] getPathFromClassPath(Tag tag, Class c, int arg) {
		return new byte[0];
	}

	/**
	 * Both GC requests are forwarded unchanged. runFinalization below has an empty body and
	 * triggers nothing.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.localGC()V",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static void localGC(Tag tag, Class c) {
		ComIbmBackend.localGC();
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.globalGC()V",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static void globalGC(Tag tag, Class c) {
		ComIbmBackend.globalGC();
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.runFinalization()V",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static void runFinalization(Tag tag, Class c) {
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.useNatives()Z",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static boolean useNatives(Tag tag, Class c) {
		return ComIbmBackend.useNatives();
	}

	/**
	 * The JIT is always reported as enabled, and the string-deduplication count is always 0.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.enableJIT()Z",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static boolean enableJIT(Tag tag, Class c) {
		return true;
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.removeStringDuplicates()I",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static int removeStringDuplicates(Tag tag, Class c) {
		return 0;
	}

	/**
	 * Calls arg.getName directly, so a null arg throws NullPointerException.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getClassNameImpl(Ljava/lang/Class;)Ljava/lang/String;",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static String getClassNameImpl(Tag tag, Class c, Class arg) {
		return arg.getName();
	}

	/**
	 * The bootstrap loader is represented as null, as in Class.getClassLoader, so any non-null
	 * loader returns false.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.isBootstrapClassLoader(Ljava/lang/ClassLoader;)Z",
			jre=JREInfo.ANY_IBM)
	public static boolean isBootstrapClassLoader(Tag tag, Class<?> c, ClassLoader cl) {
		return cl == null;
	}

	/**
	 * The class and the caller's result array are both handed to the backend, and its int result
	 * is returned unchanged.
	 */
	@MethodHookFor(
			method="com/ibm/oti/vm/VM.allInstances(Ljava/lang/Class;[Ljava/lang/Object;)I",
			jre=JREInfo.ANY_IBM)
	public static int allInstances(Tag tag, Class<?> c, Class cl, Object[] result) {
		return ComIbmBackend.allInstances(cl, result);
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.markCurrentThreadAsSystemImpl()I",
			jre=JREInfo.ANY_IBM)
	public static int markCurrentThreadAsSystemImpl(Tag tag, Class<?> c) {
		return ComIbmBackend.markCurrentThreadAsSystemImpl();
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.setCommonData(Ljava/lang/String;Ljava/lang/String;)I",
			jre=JREInfo.ANY_IBM)
	public static int setCommonData(Tag tag, Class<?> c, String name, String value) {
		return ComIbmBackend.setCommonData(name, value);
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getProcessId()J",
			jre=JREInfo.ANY_IBM)
	public static long getProcessId(Tag tag, Class<?> c) {
		return ComIbmBackend.getProcessId();
	}

	@MethodHookFor(
			method="com/ibm/oti/vm/VM.getUid()J",
			jre=JREInfo.ANY_IBM)
	public static long getUid(Tag tag, Class<?> c) {
		return ComIbmBackend.getUid();
	}

	/**
	 * All three sharing queries report class sharing as disabled.
	 */
	@MethodHookFor(
			method="com/ibm/oti/shared/Shared.isSharingEnabled()Z",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static boolean isSharingEnabled(Tag tag, Class c) {
		return false;
	}

	@MethodHookFor(override=false,
			method="com/ibm/oti/shared/Shared.isSharingEnabledImpl()Z",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static boolean isSharingEnabledImpl(Tag tag, Class c) {
		return false;
	}

	@MethodHookFor(override=false,
			method="com/ibm/oti/shared/Shared.isNonBootSharingEnabledImpl()Z",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static boolean isNonBootSharingEnabledImpl(Tag tag, Class c) {
		return false;
	}

	/**
	 * Depth 0 is passed, so no frames are skipped, unlike the +2 offsets used by getStackClass and
	 * getNonBootstrapClassLoader.
	 */
	@MethodHookFor(
			method="com/ibm/jvm/ClassLoader.getClassContext()[Ljava/lang/Class;",
			jre={ JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Class[] getClassContext(Tag tag, Class c) {
		return SunReflectionHandle.getCallerClasses(0);
	}

	/**
	 * Does nothing; GPU compilation is never promoted.
	 */
	@MethodHookFor(
			method="java/util/stream/IntPipeline.promoteGPUCompile()V",
			jre={ JREInfo.IBM_8 })
	public static void promoteGPUCompile(Tag tag, Class c) {
	}
	
	/**
	 * The mark and unmark values are not interpreted here; both calls go straight to
	 * ComIbmBackend.
	 */
	@MethodHookFor(
			method = "com/ibm/rmi/io/IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLMarkFrame()J",
			jre = JREInfo.ANY_IBM)
	public static long LUDCLMarkFrame(Tag tag, Class c) {
		return ComIbmBackend.LUDCLMarkFrame();
	}
	
	@MethodHookFor(
			method = "com/ibm/rmi/io/IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(J)V",
			jre = JREInfo.ANY_IBM)
	public static void LUDCLUnmarkFrame(Tag tag, Class c, long value) {
		ComIbmBackend.LUDCLUnmarkFrame(value);
	}

	/**
	 * Created on the first call that sees a SocketChannelImplJava4Plus and reused after that, so
	 * assertSupported runs only at creation.
	 */
	private static FieldAccess fdValAccess;

	/**
	 * Returns the fdVal of host socket channels; other channels run the original method.
	 */
	@EnterHookFor(method = "com/ibm/nio/NIOUtils.getFileDescriptor(Ljava/nio/channels/SocketChannel;)J",
			jre = JREInfo.ANY_IBM)
	public static Action getFileDescriptor(Tag tag, Class c, SocketChannel xs) {
		if (xs instanceof SocketChannelImplJava4Plus) {
			if (fdValAccess == null) {
				// The binary name is turned into an internal name plus a field, so
				// valvirel.handle.nio.channels.SocketChannelImplJava4Plus becomes
				// valvirel/handle/nio/channels/SocketChannelImplJava4Plus.fdVal.
				fdValAccess = new FieldAccess(SocketChannelImplJava4Plus.class.getName().replace(
						'.', '/')
						+ ".fdVal");
				fdValAccess.assertSupported();
			}
			// As an enter hook, ReturnAction supplies the host fdVal as the method's result in
			// place of the guest body.
			return new ReturnAction(fdValAccess.getInt(xs));
		} else {
			return Action.NOP;
		}
	}

	@MethodHookFor(
			method = "org/apache/harmony/kernel/vm/VM.getStackClassLoader(I)Ljava/lang/ClassLoader;",
			jre = JREInfo.ANY_IBM)
	public static ClassLoader VM_getStackClassLoader(Tag tag, Class c, int index) {
		// Here the offset is +1 and the tag and class are passed as null, so guest index 0 becomes
		// 1. A missing caller class yields null rather than a NullPointerException.
		Class<?> k = SunReflectionHandle.getCallerClass(null, null, index + 1);
		return k != null ? ClassHandle.getClassLoaderSafe(k) : null;
	}
	
	/**
	 * Both shared-class statistics forward unchanged to ComIbmBackend. Note the Impl suffix on the
	 * backend method used for the maximum size.
	 */
	@MethodHookFor(
			method = "com/ibm/oti/shared/SharedClassStatistics.maxSizeBytes()J",
			jre = JREInfo.ANY_IBM)
	public static long maxSizeBytes(Tag tag, Class<?> c) {
		return ComIbmBackend.maxSizeBytesImpl();
	}
	
	@MethodHookFor(
			method = "com/ibm/oti/shared/SharedClassStatistics.freeSpaceBytes()J",
			jre = JREInfo.ANY_IBM)
	public static long freeSpaceBytes(Tag tag, Class<?> c) {
		return ComIbmBackend.freeSpaceBytes();
	}
	
	/**
	 * An instance hook with an empty body: the receiver's statistics are left as they are.
	 */
	@MethodHookFor(
			method = "com/ibm/jvm/Stats.getStats()V",
			jre = JREInfo.ANY_IBM)
	public static void getStats(Tag tag, Object $this) {
	}
	
	/**
	 * Any IOException from the backend propagates to the guest caller.
	 */
	@MethodHookFor(
			method = "com/ibm/oti/util/Util.convertFromUTF8([BII)Ljava/lang/String;",
			jre = JREInfo.ANY_IBM)
	public static String convertFromUTF8(Tag tag, Class<?> c, byte[] data, int index, int length) throws IOException {
		return ComIbmBackend.convertFromUTF8(data, index, length);
	}
	
	/**
	 * The jar bytes are ignored and 0 is returned.
	 */
	@MethodHookFor(
			method = "com/ibm/oti/vm/BootstrapClassLoader.addJar([B)I",
			jre = JREInfo.ANY_IBM)
	public static int addJar(Tag tag, Object _this, byte[] data) {
		return 0;
	}
	
	/**
	 * The static initializer hook does no work. The signal hooks that follow each forward their
	 * arguments and results unchanged to ComIbmBackend.
	 */
	@MethodHookFor(method = "com/ibm/misc/SignalDispatcher.<clinit>()V", jre = JREInfo.ANY_IBM)
	public static void SignalDispatcher_clinit(Tag tag, Class<?> c) {
	}
	
	@MethodHookFor(method = "com/ibm/misc/SignalDispatcher.signalInUse(I)Z", jre = JREInfo.ANY_IBM)
	public static boolean signalInUse(Tag tag, Class<?> c, int signal) {
		return ComIbmBackend.signalInUse(signal);
	}
	
	@MethodHookFor(method = "com/ibm/misc/SignalDispatcher.installSignalHandler(IJZ)J", jre = JREInfo.ANY_IBM)
	public static long installSignalHandler(Tag tag, Class<?> c, int signal, long handler, boolean arg) {
		return ComIbmBackend.installSignalHandler(signal, handler, arg);
	}
	
	@MethodHookFor(method = "com/ibm/misc/SignalDispatcher.raise(I)V", jre = JREInfo.ANY_IBM)
	public static void raise(Tag tag, Class<?> c, int signal) {
		ComIbmBackend.raise(signal);
	}
	
	@MethodHookFor(method = "com/ibm/misc/SignalDispatcher.signalNotify(I)V", jre = JREInfo.ANY_IBM)
	public static void signalNotify(Tag tag, Class<?> c, int signal) {
		ComIbmBackend.signalNotify(signal);
	}
	
	@MethodHookFor(method = "com/ibm/misc/SignalDispatcher.waitForSignal()I", jre = JREInfo.ANY_IBM)
	public static int waitForSignal(Tag tag, Class<?> c) {
		return ComIbmBackend.waitForSignal();
	}
	
	@MethodHookFor(method = "com/ibm/misc/SignalDispatcher.setWinIgnoreLogoff()V", jre = JREInfo.ANY_IBM)
	public static void setWinIgnoreLogoff(Tag tag, Class<?> c) {
		ComIbmBackend.setWinIgnoreLogoff();
	}
	
	/**
	 * Both initialization hooks forward to ComIbmBackend; the class name is used exactly as the
	 * descriptor spells it.
	 */
	@MethodHookFor(method = "com/ibm/misc/SystemIntialization.getJCLVersion()Ljava/lang/String;", jre = JREInfo.ANY_IBM)
	public static String getJCLVersion(Tag tag, Class<?> c) {
		return ComIbmBackend.getJCLVersion();
	}
	
	@MethodHookFor(method = "com/ibm/misc/SystemIntialization.setInitialisationComplete()V", jre = JREInfo.ANY_IBM)
	public static void setInitialisationComplete(Tag tag, Class<?> c) {
		ComIbmBackend.setInitialisationComplete();
	}
	
	/**
	 * Read by unwrap to reach FilterInputStream's protected in field, registered under the IO
	 * self-test.
	 */
	private static final FieldAccess<InputStream> FILTER_INPUT_STREAM_IN_FIELD = new FieldAccess<InputStream>(
			BuiltInSelfTest.IO, "java/io/FilterInputStream.in");

	
	@MethodHookFor(method = "com/ibm/jvm/io/LocalizedInputStream.unwrap(Ljava/io/FilterInputStream;)Ljava/io/InputStream;", jre = JREInfo.ANY_IBM)
	public static InputStream unwrap(Tag tag, Class<?> c, FilterInputStream inputStream) {
		// Returns the wrapped stream as stored, so a FilterInputStream whose in field is null
		// yields null.
		return (InputStream) FILTER_INPUT_STREAM_IN_FIELD.getObject(inputStream);
	}
	
	@MethodHookFor(method = "com/ibm/tools/attach/javaSE/Attachment.loadAgentLibrary(Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/String;", jre = JREInfo.ANY_IBM)
	public static String loadAgentLibrary(Tag tag, Object _this, String agentLibrary, String options, boolean arg) {
		String ret = null;
		// One backend is made per Tag the first time this hook runs with it and is then kept in
		// tag.reference, so later calls with the same tag reuse it. The cast requires that
		// reference holds nothing but a ComIbmBackend.
		if (tag.reference == null)
			tag.reference = ComIbmBackend.newAttachmentBackend();
		ret = ((ComIbmBackend)tag.reference).loadAgentLibrary(agentLibrary, options, arg);
		return ret;
	}
	
	/**
	 * Tenant support is absent: the flags are 0, the setters and tenantDebug do nothing, and
	 * getHostTenant returns null. TenantContext is typed as Object here.
	 */
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getTenantFlags()I", jre = JREInfo.ANY_IBM)
	public static int getTenantFlags(Tag tag, Class<?> c) {
		return 0;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.setAutoTenantScopeField(Ljava/lang/ClassLoader;Z)V", jre = JREInfo.ANY_IBM)
	public static void setAutoTenantScopeField(Tag tag, Class<?> _class, ClassLoader arg0, boolean arg1) {
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.setHostTenant(Ljava/lang/ClassLoader;Lcom/ibm/tenant/TenantContext;)V", jre = JREInfo.ANY_IBM)
	public static void setHostTenant(Tag tag, Class<?> c, ClassLoader arg0, Object arg1) {
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getHostTenant(Ljava/lang/ClassLoader;)Lcom/ibm/tenant/TenantContext;", jre = JREInfo.ANY_IBM)
	public static Object getHostTenant(Tag tag, Class<?> c, ClassLoader arg0) {
		return null;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.tenantDebug([Ljava/lang/String;)V", jre = JREInfo.ANY_IBM)
	public static void tenantDebug(Tag tag, Class<?> c, String[] args) {
	}
	
	/**
	 * Both CPU-time queries always report 0.
	 */
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getProcessCPUTime()J", jre = JREInfo.ANY_IBM)
	public static long getProcessCPUTime(Tag tag, Class<?> c) {
		return 0;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.updateThreadCPUTime()J", jre = JREInfo.ANY_IBM)
	public static long updateThreadCPUTime(Tag tag, Class<?> c) {
		return 0;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.concatenate([Ljava/lang/String;)Ljava/lang/String;", jre=JREInfo.ANY_IBM)
	public static String concatenate(Tag tag, Class<?> cc, String[] values) {
		// Appends each element in order with no separator, so {"a","b"} gives "ab". A null element
		// appends "null", and a null array throws NullPointerException.
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			ret.append(values[i]);
		return ret.toString();
	}
}
