/*
 * Base for accessors bound to a symbol and a class loader, with a BuiltInSelfTest category through
 * which failures are reported. The loader comes either from the first caller on the stack outside
 * the TypeAccess hierarchy or from a namespace object mapped by getClassLoaderForNamespace.
 * Subclasses split symbols through DescriptorVerifier, load classes without initializing them, and
 * box primitive types.
 */
package valvirel.core.utils;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.NSLRSupport;

public abstract class TypeAccess {
   protected final BuiltInSelfTest bistType;
   protected final ClassLoader classLoader;
   protected final String symbol;
   protected boolean initialized;

   protected TypeAccess(BuiltInSelfTest bistType, String symbol) {
      failIfNull(bistType);
      failIfNull(symbol);
      this.bistType = bistType;
      // The loader of the first stack class outside the TypeAccess hierarchy, so subclass
      // constructors calling up the chain are not taken as the caller.
      this.classLoader = getCallerClassLoader();
      this.symbol = symbol;
   }

   protected TypeAccess(BuiltInSelfTest bistType, Object namespace, String symbol) {
      failIfNull(bistType);
      failIfNull(symbol);
      this.bistType = bistType;
      this.classLoader = getClassLoaderForNamespace(namespace);
      this.symbol = symbol;
   }

   public static ClassLoader getClassLoaderForNamespace(Object namespace) {
      // A null namespace passes through as a null loader, which getClass then treats as the
      // bootstrap loader.
      if (namespace == null || namespace instanceof ClassLoader) {
         return (ClassLoader)namespace;
      } else if (namespace instanceof ClassLoaderReference) {
         return ClassLoaderSupport.asClassLoader((ClassLoaderReference)namespace);
      } else if (namespace instanceof Class) {
         return ((Class)namespace).getClassLoader();
      } else {
         // Any other object stands for its own class's loader.
         return namespace.getClass().getClassLoader();
      }
   }

   public void assertSupported() {
      if (!isSupported()) {
         // The message carries the symbol so the failure names the member that could not be
         // accessed.
         bistType.fail("Type access is not supported for '" + symbol + "'");
      }
   }

   public abstract boolean isSupported();

   final void failIfNull(Object argument) {
      if (argument == null) {
         BuiltInSelfTest.REFLECTION.fail("Invalid 'null' argument(s) for " + getClass().getSimpleName());
      }
   }

   final String getFieldNameFromSymbol(String symbol) {
      return DescriptorVerifier.getFieldName(symbol);
   }

   final String getMethodNameFromSymbol(String symbol) {
      return DescriptorVerifier.getMethodName(symbol);
   }

   final String getMethodDescriptorFromSymbol(String symbol) {
      return DescriptorVerifier.getMethodDescriptor(symbol);
   }

   final String getClassNameFromSymbol(String symbol) {
      return DescriptorVerifier.getClassName(symbol);
   }

   ClassLoader getCallerClassLoader() {
      return getCallerClass().getClassLoader();
   }

   static final Class getCallerClass() {
      for (Class clazz : ReflectionUtils.getCallerClasses()) {
         // Frames from TypeAccess and its subclasses are skipped, so the result is the first class
         // that called into this hierarchy.
         if (!TypeAccess.class.isAssignableFrom(clazz)) {
            return clazz;
         }
      }

      throw BuiltInSelfTest.REFLECTION.fail("Unknown caller class");
   }

   /**
    * Obtains a class reference without initializing it.
    * <p/>
    * With a null class loader, the extension/platform loader is tried as well.
    *
    * @param classLoader the optional class loader
    * @param byteCodeName the byte code name of the class
    * @return the class or null if the class was not located.
    */
   protected final Class getClass(ClassLoader classLoader, String byteCodeName) {
      failIfNull(byteCodeName);

      // Internal names are turned into binary names, e.g. "java/lang/String" becomes
      // "java.lang.String", before NSLRSupport encodes them for the loader.
      byteCodeName = NSLRSupport.encodeName(classLoader, byteCodeName.replace('/', '.'));

      try {
         // Passing false loads the class without running its static initializer.
         return Class.forName(byteCodeName, false, classLoader);
      } catch (ClassNotFoundException e) {
         // Only with a null loader is a second lookup made, through the extension or platform
         // loader; with any other loader a missing class gives null.
         if (classLoader == null) {
            try {
               return Class.forName(byteCodeName, false, ClassLoaderUtils.getExtOrPlatformLoader());
            } catch (ClassNotFoundException e1) {
               return null;
            }
         } else {
            return null;
         }
      } catch (Exception e) {
         // Failures other than a missing class are reported under the CLASSLOADING category.
         throw BuiltInSelfTest.CLASSLOADING.fail(e);
      }
   }

   /**
    * Swaps a primitive type for its boxed type.
    *
    * @param type a type
    * @return the boxed type, or the type itself if it is not primitive
    */
   final Class swapIfPrimitiveType(Class type) {
      failIfNull(type);

      // void.class is primitive but matches no branch, so it is returned unchanged.
      if (type.isPrimitive()) {
         if (type == boolean.class) {
            type = Boolean.class;
         } else if (type == byte.class) {
            type = Byte.class;
         } else if (type == short.class) {
            type = Short.class;
         } else if (type == char.class) {
            type = Character.class;
         } else if (type == float.class) {
            type = Float.class;
         } else if (type == int.class) {
            type = Integer.class;
         } else if (type == double.class) {
            type = Double.class;
         } else if (type == long.class) {
            type = Long.class;
         }
      }

      return type;
   }
}
