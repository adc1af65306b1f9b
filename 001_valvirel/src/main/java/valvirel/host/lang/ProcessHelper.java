package valvirel.host.lang;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringUtils;
import valvirel.host.io.FileBackend;

/**
 * Rewrites child process launches: points a guest java command at the host java home, and adds or
 * strips agent options in the child's JAVA_TOOL_OPTIONS.
 */
@Inaccessible
@KeepClass
class ProcessHelper {
  private final static LogCategory LOG_CATEGORY = LogCategory.PROCESS_HELPER;

  private final static String OBNONEX_JAR = "obnonex.jar";
  private final static String AGENT_LIB_OPTION = "-agentlib:obnonex";
  private final static String AGENT_PATH_OPTION = "-agentpath:";
  private final static String JAVA_AGENT_OPTION = "-javaagent:";

  private static final String JAVA_TOOL_OPTIONS = "JAVA_TOOL_OPTIONS";
  private static final String JAVA_TOOL_OPTIONS_EQUALS = JAVA_TOOL_OPTIONS + "=";

  private static final String SLASH_JAVA_EXE_NAME_COMMON = File.separator + "java";
  private static final String SLASH_JAVA_EXE_NAME_WINDOWS_ONLY = SLASH_JAVA_EXE_NAME_COMMON + ".exe";
  private static String AGENT_LIB_FILE_NAME;

  private final static String AGENT_OPTIONS;

  private final static String OBNONEX_OPTION_START_SHORT = "-Dwaratek:";
  private final static String OBNONEX_OPTION_START_LONG = "-Dcom.obnonex.";

  /**
   * When set, this path becomes the replacement java home, and children sent to host java get no
   * added agent options.
   */
  private final static String LAUNCHER_PACK_PATH = Flag.getValue("com.obnonex.LauncherPackPath");

  private static String REPLACEMENT_JAVA_HOME;

  static {
    if (LAUNCHER_PACK_PATH != null) {
      REPLACEMENT_JAVA_HOME = LAUNCHER_PACK_PATH;
    } else {
      // The host java.home may end in a jre directory; getJavaHome trims it so executables under
      // the parent bin directory match.
      REPLACEMENT_JAVA_HOME = getJavaHome(SystemBackend.getHostProperty("java.home"));
    }

    if (FileBackend.isUnixFileSystem()) {
      AGENT_LIB_FILE_NAME = "libwaratek.so";
    } else {
      AGENT_LIB_FILE_NAME = "obnonex.dll";
    }

    // Computed once here, so flag values changed after class initialization never reach the
    // options handed to children.
    AGENT_OPTIONS = getAgentOptionsString();
  }

  /**
   * Snapshot taken at class initialization. Both arrays below hold the same entries in the same
   * order, as "name=value" strings and as name/value pairs.
   */
  private final static Map<String, String> ENVIRONMENT_MAP = System.getenv();
  private final static String[] ENVIRONMENT_1D_ARRAY = new String[ENVIRONMENT_MAP.size()];
  private final static String[][] ENVIRONMENT_2D_ARRAY = new String[ENVIRONMENT_MAP.size()][2];
  private static FieldAccess HANDLE_FIELD_WINDOWS_JAVA8MINUS;
  private static FieldAccess PID_FIELD_UNIX_JAVA8MINUS;
  private static MethodAccess PID_METHOD_JAVA9PLUS;

  static {
    int index = 0;
    for (Map.Entry<String, String> entry : ENVIRONMENT_MAP.entrySet()) {
      ENVIRONMENT_1D_ARRAY[index] = entry.getKey() + "=" + entry.getValue();
      ENVIRONMENT_2D_ARRAY[index][0] = entry.getKey();
      ENVIRONMENT_2D_ARRAY[index][1] = entry.getValue();
      ++index;
    }

    // Exactly one accessor is assigned, chosen by host JRE version and file system; the other two
    // stay null.
    if (JREInfo.getHostInfo().isJava8Minus()) {
      if (FileBackend.isUnixFileSystem()) {
        PID_FIELD_UNIX_JAVA8MINUS = new FieldAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/UNIXProcess.pid");
      }
      else {
        HANDLE_FIELD_WINDOWS_JAVA8MINUS = new FieldAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/ProcessImpl.handle");
      }
    }
    else {
      PID_METHOD_JAVA9PLUS = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/ProcessImpl.pid()J");
    }
  }

