/*
 * For Java 7 and 8 runtimes, calls to ReflectHelperStubs.checkAccess are redirected to
 * AccessibleObject.checkAccess on the receiver itself. That call goes through a PrivilegedAccessor
 * subclass, which calls the method directly. An IllegalAccessException from the check propagates
 * to the caller unchanged.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;

@Inaccessible
public class ReflectHelperHooksJava7Plus {

  @InvokeHookFor(
      method = "valvirel/handle/lang/reflect/ReflectHelperStubs.checkAccess(Ljava/lang/reflect/AccessibleObject;" +
          "Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Object;I)V",
      jre = {JREInfo.ANY_7, JREInfo.ANY_8}
  )
  public static void checkAccessJava7Plus(AccessibleObject receiver,
      Class caller,
      Class memberClass,
      Object object,
      int modifiers) throws IllegalAccessException {
    // Unlike the Java 6 hook, this one passes the receiver on, because the check is an instance
    // method of it.
    PrivilegedAccessor.checkAccess(receiver, caller, memberClass, object, modifiers);
  }

  @Inaccessible
  public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
    public static void checkAccess(AccessibleObject receiver, Class caller, Class memberClass, Object object,
        int modifiers) throws IllegalAccessException {
      receiver.checkAccess(caller, memberClass, object, modifiers);
    }
  }
}
