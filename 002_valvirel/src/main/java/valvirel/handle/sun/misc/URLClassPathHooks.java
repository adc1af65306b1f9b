/*
 * Two override enter hooks on sun.misc.URLClassPath pass the hooked method's name to
 * DeserialHandle.checkAccess and then return Action.NOP. addURL applies to Oracle JRE 4 through 8
 * and closeLoaders to Oracle JRE 7 and 8, both on Linux, Windows and Solaris.
 */
package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import java.net.URL;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

import sun.misc.URLClassPath;

@Inaccessible
public final class URLClassPathHooks {
  
  @EnterHookFor(override = true,
                method = "sun/misc/URLClassPath.addURL(Ljava/net/URL;)V",
                jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS }
  )
  public static Action addURL(Tag thiz, URLClassPath ucp, URL url) {
    // The ucp and url arguments are not examined; only the method label is passed on.
    DeserialHandle.checkAccess("sun.misc.URLClassPath.addURL()");
    return Action.NOP;
  }

  @EnterHookFor(override = true,
                method = "sun/misc/URLClassPath.closeLoaders()Ljava/util/List;",
                jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS }
  )
  public static Action closeLoaders(Tag thiz, URLClassPath ucp) {
    DeserialHandle.checkAccess("sun.misc.URLClassPath.closeLoaders()");
    return Action.NOP;
  }

}
