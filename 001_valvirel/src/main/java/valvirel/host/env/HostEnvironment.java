/*
 * Boots the host runtime once and answers the environment queries that core code makes. init
 * stores the Instrumentation, then installs class-loader support, the host loader bootup, name
 * support, this environment, the compiler, native-agent support and the recompiler, and finally
 * builds the firewall and loads its rules. Static fields hold the Instrumentation, a cached booted
 * flag, the firewall and the host jar name worked out when the class loads. Most other methods
 * forward to Container, BootstrapClassLoader, TaintBackend or the rule sets, and the two
 * shouldCompileHooks overloads decide from the loaded rules whether hooks are compiled.
 */
package valvirel.host.env;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.List;
import java.util.Map;

import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.NativeAgentSupport;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintSources;
import valvirel.core.jaf.TaintedRule;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.PathNormalizer;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostThread;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.Container;
import valvirel.host.zones.recompiler.GuestRecompiler;

/**
 * The host's implementation of {@link Environment}.
 */
public final class HostEnvironment extends Environment {

    /**
     * Doubles as init's marker: once non-null, later init calls return at once.
     */
    private static Instrumentation instrumentationAPI;
    /**
     * Only ever changes from false to true, in isBootedSlow, so after the first successful check
     * isBooted skips the container and loader queries.
     */
    private static boolean booted = false;
    private static JavaApplicationFirewall jaf;

    /**
     * Read once when the class initialises; when true, both shouldCompileHooks overloads answer
     * true without looking at any rules.
     */
    @KeepClassMember
    private static boolean COMPILE_INACTIVE_HOOKS = Flag.getBoolean("com.obnonex.rules.autoreload") ||
                                                    Flag.getBoolean("com.obnonex.CompileInactiveHooks");

    private static final String HOST_JAR_FILE;
    static {
        // Name of the jar file containing this class
        final String jar = HostEnvironment.class.getResource('/' + HostEnvironment.class.getName().replace('.','/') + ".class").toString();
        // Example: "jar:file:/opt/x/host.jar!/valvirel/host/env/HostEnvironment.class" gives path
        // "/opt/x/host.jar". The class must come from a local jar; without a '!', lastIndexOf
        // returns -1 and substring throws.
        String path = jar.substring("jar:file:".length(), jar.lastIndexOf('!'));
        final File file = new File(path);
        if (file == null || !(file.isFile() && file.exists() && file.canRead())) {
            BuiltInSelfTest.ENVIRONMENT.fail("File '" + path + "' doesn't exist or is not readable.");
        }
        // Only the base name is kept, "host.jar" in the example above, and getAgentJarFile joins
        // it with the home directory flag.
        HOST_JAR_FILE = file.getName();
    }

    /**
     * Goes through the entire bootup procedure. Does nothing if already initialised.
     *
     * @param api an {@link Instrumentation} instance from the JVM - kept statically so it can
     * be accessed elsewhere via {@link #getInstrumentation()}
     * @throws Exception propagates all
     */
    public static void init(final Instrumentation api) throws Exception {
        if (HostEnvironment.instrumentationAPI != null) {
            return;         // Already up
        }
        // The field is set before anything is installed, so a second call returns early even if
        // the first one threw partway through.
        HostEnvironment.instrumentationAPI = api;

        // === Environment level boots first
        ClassLoaderSupport.install(new HostClassLoaderSupport());
        HostSpecificLoader.bootup();
        NSLRSupport.install(new HostNSLRSupport());
        // Constructing the environment runs its constructor, which registers the three trampoline
        // hook sets.
        Environment.install(new HostEnvironment());

        // === Load the Java compiler
        JavacCompilerLoader.loadJavaCompiler(api);

        NativeAgentSupport.install(new HostNativeAgentSupport());
        Recompiler.install(new GuestRecompiler(api));

        // The firewall is created last and its rules loaded at once; getJaf returns null until
        // then.
        jaf = new JavaApplicationFirewall();
        jaf.initRules();
    }

    /**
     * Each new instance adds another set of hooks to TrampolineLoader; init constructs exactly
     * one.
     */
    public HostEnvironment() {
        TrampolineLoader.addRecompilerHooks(new PatchTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new ActionTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new TagTrampolineImpl());
    }

    @Override
    public ARMRClassLoader newARMRClassLoader(final ClassLoaderReference loader,
                                              final Map<String, JavacFileManager.GeneratedClassBuffer> classCache) {
        return new HostARMRClassLoader(loader, classCache);
    }

    @Override
    public Class loadObnonexClass(String fullyQualifiedName) throws ClassNotFoundException {
        // A null loader means the bootstrap loader, so a class visible only to other loaders gives
        // ClassNotFoundException.
        return Class.forName(fullyQualifiedName, false, null);   // Don't initialise it
    }

    @Override
    public boolean isObnonexClass(Class clazz) {
        return BootstrapClassLoader.isObnonexClass(clazz.getName());
    }

    @Override
    public boolean isObnonexClass(final ClassLoader loader, final String className) {
        // Decided from the class name alone through the slash-package check; the loader argument
        // plays no part.
        return BootstrapClassLoader.isObnonexSlashPackage(className);
    }

    @Override
    public URL[] getBootstrapURLs() {
        return BootstrapClassLoader.getBootstrapClassLoader().getURLs();
    }

    @Override
    public boolean containerIsDead() {
        // isBooted is checked first, so Container.instance() is only used after boot has been
        // seen.
        return isBooted() && Container.instance().containerIsDead();
    }

