/*
 * Supplies replacement bodies for the methods of sun.instrument.InstrumentationImpl and sends
 * agent operations to the host and guest backends: redefinition, listing loaded classes, object
 * sizes, capability flags and class-path appends. Where the JDK has two signatures for a
 * constructor, a transform method or a snapshot method, reflective accessors probe which one
 * exists, and the code calls the one that is supported. Redefinition first passes each supplied
 * class file through JavaAgentImpl's transformer and then applies the whole batch in one
 * RedefineClasses call. Retransformation fetches the current bytecode of each class and then takes
 * the same path. The nested PrivilegedAccessor reads non-public JDK members that the hooks need.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.Properties;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.VCBootHelper;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.lang.ClassBackend;

import sun.instrument.InstrumentationImpl;
import sun.instrument.TransformerManager;

@Inaccessible
public final class JavaAgentHooksJava5Plus
	extends JavaAgentHooks
{
	/**
	 * Reflective handle on the manager that holds retransform-capable transformers.
	 * getTransformerCount reads it only after checking isSupported, so a runtime without this
	 * field still counts its regular transformers.
	 */
	private final static FieldAccess<TransformerManager> M_RETRANSFORMABLE_TRANSFORMER_MANAGER =
		new FieldAccess<TransformerManager>(BuiltInSelfTest.INSTRUMENTATION, "sun/instrument/InstrumentationImpl.mRetransfomableTransformerManager");
	/**
	 * The first signature carries a trailing boolean retransform flag and the second does not.
	 * PrivilegedAccessor.transform calls the first one if it is supported and otherwise the
	 * second.
	 */
	private static MethodAccess
		TRANSFORM_JAVA6PLUS = new MethodAccess(BuiltInSelfTest.INSTRUMENTATION,
			"sun/instrument/InstrumentationImpl.transform(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/Class;Ljava/security/ProtectionDomain;[BZ)[B"),
		TRANSFORM_JAVA5MINUS = new MethodAccess(BuiltInSelfTest.INSTRUMENTATION,
			"sun/instrument/InstrumentationImpl.transform(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/Class;Ljava/security/ProtectionDomain;[B)[B");

	/**
	 * Constructor variants (long, boolean, boolean) and (long, boolean). newInstrumentationImpl0
	 * picks between them in the same way.
	 */
	private static ConstructorAccess<InstrumentationImpl>
		INSTRUMENTATION_IMPL_JAVA6PLUS = new ConstructorAccess<InstrumentationImpl>(BuiltInSelfTest.INSTRUMENTATION, "sun/instrument/InstrumentationImpl.<init>(JZZ)V"),
		INSTRUMENTATION_IMPL_JAVA5MINUS = new ConstructorAccess<InstrumentationImpl>(BuiltInSelfTest.INSTRUMENTATION, "sun/instrument/InstrumentationImpl.<init>(JZ)V");

	/**
	 * Assigned once in the static block below to whichever getSnapshotTransformerList return type
	 * the running JDK declares.
	 */
	private static MethodAccess GET_SNAPSHOT_TRANSFORMER_LIST;

	static {
		MethodAccess
			transformerInfoList = new MethodAccess(BuiltInSelfTest.INSTRUMENTATION,
				"sun/instrument/TransformerManager.getSnapshotTransformerList()[Lsun/instrument/TransformerManager$TransformerInfo;"),
			classFileTransformerList = new MethodAccess(BuiltInSelfTest.INSTRUMENTATION,
				"sun/instrument/TransformerManager.getSnapshotTransformerList()[Ljava/lang/instrument/ClassFileTransformer;");

		// If the TransformerInfo[] form is missing, the ClassFileTransformer[] form is used
		// without a further check. getTransformerCount casts the result to Object[] and reads only
		// its length, so either array type works there.
		if (transformerInfoList.isSupported()) {
			GET_SNAPSHOT_TRANSFORMER_LIST = transformerInfoList;
		} else {
			GET_SNAPSHOT_TRANSFORMER_LIST = classFileTransformerList;
		}
	}

	/**
	 * Null entries are skipped. Each class file goes through the transformer with offset 0 and its
	 * full length. A null result keeps the supplied bytes, which is also the result when
	 * JavaAgentImpl has no registered implementation. Every class is queued first, and a single
	 * redefine call then applies them together.
	 */
	private static void redefineClassesImpl(ClassDefinition[] definitions)
		throws ClassNotFoundException, UnmodifiableClassException
	{
		AgentGuestAccessor.RedefineClasses r = new AgentGuestAccessor.RedefineClasses();
		for (ClassDefinition definition : definitions) {
			if (definition != null) {
				Class<?> clazz = definition.getDefinitionClass();
				byte[] newClassBytes = definition.getDefinitionClassFile();

				byte[] transformedBytes =
					JavaAgentImpl.invokeTransformClassFromGuest(
						ClassHandle.getClassLoaderSafe(clazz), clazz, clazz.getName(), newClassBytes, 0,
						newClassBytes.length, ClassHandle.getProtectionDomain(clazz)
					);

				if (transformedBytes != null) {
					newClassBytes = transformedBytes;
				}
				r.addClass(clazz, newClassBytes);
			}
		}
		r.redefine();
	}

	private static Class<?>[] getAllLoadedClassesImpl(InstrumentationImpl impl) {
		return ClassBackend.getAllLoadedGuestClasses();
	}

	private static Class<?>[] getInitiatedClassesImpl(InstrumentationImpl impl, ClassLoader aLoader) {
		// A null loader means the bootstrap loader. It is replaced here so the backend lookup
		// below reads the bootstrap loader's attached backend.
		if (aLoader == null) {
			aLoader = PrivilegedAccessor.getBootstrapClassLoader();
		}
		return ClassBackend.getInitiatedGuestClasses(PrivilegedAccessor.getBackend(aLoader));
	}

	@MethodHookFor(method = "sun/misc/VMSupport.initAgentProperties(Ljava/util/Properties;)Ljava/util/Properties;")
	public static Properties initAgentProperties(Tag recompilerTag, Class _this, Properties properties) {
		StringBuilder sunJvmArgs = new StringBuilder();
		properties.setProperty("sun.jvm.args", VCBootHelper.getSunJvmArgs());
		properties.setProperty("sun.jvm.flags", VCBootHelper.getSunJvmFlags());
		properties.setProperty("sun.java.command", VCBootHelper.getSunJavaCommand());
		return properties;
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.<clinit>()V")
	public static void clinit(Tag recompilerTag, Class _this) {
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.redefineClasses([Ljava/lang/instrument/ClassDefinition;)V")
	public static void redefineClasses(Tag recompilerTag, InstrumentationImpl _this, ClassDefinition[] definitions)
		throws ClassNotFoundException, UnmodifiableClassException
	{
		// The checks run in this order: capability, then a null array, then null elements. All of
		// them run before any transformation, so one null element rejects the whole batch before
		// any class is touched.
		if (_this.isRedefineClassesSupported() == false) {
			throw new UnsupportedOperationException("redefineClasses is not supported in this environment");
		}
		if (definitions == null) {
			throw new NullPointerException("null passed as 'definitions' in redefineClasses");
		}
		for (int i = 0; i < definitions.length; i++) {
			if (definitions[i] == null) {
				throw new NullPointerException("element of 'definitions' is null in redefineClasses");
			}
		}
		JavaAgentHooksJava5Plus.redefineClassesImpl(definitions);
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.getAllLoadedClasses()[Ljava/lang/Class;")
	public static Class[] getAllLoadedClasses(Tag recompilerTag, InstrumentationImpl _this) {
		return getAllLoadedClassesImpl(_this);
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.getInitiatedClasses(Ljava/lang/ClassLoader;)[Ljava/lang/Class;")
	public static Class[] getInitiatedClasses(Tag recompilerTag, InstrumentationImpl _this, ClassLoader aClassLoader) {
		return getInitiatedClassesImpl(_this, aClassLoader);
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.getObjectSize(Ljava/lang/Object;)J")
	public static long getObjectSize(Tag recompilerTag, InstrumentationImpl _this, Object objectToSize) {
		return AgentGuestAccessor.getObjectSize(objectToSize);
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.isModifiableClass(Ljava/lang/Class;)Z")
	public static boolean isModifiableClass(Tag recompilerTag, InstrumentationImpl _this, Class<?> theClass) {
		return AgentGuestAccessor.isModifiableClass(theClass);
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.isRetransformClassesSupported()Z")
	public static boolean isRetransformClassesSupported(Tag recompilerTag, InstrumentationImpl _this) {
		// Capability answers come from the per-instance agent info held by JavaAgentImplJava5Plus,
		// not from a native agent.
		return JavaAgentImplJava5Plus.getAgentInfo(_this).canRetransform;
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.isRedefineClassesSupported()Z")
	public static boolean isRedefineClassesSupported(Tag recompilerTag, InstrumentationImpl _this) {
		return JavaAgentImplJava5Plus.getAgentInfo(_this).canRedefine;
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.setHasRetransformableTransformers(JZ)V")
	public static void setHasRetransformableTransformers(Tag recompilerTag, InstrumentationImpl _this, long nativeAgent, boolean hasTransformers) {
		// The flag is stored in the same agent info record that the capability queries above read.
		JavaAgentImplJava5Plus.getAgentInfo(_this).hasRetransformableTransformers = hasTransformers;
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.setHasTransformers(JZ)V")
	public static void setHasTransformers(Tag recompilerTag, InstrumentationImpl _this, long nativeAgent, boolean hasTransformers) {
		JavaAgentImplJava5Plus.getAgentInfo(_this).hasTransformers = hasTransformers;
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.retransformClasses([Ljava/lang/Class;)V")
	public static void retransformClasses(Tag recompilerTag, InstrumentationImpl _this, Class<?>[] classes)
		throws UnmodifiableClassException
	{
		// A null array gives NullPointerException. A primitive or array class gives
		// UnmodifiableClassException with that class's name, before any bytecode is fetched. A
		// null element fails with NullPointerException on isPrimitive.
		if (classes == null) {
			throw new NullPointerException();
		} else {
			for (Class cl : classes) {
				if (cl.isPrimitive() || cl.isArray()) {
					throw new UnmodifiableClassException(cl.getName());
				}
			}
			// When getBytecodeForClass yields null for a class, its slot stays null, and
			// redefineClassesImpl skips it. Such a class is therefore left unchanged.
			ClassDefinition[] definitions = new ClassDefinition[classes.length];
			for (int i = 0; i < classes.length; i++) {
				byte[] theClassBytecode = getBytecodeForClass(classes[i]);
				if (theClassBytecode != null) {
					definitions[i] = new ClassDefinition(classes[i], theClassBytecode);
				}
			}
			try {
				redefineClassesImpl(definitions);
			} catch (ClassNotFoundException go) {
				// This method declares only UnmodifiableClassException, so the checked
				// ClassNotFoundException from redefinition is rethrown as NoClassDefFoundError
				// carrying the same message.
				throw new NoClassDefFoundError(go.getMessage());
			}
		}
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.appendToBootstrapClassLoaderSearch(Ljava/util/jar/JarFile;)V")
	public static void appendToBootstrapClassLoaderSearch(Tag recompilerTag, InstrumentationImpl _this, JarFile jarFile) {
		// Only the jar's path name is passed on. The target enum selects the bootstrap search path
		// here and the instrumentation class path in the system-loader hook below.
		JavaAgentImplJava5Plus.addToClassPath(jarFile.getName(), false, JavaAgentImplJava5Plus.AppendJarTo.BOOTSTRAP_CLASS_LOADER);
	}

	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.appendToSystemClassLoaderSearch(Ljava/util/jar/JarFile;)V")
	public static void appendToSystemClassLoaderSearch(Tag recompilerTag, InstrumentationImpl _this, JarFile jarFile) {
		JavaAgentImplJava5Plus.addToClassPath(jarFile.getName(), false, JavaAgentImplJava5Plus.AppendJarTo.APPEND_TO_CLASS_PATH_FOR_INSTRUMENTATION_METHOD);
	}

	// Native method prefixes are ignored
	@MethodHookFor(method = "sun/instrument/InstrumentationImpl.setNativeMethodPrefixes(J[Ljava/lang/String;Z)V")
	public static void setNativeMethodPrefixes(Tag recompilerTag, InstrumentationImpl _this, long nativeAgent, String[] prefixes, boolean isRetransformable) {
	}

	// The arguments are ignored; the instance is always created with default values
	static InstrumentationImpl newInstrumentationImpl(long nativeAgent, boolean retransformable, boolean needsNativeMethodPrefix) {
		return newInstrumentationImpl0(0, false, false);
	}

	static byte[] transform(InstrumentationImpl i, ClassLoader loader, String className, Class<?> clazz, ProtectionDomain domain, byte[] classfileBuffer, boolean retrans) {
		return PrivilegedAccessor.transform(i, loader, className, clazz, domain, classfileBuffer, retrans);
	}

	static int getTransformerCount(InstrumentationImpl i) {
		return PrivilegedAccessor.getTransformerCount(i);
	}

	private static InstrumentationImpl newInstrumentationImpl0(long nativeAgent, boolean retransformable, boolean needsNativeMethodPrefix) {
		// With the older two-argument constructor, needsNativeMethodPrefix is dropped.
		if (INSTRUMENTATION_IMPL_JAVA6PLUS.isSupported()) {
			return INSTRUMENTATION_IMPL_JAVA6PLUS.newInstance(nativeAgent, retransformable, needsNativeMethodPrefix);
		} else {
			return INSTRUMENTATION_IMPL_JAVA5MINUS.newInstance(nativeAgent, retransformable);
		}
	}

	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		static byte[] transform(InstrumentationImpl i, ClassLoader loader, String className, Class<?> clazz, ProtectionDomain domain, byte[] classfileBuffer, boolean retrans) {
			if (TRANSFORM_JAVA6PLUS.isSupported()) {
				return (byte[])TRANSFORM_JAVA6PLUS.invoke(i, loader, className, clazz, domain, classfileBuffer, retrans);
			} else {
				// On the older signature the retrans flag is not passed.
				return (byte[])TRANSFORM_JAVA5MINUS.invoke(i, loader, className, clazz, domain, classfileBuffer);
			}
		}

		static int getTransformerCount(InstrumentationImpl i) {
			// Sums the snapshot lengths of the regular and retransformable managers. For example,
			// 2 regular transformers plus 1 retransformable one gives 3. A null manager, or a
			// missing retransformable field, adds 0.
			int totalLength = 0;
			if (i.mTransformerManager != null) {
				totalLength += ((Object[])GET_SNAPSHOT_TRANSFORMER_LIST.invoke(i.mTransformerManager)).length;
			}
			if (M_RETRANSFORMABLE_TRANSFORMER_MANAGER.isSupported()) {
				TransformerManager mgr = M_RETRANSFORMABLE_TRANSFORMER_MANAGER.getObject(i);
				if (mgr != null) {
					totalLength += ((Object[])GET_SNAPSHOT_TRANSFORMER_LIST.invoke(mgr)).length;
				}
			}

			return totalLength;
		}

		static ClassLoader getBootstrapClassLoader() {
			return ClassLoader.bootstrapClassLoader;
		}

		static ClassLoaderBackend getBackend(ClassLoader classLoader) {
			return classLoader.attachedBackend;
		}
	}
}
