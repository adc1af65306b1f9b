/*
 * Boots the instrumentation agent and answers environment queries for it. The static start method
 * runs at most once: it validates flags and the host JVM, sets up trampolines, class loader
 * support and the Java compiler, and installs an AgentRecompiler. It then installs a secure or
 * patch subclass chosen by flag, loads the dependency packages, builds the application firewall
 * and its rules, and finally starts the recompiler with that environment. The static fields
 * started, starting and jaf carry this state to instance methods such as isBooted and getJaf.
 * Concrete subclasses supply the class, field and method consumers.
 */
package valvirel.core.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Map;

import valvirel.core.access.Access;
import valvirel.core.access.BodyContentAccess;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.CallableStatementAccess;
import valvirel.core.access.ClobAccess;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.ConnectionAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.DataSourceAccess;
import valvirel.core.access.DatabaseMetaDataAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.FormatterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.JspWriterAccess;
import valvirel.core.access.LocaleAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.NClobAccess;
import valvirel.core.access.PreparedStatementAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.access.ResultSetAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SQLXMLAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.StatementAccess;
import valvirel.core.access.WriterAccess;
import valvirel.core.agent.patch.PatchAgentEnvironment;
import valvirel.core.agent.secure.SecureAgentEnvironment;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.armr.patch.PatchRuleConsumer;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.JVMBugs;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.ProGuardNames;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RulesUpdaterService;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.Java8Access;
import valvirel.core.utils.Java9Access;
import valvirel.core.utils.PathNormalizer;
import valvirel.core.utils.UnsafeUtils;

/**
 * An environment providing integration with the Java Instrumentation API.
 */
public abstract class AgentEnvironment extends Environment {

    /**
     * Set only as the last step of start, so isBooted reports false for the whole of startup and
     * after any start that did not complete.
     */
    private static boolean started = false;
    /**
     * Set on entry to start before any check runs, so every later call returns at once, even when
     * the first attempt threw or halted partway.
     */
    private static boolean starting = false;

