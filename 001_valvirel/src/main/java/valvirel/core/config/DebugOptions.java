package valvirel.core.config;

/**
 * Internal options. To be used only by developers during debugging sessions.
 */
public final class DebugOptions {

    /**
     * Each public static final String field with a FlagInfo annotation declares one flag. The
     * string is the system property name, and the annotation gives its type, default and feature.
     * A com.obnonex. property not declared here or in UserOptions is reported as unrecognized by
     * Flag.checkFlags.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String ADVANCED_DEBUG_OPTIONS_FLAG = "com.obnonex.UnlockAdvancedDebugOptions";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String BUILT_IN_SELF_TEST = "com.obnonex.BuiltInSelfTest";
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String TRACE_EXCEPTIONS = "com.obnonex.TraceExceptions";
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String BUILT_IN_PROFILER = "com.obnonex.BuiltInProfiler";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String RUN_SELF_TESTS = "com.obnonex.RunSelfTests";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String VERIFY_METHOD_INSN = "com.obnonex.VerifyMethodInsn";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String VERIFY_CALLER_CLASS = "com.obnonex.VerifyCallerClass";
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String TRACE_MEMORY_TAINTING = "com.obnonex.TraceMemoryTainting";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String TRACE_JNI = "com.obnonex.TraceJNI";
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String TRACE_STDIO = "com.obnonex.TraceSTDIO";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String TRACE_REFLECTION = "com.obnonex.TraceReflection";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String SHOW_ARMR_ERRORS = "com.obnonex.ShowARMRErrors";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String SHOW_ARMR_COMPILATION = "com.obnonex.ShowARMRCompilation";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String SHOW_ARMR_CODE_EXEC = "com.obnonex.ShowARMRCodeExec";
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String MOCK_BCL_PATH = "com.obnonex.MockBCLPath";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "", feature = FlagFeature.SELF_TEST)
    public static final String ELIDE_TRAVERSAL = "com.obnonex.ElideTraversal";

    //pass disabled modules (comma separated list)
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String DISABLE_MODULES = "com.obnonex.DisableModules";

    //pass disabled output verifiers (comma separated list)
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String DISABLE_OUTPUT_VERIFIERS = "com.obnonex.DisableHttpOutputVerifiers";

    //Choose whether to disable lexing of bytes
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_BYTE_LEXING = "com.obnonex.DisableByteLexing";

    //Choose whether to disable lexing of non-ASCII content
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_NON_ASCII_LEXING = "com.obnonex.DisableNonAsciiLexing";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LOGFILE_NON_ASCII_LEXING = "com.obnonex.LogFileNonAsciiLexing";

    /**
     * A default of "null" means no default. Flag.getDefaultObnonexFlagValue returns null for it,
     * so the value stays null unless the property is set.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.JVM)
    public static final String SKIP_CLASS_RECOMPILATION = "com.obnonex.SkipClassRecompilation";

    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG = "com.obnonex.debug.log";

    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG_CATEGORY = "com.obnonex.debug.log_category";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_RUN_AND_EXIT = "com.obnonex.debug.unittest";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_CLASSPATH = "com.obnonex.debug.unittest.classpath";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_REPORT_DIRECTORY = "com.obnonex.debug.unittest.reportdir";

    @FlagInfo(type = FlagValueType.STRING, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_VERBOSE = "com.obnonex.debug.unittest.verbose";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_TESTCASES_TO_RUN = "com.obnonex.debug.unittest.testcase";

    /**
     * Flag.getInteger falls back to this default of 1 only when the property is unset.
     * Integer.decode also accepts hex such as "0x10".
     */
    @FlagInfo(type = FlagValueType.INT, value = "1", feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_NUMBER_OF_RUNS = "com.obnonex.debug.unittest.runs";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.LAUNCHER)
    public static final String FORK_JAVA_WITH_PLUGIN = "com.obnonex.ForkJavaWithPlugin";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_AGENT_PATH = "com.obnonex.ObnonexAgentPath";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String LAUNCHER_PACK_PATH = "com.obnonex.LauncherPackPath";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String DEBUG_MC = "com.obnonex.debug.mc";

    /**
     * This name lacks the com.obnonex. prefix, so Flag.getValue reads it straight from system
     * properties without applying this default, and checkFlags never reports it.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String UNSAFE_DEBUG = "sun.misc.Unsafe.debug";

    /**
     * Set only by setHostUnitTestsRunAndExitMode; no code here resets them.
     */
    private static boolean isHostUnitTestsRunAndExit = false;
    private static boolean areAdvancedDebugOptionsEnabled = false;

    /**
     * Enters run-and-exit mode and reads the unlock flag at this moment. A later change to that
     * property is not seen until this is called again.
     */
    public static void setHostUnitTestsRunAndExitMode() {
        isHostUnitTestsRunAndExit = true;
        areAdvancedDebugOptionsEnabled = Flag.getBoolean(ADVANCED_DEBUG_OPTIONS_FLAG);
    }

    /**
     * Both conditions are required: calling the setter without
     * com.obnonex.UnlockAdvancedDebugOptions=true still leaves this false.
     */
    public static boolean isHostUnitTestsRunAndExitMode() {
        return isHostUnitTestsRunAndExit && areAdvancedDebugOptionsEnabled;
    }

}
