/*
 * Finds the top-most class loader once, by walking parents up from the system loader, and uses it
 * to tell platform-loaded classes apart. It also reads raw class file bytes through the system
 * loader, routing failures to the class-loading self-test.
 */
package valvirel.core.utils;

import java.io.InputStream;

import valvirel.core.config.BuiltInSelfTest;

public final class ClassLoaderUtils {
  private final static ClassLoader platformClassLoader;

  static {
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    
    // Stops at the loader whose parent is null, the last one in the delegation chain.
    while (cl.getParent() != null)
      cl = cl.getParent();
    
    platformClassLoader = cl;

    // Any loader that fails this check is reported through the class-loading self-test during
    // class initialization.
    if (platformClassLoader == null || platformClassLoader.getParent() != null)
      BuiltInSelfTest.CLASSLOADING.fail("Invalid Platform ClassLoader '" + platformClassLoader + "'");
  }

  public static ClassLoader getExtOrPlatformLoader() {
    return platformClassLoader;
  }

  public static boolean isJRELoader(ClassLoader cl) {
    // A null loader counts too, since classes loaded by the bootstrap loader report null as their
    // loader.
    return cl == null || cl == platformClassLoader;
  }

  public static byte[] getJREClassFile(Class cl) {
    return getJREClassFile(cl.getName());
  }

  public static byte[] getJREClassFile(String className) {
    try {
      // Turns a binary name into a resource path, e.g. "java.lang.String" becomes
      // "java/lang/String.class".
      InputStream classFile = ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class");
      
      return InputStreamUtils.getBytes(classFile);
    } catch (Exception ex) {
      // Whatever failIfEnabled returns for the exception is thrown, so callers never get a result
      // on failure.
      throw BuiltInSelfTest.CLASSLOADING.failIfEnabled(ex);
    }
  }

}
