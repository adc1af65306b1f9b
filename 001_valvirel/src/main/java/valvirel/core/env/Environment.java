/*
 * Abstract base for the single runtime environment; subclasses supply the loader, instrumentation,
 * thread-state and tainting details. Loading the class snapshots the system properties whose keys
 * start with "com.obnonex." or "valvirel." and runs the trial-period check. That check ends the
 * process when the period is exceeded or cannot be evaluated. install stores one instance and then
 * calls init, which sets up logging and installs the RuleFactory the subclass creates.
 * getEnvironment then returns that instance.
 */
package valvirel.core.env;

import renlera.api.core.ArmrRule;

import sylara.misc.VMLog;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import valvirel.core.SingletonGuard;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSetOwner;
import valvirel.core.logging.FileSystemLogger;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.tainting.TaintData;

public abstract class Environment implements RuleSetOwner {

    /**
     * Snapshot taken once at class initialisation; system properties set later are not seen
     * through getProperties.
     */
    protected static final Properties OBNONEX_PROPERTIES;

    public static final String USER_DIR =
            System.getProperty("user.dir");

    public static final File USER_DIR_FILE =
        new File(USER_DIR).getAbsoluteFile();

    private static final String TRIAL_EXPIRED_MESSAGE = "Trial period has expired. Please contact the Northwind support team.\n\nExiting.";

    static {
        // Properties are captured before the trial check, which may exit the process.
        OBNONEX_PROPERTIES = initObnonexProperties();
        checkTrialPeriod();
    }

    private static Properties initObnonexProperties() {
        Properties supported = new Properties();
        Properties all = System.getProperties();
        // propertyNames also lists keys that exist only in the default property list, so those are
        // copied too.
        for (Enumeration<String> e = (Enumeration<String>)all.propertyNames(); e.hasMoreElements();) {
            final String key = e.nextElement();
            // For example, "valvirel.x" is kept and "java.version" is dropped.
            if (key.startsWith("com.obnonex.") || key.startsWith("valvirel.")) {
                supported.setProperty(key, all.getProperty(key));
            }
        }
        return supported;
    }

    private static void checkTrialPeriod() {
        boolean b = false;
        try {
            b = TrialHelper.isTrialPeriodExceeded();
        } catch (Throwable e) {
            System.out.println("An exception occurred while evaluating trial period");
            b = true;
            VMLog.debugWithTrace(e);
        }
        if (b) {
            System.out.println(TRIAL_EXPIRED_MESSAGE);
            // The process ends with exit status 0 here.
            System.exit(0);
        }
    }

    private static Environment impl;

    public static Environment getEnvironment() {
        if (impl == null) {
            // If the guard returns instead of throwing, null is returned to the caller.
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "Not configured");
        }
        return impl;
    }

    public static boolean isInstalled() {
        return impl != null;
    }

    public static void install(Environment environment) throws Exception {
        if (impl != null) {
            // If the guard returns instead of throwing, the earlier instance is replaced below.
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.ENVIRONMENT, "environment already loaded");
        }
        // Assigned before init so that code reached from init can already call getEnvironment.
        impl = environment;
        impl.init();
    }

    protected void init() throws Exception {
        // Log configuration is set up first, then the rule factory from createRuleFactory is
        // installed.
        FileSystemLogger.initialiseLogConfig();
        RuleFactory.install(createRuleFactory());
    }

    @Deprecated
    public File getDefaultRulesDirectory() {
        // Returns the absolute working directory captured when the class loaded.
        return USER_DIR_FILE;
    }

    public abstract String getAgentLabel();

    public abstract JREInfo getApplicationJRE();

    public JREInfo getJvmJRE() {
        return JREInfo.getHostInfo();
    }

    public abstract ARMRClassLoader newARMRClassLoader(
            ClassLoaderReference parent,
            Map<String, JavacFileManager.GeneratedClassBuffer> sources);

    public abstract Class loadObnonexClass(String clazz) throws ClassNotFoundException;

    public abstract boolean isObnonexClass(Class clazz);

    public abstract boolean isObnonexClass(ClassLoader cl, String name);

    public final boolean isObnonexLoader(ClassLoaderReference cl) {
        // Needs ClassLoaderSupport to be installed, because the reference is first converted to a
        // ClassLoader.
        return isObnonexLoader(ClassLoaderSupport.asClassLoader(cl));
    }

    public abstract boolean isObnonexLoader(ClassLoader cl);

    public abstract URL[] getBootstrapURLs();

    /**
     * @return the instrumentation can be used to get information about instrumentation
     * or to retransform bytecode which has already been loaded
     */
    public abstract Instrumentation getInstrumentation();

    @Override
    public abstract boolean isBooted();

    public abstract void doHalt(int exitStatus, boolean b);

    public abstract void doExit(int exitStatus);

    public abstract JavaApplicationFirewall getJaf();

    public abstract boolean supportsArmrRule(ArmrRule r);

    public abstract boolean shouldCompileHooks(Category... categories);

    public abstract boolean shouldCompileHooks(TaintData.Source... sources);

    @Override
    public abstract boolean isTaintingSupported();

    @Override
    public abstract boolean setTaintingEnabled(boolean taintingEnabled);

    public abstract boolean isVirtualized();

    public abstract File getAgentJarFile();

    public abstract File getGuestJarFile();

    public abstract boolean isValvirelThread(Thread thread);

    public abstract ThreadState getThreadState(Thread t);

    public abstract void setThreadState(Thread t, ThreadState threadState);

    public Properties getProperties() {
        // The same Properties instance is returned each time, so changes made through it are seen
        // by every caller.
        return OBNONEX_PROPERTIES;
    }

    public String getProperty(String key) {
        // Null when the key is absent or did not carry one of the two captured prefixes.
        return getProperties().getProperty(key);
    }

    protected abstract RuleFactory createRuleFactory();

}