    /**
     * Accepts both binary names ("valvirel.x.Y") and internal names ("valvirel/x/Y").
     */
    @Override
    public boolean isObnonexClass(ClassLoader cl, String name) {
        // Any class whose loader is the agent loader or a ValvirelClassLoader counts regardless of
        // its name. The name test below only decides for other loaders.
        if (isObnonexLoader(cl)) {
            return true;
        }

        if (name != null) {
            // Example: "renlera/a/B" matches "renlera" followed by '/', and "valvirel.core.X"
            // matches "valvirel" followed by '.'. A null name skips the loop and yields false.
            for (String packageName : OBNONEX_PACKAGES) {
                if (name.startsWith(packageName)) {
                    // The prefix must be followed by a separator, so "valvirelX.Y" and a bare
                    // "valvirel" do not match.
                    if (name.length() > packageName.length()) {
                        char c = name.charAt(packageName.length());
                        if (c == '.' || c == '/') {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Bare package prefixes with no trailing separator; isObnonexClass performs the separator
     * check itself.
     */
    private static final String[] OBNONEX_PACKAGES = {
            "obnonex",
            "valvirel",
            "renlera",
    };

    private final Instrumentation inst;
    private final ClassLoader agentLoader;
    /**
     * Filled lazily by initBootstrapPath on the first getBootstrapURLs call and reused afterwards.
     */
    private URL[] bootstrapPath;

    /**
     * Static and null until start creates it, so getJaf returns null before startup reaches that
     * step.
     */
    private static JavaApplicationFirewall jaf;

    protected AgentEnvironment(Instrumentation inst) {
        this.inst = inst;
        // The loader of the concrete subclass; isObnonexLoader treats every class it defines as an
        // agent class.
        agentLoader = getClass().getClassLoader();
    }

    @Override
    protected void init() throws Exception {
        super.init();
        installAccessImpls();
    }

    /**
     * Installs one fresh instance of each Access type into its own slot. At the end of start,
     * Access.checkAllInstalled runs as the last step before started is set.
     */
    private void installAccessImpls() {
        InetAddressAccess.install(new InetAddressAccess());
        DatabaseMetaDataAccess.install(new DatabaseMetaDataAccess());
        ResultSetAccess.install(new ResultSetAccess());
        SQLExceptionAccess.install(new SQLExceptionAccess());
        DNSNameServiceAccess.install(new DNSNameServiceAccess());
        DataSourceAccess.install(new DataSourceAccess());
        ConnectionAccess.install(new ConnectionAccess());
        NClobAccess.install(new NClobAccess());
        PreparedStatementAccess.install(new PreparedStatementAccess());
        CallableStatementAccess.install(new CallableStatementAccess());
        StatementAccess.install(new StatementAccess());
        ClobAccess.install(new ClobAccess());
        SQLXMLAccess.install(new SQLXMLAccess());
        MapAccess.install(new MapAccess());
        CollectionsAccess.install(new CollectionsAccess());
        IteratorAccess.install(new IteratorAccess());
        MapEntryAccess.install(new MapEntryAccess());
        ByteBufferAccess.install(new ByteBufferAccess());
        ByteWriterAccess.install(new ByteWriterAccess());
        FormatterAccess.install(new FormatterAccess());
        JspCommonExtraWriterAccess.install(new JspCommonExtraWriterAccess());
        JspWriterAccess.install(new JspWriterAccess());
        LocaleAccess.install(new LocaleAccess());
        PrintWriterAccess.install(new PrintWriterAccess());
        WriterAccess.install(new WriterAccess());
        BodyContentAccess.install(new BodyContentAccess());
        CookieAccess.install(new CookieAccess());
        FilterAccess.install(new FilterAccess());
        HttpSessionAccess.install(new HttpSessionAccess());
        JspContextAccess.install(new JspContextAccess());
        ServletAccess.install(new ServletAccess());
        ServletRequestAccess.install(new ServletRequestAccess());
        ServletResponseAccess.install(new ServletResponseAccess());
    }

    /**
     * Each concrete subclass supplies its own consumer arrays.
     */
    protected abstract ClassConsumer[] getClassConsumers();

    protected abstract FieldConsumer[] getFieldConsumers();

    protected abstract MethodConsumer[] getMethodConsumers();

    @Override
    public ARMRClassLoader newARMRClassLoader(ClassLoaderReference clr, Map<String, JavacFileManager.GeneratedClassBuffer> classMap) {
        return new ARMRClassLoader(clr, classMap);
    }

    @Override
    public Class loadObnonexClass(String name) throws ClassNotFoundException {
        // Resolves through the loader that defined AgentEnvironment, with initialize set to false,
        // so the class's static initializers are not run by this lookup.
        return Class.forName(name, false, AgentEnvironment.class.getClassLoader());
    }

    @Override
    public boolean isObnonexClass(Class clazz) {
        if (clazz == null) return false;
        return isObnonexClass(clazz.getClassLoader(), clazz.getName());
    }

    @Override
    public URL[] getBootstrapURLs() {
        // The null check happens outside the lock, so two concurrent first calls may both run
        // initBootstrapPath; the last assignment wins.
        if (bootstrapPath == null) initBootstrapPath();
        return bootstrapPath;
    }

    private synchronized void initBootstrapPath() {
        // Uses Java9Access on Java 9 and later, and Java8Access otherwise.
        if (getApplicationJRE().isJava9Plus()) {
            bootstrapPath = Java9Access.getBootstrapURLs();
        } else {
            bootstrapPath = Java8Access.getBootstrapURLs();
        }
    }

    @Override
    public boolean containerIsDead() {
        return false;
    }

    @Override
    public boolean isBooted() {
        return started;
    }

    @Override
    public JavaApplicationFirewall getJaf() {
        return jaf;
    }

    @Override
    public boolean isTaintingSupported() {
        // Tainting is off and cannot be switched on, because setTaintingEnabled always returns
        // false.
        return false;
    }

    @Override
    public boolean setTaintingEnabled(boolean b) {
        return false;
    }

    @Override
    public boolean shouldCompileHooks(Category... categories) {
        // Both overloads ask for hooks to be compiled for every category and every source.
        return true;
    }

    @Override
    public boolean shouldCompileHooks(TaintData.Source... sources) {
        return true;
    }

    @Override
    public File getAgentJarFile() {
        // The agent home comes from the com.obnonex.ObnonexHome flag after normalization, and
        // core.jar is expected directly inside that directory.
        String agentHome = PathNormalizer.normalize(Flag.getValue("com.obnonex.ObnonexHome"));
        return new File(agentHome, "core.jar");
    }

    @Override
    public File getGuestJarFile() {
        // The agent setup has no separate guest jar, so callers receive null.
        return null;
    }

    @Override
    public Instrumentation getInstrumentation() {
        return inst;
    }

    @Override
    public boolean isVirtualized() {
        return false;
    }

    @Override
    public boolean isValvirelThread(Thread thread) {
        return false;
    }

    @Override
    public ThreadState getThreadState(Thread thread) {
        // Both thread-state accessors always end in an exception, because this environment keeps
        // no per-thread state. The throwable comes from the ENVIRONMENT self-test hook.
        throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("ThreadState is not supported");
    }

    @Override
    public void setThreadState(Thread thread, ThreadState state) {
        throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("ThreadState is not supported");
    }

    @Override
    public JREInfo getApplicationJRE() {
        return JREInfo.getHostInfo();
    }

    @Override
    public boolean isObnonexLoader(ClassLoader cl) {
        // Compares by identity with the loader captured in the constructor, and also accepts any
        // ValvirelClassLoader instance.
        return cl == agentLoader || cl instanceof ValvirelClassLoader;
    }

    @Override
    public void doHalt(int status, boolean withPrejudice) {
        // The force halt flag is ignored.
        Runtime.getRuntime().halt(status);
    }

    @Override
    public void doExit(int status) {
        // Unlike doHalt, Runtime.exit runs shutdown hooks before the JVM stops.
        Runtime.getRuntime().exit(status);
    }

    /**
     * These consumers are obtained through Consumer.load from their class rather than constructed
     * directly.
     */
    protected MethodConsumer getLoadClassConsumer() {
        return (MethodConsumer) Consumer.load(LoadClassConsumer.class);
    }

    protected MethodConsumer getLatestUserDefinedLoaderConsumer() {
        return (MethodConsumer) Consumer.load(LatestUserDefinedLoaderConsumer.class);
    }

    protected MethodConsumer getPatchRuleConsumer() {
        return (MethodConsumer) Consumer.load(PatchRuleConsumer.class);
    }

    /**
     * Registers the recompiler hook implementations with TrampolineLoader. The JRockit hooks are
     * added only when the host JVM reports itself as JRockit.
     */
    protected void addTrampolines() {
        TrampolineLoader.addRecompilerHooks(new LoadClassTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new LatestUserDefinedLoaderTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new PatchTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new ActionTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new TagTrampolineImpl());

        if (JREInfo.getHostInfo().isJRockit()) {
            TrampolineLoader.addRecompilerHooks(new JRockitTrampolineImpl());
        }
    }

    private static void checkJVM(Instrumentation inst) {
        JREInfo hostJRE = JREInfo.getHostInfo();
        // The host passes only when both isJava5Plus and isJava14Minus hold. Any other host is
        // rejected with its specification version in the message.
        if (hostJRE.isJava5Plus() && hostJRE.isJava14Minus()) {
            // Known fatal JVM defects stop startup unless com.obnonex.IgnoreFatalJVMBugs is set.
            // The workarounds are applied in either case.
            if (JVMBugs.hasFatalBugs() && ! Flag.getBoolean("com.obnonex.IgnoreFatalJVMBugs")) {
                throw new UnsupportedOperationException("this Java VM is affected by a significant defect; please contact Examplecorp Support for assistance.");
            }
            JVMBugs.applyWorkarounds(inst);
        } else {
            throw new UnsupportedOperationException("unsupported Java version '"
                    + System.getProperty("java.specification.version")
                    + "'; please contact Examplecorp Support for assistance.");
        }
    }

    /**
     * Boots the agent from the Instrumentation handle; args is not read. The method is
     * synchronized, so a concurrent caller waits, then sees starting set and returns.
     */
    public static synchronized void start(Instrumentation inst, String args) throws Exception {
        if (starting) return;
        starting = true;

        // Flags are validated before any later step reads them.
        Flag.checkFlags();

        checkJVM(inst);

        if (JREInfo.getHostInfo().isJava9Plus()) {
            // On Java 9 and later, the internal misc package is exported for UnsafeUtils before
            // any later step runs.
            Java9Access.exportInternalMisc(inst, UnsafeUtils.class);
        }
        TrampolineLoader.bootup("core.jar");

        ClassLoaderSupport.install(new AgentClassLoaderSupport());

        if (TraceExceptions.ENABLED) {
            TraceExceptionsTransformer.initialize(inst);
        }

        JavacCompilerLoader.loadJavaCompiler(inst);

        // Installed here so that Recompiler.getRecompiler returns this instance from now on. The
        // one-argument AgentClassLoaderBackend constructor casts that result to AgentRecompiler.
        AgentRecompiler recompiler = new AgentRecompiler(inst);
        Recompiler.install(recompiler);

        String environmentClassName = Flag.getValue("com.obnonex.AgentEnvironment");
        AgentEnvironment environment;
        // A missing flag or "secure" in any case selects SecureAgentEnvironment, and "patch"
        // selects PatchAgentEnvironment. Any other value logs an error and halts with status 1
        // without running shutdown hooks.
        if (environmentClassName == null || "secure".equalsIgnoreCase(environmentClassName)) {
            environment = new SecureAgentEnvironment(inst);
        } else if ("patch".equalsIgnoreCase(environmentClassName)) {
            environment = new PatchAgentEnvironment(inst);
        } else {
            ConsoleLogger.severe("Invalid agent environment '" + environmentClassName + "'");
            Runtime.getRuntime().halt(1);
            return;
        }
        Environment.install(environment);

        // Dependency packages are loaded from core.jar only after the environment has been
        // installed.
        DependencyLoader.init("core.jar");
        DependencyLoader.loadRecursive(ProGuardNames.SYLARA_PACKAGE);
        DependencyLoader.loadRecursive(ProGuardNames.RENLERA_PACKAGE);
        DependencyLoader.loadRecursive(ProGuardNames.VALVIREL_CORE_PACKAGE);

        jaf = new JavaApplicationFirewall();

        try {
            // A rule error halts the JVM with status -1. Only the message is logged, unless
            // com.obnonex.ShowStart is set.
            jaf.initRules();
        } catch (InvalidRuleException e) {
            if (Flag.getBoolean("com.obnonex.ShowStart")) {
                // Show the whole stack trace
                ConsoleLogger.severe(e);
            } else {
                ConsoleLogger.severe(e.getMessage());
            }
            Runtime.getRuntime().halt(-1);
        }

        if (Flag.getBoolean("com.obnonex.rules.autoreload")) {
            try {
                // Any failure to start the updater, including errors, is reduced to a warning, and
                // startup continues.
                new RulesUpdaterService(jaf).start();
            } catch (Throwable e) {
                ConsoleLogger.warning("'com.obnonex.rules.autoreload' is not supported in this configuration");
            }
        }

        // The recompiler starts only after the environment, the dependencies and the rules are all
        // in place.
        recompiler.start(environment);

        Access.checkAllInstalled();
        // Reached only if no earlier step threw or halted.
        started = true;
    }

}
