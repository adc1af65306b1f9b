package valvirel.host.lang;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;

/**
 * Small cache filled from index 0 without gaps, so the first null slot ends every lookup. get() is
 * lock-free and reads the volatile array, while put() is synchronized.
 */
public final class AnnotationCache
{
	
	private static final int INITIAL_CACHE_SIZE = 4;
	private volatile boolean mustUseEqualsMethod;
	private volatile Pair[] previous;
	
	public Annotation get(Annotation annotation) {
		final Pair[] cache = previous;
		if (cache == null) {
			return null;
		}
		// Identity comparison suffices until put() sees an equal but distinct key. The flag is
		// only ever set to true, so from then on every lookup uses equals.
		if (!mustUseEqualsMethod) {
			return getFast(cache, annotation);
		}
		return getSlow(cache, annotation);
	}
	//fast path
	private Annotation getFast(Pair[] cache, Annotation annotation) {
		for (int i = 0; i < cache.length; i++) {
			if (cache[i] == null) {
				return null;
			}
			else if (annotation == cache[i].keyRef) {
				return (Annotation)cache[i].valueRef;
			}
		}
		return null;
	}
	//slow path
	private Annotation getSlow(Pair[] cache, Annotation annotation) {
		for (int i = 0; i < cache.length; i++) {
			if (cache[i] == null) {
				return null;
			}
			else if (annotation.equals(cache[i].keyRef)) { // Note the equals, not ==
				return (Annotation) cache[i].valueRef;
			}
		}
		return null;
	}
	
	/**
	 * When an equal key already exists, the stored value is returned and the new value is
	 * discarded.
	 */
	public synchronized Annotation put(Annotation annotation, Annotation value) {
		/*
		 * We must use .equals(...) rather than == when comparing, as equivalent but
		 * different annotation instances may exist.
		 */
		if (previous == null) {
			previous = new Pair[INITIAL_CACHE_SIZE];
		}
		final Pair[] cache = previous;
		for (int i = 0; i < cache.length; i++) {
			if (cache[i] == null) {
				cache[i] = new Pair(annotation, value);
				return value;
			}
			else if (annotation.equals(cache[i].keyRef)) { // Note the equals, not ==
				/*
				 * An equal but not identical key means get(...) can no longer rely on
				 * the identity comparison alone.
				 */
				if (annotation == cache[i].keyRef) {
					BuiltInSelfTest.REFLECTION.failIfEnabled("Invalid condition");
				}
				else {
					mustUseEqualsMethod = true; // Use the equals operation
				}
				// use the value in the previous cache.
				return (Annotation)cache[i].valueRef;
			}
		}
		// A full array grows by four slots: 4, then 8, then 12. The new entry goes into the first
		// new slot.
		Pair[] newCache = Arrays.copyOf(this.previous, this.previous.length +
				INITIAL_CACHE_SIZE);
		newCache[this.previous.length] = new Pair(annotation, value);
		
		// Checks that the new entry and all earlier slots are filled before publishing the array.
		for (int i = this.previous.length; i >= 0; i--) {
			if (newCache[i] == null) {
				BuiltInSelfTest.REFLECTION.failIfEnabled("Invalid state");
			}
		}
		
		this.previous = newCache;
		return value;
	}
	
}
