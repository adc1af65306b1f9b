/*
 * Adds the Java 8 Field hooks. Repeated-annotation lookup goes to AnnotationHooksJava8Plus over
 * the backend, and getAnnotatedType builds an AnnotatedType with TypeAnnotationParser.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.AnnotationHooksJava8Plus;

import sun.misc.SharedSecrets;
import sun.reflect.annotation.TypeAnnotation;
import sun.reflect.annotation.TypeAnnotationParser;

@Inaccessible
public class FieldHooksJava8Plus extends FieldHooksJava5Plus {
	@MethodHookFor(method = "java/lang/reflect/Field.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
	public static Annotation[] getAnnotationsByType(Tag tag, Field self, Class annotationClass) {
		return AnnotationHooksJava8Plus.getAnnotationsByType(getBackend(tag), annotationClass);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getAnnotatedType()Ljava/lang/reflect/AnnotatedType;")
	public static AnnotatedType getAnnotatedType(Tag tag, Field self) {
		// Combines the backend's raw type-annotation bytes, the declaring class's constant pool,
		// the generic type and the FIELD target. Annotations inside the type are resolved against
		// the declaring class.
		return TypeAnnotationParser.buildAnnotatedType(getTypeAnnotationBytes0(tag, self),
				SharedSecrets.getJavaLangAccess().getConstantPool(getDeclaringClass(tag, self)),
				self,
				getDeclaringClass(tag, self),
				getGenericType(tag, self),
				TypeAnnotation.TypeAnnotationTarget.FIELD);
	}

}
