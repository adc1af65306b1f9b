// Compile-only stand-in: the guest Java 8 JRE's sun.reflect.annotation.TypeAnnotationParser methods, whose
// ConstantPool parameter is sun.reflect.ConstantPool there (jdk.internal.reflect.ConstantPool in JDK 17); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the layer
// calls.
package sun.reflect.annotation;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Type;

import sun.reflect.ConstantPool;

public final class TypeAnnotationParser {

    public static AnnotatedType buildAnnotatedType(byte[] rawAnnotations, ConstantPool cp, AnnotatedElement decl,
            Class<?> container, Type type, TypeAnnotation.TypeAnnotationTarget filter) {
        throw new UnsupportedOperationException();
    }

    public static AnnotatedType[] buildAnnotatedTypes(byte[] rawAnnotations, ConstantPool cp, AnnotatedElement decl,
            Class<?> container, Type[] types, TypeAnnotation.TypeAnnotationTarget filter) {
        throw new UnsupportedOperationException();
    }

    public static AnnotatedType buildAnnotatedSuperclass(byte[] rawAnnotations, ConstantPool cp, Class<?> decl) {
        throw new UnsupportedOperationException();
    }

    public static AnnotatedType[] buildAnnotatedInterfaces(byte[] rawAnnotations, ConstantPool cp, Class<?> decl) {
        throw new UnsupportedOperationException();
    }
}
