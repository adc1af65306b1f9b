package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;

/**
 * A method called on receivers of many classes, possibly from many class loaders (servlet and
 * JDBC objects of each application). The method is named by a symbol of the form
 * class.name(descriptor) and is resolved by name and descriptor on each receiver's class; the
 * result is cached per class.
 */
public final class MegamorphicMethod<V> extends TypeAccess {
  private final String className;
  private final String methodName;
  private final String methodDescriptor;

  private final ClassValue<Method> methods = new ClassValue<Method>() {
    @Override
    protected Method computeValue(Class<?> type) {
      return findMethod(type);
    }
  };

  public MegamorphicMethod(BuiltInSelfTest bistType, Object classLoader, String classDotMethodDescriptor) {
    super(bistType, classLoader, classDotMethodDescriptor);
    DescriptorVerifier.testMethodDescriptor(bistType, classDotMethodDescriptor);
    className = getClassNameFromSymbol(classDotMethodDescriptor);
    methodName = getMethodNameFromSymbol(classDotMethodDescriptor);
    methodDescriptor = getMethodDescriptorFromSymbol(classDotMethodDescriptor);
  }

  public MegamorphicMethod(Object classLoader, String classDotMethodDescriptor) {
    this(BuiltInSelfTest.REFLECTION, classLoader, classDotMethodDescriptor);
  }

  public MegamorphicMethod(String classDotMethodDescriptor) {
    this(BuiltInSelfTest.REFLECTION, getCallerClass().getClassLoader(), classDotMethodDescriptor);
  }

  /**
   * The class named by the symbol need not be visible to the agent; the receivers decide.
   */
  @Override
  public boolean isSupported() {
    return true;
  }

  /**
   * True if the object's class is, extends or implements the class named by the symbol.
   */
  public boolean isInstanceOf(Object object) {
    return object != null && isSubtype(object.getClass());
  }

  private boolean isSubtype(Class type) {
    if (type == null)
      return false;
    if (type.getName().equals(className) || isSubtype(type.getSuperclass()))
      return true;
    for (Class itf : type.getInterfaces()) {
      if (isSubtype(itf))
        return true;
    }
    return false;
  }

  /**
   * The public method of the class or its supertypes with the symbol's name and descriptor,
   * else any declared one of that class chain; null if none.
   */
  private Method findMethod(Class type) {
    for (Method m : type.getMethods()) {
      if (m.getName().equals(methodName) && Type.getMethodDescriptor(m).equals(methodDescriptor))
        return accessible(m);
    }
    for (Class cl = type; cl != null; cl = cl.getSuperclass()) {
      for (Method m : cl.getDeclaredMethods()) {
        if (m.getName().equals(methodName) && Type.getMethodDescriptor(m).equals(methodDescriptor))
          return accessible(m);
      }
    }
    return null;
  }

  private static Method accessible(Method m) {
    // A public method of a non-public class still needs this to be called reflectively.
    try {
      m.setAccessible(true);
    } catch (RuntimeException ex) {
      // The method stays callable when it and its class are public.
    }
    return m;
  }

  public V invoke(Object instance, Object... args) {
    Method method = (instance != null) ? methods.get(instance.getClass()) : null;
    if (method == null)
      throw failAccess(null, instance, args);
    try {
      return (V) method.invoke(instance, args);
    } catch (InvocationTargetException ex) {
      // Unwraps the reflection wrapper so the method's own exception reaches the caller.
      throw UnsafeUtils.throwException(ex.getTargetException());
    } catch (Exception ex) {
      throw failAccess(ex, instance, args);
    }
  }

  public String invokeString(Object instance, Object... args) {
    return (String) invoke(instance, args);
  }

  /**
   * This never returns normally. The return type only lets callers write "throw failAccess(...)".
   */
  private UnsupportedOperationException failAccess(Exception ex, Object instance, Object[] args) {
    if (bistType.isEnabled())
      bistType.fail(ex, "Failure invoking '" + symbol + "' on '"
          + (instance != null ? instance.getClass() : null) + "' with args '" + Arrays.toString(args) + "'");

    throw new UnsupportedOperationException("The JVM does not support this operation; MegamorphicMethod '" + symbol + "'.");
  }
}
