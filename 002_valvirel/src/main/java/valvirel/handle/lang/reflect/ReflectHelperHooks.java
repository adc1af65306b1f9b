/*
 * On Java 4 to 6 runtimes, calls to ReflectHelperStubs.checkAccess are redirected to
 * sun.reflect.Reflection.ensureMemberAccess. That method throws IllegalAccessException when the
 * caller may not reach the member.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;

import sun.reflect.Reflection;

@Inaccessible
public class ReflectHelperHooks {

  @InvokeHookFor(
      method = "valvirel/handle/lang/reflect/ReflectHelperStubs.checkAccess(Ljava/lang/reflect/AccessibleObject;" +
          "Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Object;I)V",
      jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6}
  )
  public static void checkAccessJava6MinusField(AccessibleObject receiver,
      Class caller,
      Class memberClass,
      Object object,
      int modifiers) throws IllegalAccessException {
    // The receiver is dropped, because ensureMemberAccess takes only the caller, member class,
    // target and modifiers.
    Reflection.ensureMemberAccess(caller, memberClass, object, modifiers);
  }
}
