package obnonex.utils;

/**
 * System properties which can be set by users.
 */
public class UserOptions {

  /**
   * Each constant is a system property key that users set, as in -Dcom.obnonex.agent.name.
   */
  public static final String AGENT_NAME = "com.obnonex.agent.name";

  @Deprecated
  public static final String JVM_NAME = "com.obnonex.jvm.name";

  @Deprecated
  public static final String AUTO_GENERATE_NAME = "com.obnonex.jvm.autoname";

  @Deprecated
  public static final String JVC_NAME = "com.obnonex.jvc.name";

  @Deprecated
  public static final String JVC_AUTONAME = "com.obnonex.jvc.autoname";

  @Deprecated
  public static final String JVC_AUTONAME_PREFIX = "com.obnonex.jvc.autoname.prefix";

}
