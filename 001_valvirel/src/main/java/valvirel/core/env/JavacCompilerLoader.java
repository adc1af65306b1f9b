/*
 * Picks a Java compiler for runtime compilation and makes its classes loadable. loadJavaCompiler
 * must run first: when the system-compiler flag is set and the JDK supplies a compiler, it records
 * that in the static usingSystemCompiler field; otherwise it chooses a bundled compiler jar by
 * java.specification.version and adds it to the bootstrap search path or to this class's own
 * loader. getJavaCompiler then returns the system compiler or a new JavacTool from the loader that
 * received the jar. getSourceAndTargetVersion gives the language level that matches the chosen
 * jar.
 */
package valvirel.core.env;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;

/**
 * JavacCompilerLoader.
 * <p/>
 * Utilities to load proper Java compiler.
 */
@Inaccessible
public final class JavacCompilerLoader {

    /**
     * The class moved between releases, so the host version picks the package; slashes are used
     * because MethodAccess takes internal names.
     */
    private static final String URL_CLASS_PATH = JREInfo.getHostInfo().isJava8Minus()
            ? "sun/misc/URLClassPath"
            : "jdk/internal/loader/URLClassPath";

    /**
     * Descriptor form of addURL(URL) returning void; the same handle serves the boot class path on
     * Java 8 and on Java 9 and later.
     */
    private static final MethodAccess ADD_URL = new MethodAccess<>(BuiltInSelfTest.REFLECTION, URL_CLASS_PATH + ".addURL(Ljava/net/URL;)V");


    private static final boolean USE_SYSTEM_COMPILER;

    static {
        // Read once at class initialization, so every later call sees the same choice.
        USE_SYSTEM_COMPILER = Flag.getBoolean("com.obnonex.UseSystemCompiler");
    }

    /**
     * Is compiler from JDK or using agent one.
     */
    private static boolean usingSystemCompiler;

    /**
     * False until loadJavaCompiler has found a system compiler.
     */
    public static boolean isUsingSystemCompiler() {
        return usingSystemCompiler;
    }

    //
    // Loading compiler
    //

    public static void loadJavaCompiler(final Instrumentation inst) {

        // Look for system compiler.
        if (USE_SYSTEM_COMPILER)
            if (loadSystemCompiler(inst)) {
                // Keep using system compiler.
                usingSystemCompiler = true;
                // Skips the agent jar; if the flag is off or no system compiler exists, control
                // falls through to loadAgentCompiler.
                return;
            }

        // Use agent compiler instead.
        loadAgentCompiler(inst);
    }

    private static boolean loadSystemCompiler(final Instrumentation inst) {
        try {
            // Loaded through the bootstrap loader without initializing it and called reflectively,
            // so any failure, including an absent class, is logged in the catch and counts as not
            // found.
            if (Class.forName("javax.tools.ToolProvider", false, null)
                    .getDeclaredMethod("getSystemJavaCompiler").invoke(null) != null) {

                ConsoleLogger.warning("using system compiler; agent compiler is recommended");
                return true;
            }
        } catch (final Throwable ignore) {
            VMLog.error(ignore);
        }
        ConsoleLogger.warning("system compiler not found; using agent compiler");
        return false;
    }

    private static void loadAgentCompiler(final Instrumentation inst) {
        try {
            // compiler8 is checked first; for example spec version "1.8" selects compiler8.jar,
            // "11" selects compiler14.jar, and "17" matches neither, so it only warns and loads
            // nothing.
            if (isCompiler8()) {
                loadAgentCompiler(inst, COMPILER8_JAR);
            } else if (isCompiler14()) {
                loadAgentCompiler(inst, COMPILER14_JAR);
            } else {
                ConsoleLogger.warning(System.getProperty("java.runtime.name", "<unknown>")
                        + " version "
                        + System.getProperty("java.runtime.version", "<unknown>")
                        + " is unsupported by ARMR Engine; ARMR compilation is DISABLED");
            }
        } catch (final Throwable e) {
            // Any failure, such as the FileNotFoundException for a missing jar, is reported to the
            // self test and then rethrown as a LinkageError that keeps the original cause.
            BuiltInSelfTest.RECOMPILER.failIfEnabled(e);

            final LinkageError error = new LinkageError("error loading agent compiler");
            error.initCause(e);
            throw error;
        }
    }

    private static boolean isCompiler8() {
        return isMatchingVersion(COMPILER8_VERSIONS);
    }

    private static boolean isCompiler14() {
        return isMatchingVersion(COMPILER14_VERSIONS);
    }

    private static boolean isMatchingVersion(final String[] versions) {
        // An exact string match; when the property is unset, the empty default matches neither
        // list.
        final String version = System.getProperty("java.specification.version", "");
        for (String v : versions) {
            if (version.equals(v))
                return true;
        }
        return false;
    }

    /**
     * Jar names are resolved against the home directory given by a flag in loadAgentCompiler.
     */
    private static final String COMPILER8_JAR = "compiler8.jar";
    private static final String COMPILER14_JAR = "compiler14.jar";

    /**
     * Java versions which are supported by compiler8.
     */
    private static final String[] COMPILER8_VERSIONS = {"1.4", "1.5", "1.6", "1.7", "1.8"};
    /**
     * Java versions which are supported by compiler14.
     */
    private static final String[] COMPILER14_VERSIONS = {"9", "10", "11", "12", "13", "14"};

