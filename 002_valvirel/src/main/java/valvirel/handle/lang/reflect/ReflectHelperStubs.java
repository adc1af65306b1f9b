/*
 * Empty checkAccess with no behaviour of its own. The InvokeHookFor entries in ReflectHelperHooks
 * and ReflectHelperHooksJava7Plus name it as the call they replace, per runtime version.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@Inaccessible
@KeepClass
public class ReflectHelperStubs {

  @KeepClassMember
  public static void checkAccess(AccessibleObject receiver,
      Class caller,
      Class memberClass,
      Object object,
      int modifiers) throws IllegalAccessException {
  }
}
