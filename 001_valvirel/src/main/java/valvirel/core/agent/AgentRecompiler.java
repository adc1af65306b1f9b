/*
 * Rewrites classes through the java.lang.instrument API. init chooses between retransformation and
 * redefinition. start then takes the consumer arrays, adds trampolines, warms up, registers a
 * transformer and reloads every loaded class. Both transformer classes feed transformImpl, which
 * parses the class bytes and drops classes that are not transformable or that no consumer claims.
 * It passes the rest to recompileClass, which returns new bytes only when the code changed.
 * Redefinition re-reads bytes from the class loader's resources, while retransformation lets the
 * JVM supply them; failures go to the recompiler self-test and leave classes as they are.
 */
package valvirel.core.agent;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.ReentrantClass;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.ClassLoaderAccess;
import valvirel.core.utils.InstrumentationUtils;

public final class AgentRecompiler extends Recompiler
{
	/**
	 * Set once by init and read by enableTransformer and reloadAll, so both pick the same route.
	 */
	private static boolean preferRetransform;

	/**
	 * Assigned in start before the transformer is registered, so skipRecompileClass can iterate
	 * them for every class the transformer sees.
	 */
	private ClassConsumer[] classConsumers;
	private FieldConsumer[] fieldConsumers;
	private MethodConsumer[] methodConsumers;

	@Override
	protected void init()
	{
		// isRetransformClassesSupported is looked up reflectively; if it is missing or the call
		// fails, the code falls back to redefinition.
		boolean preferred = Flag.getBoolean("com.obnonex.PreferRetransformClasses");
		if (preferred)
		{
			// JDK6+ maybe
			try
			{
				Method m = Instrumentation.class.getDeclaredMethod("isRetransformClassesSupported");
				preferred = (Boolean) m.invoke(instAPI);					
			}
			catch (Exception e)
			{
				preferred = false;
			}
		}

		// With retransformation off, redefinition is the only way to reload classes, so a JVM
		// without it is rejected here.
		if (!preferred && !instAPI.isRedefineClassesSupported())
			throw new UnsupportedOperationException("Redefine classes is unsupported by this JVM");
		
		preferRetransform = preferred;
	}

	/**
	 * The order matters: consumers must be in place before warmUp and the transformer use them,
	 * and the transformer must be registered before the reload so redefinitions pass through it.
	 */
	void start(AgentEnvironment env)
	{		
		this.classConsumers = env.getClassConsumers();
		this.fieldConsumers = env.getFieldConsumers();
		this.methodConsumers = env.getMethodConsumers();

		env.addTrampolines();
		warmUp();

		enableTransformer();
		// The array of all loaded classes is copied into a set so that duplicate entries are
		// handled once.
		reloadAll(new HashSet<Class>(Arrays.asList(instAPI.getAllLoadedClasses())));
	}

	private void enableTransformer()
	{
		// Only the Java 6 API takes a canRetransform flag; on Java 5 the redefine transformer is
		// always used.
		if (JREInfo.getHostInfo().isJava6Plus())
		{
			ClassFileTransformer transformer = preferRetransform ? new RetransformImpl() : new RedefineImpl();
			InstrumentationUtils.addTransformerJava6Plus(instAPI, transformer, true);
		}
		else
		{
			InstrumentationUtils.addTransformerJava5(instAPI, new RedefineImpl()); // ignore canRetransform
		}
	}

	public AgentRecompiler(Instrumentation instAPI)
	{
		super(instAPI);
	}