    /**
     * The jar is chosen by the host version, and the level comes from the application JRE, raised
     * to that jar's minimum: with compiler8 an application JRE of 1.4 gives "1.5" and 1.8 gives
     * "1.8"; with compiler14 a JRE of 1.5 gives "1.6".
     */
    public static String getSourceAndTargetVersion() {
        if (isCompiler8()) {
            JREInfo info = Environment.getEnvironment().getApplicationJRE();
            return info.isJava5Plus()
                    ? info.getSpecVersion()
                    : "1.5"; // the lowest supported by compiler8 version.
        } else if (isCompiler14()) {
            JREInfo info = Environment.getEnvironment().getApplicationJRE();
            return info.isJava6Plus()
                    ? info.getSpecVersion()
                    : "1.6"; // the lowest supported by compiler14 version.
        } else {
            // Reached when the host version is in neither list; whatever failIfEnabled returns is
            // thrown.
            throw BuiltInSelfTest.RECOMPILER.failIfEnabled("unknown compiler version");
        }
    }

    private static void loadAgentCompiler(
            final Instrumentation inst,
            final String jarName)
            throws Throwable {

        File jar = new File(Flag.getValue("com.obnonex.ObnonexHome"), jarName);

        if (jar.isFile() && jar.canRead()) {
            // A null loader means this class came from the bootstrap loader, so the jar must be
            // added there; otherwise it is added to this class's loader, which the reflective
            // addURL call requires to be a URLClassLoader.
            if (JavacCompilerLoader.class.getClassLoader() == null) {
                injectJarIntoBootstrapLoader(inst, jar);
            } else {
                injectJarIntoCurrentLoader(jar);
            }
        } else {
            throw new FileNotFoundException("agent compiler not found '" + jar.getPath() + "'");
        }
    }

    private static final MethodAccess<Void> INSTRUMENTATION_APPEND_TO_BCL_SEARCH = new MethodAccess<>("java/lang/instrument/Instrumentation.appendToBootstrapClassLoaderSearch(Ljava/util/jar/JarFile;)V");

    private static void injectJarIntoBootstrapLoader(
            final Instrumentation inst,
            final File jar) throws Exception {

        // Throws on hosts below Java 7.
        if (!JREInfo.getHostInfo().isJava7Plus()) {
            throw BuiltInSelfTest.RECOMPILER.fail("invalid call, Upgrade Agent is not supported on Java6 or lower");
        }

        JarFile jarFile = new JarFile(jar);
        // This adds the jar to the bootstrap search, so compiler classes can be found there from
        // now on.
        INSTRUMENTATION_APPEND_TO_BCL_SEARCH.invoke(inst, jarFile);

        JREInfo hostInfo = JREInfo.getHostInfo();
        // On the vendors checked here, the jar URL is also added to the boot loader's URLClassPath
        // object. A failure only triggers a warning, because the jar was already appended above.
        if (hostInfo.isOracle() || hostInfo.isOpenJDK()) {
            // Also add to the boot loader's URL class path.
            try {
                if (hostInfo.isJava8Minus()) {
                    // Solution for Java8 and lower.
                    Method m = ClassLoader.class.getDeclaredMethod("getBootstrapClassPath");
                    m.setAccessible(true);
                    Object cp = m.invoke(null);
                    ADD_URL.invoke(cp, jar.toURL());
                } else {
                    // Solution for Java9 and higher.
                    Method m = Class.forName("jdk.internal.loader.ClassLoaders").getDeclaredMethod("bootLoader");
                    m.setAccessible(true);
                    Object cl = m.invoke(null);

                    Field f = Class.forName("jdk.internal.loader.BuiltinClassLoader").getDeclaredField("ucp");
                    f.setAccessible(true);
                    Object cp = f.get(cl);

                    ADD_URL.invoke(cp, jar.toURL());
                }
            } catch (final Throwable ignore) {
                BuiltInSelfTest.RECOMPILER.failIfEnabled(ignore);
                ConsoleLogger.warning("Unexpected error while initializing agent compiler; agent compiler may not be available");
            }
        }
    }

    private static void injectJarIntoCurrentLoader(final File jar) throws Exception {
        // addURL is protected, so it is opened reflectively; if the loader is not a URLClassLoader
        // the invoke throws, and loadAgentCompiler wraps that in a LinkageError.
        Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        m.setAccessible(true);
        m.invoke(JavacCompilerLoader.class.getClassLoader(), jar.toURL());
    }

    //
    // Getting compiler
    //

    public static JavaCompiler getJavaCompiler() {

        // ToolProvider is asked again on each call; a null result falls through to the agent path.
        if (USE_SYSTEM_COMPILER) {
            final JavaCompiler systemJavaCompiler = ToolProvider.getSystemJavaCompiler();
            if (systemJavaCompiler != null)
                return systemJavaCompiler;
        }

        // Reached only when a system compiler was found at load time but ToolProvider now returns
        // null, since no agent jar was loaded.
        if (usingSystemCompiler)
            throw new LinkageError("Agent compiler is not loaded");

        try {
            // Loaded through this class's loader, null meaning bootstrap, which is where the agent
            // jar went; each call creates a new compiler instance.
            return (JavaCompiler) Class.forName("com.sun.tools.javac.api.JavacTool", false, JavacCompilerLoader.class.getClassLoader()).newInstance();
        } catch (final Throwable e) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
            throw new LinkageError("Error initializing Java compiler");
        }
    }
}
