/*
 * Caches guest-facing data for one host Class: the name decoded lazily through NSLRManager, the
 * protection domain, signers, annotations, the annotation type and the reflection member arrays,
 * most kept as plain Objects that callers set and read. Only setProtectionDomain, setAnnotation
 * and casAnnotationType are synchronized, and the annotations field is volatile so getAnnotation
 * can read it without the lock. The encoded-native flag is fixed at construction.
 */
package valvirel.host.lang;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;

import valvirel.core.recompiler.MemberInfo;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;

@Inaccessible
public final class ClassData {
	private volatile AnnotationCache annotations;

	private Object annotationType;
	private Object constantPool;

	private final Class clazz;
	private String guestName;
	private String internalGuestName;
	private Object protectionDomain;
	private Object[] signers;
	private Object genericInfo;

	// Reflection data
	private Object[] declaredConstructors;
	private Object[] declaredFields;
	private Object[] declaredMethods;
	private Object emptyConstructor;
	private Object[] constructors;
	private Object[] fields;
	private Object[] methods;

	// True if any member name starts with the encoded native prefix
	private final boolean hasEncodedNativeMethods;

	public ClassData(Class clazz) {
		this.clazz = clazz;
		hasEncodedNativeMethods = false;
	}

	/**
	 * Walks the MemberInfo chain through getNextMember and stops at the first name that starts
	 * with the encoded native prefix; a null chain leaves the flag false.
	 */
	public ClassData(Class clazz, MemberInfo fi ) {
		this.clazz = clazz;

		boolean hasEncodedNat = false;
		MemberInfo fld = fi ;
		while (fld != null) {
			if(fld.getName().startsWith(NativeMethodBinder.getEncodedPrefix())) {
				hasEncodedNat = true ;
				break;
			}
			fld = fld.getNextMember() ;
		}

		hasEncodedNativeMethods = hasEncodedNat ;
	}

	/**
	 * Copies only protectionDomain and signers from old; names, annotations and reflection arrays
	 * start empty, and hasEncodedNativeMethods is false whatever old held.
	 */
	public ClassData(Class clazz, ClassData old) {
		this.clazz = clazz;

		protectionDomain = old.protectionDomain;
		signers = old.signers;

		hasEncodedNativeMethods = false;
	}

	public String getName() {
		// Decoded on first use and cached, so later calls return the same String without decoding
		// again.
		if (guestName == null) {
			guestName = NSLRManager.decodeName(clazz);
		}
		return guestName;
	}

	public String getInternalName() {
		// Derived from getName by swapping dots for slashes, so a.b.C becomes a/b/C.
		if (internalGuestName == null) {
			// Assume without any check that getName() works
			internalGuestName = getName().replace('.', '/');
		}
		return internalGuestName;
	}

	public Object getProtectionDomain() {
		return protectionDomain;
	}

	public synchronized void setProtectionDomain(Object protectionDomain) {
		// The domain is set only once. A later call with an equal domain, or with one whose
		// toString matches, is ignored, while any other value fails the assertion and throws
		// InternalError.
		if (this.protectionDomain != null) {
			if(this.protectionDomain.equals(protectionDomain) ||
					this.protectionDomain.toString().equals(protectionDomain.toString())) {
				return;
			}
			VMLog.__assert(false, "old dom: " + this.protectionDomain.toString() +
									", new dom: " +  protectionDomain.toString());
			throw new InternalError("old dom: " + this.protectionDomain.toString() +
								", new dom: " +  protectionDomain.toString());
		}
		this.protectionDomain = protectionDomain;
	}

	public Object[] getSigners() {
		return signers;
	}

	public Object getConstantPool() {
		return constantPool;
	}

	public void setConstantPool(Object constantPool) {
		this.constantPool = constantPool;
	}

	public Object getGenericInfo() {
		return genericInfo;
	}

	public void setGenericInfo(Object genericInfo) {
		this.genericInfo = genericInfo;
	}

	public void setSigners(Object[] signers) {
		this.signers = signers;
	}

	public Annotation getAnnotation(Annotation type) {
		// Reading the volatile field once into a local makes the null check and the lookup use the
		// same cache, even if setAnnotation creates it concurrently.
		AnnotationCache cache = this.annotations;
		if (cache == null)
			return null;
		else
			return cache.get(type);
	}

	public synchronized Annotation setAnnotation(
			Annotation type, Annotation data) {
		// The cache is created lazily under the lock, so concurrent first calls share one
		// instance; the method returns whatever AnnotationCache.put returns.
		if (this.annotations == null)
			this.annotations = new AnnotationCache();
		return this.annotations.put(type, data);
	}

	public Object getAnnotationType() {
		return annotationType;
	}

	public void setAnnotationType(Object annotationType) {
		this.annotationType = annotationType;
	}

	public synchronized boolean casAnnotationType(
			Object old,
			Object annotationType) {
		// Compares by reference, so the swap only happens when the caller passes the exact object
		// currently stored.
		if (this.annotationType == old) {
			this.annotationType = annotationType;
			return true;
		} else {
			return false;
		}
	}

	// Reflection data

	public Object[] getConstructors() {
		return constructors;
	}

	public void setConstructors(Object[] constructors) {
		this.constructors = constructors;
	}

	public Object[] getDeclaredConstructors() {
		return declaredConstructors;
	}

	public void setDeclaredConstructors(Object[] declaredConstructors) {
		this.declaredConstructors = declaredConstructors;
	}

	public Object[] getMethods() {
		return methods;
	}

	public void setMethods(Object[] methods) {
		this.methods = methods;
	}

	public Object[] getDeclaredMethods() {
		return declaredMethods;
	}

	public void setDeclaredMethods(Object[] declaredMethods) {
		this.declaredMethods = declaredMethods;
	}

	public Object[] getFields() {
		return fields;
	}

	public void setFields(Object[] fields) {
		this.fields = fields;
	}

	public Object[] getDeclaredFields() {
		return declaredFields;
	}

	public void setDeclaredFields(Object[] declaredFields) {
		this.declaredFields = declaredFields;
	}

	public Object getEmptyConstructor() {
		return emptyConstructor;
	}

	public void setEmptyConstructor(Object emptyConstructor) {
		this.emptyConstructor = emptyConstructor;
	}

	public Class getClassRef() {
		return clazz;
	}

	public boolean hasEncodedNativeMethods() {
		return hasEncodedNativeMethods;
	}
}