  @KeepClassMember
  private native static int getWindowsPIDFromHandle(long handle);

  static long getPID(Process process) {
    if (PID_FIELD_UNIX_JAVA8MINUS != null) {
      return PID_FIELD_UNIX_JAVA8MINUS.getInt(process);
    }
    if (HANDLE_FIELD_WINDOWS_JAVA8MINUS != null) {
      return getWindowsPIDFromHandle(HANDLE_FIELD_WINDOWS_JAVA8MINUS.getLong(process));
    }
    if (PID_METHOD_JAVA9PLUS != null) {
      return PID_METHOD_JAVA9PLUS.invokeLong(process);
    }
    // Reached only if no accessor was assigned; -1 means the pid is unknown.
    return -1L;
  }

  /**
   * Returns the cached array itself, not a copy; setJavaToolOptions copies from it, so callers
   * must not write into it.
   */
  @KeepClassMember
  static String[] getSystemEnvironment1D() {
    return ENVIRONMENT_1D_ARRAY;
  }

  /**
   * Either agentpath or agentlib is always included, so the result is never empty. Spaces are
   * placed so there is no leading or trailing blank: with only the agent path flag set to
   * "/x/a.so" the result is "-agentpath:/x/a.so".
   */
  private static String getAgentOptionsString() {
    StringBuilder javaToolOptionsCommand = new StringBuilder();

    if (Flag.getValue("com.obnonex.ObnonexAgent") != null) {
      javaToolOptionsCommand.append(JAVA_AGENT_OPTION).append(Flag.getValue("com.obnonex.ObnonexAgent"));
      javaToolOptionsCommand.append(" ");
    }

    if (Flag.getValue("com.obnonex.ContainerHome") != null) {
      javaToolOptionsCommand.append("-D").append("com.obnonex.ContainerHome").append("=").append(Flag.getValue("com.obnonex.ContainerHome"));
      javaToolOptionsCommand.append(" ");
    }

    if (Flag.getValue("com.obnonex.ObnonexAgentPath") != null) {
      javaToolOptionsCommand.append(AGENT_PATH_OPTION).append(Flag.getValue("com.obnonex.ObnonexAgentPath"));
    } else {
      javaToolOptionsCommand.append(AGENT_LIB_OPTION);
    }

    if (Flag.getValue("com.obnonex.ObnonexProperties") != null) {
      javaToolOptionsCommand.append(" ");
      javaToolOptionsCommand.append("-D").append("com.obnonex.ObnonexProperties").append("=").append(Flag.getValue("com.obnonex.ObnonexProperties"));
    }

    if (Flag.getValue("com.obnonex.ForkJavaWithPlugin") != null) {
      javaToolOptionsCommand.append(" ");
      javaToolOptionsCommand.append("-D").append("com.obnonex.ForkJavaWithPlugin").append("=").append(Flag.getValue("com.obnonex.ForkJavaWithPlugin"));
    }

    return javaToolOptionsCommand.toString();
  }

  /**
   * Strips a trailing jre directory: "/opt/jdk/jre" becomes "/opt/jdk"; any other path is returned
   * as is.
   */
  private static String getJavaHome(String aJavaHomeStr) {
    if (aJavaHomeStr.endsWith(File.separator + "jre")) {
      return aJavaHomeStr.substring(0, aJavaHomeStr.lastIndexOf(File.separator));
    }
    return aJavaHomeStr;
  }

