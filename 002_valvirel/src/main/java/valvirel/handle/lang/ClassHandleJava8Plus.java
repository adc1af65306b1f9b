/*
 * Implements the Java 8 reflection calls Class.getAnnotatedSuperclass,
 * Class.getAnnotatedInterfaces and the getTypeName family for Class and the other Type kinds.
 * Every entry point first asks BootInfo whether the running JRE is compatible with JREInfo.ANY_8.
 * If it is not, the entry point throws NoSuchMethodError, so the call behaves as absent on older
 * runtimes. The two annotated-type methods take the raw type-annotation bytes from ClassBackend
 * and the class's constant pool, obtained through SharedSecrets, and hand both to
 * TypeAnnotationParser. Each getTypeName variant funnels into Type_getTypeName, which sends Class
 * instances to Class_getTypeName and lets other types answer through their own getTypeName.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Type;

import valvirel.core.recompiler.JREInfo;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;
import valvirel.unsafe.IntrinsicImpl;

import sun.misc.SharedSecrets;
import sun.reflect.annotation.TypeAnnotationParser;

@Inaccessible
public final class ClassHandleJava8Plus {


  @IntrinsicImpl(alias = "java/lang/Class.getAnnotatedSuperclass()Ljava/lang/reflect/AnnotatedType;")
  public static AnnotatedType Class_getAnnotatedSuperclass(Class $this) {
  if (!BootInfo.getJRE().isCompatible(JREInfo.ANY_8)) {
	  throw new NoSuchMethodError("java/lang/Class.getAnnotatedSuperclass()Ljava/lang/reflect/AnnotatedType;");
	}
  // Object, interfaces, arrays, primitives and void have no superclass to annotate, so null is
  // returned before any annotation bytes are read.
  if ($this == Object.class ||
	      $this.isInterface() ||
	      $this.isArray() ||
	      $this.isPrimitive() ||
	      $this == Void.TYPE)
	    return null;

  return TypeAnnotationParser.buildAnnotatedSuperclass(ClassBackend.getTypeAnnotationBytes($this), SharedSecrets.getJavaLangAccess().getConstantPool($this), $this);
  }

  @IntrinsicImpl(alias = "java/lang/Class.getAnnotatedInterfaces()[Ljava/lang/reflect/AnnotatedType;")
  public static AnnotatedType[] Class_getAnnotatedInterfaces(Class $this) {
  if (!BootInfo.getJRE().isCompatible(JREInfo.ANY_8)) {
	  throw new NoSuchMethodError("java/lang/Class.getAnnotatedInterfaces()[Ljava/lang/reflect/AnnotatedType;");
	}
  // There is no exclusion list here: the parser receives the same bytes and constant pool as the
  // superclass case.
  return TypeAnnotationParser.buildAnnotatedInterfaces(ClassBackend.getTypeAnnotationBytes($this), SharedSecrets.getJavaLangAccess().getConstantPool($this), $this);
  }

  @IntrinsicImpl(alias = "java/lang/Class.getTypeName()Ljava/lang/String;")
  public static String Class_getTypeName(Class $this) {
  if (!BootInfo.getJRE().isCompatible(JREInfo.ANY_8)) {
	  throw new NoSuchMethodError("java/lang/reflect/Type.getTypeName()Ljava/lang/String;");
	}
	  // Arrays are printed as the innermost component's name plus one "[]" per dimension; for a
	  // String[][] the loop strips two levels, so the result is String's name followed by "[][]".
	  if ($this.isArray()) {
          try {
              Class<?> cl = $this;
              int dimensions = 0;
              while (cl.isArray()) {
                  dimensions++;
                  cl = cl.getComponentType();
              }
              StringBuilder sb = new StringBuilder();
              sb.append(ClassHandle.getName(cl));
              for (int i = 0; i < dimensions; i++) {
                  sb.append("[]");
              }
              return sb.toString();
          } catch (Throwable e) { /*FALLTHRU*/ }
      }
      // Reached for non-array classes, and also when anything in the array branch throws, in which
      // case the plain ClassHandle name is used instead.
      return ClassHandle.getName($this);
  }

  @IntrinsicImpl(alias = "java/lang/reflect/Type.getTypeName()Ljava/lang/String;")
  public static String Type_getTypeName(Type $this) {
  if (!BootInfo.getJRE().isCompatible(JREInfo.ANY_8)) {
	  throw new NoSuchMethodError("java/lang/reflect/Type.getTypeName()Ljava/lang/String;");
	}
	  // A Class is routed to Class_getTypeName so that array classes get the bracket form; other
	  // Type implementations produce their own name.
	  if ($this instanceof Class) {
           return Class_getTypeName((Class)$this);
      }
	  return $this.getTypeName();
  }

@IntrinsicImpl(alias = "java/lang/reflect/GenericArrayType.getTypeName()Ljava/lang/String;")
  public static String GenericArrayType_getTypeName(Type $this) {
	// The four Type subinterface aliases share this one body through Type_getTypeName, including
	// its JRE check.
	return Type_getTypeName($this);
  }

@IntrinsicImpl(alias = "java/lang/reflect/ParameterizedType.getTypeName()Ljava/lang/String;")
  public static String ParameterizedType_getTypeName(Type $this) {
	return Type_getTypeName($this);
  }

@IntrinsicImpl(alias = "java/lang/reflect/TypeVariable.getTypeName()Ljava/lang/String;")
  public static String TypeVariable_getTypeName(Type $this) {
	return Type_getTypeName($this);
  }

@IntrinsicImpl(alias = "java/lang/reflect/WildcardType.getTypeName()Ljava/lang/String;")
  public static String WildcardType_getTypeName(Type $this) {
	return Type_getTypeName($this);
  }
}
