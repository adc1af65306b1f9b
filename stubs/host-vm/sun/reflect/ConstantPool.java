// Compile-only placeholder, never shipped: gives the sun.misc.JavaLangAccess and TypeAnnotationParser
// stand-ins the guest Java 8 JRE's sun.reflect.ConstantPool type. When the layer compiles, the
// project's own sun/reflect/ConstantPool.java (a source on the command line) takes its place.
package sun.reflect;

public class ConstantPool {
}
