/*
 * Method hooks for DatagramPacket.init and DatagramPacket.setup, both marked override = false and
 * declared for the same Oracle JRE and OS lists as the Authenticator hooks.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

@Inaccessible
public final class DatagramPacketHandle {

  /**
   * The ()V descriptor means the hooked method takes no arguments and returns void, which this
   * void hook mirrors with only tag and staticClass; its body does no work.
   */
  @MethodHookFor(override = false,
      method = "java/net/DatagramPacket.init()V",
      jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
      os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
  )
  public static void init(Tag target, Class<?> staticClass) {
    // no issues!
  }

  @MethodHookFor(override = false,
      method = "java/net/DatagramPacket.setup()V",
      jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
      os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
  )
  public static void setup(Tag target, Class<?> staticClass) {
    // no issues!
  }

}
