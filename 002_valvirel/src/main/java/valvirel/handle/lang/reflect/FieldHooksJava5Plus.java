/*
 * Adds Field's generic-type and annotation hooks on top of FieldHooks. Annotation queries and
 * type-annotation bytes are answered from the Field's backend, while generic information is built
 * lazily. getGenericSignature fills the Field's signature slot from the backend. getGenericInfo
 * builds a FieldRepository from that signature and a factory scoped to the declaring class, then
 * caches it in the Field's genericInfo slot. getGenericType ties these together and falls back to
 * the raw type.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.AnnotationHooks;

import sun.reflect.generics.factory.CoreReflectionFactory;
import sun.reflect.generics.factory.GenericsFactory;
import sun.reflect.generics.repository.FieldRepository;
import sun.reflect.generics.scope.ClassScope;

@Inaccessible
public class FieldHooksJava5Plus extends FieldHooks {
	@MethodHookFor(method = "java/lang/reflect/Field.toGenericString()Ljava/lang/String;")
	public static String toGenericString(Tag tag, Field self) {
		// Same layout as toString, but the type part uses the generic type: a Class is rendered by
		// getTypeName and any other Type by its own toString. For example, a private List<String>
		// field gives "private java.util.List<java.lang.String> Foo.names".
		int mod = getModifiers(tag, self);
		Type type = getGenericType(tag, self);
		return (((mod == 0) ? "" : (Modifier.toString(mod) + " "))
				+ ((type instanceof Class) ?
				FieldHooks.getTypeName(null, null, (Class) type) : type.toString())) + " "
				+ FieldHooks.getTypeName(null, null, getDeclaringClass(tag, self)) + "."
				+ getName(tag, self);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getGenericType()Ljava/lang/reflect/Type;")
	public static Type getGenericType(Tag tag, Field self) {
		// A null signature means the field has no generic form, so the raw type is returned and no
		// FieldRepository is built.
		if (getGenericSignature(tag, self) != null) {
			return getGenericInfo(tag, self).getGenericType();
		} else {
			return getType(tag, self);
		}
	}

	@MethodHookFor(method = "java/lang/reflect/Field.isAnnotationPresent(Ljava/lang/Class;)Z")
	public static boolean isAnnotationPresent(Tag tag, Field self, Class<? extends Annotation> annotationClass) {
		return AnnotationHooks.isAnnotationPresent(getBackend(tag), annotationClass);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
	public static Annotation[] getDeclaredAnnotations(Tag tag, Field self) {
		return AnnotationHooks.getDeclaredAnnotations(getBackend(tag));
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getAnnotations()[Ljava/lang/annotation/Annotation;")
	public static Annotation[] getAnnotations(Tag tag, Field self) {
		return AnnotationHooks.getAnnotations(getBackend(tag));
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
	public static Annotation getAnnotation(Tag tag, Field self, Class annotationClass) {
		return AnnotationHooks.getAnnotation(getBackend(tag), annotationClass);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getTypeAnnotationBytes0()[B")
	public static byte[] getTypeAnnotationBytes0(Tag tag, Field self) {
		return getBackend(tag).getTypeAnnotationBytes();
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getGenericSignature()Ljava/lang/String;")
	public static String getGenericSignature(Tag tag, Field self) {
		// The backend's signature is cached in the Field's slot. A null result leaves the slot
		// null, so the backend is asked again on each call.
		if (PrivilegedAccessor.getSignature(self) == null) {
			PrivilegedAccessor.setSignature(self, getBackend(tag).getGenericSignature());
		}
		return PrivilegedAccessor.getSignature(self);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getFactory()Lsun/reflect/generics/factory/GenericsFactory;")
	public static GenericsFactory getFactory(Tag tag, Field self) {
		// A new factory is made on every call, resolving type variables in the scope of the
		// declaring class.
		Class<?> declaringClass = getDeclaringClass(tag, self);
		return CoreReflectionFactory.make(declaringClass, ClassScope.make(declaringClass));
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getGenericInfo()Lsun/reflect/generics/repository/FieldRepository;")
	public static FieldRepository getGenericInfo(Tag tag, Field self) {
		// Built on first use from the signature and a fresh factory, then cached in the Field's
		// genericInfo slot for later calls.
		if (PrivilegedAccessor.getGenericInfo(self) == null) {
			PrivilegedAccessor.setGenericInfo(self, FieldRepository.make(
					getGenericSignature(tag, self), getFactory(tag, self)));
		}
		return PrivilegedAccessor.getGenericInfo(self);
	}

	/**
	 * Direct access to Field's private signature and genericInfo slots, which serve as the caches
	 * above.
	 */
	public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		protected static String getSignature(Field field) {
			return field.signature;
		}

		protected static void setSignature(Field field, String signature) {
			field.signature = signature;
		}

		protected static FieldRepository getGenericInfo(Field field) {
			return field.genericInfo;
		}

		protected static void setGenericInfo(Field field, FieldRepository genericInfo) {
			field.genericInfo = genericInfo;
		}
	}

}
