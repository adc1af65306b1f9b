package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.env.ClassLoaderReference;

/**
 * Per-thread list of the classes being recompiled and defined. A class defined while another is
 * in progress (e.g. loaded from a consumer) is simply linked behind it, so the list tells which
 * classes the current thread is defining.
 */
@Inaccessible
public final class ReentrantQueue {

	private static final ThreadLocal<ReentrantQueue> QUEUE = new ThreadLocal<ReentrantQueue>() {
		@Override
		protected ReentrantQueue initialValue() {
			return new ReentrantQueue();
		}
	};

	/**
	 * Classes defined through any queue, keyed by their slash name.
	 */
	private static final ConcurrentHashMap<ReentrantClass.LookupKey, Class<?>> definedClasses = new ConcurrentHashMap<ReentrantClass.LookupKey, Class<?>>();

	private ReentrantClass firstClass, lastClass;

	/**
	 * Recompiles the class and, when doDefine is set, defines it. The returned class is in the
	 * defined state, so its recompiled bytes and defined class may be read.
	 */
	public static ReentrantClass enqueueClass(ClassLoaderReference classLoader, Class currentDefinition, String className, ClassFileInfo classFileInfo, boolean isObnonexClass, boolean doDefine) {
		ReentrantQueue queue = QUEUE.get();
		ReentrantClass reentrantClass = new ReentrantClass(queue, classLoader, currentDefinition, className.replace('.', '/'), classFileInfo, isObnonexClass, doDefine);
		queue.add(reentrantClass);
		try {
			reentrantClass.run();
			reentrantClass.defineClass();
		} finally {
			queue.remove(reentrantClass);
		}
		return reentrantClass;
	}

	private void add(ReentrantClass reentrantClass) {
		reentrantClass.prevClass = lastClass;
		reentrantClass.nextClass = null;
		if (lastClass != null)
			lastClass.nextClass = reentrantClass;
		else
			firstClass = reentrantClass;
		lastClass = reentrantClass;
	}

	private void remove(ReentrantClass reentrantClass) {
		if (reentrantClass.prevClass != null)
			reentrantClass.prevClass.nextClass = reentrantClass.nextClass;
		else if (firstClass == reentrantClass)
			firstClass = reentrantClass.nextClass;
		if (reentrantClass.nextClass != null)
			reentrantClass.nextClass.prevClass = reentrantClass.prevClass;
		else if (lastClass == reentrantClass)
			lastClass = reentrantClass.prevClass;
		reentrantClass.nextClass = reentrantClass.prevClass = null;
	}

	void addToCache(ReentrantClass.LookupKey key, Class<?> definedClass) {
		definedClasses.put(key, definedClass);
	}

	/**
	 * The classes the current thread is processing, oldest first.
	 */
	public static Iterator<ReentrantClass> definingClasses() {
		ArrayList<ReentrantClass> classes = new ArrayList<ReentrantClass>();
		for (ReentrantClass c = QUEUE.get().firstClass; c != null; c = c.nextClass)
			classes.add(c);
		return classes.iterator();
	}

	public static boolean isCurrentThreadDefiningThisClass(Class clazz) {
		for (ReentrantClass c = QUEUE.get().firstClass; c != null; c = c.nextClass) {
			if (c.getState() == ReentrantClass.ProcessState.DEFINED_STATE && c.getDefinedClass() == clazz)
				return true;
			if (c.getClassName().equals(clazz.getName().replace('.', '/')) && c.getClassLoader() == clazz.getClassLoader())
				return true;
		}
		return false;
	}

	static String logQueue(ReentrantQueue queue) {
		StringBuilder builder = new StringBuilder(" queue=[");
		for (ReentrantClass c = queue.firstClass; c != null; c = c.nextClass) {
			builder.append(c);
			if (c.nextClass != null)
				builder.append(", ");
		}
		return builder.append(']').toString();
	}
}
