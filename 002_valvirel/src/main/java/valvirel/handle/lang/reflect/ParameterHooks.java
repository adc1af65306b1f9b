/*
 * Reimplements the methods of java.lang.reflect.Parameter as hooks that receive the Tag attached
 * to the Parameter instance. The tag's reference holds a ParameterBackend and its value holds the
 * parameter's position in its executable. newParameter creates the Parameter and fills in that
 * state; most hooks then forward to the backend. Generic and annotated types are instead looked up
 * on the declaring executable at the stored index, and the generic type is cached in the
 * Parameter's own field. toString is built from the other hooks.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.lang.AnnotationHooks;
import valvirel.handle.lang.AnnotationHooksJava8Plus;
import valvirel.host.lang.reflect.ParameterBackend;

@Inaccessible
public final class ParameterHooks {

  /**
   * The backend lives in tag.reference, so the cast holds only for tags that went through
   * setBackend, as newParameter does.
   */
  private static ParameterBackend getBackend(Tag tag) {
    return (ParameterBackend) tag.reference;
  }

  private static void setBackend(Tag tag, ParameterBackend backend) {
    tag.reference = backend;
  }

  /**
   * The index shares the tag with the backend: the backend is in tag.reference, the index in
   * tag.value.
   */
  private static int getIndex(Tag tag) {
    return (int) tag.value;
  }

  private static void setIndex(Tag tag, int index) {
    tag.value = index;
  }

  /**
   * Accessor for Parameter's non-public executable field, named by its internal class name and
   * tied to the REFLECTION self-test.
   */
  private static final FieldAccess<Executable> EXECUTABLE_FIELD = new FieldAccess<>(
      BuiltInSelfTest.REFLECTION,
      "java/lang/reflect/Parameter.executable");

  /**
   * allocateInstance skips Parameter's constructor, so this method sets every piece of state: the
   * backend and index in the tag, and the executable in the field. The index must lie inside the
   * executable's generic and annotated parameter arrays, or getParameterizedType and
   * getAnnotatedType throw ArrayIndexOutOfBoundsException.
   */
  static Parameter newParameter(ParameterBackend backend, Executable executable, int index) {
    Parameter parameter = (Parameter) UnsafeUtils.allocateInstance(Parameter.class);
    Tag tag = TagAccessor.getTag(parameter);
    setBackend(tag, backend);
    EXECUTABLE_FIELD.setObject(parameter, executable);
    setIndex(tag, index);
    return parameter;
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.equals(Ljava/lang/Object;)Z")
  public static boolean equals(Tag tag,
      Parameter handle,
      Object obj) {
    // Only the backends are compared, not the executable or the index. A null obj fails instanceof
    // and gives false.
    if (obj instanceof Parameter) {
      return getBackend(tag).equals(getBackend(TagAccessor.getTag(obj)));
    }
    return false;
  }

  /**
   * Hashes the same backend that equals compares, so equal parameters get equal hash codes.
   */
  @MethodHookFor(method = "java/lang/reflect/Parameter.hashCode()I")
  public static int hashCode(Tag tag, Parameter handle) {
    return getBackend(tag).hashCode();
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.isNamePresent()Z")
  public static boolean isNamePresent(Tag tag, Parameter handle) {
    return getBackend(tag).isNamePresent();
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.toString()Ljava/lang/String;")
  public static String toString(Tag tag, Parameter handle) {

    StringBuilder sb = new StringBuilder();
    // reuse implementation in getParameterizedType
    String typename = handle.getParameterizedType().getTypeName();

    // Modifier.toString gives an empty string for 0, so the space is added only when there are
    // modifiers. For example, final gives "final ", while 0 gives nothing.
    sb.append(Modifier.toString(getModifiers(tag, handle)));
    if (0 != getModifiers(tag, handle)) {
      sb.append(' ');
    }
    // The anchored regex replaces only the last "[]". For example, "java.lang.String[]" becomes
    // "java.lang.String...", and "int[][]" becomes "int[]...".
    if (isVarArgs(tag, handle)) {
      sb.append(typename.replaceFirst("\\[\\]$", "..."));
    } else {
      sb.append(typename);
    }
    sb.append(' ');
    sb.append(getName(tag, handle));

    return sb.toString();
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getDeclaringExecutable()Ljava/lang/reflect/Executable;")
  public static Executable getDeclaringExecutable(Tag tag, Parameter handle) {
    // Reads back the executable that newParameter stored through EXECUTABLE_FIELD.
    return PrivilegedAccessor.getExecutable(handle);
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getModifiers()I")
  public static int getModifiers(Tag tag, Parameter handle) {
    return getBackend(tag).getModifiers();
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getName()Ljava/lang/String;")
  public static String getName(Tag tag, Parameter handle) {
    return getBackend(tag).getName();
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getParameterizedType()Ljava/lang/reflect/Type;")
  public static Type getParameterizedType(Tag tag, Parameter handle) {
    // A null cache means the type has not been computed yet. It is taken from the executable's
    // generic parameter types at the tag's index and stored, so later calls skip the lookup.
    Type type = PrivilegedAccessor.getParameterTypeCache(handle);
    if (null == type) {
      Executable executable = PrivilegedAccessor.getExecutable(handle);
      Tag extag = TagAccessor.getTag(executable);
      type = ExecutableHooks.getAllGenericParameterTypes(extag, executable)[getIndex(tag)];
      PrivilegedAccessor.setParameterTypeCache(handle, type);
    }
    return type;
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getType()Ljava/lang/Class;")
  public static Class<?> getType(Tag tag, Parameter handle) {
    return getBackend(tag).getType();
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getAnnotatedType()Ljava/lang/reflect/AnnotatedType;")
  public static AnnotatedType getAnnotatedType(Tag tag, Parameter handle) {
    // Not cached: each call asks the executable for its annotated parameter types and takes the
    // entry at the stored index.
    return PrivilegedAccessor.getExecutable(handle).getAnnotatedParameterTypes()[getIndex(tag)];
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.isImplicit()Z")
  public static boolean isImplicit(Tag tag, Parameter handle) {
    return getBackend(tag).isImplicit();
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.isSynthetic()Z")
  public static boolean isSynthetic(Tag tag, Parameter handle) {
    return getBackend(tag).isSynthetic();
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.isVarArgs()Z")
  public static boolean isVarArgs(Tag tag, Parameter handle) {
    return getBackend(tag).isVarArgs();
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
  public static Annotation getAnnotation(Tag tag, Parameter handle, Class annotationClass) {
    // The annotation hooks pass the backend as the annotated element. The Java 8 methods by type
    // and declared annotation go to AnnotationHooksJava8Plus, the older ones to AnnotationHooks.
    return AnnotationHooks.getAnnotation(getBackend(tag), annotationClass);
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getAnnotations()[Ljava/lang/annotation/Annotation;")
  public static Annotation[] getAnnotations(Tag tag, Parameter handle) {
    return AnnotationHooks.getAnnotations(getBackend(tag));
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
  public static Annotation[] getAnnotationsByType(Tag tag, Parameter handle, Class annotationClass) {
    return AnnotationHooksJava8Plus.getAnnotationsByType(getBackend(tag), annotationClass);
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
  public static Annotation getDeclaredAnnotation(Tag tag, Parameter handle, Class annotationClass) {
    return AnnotationHooksJava8Plus.getDeclaredAnnotation(getBackend(tag), annotationClass);
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
  public static Annotation[] getDeclaredAnnotations(Tag tag, Parameter handle) {
    return AnnotationHooks.getDeclaredAnnotations(getBackend(tag));
  }

  @MethodHookFor(method = "java/lang/reflect/Parameter.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
  public static Annotation[] getDeclaredAnnotationsByType(Tag tag, Parameter handle, Class annotationClass) {
    return AnnotationHooksJava8Plus.getDeclaredAnnotationsByType(getBackend(tag), annotationClass);
  }

  /**
   * Reads and writes Parameter's non-public executable and parameterTypeCache fields directly by
   * name.
   */
  @Inaccessible
  public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

    private static Executable getExecutable(Parameter parameter) {
      return parameter.executable;
    }

    private static Type getParameterTypeCache(Parameter parameter) {
      return parameter.parameterTypeCache;
    }

    private static void setParameterTypeCache(Parameter parameter, Type parameterTypeCache) {
      parameter.parameterTypeCache = parameterTypeCache;
    }
  }
}
