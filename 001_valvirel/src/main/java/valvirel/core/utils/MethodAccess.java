package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.NSLRSupport;

/**
 * Reflective access to one method, named by a symbol of the form class.name(descriptor). The
 * method is looked up once, in the class, its superclasses and its interfaces, and made
 * accessible.
 */
public final class MethodAccess<V> extends TypeAccess {
  /**
   * An empty argument list for methods without parameters.
   */
  public static final Object[] NULL_ARGS = new Object[0];

  private final Method method;

  /**
   * Symbol form is class.name(descriptor). The class part must use '/' separators, because the
   * first '.' ends it.
   */
  public MethodAccess(BuiltInSelfTest bistType, Object classLoader, String classDotMethodDescriptor) {
    super(bistType, classLoader, classDotMethodDescriptor);
    DescriptorVerifier.testMethodDescriptor(bistType, classDotMethodDescriptor);
    method = getMethod(this.classLoader, classDotMethodDescriptor);
  }

  public MethodAccess(Object classLoader, String classDotMethodDescriptor) {
    this(BuiltInSelfTest.REFLECTION, classLoader, classDotMethodDescriptor);
  }

  public MethodAccess(BuiltInSelfTest bistType, String classDotMethodDescriptor) {
    this(bistType, getCallerClass().getClassLoader(), classDotMethodDescriptor);
  }

  public MethodAccess(String classDotMethodDescriptor) {
    this(BuiltInSelfTest.REFLECTION, classDotMethodDescriptor);
  }

  private Method getMethod(ClassLoader classLoader, String classDotMethodDescriptor) {
    Class cl = getClass(classLoader, getClassNameFromSymbol(classDotMethodDescriptor));

    // An unresolved class leaves method null, so isSupported() reports false instead of throwing.
    if (cl == null) return null;

    String name = getMethodNameFromSymbol(classDotMethodDescriptor);
    String methodDescriptor = getMethodDescriptorFromSymbol(classDotMethodDescriptor);

    try {
      Method m = findMethod(cl, name, methodDescriptor, classLoader);
      if (m != null)
        m.setAccessible(true);
      return m;
    } catch (Exception ex) {
      // A method the caller's module can't reach (Java 9+'s InaccessibleObjectException) is
      // unsupported, as a missing one is; invoke reports it at its use.
      if ("java.lang.reflect.InaccessibleObjectException".equals(ex.getClass().getName()))
        return null;
      throw bistType.fail(ex);
    }
  }

  private static Method findMethod(Class cl, String name, String methodDescriptor, ClassLoader classLoader) {
    for (Method m : cl.getDeclaredMethods()) {
      if (!m.getName().equals(name))
        continue;
      String mdesc = Type.getMethodDescriptor(m);
      if (ClassLoaderSupport.isApplicationLoader(cl.getClassLoader()))
        mdesc = NSLRSupport.decodeDescriptor(classLoader, mdesc);
      if (mdesc.equals(methodDescriptor))
        return m;
    }
    Method m = null;
    if (cl.getSuperclass() != null)
      m = findMethod(cl.getSuperclass(), name, methodDescriptor, classLoader);
    for (Class itf : cl.getInterfaces()) {
      if (m != null)
        break;
      m = findMethod(itf, name, methodDescriptor, classLoader);
    }
    return m;
  }

  public final Class getDeclaringClass() {
    return (method != null) ? method.getDeclaringClass() : null;
  }

  @Override
  public boolean isSupported() {
    return method != null;
  }

  public boolean isStatic() {
    return method != null && Modifier.isStatic(method.getModifiers());
  }

  /**
   * True if the method resolved and the object is an instance of its declaring class.
   */
  public boolean isInstanceOf(Object object) {
    return method != null && method.getDeclaringClass().isInstance(object);
  }

  public V invoke(Object instance, Object... args) {
    if (method == null)
      throw failAccess(null, instance, args);
    try {
      return (V) method.invoke(instance, args);
    } catch (InvocationTargetException ex) {
      // Unwraps the reflection wrapper so the method's own exception reaches the caller.
      throw UnsafeUtils.throwException(ex.getTargetException());
    } catch (Exception ex) {
      throw failAccess(ex, instance, args);
    } catch (ExceptionInInitializerError ex) {
      throw UnsafeUtils.throwException(ex.getCause());
    }
  }

  public V invokeStatic(Object... args) {
    return invoke(null, args);
  }

  public V invokeOrNull(Object instance, Object... args) {
    return isSupported() ? invoke(instance, args) : null;
  }

  /**
   * Returns the given value when the method is unsupported.
   */
  public Object invokeOrObject(Object orObject, Object instance, Object... args) {
    return isSupported() ? invoke(instance, args) : orObject;
  }

  public boolean invokeOrFalse(Object instance, Object... args) {
    return isSupported() && invokeBoolean(instance, args);
  }

  public void invokeOrReturn(Object instance, Object... args) {
    if (isSupported())
      invoke(instance, args);
  }

  public boolean invokeBoolean(Object instance, Object... args) {
    return ((Boolean) invoke(instance, args)).booleanValue();
  }

  public int invokeInt(Object instance, Object... args) {
    return ((Number) invoke(instance, args)).intValue();
  }

  public long invokeLong(Object instance, Object... args) {
    return ((Number) invoke(instance, args)).longValue();
  }

  public float invokeFloat(Object instance, Object... args) {
    return ((Number) invoke(instance, args)).floatValue();
  }

  public double invokeDouble(Object instance, Object... args) {
    return ((Number) invoke(instance, args)).doubleValue();
  }

  public String invokeString(Object instance, Object... args) {
    return (String) invoke(instance, args);
  }

  /**
   * This never returns normally. The return type only lets callers write "throw failAccess(...)".
   */
  private UnsupportedOperationException failAccess(Exception ex, Object instance, Object[] args) {
    if (bistType.isEnabled())
      bistType.fail(ex, "Failure accessing method '" + symbol + "' on '" + instance + "' with args '"
          + Arrays.toString(args) + "'");

    throw new UnsupportedOperationException("The JVM does not support this operation; MethodAccess '" + symbol + "'.");
  }

  /**
   * Tries the primary class, then each alternative in order. If none resolves, it returns the last
   * unsupported attempt, so callers must check isSupported().
   */
  public static MethodAccess getMethodAccess(BuiltInSelfTest bistType, String methodDescriptor,
                                             String classNameLoadedByPlatformLoader, String... otherClassNames) {
    MethodAccess ma = new MethodAccess(bistType, classNameLoadedByPlatformLoader + '.' + methodDescriptor);
    if (ma.isSupported())
      return ma;
    for (String otherClass : otherClassNames) {
      ma = new MethodAccess(bistType, otherClass + '.' + methodDescriptor);
      if (ma.isSupported())
        return ma;
    }
    return ma;
  }
}
