/*
 * Returns a class's class-file bytes through JavaAgentAccessor.getBytesForClass, or null when they
 * cannot be read.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class JavaAgentHooks {

  public static byte[] getBytecodeForClass(Class __class) {
    return JavaAgentAccessor.getBytesForClass(__class);
  }
}