	/**
	 * Runs transformImpl once on Runnable's own bytes with retransform false and discards the
	 * result. It does this before enableTransformer.
	 */
	private void warmUp()
	{
		// Warm-up phase warms-up some internal classes, ClassFileInfo
		ClassFileInfo bytecode = getBytecodeForClass(Runnable.class);
		if (bytecode == null)
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled("warm-up class not found");
			return;
		}
		transformImpl(null, "java/lang/Runnable", null, bytecode.getBytesTrimmed(), false);
	}

	@Override
	public boolean useTypedHookSignatures()
	{
		return false;
	}

	@Override
	public boolean useInjectedMembers(String className)
	{
		return false;
	}

	@Override
	protected ClassWriterVisitor makeClassWriter(ReentrantClassVisitor reentrantClass)
	{
		return new ClassWriterVisitor(reentrantClass);
	}

	/**
	 * The JVM passes each class's current bytes to RetransformImpl. Any throwable discards the
	 * whole batch and returns an empty set, so callers see nothing as reloaded.
	 */
	private Set<Class> retransformAll(Set<Class> cls)
	{
		try
		{
			HashSet<Class> filtered = new HashSet<Class>(cls.size());
			for (Class c : cls)
			{
				if (!isTransformableClass(c)) continue;
				filtered.add(c);
			}
			Class[] toReload = new Class[filtered.size()];
			filtered.toArray(toReload);

			InstrumentationUtils.retransformClasses(instAPI, toReload);
			return filtered;
		}
		catch (Throwable t)
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
			return Collections.emptySet();
		}
	}

	/**
	 * Builds one ClassDefinition per class from its resource bytes. It skips classes with no
	 * resource, with bytes that do not match the loaded class, or that no consumer claims. All
	 * definitions go to a single redefineClasses call, so one failure yields an empty set for the
	 * batch.
	 */
	private Set<Class> redefineAll(Set<Class> cls)
	{
		try
		{
			HashSet<Class> filtered = new HashSet<Class>(cls.size());
			ArrayList<ClassDefinition> defList = new ArrayList<ClassDefinition>();

			for (Class c : cls)
			{
				if (!isTransformableClass(c)) continue;

				ClassDefinition def = redefineOne(c);
				if (def != null)
				{
					filtered.add(c);
					defList.add(def);
				}
				else
				{
					if (BuildInfo.isDebugBuild()) 
						VMLog.info(LOG_CATEGORY, "Skipped " + c);
				}
			}

			ClassDefinition[] classes = new ClassDefinition[defList.size()];
			defList.toArray(classes);

			instAPI.redefineClasses(classes);
			return filtered;
		}
		catch (Throwable t)
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
			return Collections.emptySet();
		}
	}

	@Override
	public Class[] getAllLoadedClasses()
	{
		return instAPI.getAllLoadedClasses();
	}

	/**
	 * Finds the class file as a resource, so "java.util.Map" becomes "java/util/Map.class".
	 * Bootstrap classes, which have a null loader, are looked up through the system resources. The
	 * result is null when the resource is missing or isCompatible rejects it for the loaded class.
	 */
	@Override
	public ClassFileInfo getBytecodeForClass(Class c)
	{
		InputStream classBytes = null;
		try
		{			
			ClassLoader loader = c.getClassLoader();
			String classRes = c.getName().replace('.', '/') + ".class";

			if (loader != null)
				classBytes = loader.getResourceAsStream(classRes);
			else
				classBytes = ClassLoader.getSystemResourceAsStream(classRes);

			if (classBytes == null) return null;

			// The stream is read to its end; available() only sizes the initial buffer.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(classBytes.available(), 1024));
			byte[] buf = new byte[4096];
			int read;
			// read returns -1 only at end of stream; a zero-length read writes nothing and the
			// loop continues.
			while ((read = classBytes.read(buf, 0, buf.length)) >= 0)
			{
				out.write(buf, 0, read);
			}
			byte[] classFile = out.toByteArray();

			ClassFileInfo bytecode = new ClassFileInfo(classFile);
			return bytecode.isCompatible(c) ? bytecode : null;
		}
		catch (Throwable t)
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
			return null;
		}
		finally
		{
			// Close failures are swallowed so they cannot replace the method's result.
			if (classBytes != null)
			{
				try
				{
					classBytes.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Returns null when there are no usable bytes or when no consumer claims the class;
	 * redefineAll then skips that class.
	 */
	private ClassDefinition redefineOne(Class c)
	{
		ClassFileInfo bytecode = getBytecodeForClass(c);
		if (bytecode != null)
		{
			if (!skipRecompileClass(bytecode))
				return new ClassDefinition(c, bytecode.getBytesTrimmed());
		}
		return null;
	}

	@Override
	public void reloadAll(Set<Class> classes)
	{
		// A null or empty set does nothing, so no redefine or retransform call is made.
		if (classes == null || classes.size() == 0) return;
		if (BuildInfo.isDebugBuild()) 
			VMLog.info(LOG_CATEGORY, "Reloading " + classes);

		Set<Class> filtered;
		if (preferRetransform)
			filtered = retransformAll(classes);
		else
			filtered = redefineAll(classes);

		if (BuildInfo.isDebugBuild()) 
			VMLog.info(LOG_CATEGORY, "Reloaded " + filtered);
	}

	/**
	 * Passes retransform true to transformImpl; any throwable is reported and null is returned,
	 * which tells the JVM to keep the bytes unchanged.
	 */
	final class RetransformImpl implements ClassFileTransformer
	{
		@Override
		public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classBytes)
		{
			try
			{
				return transformImpl(loader, className, classBeingRedefined, classBytes, true);
			}
			catch (Throwable t)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
				return null;
			}
		}
	}

	final class RedefineImpl implements ClassFileTransformer 
	{
		@Override
		public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classBytes)
		{
			try
			{
				return transformImpl(loader, className, classBeingRedefined, classBytes, false);
			}
			catch (Throwable t)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
				return null;
			}
		}
	}

	/**
	 * Checks run from cheapest to costliest: null name, the loaded class, the parsed bytes with
	 * their loader, then consumer interest. Any failed check returns null, so the JVM keeps the
	 * original bytes. The internal name is converted for recompileClass, for example
	 * "java/lang/Runnable" becomes "java.lang.Runnable".
	 */
	byte[] transformImpl(ClassLoader loader, String className, Class classBeingRedefined, byte[] classBytes, boolean retransform)
	{
		if (className == null) return null;
		if (classBeingRedefined != null && !isTransformableClass(classBeingRedefined))
			return null;

		ClassFileInfo bytecode = new ClassFileInfo(classBytes);
		if (!isTransformableClass(loader, bytecode))
			return null;

		if (skipRecompileClass(bytecode))
			return null;

		return recompileClass(loader, className.replace('/', '.'), classBeingRedefined, bytecode);
	}

	/**
	 * Callers get a copy of a non-empty array; an empty array is returned as is.
	 */
	@Override protected ClassConsumer[] getClassConsumers()	{
		ClassConsumer[] consumers = this.classConsumers;
		if (consumers.length > 0) consumers = ArraysUtils.copyOf(consumers, consumers.length);
		return consumers;
	}
	
	@Override protected MethodConsumer[] getMethodConsumers() {
		MethodConsumer[] consumers = this.methodConsumers;
		if (consumers.length > 0) consumers = ArraysUtils.copyOf(consumers, consumers.length);
		return consumers;
	}
	
	@Override protected FieldConsumer[] getFieldConsumers() {
		FieldConsumer[] consumers = this.fieldConsumers;
		if (consumers.length > 0) consumers = ArraysUtils.copyOf(consumers, consumers.length);
		return consumers;
	}

	/**
	 * Defines the given bytes in the loader through ClassLoaderAccess.
	 */
	@Override public Class recompileAndDefineClass(ClassLoader loader, String className, ClassFileInfo bytecode, boolean doResolve) throws Exception
	{
		return ClassLoaderAccess.defineClass(loader, className, bytecode);
	}

	/**
	 * Returns false as soon as any method, class or field consumer (checked in that order) claims
	 * the class, and null entries are ignored. An exception also returns false, so the class is
	 * still recompiled. The method returns true only when no consumer claims the class.
	 */
	private boolean skipRecompileClass(ClassFileInfo bytecode)
	{
		try
		{
			for (MethodConsumer mc : methodConsumers)
			{
				if (mc != null && mc.visitClass(bytecode))
					return false;
			}
			
			for (ClassConsumer cc : classConsumers)
			{
				if (cc != null && cc.visitClass(bytecode))
					return false;
			}
			
			for (FieldConsumer fc : fieldConsumers)
			{
				if (fc != null && fc.visitClass(bytecode))
					return false;
			}
		}
		catch (Throwable t)
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
			return false;
		}
		return true;
	}

	/**
	 * The class goes through ReentrantQueue with an AgentClassLoaderBackend bound to this
	 * recompiler and loader. Returning null when nothing changed lets the JVM keep its current
	 * bytes.
	 */
	@Override
	public byte[] recompileClass(ClassLoader loader, String className, Class classBeingRedefined, ClassFileInfo bytecode)
	{
		ReentrantClass reentrantClass = ReentrantQueue.enqueueClass(
				new AgentClassLoaderBackend(this, loader), classBeingRedefined, className, bytecode, false, false);

		if (reentrantClass.isCodeModified())
			return reentrantClass.getRecompiledClassFile();
		else
			return null;
	}

	@Override
	public boolean isInjectedField(Field f)
	{
		return false;
	}

	@Override
	public boolean isInjectedMethod(Method m)
	{
		return false;
	}

	@Override
	public int getModifiers(Method m)
	{
		return m.getModifiers();
	}
}
