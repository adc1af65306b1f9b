/*
 * An enter hook on sun.misc.ClassLoaderUtil.releaseLoader, limited to the listed Oracle JRE
 * releases and operating systems, passes a label naming that method to DeserialHandle.checkAccess
 * and then returns Action.NOP.
 */
package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import java.net.URLClassLoader;
import java.util.List;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

@Inaccessible
public final class ClassLoaderUtilHooks {

  @EnterHookFor(
      method = "sun/misc/ClassLoaderUtil.releaseLoader(Ljava/net/URLClassLoader;Ljava/util/List;)Ljava/util/List;",
      jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
      os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS}
  )
  public static Action releaseLoader(Tag thiz, Class clazz, URLClassLoader loader, List list) {
    // The label is the dotted method name followed by empty parentheses, the same form the other
    // checkAccess calls in this package use.
    DeserialHandle.checkAccess("sun.misc.ClassLoaderUtil.releaseLoader()");
    return Action.NOP;
  }

}
