/*
 * Finds one constructor by a symbol of the form class, dot, "<init>", method descriptor, and
 * creates instances through it reflectively. Construction first checks the symbol's format via
 * DescriptorVerifier, then loads the class and matches each declared constructor's descriptor
 * against the symbol. When the class or constructor cannot be found, the access stays unsupported
 * instead of failing, and callers check isSupported or use newInstanceOrNull. The static factory
 * tries several candidate classes with one descriptor and keeps the first that resolves.
 */
package valvirel.core.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.NSLRSupport;

public final class ConstructorAccess<V> extends TypeAccess {
  private final Constructor constructor;

  public ConstructorAccess(BuiltInSelfTest bistType, Object classLoader, String classDotMethodDescriptor) {
    super(bistType, classLoader, classDotMethodDescriptor);
    
    DescriptorVerifier.testMethodDescriptor(bistType, classDotMethodDescriptor);

    constructor = getConstructor(this.classLoader, classDotMethodDescriptor);
  }

  public ConstructorAccess(Object classLoader, String classDotMethodDescriptor) {
    this(BuiltInSelfTest.REFLECTION, classLoader, classDotMethodDescriptor);
  }

  public ConstructorAccess(BuiltInSelfTest bistType, String classDotMethodDescriptor) {
    // Uses the loader of the class reported by getCallerClass.
    this(bistType, getCallerClass().getClassLoader(), classDotMethodDescriptor);
  }

  public ConstructorAccess(String classDotMethodDescriptor) {
    this(BuiltInSelfTest.REFLECTION, classDotMethodDescriptor);
  }

  private Constructor getConstructor(ClassLoader classLoader, String classDotMethodDescriptor) {
    Class cl = getClass(classLoader, getClassNameFromSymbol(classDotMethodDescriptor));
    
    // An unloadable class leaves the constructor null, which makes isSupported false.
    if (cl == null) return null;

    if (!"<init>".equals(getMethodNameFromSymbol(classDotMethodDescriptor)))
      bistType.fail("Invalid constructor symbol '" + classDotMethodDescriptor + "'");

    String methodDescriptor = getMethodDescriptorFromSymbol(classDotMethodDescriptor);

    try {
      for (Constructor m : cl.getDeclaredConstructors()) {
        String mdesc = Type.getConstructorDescriptor(m);

        // Constructors of application-loaded classes have their descriptor passed through
        // NSLRSupport.decodeDescriptor before the comparison; others are compared as ASM produces
        // them.
        if (ClassLoaderSupport.isApplicationLoader(cl.getClassLoader()))
          mdesc = NSLRSupport.decodeDescriptor(classLoader, mdesc);

        if (mdesc.equals(methodDescriptor)) {
          // Made accessible so private and package-private constructors can also be invoked.
          m.setAccessible(true);
          return m;
        }
      }
    } catch (Exception ex) {
      throw bistType.fail(ex);
    }

    return null;
  }

  public final Class getDeclaringClass() {
    return getDeclaringClassExact(constructor);
  }

  Class getDeclaringClassExact(Constructor constructor) {
    return (constructor != null) ? constructor.getDeclaringClass() : null;
  }

  @Override
  public boolean isSupported() {
    return constructor != null;
  }

  public V newInstance(Object... paramTypes) {
    return newInstance0(paramTypes);
  }

  public V newInstanceOrNull(Object... paramTypes) {
    return ((isSupported()) ? newInstance(paramTypes) : null);
  }

  /**
   * The arguments are handed to Constructor.newInstance as the constructor's actual arguments,
   * despite the parameter name.
   */
  private V newInstance0(Object... paramTypes) {
    if (constructor == null)
      failAccess(null, paramTypes);
    try {
      return (V) constructor.newInstance(paramTypes);
    } catch (InvocationTargetException ex) {
      // Unwraps the exception thrown inside the constructor and rethrows it as is, instead of the
      // reflective wrapper.
      throw UnsafeUtils.throwException(ex.getTargetException());
    } catch (Exception ex) {
      throw failAccess(ex, paramTypes);
    } catch (ExceptionInInitializerError ex) {
      throw UnsafeUtils.throwException(ex.getCause());
    }
  }

  /**
   * Always ends by throwing UnsupportedOperationException; the self-test report happens first,
   * only when bistType is enabled.
   */
  private UnsupportedOperationException failAccess(Exception ex, Object[] paramTypes) {

    if (bistType.isEnabled())
      bistType.fail(ex, "Failure accessing constructor '" + constructor + "' " + "with param types '"
          + Arrays.toString(paramTypes) + "'");

    throw new UnsupportedOperationException("The JVM does not support this operation; ConstructorAccess.");
  }

  /**
   * Tries classNameLoadedByPlatformLoader first, then each of otherClassNames in order, e.g. "a/B"
   * then "c/D" with "<init>()V". If none resolves, the last attempt is returned, which is
   * unsupported.
   */
  public static ConstructorAccess getConstructorAccess(BuiltInSelfTest bistType, String methodDescriptor,
                                                       String classNameLoadedByPlatformLoader,
                                                       String... otherClassNames) {
    ConstructorAccess sma = new ConstructorAccess(bistType, classNameLoadedByPlatformLoader + '.' + methodDescriptor);
    
    if (sma.isSupported())
      return sma;
    
    for (String otherClass : otherClassNames) {
      sma = new ConstructorAccess(bistType, otherClass + '.' + methodDescriptor);
      
      if (sma.isSupported())
        return sma;
    }    
    return sma;
  }
  
}