  /**
   * Update commandarray for guest java to run host java.
   *
   * @param aCmdArray command array, modified in place
   * @param aJavaHome guest java home
   * @return true if changed cmdline to run host java (or it already runs host java)
   * @throws IOException
   */
  private static boolean replaceGuestJavaWithHostJava(final String[] aCmdArray, final String aJavaHome) throws IOException {
    // A null array yields false.
    if (aCmdArray != null) {
      String javahome = getJavaHome(aJavaHome);
      for (int i = 0; i < aCmdArray.length; i++) {
        // Elements are split on whitespace, so a whole command line held in one element is also
        // scanned. Rejoining with single spaces collapses whitespace runs in the changed element.
        String words[] = aCmdArray[i].split("\\s+");
        for (int j = 0; j < words.length; j++) {
          // On Windows both "java" and "java.exe" suffixes count; on Unix only "java".
          if ((words[j] != null)
            && (words[j].endsWith(SLASH_JAVA_EXE_NAME_COMMON)
            || ((!FileBackend.isUnixFileSystem()) && (words[j].endsWith(SLASH_JAVA_EXE_NAME_WINDOWS_ONLY))))) {
            // With guest home "/g/jdk", "/g/jdk/bin/java" becomes the replacement home followed by
            // "/bin/java". The first java executable under either home decides the result; one
            // under neither home is skipped.
            if (words[j].startsWith(javahome)) {
              words[j] = words[j].replace(javahome, REPLACEMENT_JAVA_HOME);
              aCmdArray[i] = StringUtils.join(words, " ");
              VMLog.info(LOG_CATEGORY, "guest java present - modified cmdarray=" + Arrays.toString(aCmdArray));
              return true;
            } else if (words[j].startsWith(REPLACEMENT_JAVA_HOME)) {
              VMLog.info(LOG_CATEGORY, "host java present - unmodified cmdarray=" + Arrays.toString(aCmdArray));
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Add/remove agent options to JAVA_TOOL_OPTIONS of the given environment, adding the variable if not present.
   *
   * @param envp array of environment variable settings (name=value), or null for the system environment
   * @param removeAgent true to remove agent options, false to add them
   * @return new env with modified JAVA_TOOL_OPTIONS, the passed-in env if unchanged, or null if no env was passed in
   * and nothing changed
   */
  private static String[] setJavaToolOptions(String[] envp, boolean removeAgent) {
    boolean useDefaultEnv = false;
    String jto = ""; // current JAVA_TOOL_OPTIONS def in envp, or ""
    int operate; // option operation to add to or filter out of this array, or index will be added at
    // With a null envp the child inherits the process environment, so null is returned whenever
    // nothing changes. Once something changes, the whole cached environment must be copied,
    // because a non-null array replaces the child's entire environment.
    if (envp == null) { // apply default env for full array
      useDefaultEnv = true;
      envp = ENVIRONMENT_1D_ARRAY;
    }
    // operate stays at envp.length when JAVA_TOOL_OPTIONS is absent, which is also the index to
    // append at. Only the first matching entry is used.
    operate = envp.length;
    for (int i = 0; i < envp.length; i++) {
      if (envp[i].startsWith(JAVA_TOOL_OPTIONS_EQUALS)) {
        operate = i;
        // current value
        jto = envp[operate].substring(JAVA_TOOL_OPTIONS_EQUALS.length());
        // Options count as including the agent only with both a javaagent entry and an agentlib or
        // agentpath entry. A partial set counts as absent: removal leaves it in place, and adding
        // appends a full set after it.
        if (optionsIncludeAgent(jto)) {
          if (!removeAgent) {
            if (useDefaultEnv) {
              return null;
            } else {
              return envp;
            }
          }
        } else if (removeAgent == true) {
          if (useDefaultEnv) {
            return null;
          } else {
            return envp;
          }
        }
        break;
      }
    }
    // test for need to do ops to env
    String[] rc = null; // temp referent
    // The caller's array is never written; every change goes into a fresh copy.
    if (operate == envp.length && removeAgent) {
      if (useDefaultEnv) // nothing to remove
      {
        return null;
      } else {
        return envp; // caller's array unchanged
      }
    } else if (removeAgent) { // has agent options, filter out existing agent settings
      String noaopt = getNonAgentOptionsString(jto);
      // If nothing is left after filtering, the whole entry is dropped: with 5 entries and operate
      // 2, entries 0-1 and 3-4 go into a 4-entry array.
      if (noaopt.isEmpty()) {
        rc = new String[envp.length - 1];
        System.arraycopy(envp, 0, rc, 0, operate);
        // When the entry was last, there is nothing after it to shift.
        if (operate < envp.length - 1) {
          System.arraycopy(envp, operate + 1, rc, operate, rc.length - operate);
        }
        VMLog.info(LOG_CATEGORY, "removed " + "JAVA_TOOL_OPTIONS" + "from child environment");
      } else {
        rc = new String[envp.length];
        System.arraycopy(envp, 0, rc, 0, envp.length);
        rc[operate] = JAVA_TOOL_OPTIONS_EQUALS + noaopt;
        VMLog.info(LOG_CATEGORY, "modified " + rc[operate]);
      }
    } else {
      int len = envp.length;
      String operation = "modified";
      if (operate == envp.length) { // extend, requires copying to new array
        len++;
        operation = "added";
      }
      rc = new String[len];
      System.arraycopy(envp, 0, rc, 0, envp.length);
      // Existing options stay ahead of the agent options: "-Xmx1g" becomes "-Xmx1g " followed by
      // AGENT_OPTIONS.
      rc[operate] = JAVA_TOOL_OPTIONS_EQUALS + ((jto.isEmpty()) ? jto : jto + " ") + AGENT_OPTIONS;
      VMLog.info(LOG_CATEGORY, operation + " " + rc[operate]);
    }
    return rc;
  }

  /**
   * Add/remove agent options to JAVA_TOOL_OPTIONS of the given environment, adding the variable if not present.
   *
   * @param envp 2D array of environment variable settings, name and value, or null for the system environment
   * @param removeAgent true to remove agent options, false to add them
   * @return new env with modified JAVA_TOOL_OPTIONS, the passed-in env if unchanged, or null if no env was passed in
   * and nothing changed
   */
  private static String[][] setJavaToolOptions(String[][] envp, boolean removeAgent) {
    boolean useDefaultEnv = false;
    String jto = ""; // current JAVA_TOOL_OPTIONS def in envp, or ""
    int operate; // option operation to add to or filter out of this array, or index will be added at
    if (envp == null) { // apply default env for full array
      useDefaultEnv = true;
      envp = ENVIRONMENT_2D_ARRAY;
    }
    // Same rules as the "name=value" variant, but rows are name/value pairs and values carry no
    // "name=" prefix.
    operate = envp.length;
    for (int i = 0; i < envp.length; i++) {
      if (envp[i][0].equals(JAVA_TOOL_OPTIONS)) {
        operate = i;
        // current value
        jto = envp[operate][1];
        if (optionsIncludeAgent(jto)) {
          if (!removeAgent) {
            if (useDefaultEnv) {
              return null;
            } else {
              return envp;
            }
          }
        } else if (removeAgent == true) {
          if (useDefaultEnv) {
            return null;
          } else {
            return envp;
          }
        }
        break;
      }
    }
    // test for need to do ops to env
    String[][] rc = null; // temp referent
    if (operate == envp.length && removeAgent) {
      if (useDefaultEnv) // nothing to remove
      {
        return null;
      } else {
        return envp; // caller's array unchanged
      }
    } else if (removeAgent) { // has agent options, filter out existing agent settings
      String noaopt = getNonAgentOptionsString(jto);
      if (noaopt.isEmpty()) {
        rc = new String[envp.length - 1][2];
        for (int i = 0; i < operate; i++)
          for (int j = 0; j < envp[i].length; j++)
            rc[i][j] = envp[i][j];
        // Rows after the removed one shift down by one.
        for (int i = operate; i < envp.length - 1; i++) {
          for (int j = 0; j < envp[i].length; j++)
            rc[i][j] = envp[i + 1][j];
        }
        VMLog.info(LOG_CATEGORY, "removed " + "JAVA_TOOL_OPTIONS" + "from child environment");
      } else {
        rc = new String[envp.length][2];
        copy2DEnvArray(envp, rc);
        rc[operate][1] = noaopt;
        VMLog.info(LOG_CATEGORY, "modified JAVA_TOOL_OPTIONS=" + rc[operate][1]);
      }
    } else {
      int len = envp.length;
      String operation = "modified";
      if (operate == envp.length) { // extend, requires copying to new array
        len++;
        operation = "added";
      }
      rc = new String[len][2];
      copy2DEnvArray(envp, rc);
      rc[operate][0] = JAVA_TOOL_OPTIONS;
      rc[operate][1] = ((jto.isEmpty()) ? jto : jto + " ") + AGENT_OPTIONS;
      VMLog.info(LOG_CATEGORY, operation + " " + JAVA_TOOL_OPTIONS_EQUALS + rc[operate][1]);
    }
    return rc;
  }

  private static void copy2DEnvArray(String[][] src, String[][] dest) {
    for (int i = 0; i < src.length; i++) {
      for (int j = 0; j < src[i].length; j++)
        dest[i][j] = src[i][j];
    }
  }

  private static boolean optionsIncludeAgent(String options) {
    boolean hasAgentPath = false;
    boolean hasAgentLib = false;
    boolean hasJavaAgent = false;
    String[] words = options.split("\\s+");
    for (String word : words) {
      if (word.equals(AGENT_LIB_OPTION))
        hasAgentLib = true;
      else if (word.startsWith(AGENT_PATH_OPTION) && word.endsWith(AGENT_LIB_FILE_NAME))
        hasAgentPath = true;
      else if (word.startsWith(JAVA_AGENT_OPTION) && word.endsWith(OBNONEX_JAR))
        hasJavaAgent = true;
    }
    return (hasAgentPath || hasAgentLib) && hasJavaAgent ? true : false;
  }

  /**
   * Filters agent and obnonex options out of an options string.
   *
   * @param options opts string to filter for non-agent args
   * @return opts with agent options removed, or ""
   */
  private static String getNonAgentOptionsString(String options) {
    // Values containing spaces are split too; each word is tested on its own.
    String[] words = options.split("\\s+");
    StringBuilder sb = new StringBuilder();
    for (String word : words) {
      // Besides the three agent forms, this drops every system property starting with either
      // prefix, which covers the properties getAgentOptionsString adds.
      if (!word.equals(AGENT_LIB_OPTION) && !(word.startsWith(OBNONEX_OPTION_START_SHORT))
        && !(word.startsWith(OBNONEX_OPTION_START_LONG)) && !(word.startsWith(AGENT_PATH_OPTION) && word.endsWith(AGENT_LIB_FILE_NAME))
        && !(word.startsWith(JAVA_AGENT_OPTION) && word.endsWith(OBNONEX_JAR))) {
        sb.append(word).append(" ");
      }
    }
    // Words are rejoined with single spaces; the result is "" when nothing survives.
    return sb.toString().trim();
  }

  /**
   * Redirects a guest java command in the command array to host java.
   *
   * @param aCmdArray command array, modified in place
   * @param aJavaHome guest java home
   * @return true if the command array runs host java after the call
   */
  static boolean updateChildProcessCommandLine(String[] aCmdArray, final String aJavaHome) throws IOException {
    return replaceGuestJavaWithHostJava(aCmdArray, aJavaHome);
  }

  /**
   * Possibly create modified child environment to guest, host, or minimal-agentless environment.
   *
   * @param envp array of environment variable settings (name=value)
   * @param toHost true if to host command determined
   * @return envp array of strings in format name=value, with updates as discussed
   */
  static String[] createNewChildProcessEnv(String[] envp, boolean toHost) {
    // A child redirected to host java gets agent options unless a launcher pack path is set; any
    // other child has them removed. Returns null when envp was null and nothing changed.
    if (toHost) {
      if (LAUNCHER_PACK_PATH == null) {
        envp = setJavaToolOptions(envp, false);
      }
    } else { // strip agent options
      envp = setJavaToolOptions(envp, true);
    }
    return envp;
  }

  /**
   * Possibly create modified child environment to guest, host, or minimal-agentless environment.
   *
   * @param envp 2D array of environment variable settings, name and value
   * @param toHost true if to host command determined
   * @return updated 2D envp array of strings name and value with updates, as discussed
   */
  static String[][] createNewChildProcessEnv(String[][] envp, boolean toHost) {
    if (toHost) {
      if (LAUNCHER_PACK_PATH == null) {
        envp = setJavaToolOptions(envp, false);
      }
    } else { // strip agent options
      envp = setJavaToolOptions(envp, true);
    }
    return envp;
  }

}
