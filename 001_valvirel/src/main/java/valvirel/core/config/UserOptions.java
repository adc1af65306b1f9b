/*
 * Names each user-settable flag as a static final String key, with a @FlagInfo annotation beside
 * it that records the flag's value type, its default written as text and the feature group it
 * belongs to. It holds no methods and no mutable state, only these constants. Each key has a
 * string-literal initializer, so it is a compile-time constant: javac copies its text into every
 * class that uses it, and changing a key string reaches those classes only when they are
 * recompiled. The section comments group fields only for the reader; the feature element alone
 * sets each flag's group.
 */
package valvirel.core.config;

// Property keys of the user-configurable flags; @FlagInfo gives each flag's type, default value and feature.
public final class UserOptions {

    @Deprecated
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.JVM)
    public static final String JVM_NAME = "com.obnonex.jvm.name";

    /**
     * The default is the text "false". In every FlagInfo in this class, value is a String even for
     * BOOLEAN and INT flags, and nothing here checks that the text fits the declared type.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String AUTO_GENERATE_NAME = "com.obnonex.jvm.autoname";

    /*------------- old version JVC Flags, backward compatibility ------------*/
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, value = "jvc-1",
            feature = FlagFeature.JVM)
    public static final String JVC_NAME = "com.obnonex.jvc.name";
    /**
     * This key differs from AUTO_GENERATE_NAME's key only in jvc versus jvm. JVC_NAME mirrors
     * JVM_NAME in the same way, but unlike JVM_NAME it sets an explicit default.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String JVC_AUTONAME = "com.obnonex.jvc.autoname";
    /**
     * The key is JVC_AUTONAME's key with ".prefix" appended, yet the two are separate properties
     * of different types, STRING here and BOOLEAN there.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.JVM)
    public static final String JVC_AUTONAME_PREFIX = "com.obnonex.jvc.autoname.prefix";

    /**
     * An explicit empty default is given here, while JVM_NAME above leaves value out and takes
     * FlagInfo's own default, whatever that is.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "",
            feature = FlagFeature.JVM)
    public static final String AGENT_NAME = "com.obnonex.agent.name";
    /**
     * The feature is SECURITY although the neighbouring flags are JVM. The group comes from this
     * element, not from where the field sits in the class.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.SECURITY)
    public static final String APPLY_INTERNAL_PATCHES = "com.obnonex.ApplyInternalPatches";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String PRINT_STDIO_TO_HOST = "com.obnonex.print_stdio_to_host";

    /**
     * This constant is package-private, unlike every other key here, so only code in
     * valvirel.core.config can refer to it by name. Making it public widens that to all callers.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    static final String PRINT_FLAGS_FINAL = "com.obnonex.PrintFlagsFinal";
    /**
     * This flag and RUN_FINALIZERS_ON_EXIT below are separate keys with opposite defaults, true
     * here and false there, so each must be set on its own.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true",
            feature = FlagFeature.JVM)
    public static final String RUN_SHUTDOWN_HOOKS_ON_EXIT = "com.obnonex.run_shutdown_hooks_on_exit";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true",
            feature = FlagFeature.JVM)
    public static final String ALLOC_UTF16_STRINGS = "com.obnonex.AllocUTF16Strings";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String RUN_FINALIZERS_ON_EXIT = "com.obnonex.run_finalizers_on_exit";

    /**
     * This flag and the next one both default to "true" and share the JVM feature; each is read
     * under its own key.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true",
            feature = FlagFeature.JVM)
    public static final String USE_VM_SIGNATURE_ATTRIBUTES = "com.obnonex.UseVMSignatureAttributes";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true",
            feature = FlagFeature.JVM)
    public static final String USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES = "com.obnonex.UseVMTypeAnnotationsAttributes";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String VERBOSE_STACK_TRACE = "com.obnonex.VerboseStackTrace";

    /**
     * The name is phrased as a negative and the default is "true", so writing "false" is the
     * departure from the default.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true",
            feature = FlagFeature.JVM)
    public static final String NO_VERIFY = "com.obnonex.NoVerify";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String VERIFY_CLASS_FILE_VERSION = "com.obnonex.VerifyClassFileVersion";

    /**
     * USE_NSLR and NSLR_BITS are separate keys: the first is BOOLEAN with default "true", the
     * second INT with default "96".
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true",
            feature = FlagFeature.JVM)
    public static final String USE_NSLR = "com.obnonex.UseNSLR";
    @FlagInfo(type = FlagValueType.INT, value = "96",
            feature = FlagFeature.JVM)
    public static final String NSLR_BITS = "com.obnonex.NSLRBits";

    /**
     * The INT default "49150" is kept as text; the value element is split onto its own line only
     * for layout.
     */
    @FlagInfo(type = FlagValueType.INT,
            value = "49150",
            feature = FlagFeature.JVM)
    public static final String COMPACT_CONSTANT_POOL_THRESHOLD = "com.obnonex.CompactConstantPoolThreshold";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String USE_DELEGATED_ACCESSORS = "com.obnonex.UseDelegatedAccessors";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true",
            feature = FlagFeature.JVM)
    public static final String USE_SHARED_SECRETS_FOR_STACK_TRACES = "com.obnonex.UseSharedSecretsForStackTraces";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String DECODE_UNKNOWN_VM_EXCEPTIONS = "com.obnonex.DecodeUnknownVMExceptions";


    /**
     * Defaults to "false", so the behaviour it names is off unless the key is set.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String ALLOW_STRING_REFLECTION = "com.obnonex.AllowStringReflection";

    ///// JVM ENVIRONMENT
    @FlagInfo(type = FlagValueType.STRING,
            value = "j2ucrypto,j2pkcs11",
            feature = FlagFeature.JVM)
    public static final String LOAD_JRE_NATIVE_LIBRARIES = "com.obnonex.LoadJRENativeLibraries";

    /**
     * Both this default and LOAD_JRE_NATIVE_LIBRARIES's default are comma-separated names with no
     * spaces: two names there and fifteen here, with no name in both. Being STRING flags, their
     * annotations record no list structure; the whole list is one text value.
     */
    @FlagInfo(type = FlagValueType.STRING,
            value = "cmm,awt,fontmanager,management,net,nio,unpack,jaas_unix,jpeg,rmi,lcms,dcpr,zip,w2k_lsa_auth,sunmscapi",
            feature = FlagFeature.JVM)
    public static final String EMULATE_JRE_NATIVE_LIBRARIES = "com.obnonex.EmulateJRENativeLibraries";

    /**
     * After the shared prefix the key is all lower case, unlike its camel-case neighbours.
     * Constant name and key spelling are independent, so copy the key string rather than deriving
     * it from the name.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String JNI_MODE = "com.obnonex.jnimode";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String USE_ACC_IS_AUTHORIZED = "com.obnonex.UseACCIsAuthorized";

    /**
     * COMPILE_ALL_CLASSES and USE_SYSTEM_COMPILER are distinct BOOLEAN keys, and both default to
     * "false".
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String COMPILE_ALL_CLASSES = "com.obnonex.CompileAllClasses";
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false",
            feature = FlagFeature.JVM)
    public static final String USE_SYSTEM_COMPILER = "com.obnonex.UseSystemCompiler";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.JVM)
    public static final String PREFER_RETRANSFORM_CLASSES = "com.obnonex.PreferRetransformClasses";

    /**
     * Multi-line annotation layout here and below has no effect; only the element values count.
     */
    @FlagInfo(
            type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.JVM)
    public static final String USE_CLASS_FOR_NAME_INITIALIZE = "com.obnonex.UseClassForNameInitialize";

    /**
     * This is a SECURITY flag defaulting to "true" among JVM flags; its group is set by feature,
     * not by its position.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "true",
            feature = FlagFeature.SECURITY)
    public static final String VIRTUALIZE_RT_JAR_MANIFEST = "com.obnonex.VirtualizeRTJarManifest";

    /**
     * This flag and the next form a pair with opposite defaults: "false" here, "true" for the
     * next.
     */
    @FlagInfo(
            type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.JVM)
    public static final String SUPPORT_DYNATRACE = "com.obnonex.SupportDynatrace";
    @FlagInfo(
            type = FlagValueType.BOOLEAN,
            value = "true",
            feature = FlagFeature.JVM)
    public static final String HIDE_DYNATRACE_WARNINGS = "com.obnonex.HideDynatraceWarnings";

    /**
     * Defaults to "false"; it is a BOOLEAN under the JVM feature like most keys in this section.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.JVM)
    public static final String IGNORE_FATAL_JVM_BUGS = "com.obnonex.IgnoreFatalJVMBugs";

    /**
     * Of the three ACCELERATE flags, the first two default to "true" and the third,
     * ACCELERATE_PRIVILEGED_ACTIONS, to "false".
     */
    @FlagInfo(
            type = FlagValueType.BOOLEAN,
            value = "true",
            feature = FlagFeature.JVM)
    public static final String ACCELERATE_CLASS_FOR_NAME = "com.obnonex.AccelerateClassForName";

    @FlagInfo(
            type = FlagValueType.BOOLEAN,
            value = "true",
            feature = FlagFeature.JVM)
    public static final String ACCELERATE_READ_OBJECTS = "com.obnonex.AccelerateReadObjects";

    @FlagInfo(
            type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.JVM)
    public static final String ACCELERATE_PRIVILEGED_ACTIONS = "com.obnonex.AcceleratePrivilegedActions";

    /**
     * This STRING flag gives no value, so its default is whatever FlagInfo declares for value.
     */
    @FlagInfo(
            type = FlagValueType.STRING,
            feature = FlagFeature.JVM)
    public static final String STACKLESS_EXCEPTIONS = "com.obnonex.StacklessExceptions";

    @FlagInfo(
            type = FlagValueType.INT,
            value = "1000",
            feature = FlagFeature.JVM)
    public static final String ZIP_ENTRY_CACHE_THRESHOLD = "com.obnonex.ZipEntryCacheThreshold";

    /**
     * "null" is a four-character string, not a Java null; annotation element values can never be
     * null, so a reference comparison against null will not match this default.
     */
    @FlagInfo(
            type = FlagValueType.STRING,
            value = "null",
            feature = FlagFeature.JVM)
    public static final String LATEST_USER_DEFINED_LOADER_DEFAULT = "com.obnonex.LatestUserDefinedLoaderDefault";

    /**
     * Defaults to "false", like most BOOLEAN flags in this class.
     */
    @FlagInfo(
            type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.JVM)
    public static final String STRIP_STACKMAP_TABLES_FROM_JAVA6 = "com.obnonex.StripStackMapTablesFromJava6";

    ///// <LAUNCHER CONFIG> (strings only)
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_HOME = "com.obnonex.ObnonexHome";
    /**
     * Launcher STRING keys in this section, this one included, give no value and fall back to
     * FlagInfo's declared default.
     */
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.LAUNCHER)
    public static final String CONTAINER_HOME = "com.obnonex.ContainerHome";
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_AGENT = "com.obnonex.ObnonexAgent";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_PROPERTIES = "com.obnonex.ObnonexProperties";

    /**
     * The feature is MC, although the field sits under the launcher heading between LAUNCHER keys.
     */
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String SHARED_PROPERTIES = "com.obnonex.SharedProperties";

    /**
     * The type comes from each annotation, not from the section heading: SHOW_START, HIDE_START
     * and DEFINE_CLASS_SHIELD are BOOLEAN in this section.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.LAUNCHER)
    public static final String SHOW_START = "com.obnonex.ShowStart";

    /**
     * HIDE_START is a separate key from SHOW_START, not its negation; both default to "false", so
     * either can be set without the other.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.LAUNCHER)
    public static final String HIDE_START = "com.obnonex.HideStart";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.LAUNCHER)
    public static final String DEFINE_CLASS_SHIELD = "com.obnonex.DefineClassShield";

    /**
     * ALLOW_VM_AGENTS, ALLOW_VM_PROPERTIES and ABSOLUTE_PATH_PROPERTIES are all STRING with no
     * value given.
     */
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.LAUNCHER)
    public static final String ALLOW_VM_AGENTS = "com.obnonex.AllowVMAgents";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.LAUNCHER)
    public static final String ALLOW_VM_PROPERTIES = "com.obnonex.AllowVMProperties";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.LAUNCHER)
    public static final String ABSOLUTE_PATH_PROPERTIES = "com.obnonex.AbsolutePathProperties";

    ///// </LAUNCHER CONFIG> (strings only)

    //// Management console config
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_PRESENT = "com.obnonex.ControllerPresent";

    /**
     * The management-console STRING keys from here to MC_CONTROLLER_RELAY_PORT set no value,
     * except MC_CONTROLLER_SSL_CERT_VALIDATION, which is BOOLEAN with default "true".
     */
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_UNAVAILABLE_ACTION = "com.obnonex.ControllerUnavailableAction";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_HOST = "com.obnonex.ControllerHost";

    /**
     * The port is declared STRING, not INT, so FlagInfo records no numeric type for it.
     */
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_PORT = "com.obnonex.ControllerPort";

    /**
     * MC_CONTROLLER_SECURE is STRING, while the related ELASTICSEARCH_SECURE is BOOLEAN with
     * default "false"; the two are read under different types.
     */
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_SECURE = "com.obnonex.ControllerSecure";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "true",
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_SSL_CERT_VALIDATION = "com.obnonex.ControllerSSLCertificateValidation";

    /**
     * MC_CONTROLLER_KEY, MC_NODE_PASSWORD and OBNONEX_TRUST_STORE_PASSWORD are STRING keys with no
     * default given here.
     */
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_KEY = "com.obnonex.ControllerKey";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_RELAY = "com.obnonex.ControllerRelay";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_RELAY_JAVA = "com.obnonex.ControllerRelayJavaPath";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_RELAY_PORT = "com.obnonex.ControllerRelayPort";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_NODE_ID = "com.obnonex.NodeId";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String MC_NODE_PASSWORD = "com.obnonex.NodePassword";

    /**
     * Like LATEST_USER_DEFINED_LOADER_DEFAULT, the default is the literal text "null", not an
     * absent value.
     */
    @FlagInfo(type = FlagValueType.STRING,
            value = "null",
            feature = FlagFeature.MC)
    public static final String CONSOLE_LOG = "com.obnonex.ConsoleLog";

    /**
     * Defaults to "false"; MC_BATCH_EVENTS shares the MC feature with the controller keys above.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.MC)
    public static final String MC_BATCH_EVENTS = "com.obnonex.BatchEvents";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String OBNONEX_TRUST_STORE = "com.obnonex.trustStore";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String OBNONEX_TRUST_STORE_PASSWORD = "com.obnonex.trustStorePassword";

    /**
     * BUILT_IN_PROFILER has the text default "null" and the LAUNCHER feature, although it sits
     * among MC keys.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "null",
            feature = FlagFeature.LAUNCHER)
    public static final String BUILT_IN_PROFILER = "com.obnonex.BuiltInProfiler";
    /**
     * PROBE_JAVA_VM is a LAUNCHER BOOLEAN defaulting to "true".
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true",
            feature = FlagFeature.LAUNCHER)
    public static final String PROBE_JAVA_VM = "com.obnonex.ProbeJavaVM";
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.LAUNCHER)
    public static final String AGENT_ENVIRONMENT = "com.obnonex.AgentEnvironment";

    /// ELASTICSEARCH SETTINGS
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "true",
            feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_PRESENT = "com.obnonex.ElasticsearchPresent";

    /**
     * The host and port keys are both STRING with no default, so a port here is text, as with
     * MC_CONTROLLER_PORT.
     */
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_HOST = "com.obnonex.ElasticsearchHost";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_PORT = "com.obnonex.ElasticsearchPort";

    /**
     * Unlike MC_CONTROLLER_SECURE, this secure flag is BOOLEAN with the default "false".
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_SECURE = "com.obnonex.ElasticsearchSecure";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_INDEX = "com.obnonex.ElasticsearchIndex";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_KEY = "com.obnonex.ElasticsearchKey";

    ///// RULES / LOGGING CONFIG
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTIES_LOCATION = "com.obnonex.log.properties";

    /**
     * The default is the upper-case text "LOCAL"; no other mode value appears in this class.
     */
    @FlagInfo(type = FlagValueType.STRING,
            value = "LOCAL",
            feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_LOG_MODE = "com.obnonex.log.mode";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_REMOTE_HOST = "com.obnonex.log.host";

    /**
     * RULES_LOG_PATH and LOG_PROPERTIES_LOCATION are deprecated, while the other log keys in this
     * section are not.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.SECURITY)
    public static final String RULES_LOG_PATH = "com.obnonex.rules.log";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_FILE_NAME = "com.obnonex.log.file";

    /**
     * 10000000 is ten million bytes in decimal; 10 × 1024 × 1024 would be 10485760, so the default
     * is 485760 bytes below that.
     */
    @FlagInfo(type = FlagValueType.INT,
            value = "10000000",
            feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_MAX_FILE_SIZE_BYTES = "com.obnonex.log.file.maxsize";

    /**
     * "99" is an INT default under the SECURITY feature, next to the size limit above.
     */
    @FlagInfo(type = FlagValueType.INT,
            value = "99",
            feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_MAX_BACKUP_INDEX = "com.obnonex.log.file.maxindex";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_ROTATE_DAILY = "com.obnonex.log.file.rotatedaily";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.SECURITY)
    public static final String DOMAIN_NAME_HOST = "com.obnonex.log.DomainNameHost";

    /**
     * The five keys from here to UNSAFE_ERROR_ON_ILLEGAL_ACCESS share the ".unsafe." segment, the
     * SECURITY feature and the default "false".
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String UNSAFE_DISABLE_ZEROING_ON_ALLOC = "com.obnonex.unsafe.disable_zeroing_on_alloc";
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String UNSAFE_DISABLE_ZEROING_ON_FREE = "com.obnonex.unsafe.disable_zeroing_on_free";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String UNSAFE_ENABLE_ADDRESS_OBFUSCATION = "com.obnonex.unsafe.enable_address_obfuscation";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String UNSAFE_ENABLE_PROTECTED_UNSAFE = "com.obnonex.unsafe.enable_protected_unsafe";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String UNSAFE_ERROR_ON_ILLEGAL_ACCESS = "com.obnonex.unsafe.error_on_illegal_access";

    /**
     * LOCAL_RULES_FILE_PATH and RULES_DIR are separate STRING keys without defaults; neither
     * derives from the other here.
     */
    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.SECURITY)
    public static final String LOCAL_RULES_FILE_PATH = "com.obnonex.rules.local";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.SECURITY)
    public static final String RULES_DIR = "com.obnonex.rules.dir";

    /**
     * RULES_AUTORELOAD_ENABLED defaults to "false", and the interval below has INT default "5"; no
     * unit is given in this class.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String RULES_AUTORELOAD_ENABLED = "com.obnonex.rules.autoreload";

    @FlagInfo(type = FlagValueType.INT,
            value = "5",
            feature = FlagFeature.SECURITY)
    public static final String RULES_AUTORELOAD_INTERVAL = "com.obnonex.rules.autoreload.interval";

    /**
     * FAST_STRING_LEXING defaults to "true", while BUFFERLESS_LEXING below defaults to "false".
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "true",
            feature = FlagFeature.SECURITY)
    public static final String FAST_STRING_LEXING = "com.obnonex.FastStringLexing";

    @FlagInfo(type = FlagValueType.STRING,
            feature = FlagFeature.SECURITY)
    public static final String LEXER_BYTE_ENCODING = "com.obnonex.HtmlLexerByteEncoding";

    /**
     * The constant name says OVERRIDE while the key text says DisableSecurityManager; the key
     * string, not the Java name, is the property text.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String OVERRIDE_SECURITY_MANAGER = "com.obnonex.DisableSecurityManager";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String DISABLE_TAINT_METADATA = "com.obnonex.DisableTaintMetadata";

    /**
     * The default is an explicit empty string, written out rather than left to FlagInfo's own
     * default.
     */
    @FlagInfo(type = FlagValueType.STRING,
            value = "",
            feature = FlagFeature.SECURITY)
    public static final String SESSION_COOKIE_NAME = "com.obnonex.SessionCookieName";

    /**
     * The INT defaults are 50000 here and 4096 below; 4096 is 2 to the 12th.
     */
    @FlagInfo(type = FlagValueType.INT,
            value = "50000",
            feature = FlagFeature.SECURITY)
    public static final String MAX_TAINT_DATA_FLOWS = "com.obnonex.MaxTaintDataFlows";

    @FlagInfo(type = FlagValueType.INT,
            value = "4096",
            feature = FlagFeature.SECURITY)
    public static final String MAX_TAINT_BUFFER_LENGTH = "com.obnonex.MaxTaintBufferLength";

    /**
     * This is the only BOOLEAN flag in the class without an explicit value, so its default comes
     * from FlagInfo's declaration instead of a "true" or "false" written here.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN,
            feature = FlagFeature.SECURITY)
    public static final String TAINT_HASHED_STRINGS = "com.obnonex.TaintHashedStrings";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String COMPILE_INACTIVE_HOOKS = "com.obnonex.CompileInactiveHooks";

    /**
     * 16777216 is 16 × 1024 × 1024, or 2 to the 24th, the largest INT default in this class and
     * well inside Java's int range up to 2147483647.
     */
    @FlagInfo(type = FlagValueType.INT,
            value = "16777216", // 16Mb
            feature = FlagFeature.SECURITY)
    public static final String DESERIAL_MAX_READ = "com.obnonex.DeserialMaxRead";

    @FlagInfo(type = FlagValueType.BOOLEAN,
            value = "false",
            feature = FlagFeature.SECURITY)
    public static final String BUFFERLESS_LEXING = "com.obnonex.BufferlessLexing";

    /**
     * ALLOWED_SQLI_PAYLOADS and ALLOWED_DESERIAL_PRIVILEGES default to the empty string, as STRING
     * flags.
     */
    @FlagInfo(type = FlagValueType.STRING,
            value = "",
            feature = FlagFeature.SECURITY)
    public static final String ALLOWED_SQLI_PAYLOADS = "com.obnonex.AllowSQLiPayloads";

    @FlagInfo(type = FlagValueType.STRING,
            value = "",
            feature = FlagFeature.SECURITY)
    public static final String ALLOWED_DESERIAL_PRIVILEGES = "com.obnonex.AllowDeserialPrivileges";

    /**
     * MAX_EVENTS_PER_RULE and MAX_EVENTS_DELAY are INT with default "0" and the MC feature,
     * although they follow SECURITY keys.
     */
    @FlagInfo(type = FlagValueType.INT,
            value = "0",
            feature = FlagFeature.MC)
    public static final String MAX_EVENTS_PER_RULE = "com.obnonex.MaxEventsPerRule";

    @FlagInfo(type = FlagValueType.INT,
            value = "0",
            feature = FlagFeature.MC)
    public static final String MAX_EVENTS_DELAY = "com.obnonex.MaxEventsDelay";
}
