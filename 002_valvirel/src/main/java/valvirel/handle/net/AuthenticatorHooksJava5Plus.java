/*
 * Adds an enter hook for the requestPasswordAuthentication overload that also takes a URL and an
 * Authenticator.RequestorType, with the same JRE and OS lists and the same checkAccess label as
 * the other overloads.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.URL;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

@Inaccessible
public final class AuthenticatorHooksJava5Plus {

  /**
   * Descriptor arguments map in order onto host, addr, port, protocol, prompt, scheme, url and rt;
   * the hook ignores them and returns Action.NOP after the check.
   */
  @EnterHookFor(
      method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;Ljava/net/Authenticator$RequestorType;)Ljava/net/PasswordAuthentication;",
      jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,JREInfo.ORACLE_7, JREInfo.ORACLE_8},
      os = {OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS}
  )
  public static Action requestPasswordAuthentication(Tag tag, Class<?> staticClass, String host, InetAddress addr, int port, String protocol, String prompt, String scheme, URL url, Authenticator.RequestorType rt) {
    DeserialHandle.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
    return Action.NOP;
  }
}
