/*
 * Moves Dynatrace classes loaded by the bootstrap loader into the guest, and recompiles guest
 * class bytes passed to a class-load hook. activate registers the transformer and retransforms
 * each bootstrap-loaded com.dynatrace. class, so transform receives each one's bytes. A class is
 * recompiled and defined in the guest only once its Dynatrace supertypes exist there; until then
 * it waits in PENDING_CLASSES for a later definition to unblock it. PENDING_CLASSES is created
 * just before that retransform and set back to null afterwards.
 */
package valvirel.host.dynatrace;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ReentrantClass;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.host.AnnotationClassLoader;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.zones.NSLRManager;

public final class DynatraceInjector implements ClassFileTransformer
{
	/**
	 * Guarded by activate's class lock, so repeated calls register the transformer only once.
	 */
	private static boolean activated = false;

	static synchronized void activate (Instrumentation instrumentation)
	{
		if (activated)
			return;
		// The true argument makes the transformer retransform-capable, which the
		// retransformClasses call below depends on.
		instrumentation.addTransformer(new DynatraceInjector(), true);
		Class[] loadedClasses = instrumentation.getAllLoadedClasses();
		ArrayList<Class> dynatraceClasses = new ArrayList<Class>();
		for (Class klass : loadedClasses)
		{
			ClassLoader loader = klass.getClassLoader();
			// A null loader means the bootstrap loader; only Dynatrace classes loaded there are
			// collected.
			if (loader == null)
			{
				String className = klass.getName();
				if (className.startsWith("com.dynatrace."))
					dynatraceClasses.add(klass);
			}
		}
		if (dynatraceClasses.size() > 0)
		{
			try
			{
				PENDING_CLASSES = new HashMap<String, byte[]>();
				Class[] classes = dynatraceClasses.toArray(new Class[dynatraceClasses.size()]);
				instrumentation.retransformClasses(classes);
				// Anything still pending after all retransforms never had its supertypes become
				// available.
				if (PENDING_CLASSES.size() > 0)
					BuiltInSelfTest.DYNATRACE.failIfEnabled("Pending Dynatrace not defined = " + PENDING_CLASSES);
				PENDING_CLASSES = null;
			}
			catch (UnmodifiableClassException e)
			{
				// An unmodifiable Dynatrace class is raised as an internal error rather than
				// skipped.
				InternalError error = new InternalError();
				error.initCause(e);
				throw error;
			}
		}
		activated = true;
	}
	
	// Dynatrace class files whose Dynatrace supertypes are not yet defined in the guest, keyed by internal name.
	private static HashMap<String, byte[]> PENDING_CLASSES;
	
	/**
	 * Synchronized so the pending map is changed by one thread at a time; the class just handed in
	 * is skipped in the scan because the first attempt already covered it.
	 */
	private static synchronized void injectDynatraceClass (String className, byte[] classfileBuffer)
	{
		try
		{
			if (!injectClassInGuest(className, classfileBuffer))
				PENDING_CLASSES.put(className, classfileBuffer);
			if (PENDING_CLASSES.size() > 0)
			{
				// restart the scan whenever a pending class was defined, since it may unblock others
				for (Iterator<String> i = PENDING_CLASSES.keySet().iterator(); i.hasNext();)
				{
					String name = i.next();
					if (className.equals(name))
						continue;
					// A successful definition may supply another pending class's supertype, so the
					// scan restarts from the first remaining entry.
					if (injectClassInGuest(name, PENDING_CLASSES.get(name)))
						i = PENDING_CLASSES.keySet().iterator();
				}
			}
		}
		catch (Throwable e)
		{
			BuiltInSelfTest.DYNATRACE.fail(e);
		}
	}
	
	private static boolean injectClassInGuest (String className, byte[] classfileBuffer) throws Exception
	{
		boolean ready = loadAllSuperTypes(classfileBuffer);
		if (ready)
		{
			BootstrapClassLoader bcl = BootstrapClassLoader.getBootstrapClassLoader();
			// The guest loader takes dotted names, while class files and the pending map use
			// slashed internal names.
			bcl.getRecompiler().recompileAndDefineClass (bcl, className.replace('/', '.'), classfileBuffer, 0, classfileBuffer.length, false);
			PENDING_CLASSES.remove(className);
		}
		return ready;
	}
	
	/**
	 * Checks the superclass first, then each interface, and stops at the first one that isn't
	 * available.
	 */
	private static boolean loadAllSuperTypes (byte[] classfileBuffer) throws Exception
	{
		ClassFileInfo cfi = new ClassFileInfo(classfileBuffer);
		String superclass = cfi.getSuperclass();
		if (superclass != null && !loadType(superclass))
			return false;
		String[] interfaces = cfi.getInterfaces();
		for (String name : interfaces)
			if (!loadType(name))
				return false;
		return true;
	}
	
	private static boolean loadType (String className) throws Exception
	{
		// Only Dynatrace supertypes are managed here; any other type counts as available.
		if (!className.startsWith("com/dynatrace/"))
			return true;
		String dotName = className.replace('/', '.');
		if (BootstrapClassLoader.getBootstrapClassLoader().findLoadedGuestClass(dotName) != null)
			return true;
		byte[] buffer = PENDING_CLASSES.get(className);
		// Recursion defines a pending supertype first, so a chain such as base class then subclass
		// is resolved from the base up within one call.
		if (buffer != null && injectClassInGuest(className, buffer))
		{
			PENDING_CLASSES.remove(className);
			return true;
		}
		return false;
	}
	
	// Bootstrap-loaded Dynatrace classes are injected into the guest; the host class itself is left unchanged.
	@Override
	public byte[] transform (ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] classfileBuffer)
	{
		if (className != null && loader == null && className.startsWith("com/dynatrace/"))
		{
			injectDynatraceClass(className, classfileBuffer);
			return null;
		}
		return null;
	}
	
	/**
	 * Returns replacement bytes for a guest class, or null to keep them. Recompiled bytes of a
	 * matching class already being defined come first; then null before boot, for $Proxy- classes
	 * of an AnnotationClassLoader backend, or for a class already loaded in the guest; otherwise
	 * the class is recompiled here.
	 */
	public static byte[] ClassFileLoadHook (ClassLoaderBackend backend, byte[] classfileBuffer)
	{
		ClassFileInfo classfile = new ClassFileInfo(classfileBuffer);
		String className = classfile.getName();
		Iterator<ReentrantClass> i = ReentrantQueue.definingClasses();
		while (i.hasNext())
		{
			ReentrantClass other = i.next();
			// Queue entries are compared after encoding, because the class file carries the
			// encoded name.
			if (className.equals(NSLRManager.encodeName(other.getClassName())))
			{
				byte[] buffer = other.getRecompiledClassFile();
				if (buffer != null)
					return buffer;
			}
		}
		if (!BootInfo.isBooted())
			return null;
		if (backend instanceof AnnotationClassLoader)
			if (className.startsWith("$Proxy-") || className.contains("/$Proxy-"))
				return null;
		if (backend.findLoadedGuestClass(NSLRManager.encodeName(className.replace('/', '.'))) != null)
			return null;
		
		// An IllegalAccessError leaves the bytes unchanged without a report; other failures go to
		// the Dynatrace self test.
		try
		{
			return backend.getRecompiler().recompileClass(backend, className, classfileBuffer, 0, classfileBuffer.length);
		}
		catch (IllegalAccessError e) {}
		catch (Throwable e)
		{
			BuiltInSelfTest.DYNATRACE.failIfEnabled(e);
		}
		return null;
	}
}
