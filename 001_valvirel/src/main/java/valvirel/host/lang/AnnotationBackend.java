/*
 * Host-side annotation support for the guest code of one container. getHostMemberValues reads an
 * annotation proxy's member map through its invocation handler and wraps it in a HostMemberValues
 * cursor. isAnnotationClassSafeForGuest decides whether a host annotation type is shown to the
 * guest. The AnnotationTypeMismatchException helpers unpack that exception, mapping its element to
 * a guest MethodBackend.
 */
package valvirel.host.lang;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.annotation.AnnotationTypeMismatchException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.env.ProGuardNames;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.utils.ClassUtils;

@Inaccessible
public final class AnnotationBackend {
	
	private static final boolean DEBUG = BuildInfo.isDebugBuild();

    /**
     * A one-pass cursor: hasNext advances and caches the entry, and nextKey/nextValue read that
     * cached entry. Calling them before the first true hasNext fails on the null nextEntry.
     */
    public static final class HostMemberValues {
		
		private final Map<String, Object> memberValues;
		/**
		 * Created once in the constructor, so each HostMemberValues can be walked only once.
		 */
		private final Iterator<Map.Entry<String, Object>> entryIterator;
		private Map.Entry<String, Object> nextEntry;
		
		HostMemberValues(Map<String, Object> memberValues) {
			this.memberValues = memberValues;
			this.entryIterator = memberValues.entrySet().iterator();
		}
		
		public int size() {
			return memberValues.size();
		}
		
		public boolean hasNext() {
			if (entryIterator.hasNext()) {
				nextEntry = entryIterator.next();
				return true;
			}
			else {
				return false;
			}
		}
		
		public String nextKey() {
			return nextEntry.getKey();
		}
		
		public Object nextValue() {
			Object member = nextEntry.getValue();
			// Null values pass through unchanged. The Object[] copy is shallow, so its elements
			// are still shared with the stored array.
			if (member != null && member.getClass().isArray()) {
				// Array values are copied so the caller cannot modify the stored ones.
				final int length = Array.getLength(member);
				if (member instanceof Object[]) {
					member = Arrays.copyOf((Object[]) member, length);
				}
				else if (member instanceof boolean[]) {
					member = Arrays.copyOf((boolean[]) member, length);
				}
				else if (member instanceof byte[]) {
					member = Arrays.copyOf((byte[]) member, length);
				}
				else if (member instanceof char[]) {
					member = Arrays.copyOf((char[]) member, length);
				}
				else if (member instanceof short[]) {
					member = Arrays.copyOf((short[]) member, length);
				}
				else if (member instanceof int[]) {
					member = Arrays.copyOf((int[]) member, length);
				}
				else if (member instanceof float[]) {
					member = Arrays.copyOf((float[]) member, length);
				}
				else if (member instanceof long[]) {
					member = Arrays.copyOf((long[]) member, length);
				}
				else if (member instanceof double[]) {
					member = Arrays.copyOf((double[]) member, length);
				}
			}
			return member;
		}
	}

	private ContainerReference containerReference;
	
	/**
	 * Reached only through newBackend; a null reference triggers the assertion but is still
	 * stored.
	 */
	private AnnotationBackend(ContainerReference containerRef) {
		if (containerRef == null) {
			VMLog.__assert(false, "shouldn't happen");
		}
		this.containerReference = containerRef;
	}

	public HostMemberValues getHostMemberValues(Annotation annotationProxy) {
		// The cast fails with ClassCastException if the annotation is not a dynamic proxy
		// instance.
		InvocationHandler handler = Proxy.getInvocationHandler((Proxy) annotationProxy);
		Map<String,Object> memberValues = ClassUtils.getAnnotationMemberValues(handler);
		return new HostMemberValues(memberValues);
	}

    public static AnnotationBackend newBackend(ContainerReference containerRef) {
    	return new AnnotationBackend(containerRef);
    }

	public boolean isAnnotationClassSafeForGuest(
			AnnotatedElement from,
			Class hostAnnotationClass) {
		// The package check runs first, so a class in those packages stays hidden even if it
		// belongs to this container or is a kernel class. Next come same-container classes, then
		// kernel classes; anything else is hidden, with a warning only in debug builds.
		if (checkFromObnonex(hostAnnotationClass)) {
			return false;
		}
		else if (checkFromThisJvc(hostAnnotationClass)) {
			return true;
		}
		else if (KernelClassVerifier.isKernelClass(hostAnnotationClass)) {
			return true;
		}
		if (DEBUG) {
			VMLog.warn(LogCategory.ANNOTATION_BACKEND, "Hiding annotation=" +
					hostAnnotationClass + " from annotated element="+from);
		}
		return false;
	}

	/**
	 * Check for Obnonex annotations.
	 * @param hostAnnotationClass
	 * @return true if the annotation is a Obnonex annotation
	 */
	private boolean checkFromObnonex(Class hostAnnotationClass) {
		final String className = hostAnnotationClass.getName();
		// A plain name-prefix match against the two package constants.
		return className.startsWith(
				ProGuardNames.SYLARA_UNSAFE_PACKAGE) ||
				className.startsWith(ProGuardNames.VALVIREL_PACKAGE);
	}

	/**
	 * Check for annotations declared in this isolate.
	 * @param hostAnnotationClass
	 * @return true if the annotation is one that is declared in this
	 * isolate's own classes.
	 */
	private boolean checkFromThisJvc(Class hostAnnotationClass) {
        ClassLoader loader = hostAnnotationClass.getClassLoader();
        // The container references are compared by identity, so only the very same
        // ContainerReference instance counts. Classes with a null (bootstrap) loader fail the
        // instanceof check.
        if (loader instanceof ClassLoaderBackend &&
        		((ClassLoaderBackend) loader).getContainerReference() ==
        		this.containerReference) {
        	return true;
        }
        return false;
	}

	public boolean isAnnotationTypeMismatchException(RuntimeException x) {
		return x instanceof AnnotationTypeMismatchException;
	}

	public MethodBackend AnnotationTypeMismatchException_element(RuntimeException x,
			ReflectBackend guestBackend) {
		// Precondition: callers first confirm the type with isAnnotationTypeMismatchException,
		// otherwise this throws InternalError.
		if (!(x instanceof AnnotationTypeMismatchException)) {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Annotation exception");
		}
		Method hostElement = ((AnnotationTypeMismatchException) x).element();
		// The exception may carry no element; the guest then receives null as well.
		if (hostElement == null) {
			return null;
		}
		// A null result means the guest backend has no view of this host method, so null is
		// returned to the guest.
		MethodBackend guestMethod = guestBackend.newMethodBackend(hostElement);
		if (guestMethod != null) {
			return guestMethod;
		}
		// If method is null, it is probably a filtered method, which the guest should not see.
		if (DEBUG) {
			VMLog.__assert(false, "Lunicore filtered method is " +
					"accessible: "+x);
		}
		return null;		
	}

	public String AnnotationTypeMismatchException_foundType(RuntimeException x) {
		if (!(x instanceof AnnotationTypeMismatchException)) {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Annotation exception");
		}
		// Same precondition as AnnotationTypeMismatchException_element; the found type string is
		// passed through unchanged.
		return ((AnnotationTypeMismatchException) x).foundType();
	}

}