    @Override
    public boolean isBooted() {
        return booted ? true : isBootedSlow();
    }

    private static boolean isBootedSlow() {
        // Booted means a container instance exists and reports itself booted, and the bootstrap
        // loader is no longer primordial; if either check fails the cache stays false and the next
        // call checks again.
        if (Container.instance() == null || !Container.instance().isBooted()) {
            return false;
        }

        if (BootstrapClassLoader.getBootstrapClassLoader().isPrimordial()) {
            return false;
        }

        booted = true;
        return true;
    }

    @Override
    public JavaApplicationFirewall getJaf() {
        return jaf;
    }

    @Override
    public boolean isTaintingSupported() {
        return TaintBackend.isTaintingSupported();
    }

    @Override
    public boolean setTaintingEnabled(boolean enable) {
        return TaintBackend.setTaintingEnabled(enable);
    }

    @Override
    public boolean isValvirelThread(final Thread thread) {
        return thread instanceof HostThread;
    }

    @Override
    public ThreadState getThreadState(final Thread thread) {
        if (thread instanceof HostThread) {
            return ((HostThread) thread).getThreadState();
        }
        throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("unsupported thread");
    }

    @Override
    public void setThreadState(final Thread thread, final ThreadState state) {
        if (thread instanceof HostThread) {
            ((HostThread) thread).setThreadState(state);
        } else {
            throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("unsupported thread");
        }
    }

    @Override
    public File getAgentJarFile() {
        // Both jar files are looked up in the directory named by the home flag after normalising
        // it: the host jar by the name found at class load, the guest jar by RuntimeEnvironment's
        // constant.
        return new File(PathNormalizer.normalize(Flag.getValue("com.obnonex.ObnonexHome")), getHostJarFile());
    }

    @Override
    public File getGuestJarFile() {
        return new File(PathNormalizer.normalize(Flag.getValue("com.obnonex.ObnonexHome")),
                RuntimeEnvironment.GUEST_JAR_FILE);
    }

    public static String getHostJarFile()
    {
        return HOST_JAR_FILE;
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule) {
        return true;
    }

    @Override
    protected RuleFactory createRuleFactory() {
        return new HostRuleFactory();
    }

    @Override
    public boolean isVirtualized() {
        return true;
    }

    @Override
    public void doExit(int status) {
        Container.instance().doExit(status);
    }

    @Override
    public void doHalt(int status, boolean hardkill) {
        Container.instance().doHalt(status);
    }

    @Override
    public Instrumentation getInstrumentation() {
        return instrumentationAPI;
    }

    @Override
    public boolean isObnonexLoader(ClassLoader loader)
    {
        return loader instanceof ClassLoaderBackend;
    }

    @Override
    public JREInfo getApplicationJRE() {
        return BootInfo.getJRE();
    }

    /**
     * Answers true as soon as one requested category has loaded rules: for FILE a non-empty ARMR
     * filesystem rule store is enough, otherwise any non-empty rule type of that category except
     * CSRF_CONFIG. For example, FILE with no ARMR file rules and only empty FILE rule types gives
     * false, and an empty argument list gives false unless the flag is set.
     */
    @Override
    public boolean shouldCompileHooks(Category ... types) {
        if (COMPILE_INACTIVE_HOOKS) {
            return true;
        }

        // The rule types are fetched once and scanned again for each category.
        final RuleType[] allRuleTypes = RuleType.class.getEnumConstants();
        for (Category t : types) {
            // Special handling for FILE category: it also checks for non-empty ARMR filesystem rules.
            if (t == Category.FILE) {
                ArmrRuleStorage armrFileRules = ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
                if (armrFileRules != null && !armrFileRules.isEmpty()) {
                    return true;
                }
            }

            // Otherwise, go through the rule types - for each one see if it's applicable and not empty.
            for (RuleType rt : allRuleTypes) {
                // CSRF_CONFIG never counts, so its rules alone never cause hooks to be compiled.
                if (rt != RuleType.CSRF_CONFIG && rt.getCategory() == t && !RuleSet.isEmpty(rt)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Answers true only if some loaded TaintedRule lists one of the given sources; CSRF_CONFIG and
     * empty rule types are skipped, and rules that are not TaintedRule never count. With no
     * sources the answer is false unless the flag is set.
     */
    @Override
    public boolean shouldCompileHooks(final TaintData.Source... sources) {
        if (COMPILE_INACTIVE_HOOKS) {
            return true;
        }

        final RuleType[] allRuleTypes = RuleType.class.getEnumConstants();
        for (RuleType rt : allRuleTypes) {
            if (rt == RuleType.CSRF_CONFIG || RuleSet.isEmpty(rt)) {
                continue;
            }

            final RuleSet ruleSet = RuleSet.getJvcRuleSet(rt);
            final List<? extends Rule> list = ruleSet.getAllRules();

            // A null or empty rule list is skipped just like an empty rule type.
            if (list == null || list.size() == 0) {
                continue;
            }

            for (final Rule rule : list) {
                if (!(rule instanceof TaintedRule)) {
                    continue;
                }
                final TaintedRule tr = (TaintedRule) rule;
                final TaintSources ts = tr.getTaintSources();

                for (final TaintData.Source source : sources) {
                    // The first rule with any matching source ends the whole search.
                    if (ts.contains(source)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public String getAgentLabel() {
        return "Upgrade Agent";
    }

    @Override
    public String toString() {
        return "Valvirel Upgrade environment";
    }
}
