/*
 * Reads a loaded class's class-file bytes back from its class loader's resources. On Java 5 and
 * later it also passes class bytes to JavaAgentImpl for transformation. getBytecodeForClass
 * resolves the .class resource, reads it fully and wraps it in ClassFileInfo. It returns the
 * result only if ClassFileInfo reports it compatible with the Class; when the REFLECTION self-test
 * is enabled, it also cross-checks the parsed file against reflection. Failures along that path
 * yield null rather than an exception. The shared instance ACCESSOR is built with the container
 * reference from VC.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.handle.VC;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.zones.KernelClassVerifier;

public final class JavaAgentAccessor extends AgentGuestAccessor {

  /**
   * The singleton instance of the accessor.
   */
  final static JavaAgentAccessor ACCESSOR = new JavaAgentAccessor();

  private JavaAgentAccessor() {
    super(VC.getContainerReference());
  }

  /**
   * Before Java 5, no transformation is attempted and null is returned.
   */
  public byte[] transformClassFromHost(String __internalName, byte[] __bytes, int __offset, int __length, ClassLoaderProxy __inProxy) {
    if (BootInfo.getJRE().isJava5Plus()) {
      return invokeTransformClass(__internalName, __bytes, __offset, __length, __inProxy);
    }
    return null;
  }

  private static byte[] invokeTransformClass(String __internalName, byte[] __bytes, int __offset, int __length, ClassLoaderProxy __inProxy) {
    return JavaAgentImpl.invokeTransformClass(__internalName, __bytes, __offset, __length, __inProxy);
  }

  public static byte[] getBytesForClass(Class __class) {
    ClassFileInfo clazz = ACCESSOR.getBytecodeForClass(__class);
    // Returns the trimmed bytes of the parsed file, or null whenever getBytecodeForClass gave up.
    return (clazz != null) ? clazz.getBytesTrimmed() : null;
  }

  public ClassFileInfo getBytecodeForClass(Class __class) {
    // Classes accepted by KernelClassVerifier.isKernelClass, and names that
    // BootstrapClassLoader.isObnonexResource reports, are never read.
    if (KernelClassVerifier.isKernelClass(__class)) return null;

    String name = __class.getName();
    // For "a.b.C$D" the resource name is "a/b/C$D.class".
    String resourceName = name.replace('.', '/').concat(".class");

    if (BootstrapClassLoader.isObnonexResource(resourceName, null)) {
      return null;
    }
    InputStream input = null;
    try {
      ClassLoader loader = ClassHandle.getClassLoaderSafe(__class);
      // A class for which getClassLoaderSafe returns no loader is looked up through the system
      // resources.
      if (loader != null) {
        input = loader.getResourceAsStream(resourceName);
      } else {
        input = ClassLoader.getSystemResourceAsStream(resourceName);
      }
      if (input == null) return null;

      // The array is sized from input.available(), and the loop fills it until it is full or the
      // stream ends, since one read may return fewer bytes than requested.
      byte[] bytes = new byte[input.available()];
      int pos = 0;
      while (pos < bytes.length) {
        int count = input.read(bytes, pos, bytes.length - pos);
        if (count < 0) break;
        pos += count;
      }

      ClassFileInfo clazz = new ClassFileInfo(bytes);
      // A file that ClassFileInfo does not match to the loaded class is not returned.
      boolean open = clazz.isCompatible(__class);

      if (open && BuiltInSelfTest.REFLECTION.isEnabled()) {
        testReflectionCompatibility(clazz, __class);
      }
      return open ? clazz : null;
    } catch (Throwable x) {
      // Any error while reading, parsing or self-testing ends in null.
      return null;
    } finally {
      // The stream is closed on every path, and a failing close is ignored so it cannot replace
      // the result.
      if (input != null) try {
        input.close();
      } catch (Throwable x) {
        // ignored
      }
    }
  }

  /**
   * Compares the parsed class file with what reflection reports; each mismatch is passed to
   * BuiltInSelfTest.REFLECTION.fail with a message naming what differed.
   */
  private static void testReflectionCompatibility(ClassFileInfo __clazz, Class __class) throws Exception {
    MemberInfo member;

    //--- Self-Test that class-info matches reflection data

    if (!__clazz.isName(__class) || !__clazz.isSuperclass(__class.getSuperclass())) {
      BuiltInSelfTest.REFLECTION.fail("class or superclass do not match");
    }
    if (!__clazz.isModifiers(__class.getModifiers())) {
      BuiltInSelfTest.REFLECTION.fail("class modifiers do not match");
    }
    if (!__clazz.hasInterfaces(__class.getInterfaces())) {
      BuiltInSelfTest.REFLECTION.fail("interfaces do not match");
    }

    //--- Self-Test fields and their modifiers

    Field[] fields = __class.getDeclaredFields();
    if (__clazz.getFieldCount() != fields.length) {
      BuiltInSelfTest.REFLECTION.fail("count of fields does not match");
    }

    // One MemberInfo is reused as the lookup key for every field, method and constructor, and is
    // reset with set before each check.
    member = new MemberInfo();
    MemberInfo list = __clazz.getFieldInfo();

    for (Field field : fields) {
      member.set(field.getName(), field.getType());

      if (!list.hasMember(member)) {
        BuiltInSelfTest.REFLECTION.fail("extra field in j.l.Class");
      }
      if (!__clazz.isFieldModifiers(member, field.getModifiers())) {
        BuiltInSelfTest.REFLECTION.fail("field access flags do not match");
      }
    }

    //--- Self-Test: methods and their modifiers

    Method[] methods = __class.getDeclaredMethods();
    Constructor<?>[] constructors = __class.getDeclaredConstructors();
    int totalMethods = methods.length + constructors.length;
    list = __clazz.getMethodInfo();
    // Reflection does not list a static initializer, so a <clinit>()V in the class file adds one
    // to the count; two methods, one constructor and a static initializer give 4.
    if (list != null && list.hasMember("<clinit>", "()V")) {
      totalMethods ++;
    }

    if (__clazz.getMethodCount() != totalMethods) {
      BuiltInSelfTest.REFLECTION.fail("count of methods does not match");
    }

    for (Method method : methods) {
      member.set(method.getName(), method.getParameterTypes(), method.getReturnType());

      if (!list.hasMember(member)) {
        BuiltInSelfTest.REFLECTION.fail("extra method in j.l.Class");
      }
      if (!__clazz.isMethodModifiers(member, method.getModifiers())) {
        BuiltInSelfTest.REFLECTION.fail("method access flags do not match");
      }
    }
    for (Constructor<?> constructor : constructors) {
      member.set(constructor.getParameterTypes());

      if (!list.hasMember(member)) {
        BuiltInSelfTest.REFLECTION.fail("extra constructor in j.l.Class");
      }
      if (!__clazz.isMethodModifiers(member, constructor.getModifiers())) {
        BuiltInSelfTest.REFLECTION.fail("constructor access flags do not match");
      }
    }
  }

  /**
   * Reads ClassLoader's bootstrapClassLoader and attachedBackend fields through the
   * PrivilegedAccessor base class.
   */
  @Inaccessible
  final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

    static ClassLoader getBootstrapClassLoader() {
      return ClassLoader.bootstrapClassLoader;
    }

    static ClassLoaderBackend getBackend(ClassLoader __loader) {
      return __loader.attachedBackend;
    }
  }
}
