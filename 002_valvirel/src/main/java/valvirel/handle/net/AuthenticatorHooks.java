/*
 * Enter hooks on Authenticator.setDefault and two requestPasswordAuthentication overloads,
 * declared for the JREInfo values ORACLE_4 to ORACLE_8 on Linux, Windows and Solaris. Each hook
 * receives a Tag, the static class and the original arguments, calls DeserialHandle.checkAccess
 * with a label naming the method, and returns Action.NOP without examining the arguments.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.Authenticator;
import java.net.InetAddress;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

@Inaccessible
public final class AuthenticatorHooks {

 /**
  * The method string is a JVM descriptor; the parameters after tag and staticClass mirror its
  * argument list, here a single Authenticator.
  */
 @EnterHookFor(
      method = "java/net/Authenticator.setDefault(Ljava/net/Authenticator;)V",
      jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,JREInfo.ORACLE_7, JREInfo.ORACLE_8},
      os = {OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS}
  )
  public static Action setDefault(Tag tag, Class<?> staticClass, Authenticator authenticator) {
    DeserialHandle.checkAccess("java.net.Authenticator.setDefault()");
    return Action.NOP;
  }

  @EnterHookFor(
      method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/net/PasswordAuthentication;",
      jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,JREInfo.ORACLE_7, JREInfo.ORACLE_8},
      os = {OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS}
  )
  public static Action requestPasswordAuthentication(Tag tag, Class<?> staticClass, InetAddress addr, int port, String protocol, String prompt, String scheme) {
    DeserialHandle.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
    return Action.NOP;
  }

  /**
   * Both requestPasswordAuthentication overloads pass the same label to checkAccess, so the check
   * cannot tell which one was entered.
   */
  @EnterHookFor(
      method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/net/PasswordAuthentication;",
      jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,JREInfo.ORACLE_7, JREInfo.ORACLE_8},
      os = {OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS}
  )
  public static Action requestPasswordAuthentication(Tag tag, Class<?> staticClass, String host, InetAddress addr, int port, String protocol, String prompt, String scheme) {
    DeserialHandle.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
    return Action.NOP;
  }
}
