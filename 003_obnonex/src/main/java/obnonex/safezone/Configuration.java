/*
 * Gathers and checks the launch settings for an agent that runs a guest Java runtime, called the
 * container, inside the host JVM, and rebuilds the command line handed to that guest. The static
 * initializer runs first: it reads the host Java specification version, loads the agent properties
 * into OBNONEX_PROPERTIES, routes console output through a file when ConsoleLog is set, validates
 * ContainerHome and picks host and guest jar names by major version. Later calls read the JVM
 * arguments once through getVmArguments, drop the agent's own options, pass -D, -javaagent and
 * -Xbootclasspath options through allow-list and path-patching steps, and add container: system
 * properties. Several getters cache their first answer in static fields, so OBNONEX_PROPERTIES
 * must be filled before they run. Manifest helpers supply main classes, agent classes and version
 * strings for launching and for the host, guest and boot log lines.
 */
package obnonex.safezone;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import obnonex.Container;
import obnonex.Messages;
import obnonex.utils.FilePathUtils;
import obnonex.utils.ReflectUtils;

/**
 * All members are static, and the static block at the end sets JAVA_HOME, SUN_JAVA_COMMAND and the
 * host and guest jar names once when the class loads.
 */
public final class Configuration {
    /**
     * Lower-cased once so the Windows checks below ignore case, for example "Windows 10" contains
     * "windows".
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    public static final boolean IS_WINDOWS_OS = (OS_NAME.contains("windows")) || (OS_NAME.contains("winnt"));
    /**
     * Library file name matched against the tail of -agentpath options in verifyCommandLine: the
     * .dll form on Windows and the lib*.so form on every other OS.
     */
    private static final String AGENT_LIBRARY_FILENAME = IS_WINDOWS_OS ? "obnonex.dll" : "libobnonex.so";
    private static final String AGENT_LIB_ARG = "-agentlib:obnonex";
    private static final String AGENT_PATH_ARG = "-agentpath:";
    public static final String OBNONEX_JAR = "obnonex.jar";
    private static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";
    private static final String IMPLEMENTATION_TITLE = "Implementation-Title";
    public static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    private static final String VIRTUAL_IMPLEMENTATION_VERSION = "Virtual-Implementation-Version";
    static final String BUILD_LEVEL = "Build-level";
    private static final String PREMAIN_CLASS = "Premain-Class";
    private static final String MAIN_CLASS = "Main-Class";
    private static final String AGENT_CLASS = "Agent-Class";
    /**
     * These three flags are set in the static block from java.specification.version: "1.5", "1.6"
     * and "1.7" count as 7-minus, "1.8" as Java 8, and a value such as "11" leaves all three
     * false.
     */
    static final boolean IS_HOST_JAVA_8;
    static final boolean IS_HOST_JAVA_8_MINUS;
    static final boolean IS_HOST_JAVA_7_MINUS;
    /**
     * Relative location of rt.jar inside a JRE home; used to validate ContainerHome and to read
     * the guest manifest.
     */
    static final String JRE_RT_JAR_PATH = "lib" + File.separator + "rt.jar";
    /**
     * In a JDK layout the JRE sits under a "jre" folder, so this is jre/lib/rt.jar.
     */
    static final String JDK_RT_JAR_PATH = "jre" + File.separator + JRE_RT_JAR_PATH;
    private static final String JAVA_HOME;
    private static final String SUN_JAVA_COMMAND;
    /**
     * Public and mutable; resetObnonexProperties replaces it, and most property checks below read
     * it on each call.
     */
    public static ObnonexProperties OBNONEX_PROPERTIES;
    /**
     * Lazily filled caches; they are only written on first use and never cleared.
     */
    private static String normalizedJavaHome;
    private static String normalizedContainerHome;
    /**
     * Guard flag so the jnimode property is read once; isJNIMode keeps the answer.
     */
    private static boolean isJNIModeChecked = false;
    private static boolean isJNIMode = false;
    /**
     * Cached process id string; "-1" once a lookup has failed.
     */
    private static String pid;
    /**
     * Captured when the class loads and used in the console log file name, so each run writes its
     * own file.
     */
    private static final long AGENT_BOOT_TIME_STAMP = System.currentTimeMillis();
    private static final String DEFAULT_HOST_JAR_FILENAME = "host.jar";
    private static final String DEFAULT_GUEST_JAR_FILENAME = "guest.jar";
    /**
     * Set once in the static block: "host.jar" unless ContainerHome leads to a version-specific
     * name.
     */
    protected static final String HOST_JAR_FILENAME;
    private static final String GUEST_JAR_FILENAME;
    static final String CORE_JAR_FILENAME = "core.jar";
    /**
     * Current console streams; initConsoleLogging may replace both, and getSystemOut and
     * getSystemErr return whatever is held here.
     */
    private static PrintStream stdOut = System.out;
    private static PrintStream stdErr = System.err;
    /**
     * Cache for getVmArguments; null means the arguments have not been read yet.
     */
    private static List<String> vmArgs;

    /**
     * Only the property object is replaced; values already cached in normalizedContainerHome,
     * isJNIMode and pid keep their old results.
     */
    public static void resetObnonexProperties() {
        OBNONEX_PROPERTIES = new ObnonexPropertiesImpl();
    }

    /**
     * Maps "1.7" to "7" and "1.8" to "8"; any other spec string is returned unchanged, so "11"
     * would yield jar names such as "host11_8.jar".
     */
    private static String getHostMajorVersion(String spec) {
        if ("1.7".equals(spec))
            return "7";
        if ("1.8".equals(spec)) {
            return "8";
        }
        return spec;
    }

    /**
     * Reads the JVM input arguments once and caches them; synchronized so concurrent first calls
     * don't both do the lookup. It first takes the internal jvm field of
     * sun.management.ManagementFactoryHelper, then of sun.management.ManagementFactory, and when
     * neither gives an object it falls back to the J9 VM class. A failure in the final step is
     * logged as severe and rethrown as a RuntimeException, and vmArgs stays null so the next call
     * tries again.
     */
    static synchronized List<String> getVmArguments() {
        if (vmArgs == null) {
            Object jvm = null;
            try {
                jvm = ReflectUtils.getStaticObjectField("sun.management.ManagementFactoryHelper", "jvm");
            } catch (Exception e) {
                try {
                    jvm = ReflectUtils.getStaticObjectField("sun.management.ManagementFactory", "jvm");
                } catch (Exception e2) {}
            }
            try {
                if (jvm != null) {
                    // Unchecked cast: the reflective getVmArguments result is assumed to be a List
                    // of String.
                    vmArgs = (List<String>) ReflectUtils.invokeMethod(jvm.getClass(), jvm, "getVmArguments", new Class[0]);
                } else {
                    // IBM J9 exposes the VM arguments through its own VM class
                    String[] args = (String[]) ReflectUtils.invokeStaticMethod("com.ibm.oti.vm.VM", "getVMArgs", new Class[0]);
                    // A null or empty array becomes an empty immutable list so callers can loop
                    // without a null check.
                    vmArgs = (args == null) || (args.length == 0) ?
                        Collections.emptyList() :
                        Collections.unmodifiableList(Arrays.asList(args));
                }
            } catch (Exception e) {
                Logger.getInstance().severe("Failed to get JVM arguments: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
        return vmArgs;
    }

    /**
     * A directory counts as a JRE home only when lib/rt.jar exists and is a regular file; a
     * runtime without rt.jar fails this test.
     */
    static boolean isJREHome(String javaHome) {
        File rtJar = new File(javaHome, "lib" + File.separator + "rt.jar");
        return rtJar.exists() && rtJar.isFile();
    }

    /**
     * A JDK home needs both jre/lib/rt.jar and lib/tools.jar as regular files; if either is
     * missing the answer is false.
     */
    static boolean isJDKHome(String javaHome) {
        File rtJar = new File(javaHome, "jre" + File.separator + "lib" + File.separator + "rt.jar");
        if ((rtJar.exists()) && (rtJar.isFile())) {
            File toolsJar = new File(javaHome, "lib" + File.separator + "tools.jar");
            if ((toolsJar.exists()) && (toolsJar.isFile())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a guest version prefix to a major number: "1.4..." gives 4, "1.5..." or "5." gives 5,
     * "1.6..." or "6." gives 6, "1.7..." gives 7, and anything else, for example "1.8.0_40", falls
     * through to 8. A null version throws NullPointerException.
     */
    private static int parseGuestMajorVersion(String guestVersion)
    {
        if (guestVersion.startsWith("1.4"))
            return 4;
        if ((guestVersion.startsWith("1.5")) || (guestVersion.startsWith("5.")))
            return 5;
        if ((guestVersion.startsWith("1.6")) || (guestVersion.startsWith("6."))) {
            return 6;
        }
        if (guestVersion.startsWith("1.7")) {
            return 7;
        }
        return 8;
    }

    /**
     * Derives the process id from a VM id of the form pid@host, so "1234@box" gives "1234". The
     * internal jvm object's getVmId is tried first and RuntimeMXBean.getName second; a name
     * without '@' is used whole. Any exception sets pid to "-1", and that value is cached like a
     * real one.
     */
    private static String getPID()
    {
        if (pid == null) {
            Object jvm = null;
            try {
                jvm = ReflectUtils.getStaticObjectField("sun.management.ManagementFactoryHelper", "jvm");
            }
            catch (Exception e) {
                try {
                    jvm = ReflectUtils.getStaticObjectField("sun.management.ManagementFactory", "jvm");
                } catch (Exception e2) {
                }
            }
            try {
                if (jvm != null) {
                    String vmid = (String) ReflectUtils.invokeMethod(jvm.getClass(), jvm, "getVmId", new Class[0]);
                    pid = vmid.split("@")[0];
                } else {
                    String vmID = ManagementFactory.getRuntimeMXBean().getName();
                    if (vmID.contains("@"))
                        pid = vmID.split("@")[0];
                    else
                        pid = vmID;
                }
            } catch (Exception e) {
                Logger.getInstance().warning("Failed to get PID for log file(s), setting it to -1" + e.getMessage());
                pid = "-1";
            }
        }
        return pid;
    }

    /**
     * Does nothing unless the ConsoleLog property is set. If it names an existing directory, a
     * file such as console_ts<boot millis>_pid1234.log is created inside it; otherwise the value
     * itself is the file path, opened in append mode. Both new streams wrap the previous stream
     * together with the same FileOutputStream. On failure the previous streams are put back and a
     * warning is logged, and System.setOut and System.setErr run in both cases.
     */
    private static void initConsoleLogging(Logger log)
    {
        String filePath = OBNONEX_PROPERTIES.getObnonexProperty("ConsoleLog");
        if (filePath == null)
            return;
        File pathFile = new File(filePath);
        if (pathFile.exists() && pathFile.isDirectory()) {
            filePath = new File(filePath, "console_ts" + AGENT_BOOT_TIME_STAMP + "_pid" + getPID() + ".log").getAbsolutePath();
        }
        PrintStream prevOut = stdOut;
        PrintStream prevErr = stdErr;
        try {
            FileOutputStream out = new FileOutputStream(filePath, true);
            // Autoflush is on, so each println is pushed through the CopyingOutputStream right
            // away.
            stdOut = new PrintStream(new CopyingOutputStream(prevOut, out), true);
            stdErr = new PrintStream(new CopyingOutputStream(prevErr, out), true);
        }
        catch (Exception e) {
            stdOut = prevOut;
            stdErr = prevErr;
            log.warning(Messages.warnConsoleLogInitialization(e));
        }
        System.setOut(stdOut);
        System.setErr(stdErr);
    }

    /**
     * True once the ContainerHome property is set; goes through the getContainerHome cache.
     */
    static boolean hasContainerHome() {
        return getContainerHome() != null;
    }

    /**
     * Normalizes java.home on the first call and reuses that string afterwards.
     */
    static String getJavaHome() {
        if (normalizedJavaHome == null) {
            normalizedJavaHome = FilePathUtils.normalize(JAVA_HOME);
        }
        return normalizedJavaHome;
    }

    /**
     * Holds the raw property value, not a normalized path; a null result is not cached, so the
     * property is read again on each call until it is set.
     */
    static String getContainerHome()
    {
        if (normalizedContainerHome == null) {
            normalizedContainerHome = OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        }
        return normalizedContainerHome;
    }

    /**
     * Reads jnimode once; later property changes or a reset do not change the answer.
     */
    static boolean isJNIMode()
    {
        if (!isJNIModeChecked) {
            isJNIMode = OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("jnimode");
            isJNIModeChecked = true;
        }
        return isJNIMode;
    }

    /**
     * Decides whether logBootInfo prints the JVM command arguments.
     */
    private static boolean probeJavaVM() {
        return OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ProbeJavaVM");
    }

    /**
     * Finds the jar that holds this class. Under the bootstrap loader, whose getClassLoader() is
     * null, it defers to getObnonexJarFile. Otherwise it asks the loader for this class's .class
     * resource, peels nested URLs by reparsing each path until the protocol is file, and gives
     * null when the class did not come from a jar: URL.
     */
    static File getJarFileForObnonexAgent() {
        if (Configuration.class.getClassLoader() == null) {
            return getObnonexJarFile();
        }
        String resourceName = Configuration.class.getName().replace('.', '/').concat(".class");
        URL resourceURL = Configuration.class.getClassLoader().getResource(resourceName);
        if (resourceURL == null) {
            return null;
        }
        // unwrap nested URLs until a file URL is reached
        URL jarURL = resourceURL;
        // For "jar:file:/x/a.jar!/obnonex/..." the path "file:/x/a.jar!/obnonex/..." parses into a
        // file URL, so one pass is enough; an unparsable path gives null.
        while (!jarURL.getProtocol().equalsIgnoreCase("file")) {
            try {
                jarURL = new URL(jarURL.getPath());
            } catch (Exception e) {
                return null;
            }
        }
        String filename = jarURL.getPath();
        // A class loaded from a plain directory has a file: resource URL and no jar to name, so
        // null is returned.
        if (!resourceURL.getProtocol().equals("jar")) {
            return null;
        }
        // Cuts "!/" plus the class resource name, so
        // "/x/a.jar!/obnonex/safezone/Configuration.class" becomes "/x/a.jar".
        int index = filename.lastIndexOf("!/" + resourceName);
        filename = filename.substring(0, index);
        return FilePathUtils.normalizedFile(filename);
    }

    /**
     * The bootstrap class path is tried first and the system class loader only when that yields
     * nothing.
     */
    private static File getObnonexJarFile() {
        File file = getObnonexJarFromBootstrapClassPath();
        if (file == null) {
            file = getObnonexJarFromSystemClassLoader();
        }
        return file;
    }

    /**
     * Scans sun.boot.class.path for an entry ending in a separator plus obnonex.jar and returns it
     * normalized. Returns null when the property is absent or no entry matches, and throws when
     * this class was loaded by a non-bootstrap loader.
     */
    private static File getObnonexJarFromBootstrapClassPath()
    {
        String classPath = System.getProperty("sun.boot.class.path");
        if (classPath == null) {
            return null;
        }
        if (Configuration.class.getClassLoader() != null) {
            throw new UnsupportedOperationException("obnonex.jar is not loaded by bootstrap class loader");
        }
        String[] classPathEntries = classPath.split(File.pathSeparator);
        // Both forms are tried so an entry written with '/' also matches on Windows, where
        // File.separator is a backslash.
        String windowsFile = File.separator.concat("obnonex.jar");
        String unixFile = "/".concat("obnonex.jar");
        for (int i = 0; i < classPathEntries.length; i++) {
            if ((classPathEntries[i].endsWith(windowsFile)) ||
                (classPathEntries[i].endsWith(unixFile))) {
                return FilePathUtils.normalizedFile(classPathEntries[i]);
            }
        }
        return null;
    }

    /**
     * Takes the system loader's URL for this class, for example
     * "jar:file:/x/obnonex.jar!/obnonex/safezone/Configuration.class", keeps the text from "file:"
     * up to the '!' to get "file:/x/obnonex.jar", and turns it into a File through a URI so
     * escaped characters decode. A malformed URL or URI gives null.
     */
    private static File getObnonexJarFromSystemClassLoader() {
        String resURL =
            ClassLoader.getSystemClassLoader().getResource("obnonex/safezone/Configuration.class").toString();
        int begin = resURL.indexOf("file:");
        int end = resURL.indexOf('!');
        resURL = resURL.substring(begin, end);
        try {
            URL jarURL = new URL(resURL);
            return new File(jarURL.toURI());
        }
        catch (MalformedURLException | URISyntaxException e) {
        }
        return null;
    }

    /**
     * Requires exactly one way of loading the native agent: the option "-agentlib:obnonex"
     * exactly, or an -agentpath option ending in the platform library name. Both present, or
     * neither, throws UnsupportedOperationException. -agentpath options for other libraries are
     * ignored.
     */
    static void verifyCommandLine()
    {
        boolean agentPathProvided = false;
        boolean agentLibProvided = false;
        String agentPath = null;
        for (String guestCommandArgument : getVmArguments()) {
            if (guestCommandArgument.equals("-agentlib:obnonex")) {
                agentLibProvided = true;
            }
            if (guestCommandArgument.startsWith("-agentpath:")) {
                if (guestCommandArgument.endsWith(AGENT_LIBRARY_FILENAME)) {
                    agentPath = guestCommandArgument;
                    agentPathProvided = true;
                }
            }
        }
        if (((agentPathProvided) && (agentLibProvided)) || ((!agentPathProvided) && (!agentLibProvided))) {
            throw new UnsupportedOperationException(
                "One of either '-agentlib:obnonex'" +
                " or '-agentpath:<path-to-" + AGENT_LIBRARY_FILENAME + ">' " +
                "must be specified on the JVM command-line.");
        }
        if (agentPath != null) {
            // The prefix is stripped: "-agentpath:/opt/libobnonex.so" is stored as
            // "/opt/libobnonex.so". With several matching -agentpath options, the last one is
            // used.
            OBNONEX_PROPERTIES.setObnonexProperty("ObnonexAgentPath", agentPath.substring("-agentpath:".length()));
        }
    }

    /**
     * Checks that ObnonexHome holds the API jar picked by getValvirelJarFilename, which is the
     * host jar when ContainerHome is set and core.jar otherwise, and with ContainerHome also the
     * guest jar. Each missing jar throws FileNotFoundException naming it. The home is returned as
     * the raw property value.
     */
    static String verifyObnonexHome()
        throws FileNotFoundException
    {
        String valvirelJar = getValvirelJarFilename();
        String obnonexHome = OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome");
        if (!FilePathUtils.normalizedFile(obnonexHome, valvirelJar).isFile()) {
            throw new FileNotFoundException("Could not find \"" + valvirelJar + "\" in " +
                "ObnonexHome=" + obnonexHome);
        }
        if ((hasContainerHome()) && (!FilePathUtils.normalizedFile(obnonexHome, GUEST_JAR_FILENAME).isFile())) {
            throw new FileNotFoundException("Could not find \"" + GUEST_JAR_FILENAME + "\" in " +
                "ObnonexHome=" + obnonexHome);
        }
        return obnonexHome;
    }

    /**
     * ContainerHome must be set, must be an existing directory and must contain lib/rt.jar as a
     * file; each failure throws a different exception type. The static block calls this and wraps
     * any failure in ExceptionInInitializerError.
     */
    static void verifyContainerHome(String containerHome) throws Exception
    {
        if (containerHome == null) {
            throw new UnsupportedOperationException(
                "'ContainerHome' is not defined, please define a 'ContainerHome' property");
        }
        File guestHomeDir = FilePathUtils.normalizedFile(containerHome);
        if ((!guestHomeDir.exists()) || (!guestHomeDir.isDirectory())) {
            throw new IOException("Invalid 'ContainerHome=" + guestHomeDir + "' property; value must be a readable directory");
        }
        if (!FilePathUtils.normalizedFile(guestHomeDir, JRE_RT_JAR_PATH).isFile()) {
            throw new FileNotFoundException("Could not find '" + JRE_RT_JAR_PATH + "' in " +
                "ContainerHome=" + guestHomeDir);
        }
    }

    /**
     * JNI launch mode: builds the guest options from the host VM arguments, as legacy mode does
     * but without re-exporting the class path, then adds container: properties and puts the main
     * class in front of the program arguments. For main class "app.Main" and arguments ["a","b"]
     * the result is ["app.Main","a","b"]. The args list is filled in place.
     */
    static String[] exportJNIModeCommands(ArrayList<String> args, String[] arguments)
    {
        Logger log = Logger.getInstance();
        for (String option : getVmArguments()) {
            // The agent's own -D options and its own -javaagent are left out of the guest command.
            if (isObnonexInputArgument(option)) {
                continue;
            }
            if (option.startsWith("-D")) {
                exportLegacyLaunchModeProperty(option, args);
            } else if (option.startsWith("-javaagent:")) {
                exportLegacyLaunchModeAgent(option, args);
            } else if ((option.startsWith("-Xbootclasspath/p:")) || (option.startsWith("-Xbootclasspath/a:")) ||
                (option.startsWith("-Xbootclasspath:"))) {
                // Only chooses the wording of the two warnings: /p: prepends, /a: appends, and the
                // bare form replaces the path.
                String how = option.startsWith("-Xbootclasspath/p:") ? " prepended with " :
                    option.startsWith("-Xbootclasspath/a:") ? " appended with " :
                    " set to ";
                // "-Xbootclasspath/a:/lib/x.jar" splits into "-Xbootclasspath/a:" and
                // "/lib/x.jar"; cutting at the first ':' keeps a Windows drive letter such as "C:"
                // inside the path.
                String arg = option.substring(0, option.indexOf(':') + 1);
                String path = option.substring(arg.length(), option.length());
                log.warning("JVM bootclasspath has been" + how + "the following path(s) '" + path + "'; advanced launch mode is recommended for safest application of -Xbootclasspath option");
                // Host runtime paths inside the boot class path are rewritten to guest runtime
                // paths before the option is exported.
                path = UpgradeVMBootSupport.getVM().getPatchAllHostJavaPathsToGuestJavaPaths(path);
                log.warning("Container bootclasspath has been" + how + "the following path(s) '" + path + "'; advanced launch mode is recommended for safest application of -Xbootclasspath option");
                // The rebuilt option goes through the same export step as -D options, so the VM
                // may patch or drop it.
                exportLegacyLaunchModeProperty(arg + path, args);
            }
        }
        // Passing args.size() places the container properties after everything collected so far.
        exportContainerProperties(args.size(), args);
        // A null argument array is treated as no program arguments.
        if (arguments == null) {
            arguments = new String[0];
        }
        String[] newArguments = new String[arguments.length + 1];
        // When sun.java.command is unset this is the empty string, not null.
        newArguments[0] = getMainClass();
        System.arraycopy(arguments, 0, newArguments, 1, arguments.length);
        logCommandInfo(args, newArguments);
        return newArguments;
    }

    /**
     * Advanced launch mode: the guest's options arrive as leading program arguments. Each leading
     * argument starting with "-" is copied into args, with the value after -cp or -classpath,
     * until "-jar" or the first non-option. Options other than -D, -javaagent and the
     * -Xbootclasspath forms are still copied but logged as ignored. For
     * ["-Dx=1","-cp","a.jar","Main","p"] args gains "-Dx=1","-cp","a.jar", pos ends at 3 and
     * ["Main","p"] is returned.
     */
    static String[] exportAdvancedLaunchModeCommands(ArrayList<String> args, String[] arguments) throws Exception
    {
        int pos = 0;
        while ((pos < arguments.length) && (arguments[pos].startsWith("-"))) {
            String arg = arguments[pos];
            if (arg.equals("-jar")) {
                // "-jar" is not copied; it stays at the front of the returned array followed by
                // its jar name.
                break;
            }
            args.add(arg);
            if ((arg.equals("-cp")) || (arg.equals("-classpath")))
            {
                pos++;
                // A trailing -cp with no value ends the scan; pos then equals the length and the
                // returned array is empty.
                if (pos >= arguments.length) {
                    break;
                }
                args.add(arguments[pos]);
            } else if ((!arg.startsWith("-D")) && (!arg.startsWith("-javaagent:")) &&
                (!arg.startsWith("-Xbootclasspath:")) && (!arg.startsWith("-Xbootclasspath/a:")) &&
                (!arg.startsWith("-Xbootclasspath/p:"))) {
                Logger.getInstance().warning(Messages.warnIgnoringArgument(arg));
            }
            pos++;
        }
        exportContainerProperties(pos, args);
        arguments = Arrays.copyOfRange(arguments, pos, arguments.length);
        logCommandInfo(args, arguments);
        return arguments;
    }

    /**
     * Logs one config line of the form "Container command: <options> <arguments>".
     */
    private static void logCommandInfo(List<String> args, String[] arguments)
    {
        StringBuilder sb = new StringBuilder("Container command:");
        for (int i = 0; i < args.size(); i++)
            sb.append(" ").append(args.get(i));
        for (int i = 0; i < arguments.length; i++) {
            sb.append(" ").append(arguments[i]);
        }
        Logger.getInstance().config(sb.toString());
    }

    /**
     * Legacy launch mode: same option filtering as JNI mode, plus an explicit -Djava.class.path
     * export, and always logs a warning recommending advanced mode.
     */
    static String[] exportLegacyLaunchModeCommands(ArrayList<String> args, String[] arguments)
    {
        Logger log = Logger.getInstance();
        log.warning("using legacy launch mode; advanced launch mode is recommended");
        for (String option : getVmArguments()) {
            if (isObnonexInputArgument(option)) {
                continue;
            }
            if (option.startsWith("-D")) {
                exportLegacyLaunchModeProperty(option, args);
            } else if (option.startsWith("-javaagent:")) {
                exportLegacyLaunchModeAgent(option, args);
            } else if ((option.startsWith("-Xbootclasspath/p:")) || (option.startsWith("-Xbootclasspath/a:")) ||
                (option.startsWith("-Xbootclasspath:"))) {
                String how = option.startsWith("-Xbootclasspath/p:") ? " prepended with " :
                    option.startsWith("-Xbootclasspath/a:") ? " appended with " :
                    " set to ";
                String arg = option.substring(0, option.indexOf(':') + 1);
                String path = option.substring(arg.length(), option.length());
                log.warning("JVM bootclasspath has been" + how + "the following path(s) '" + path + "'; advanced launch mode is recommended for safest application of -Xbootclasspath option");
                path = UpgradeVMBootSupport.getVM().getPatchAllHostJavaPathsToGuestJavaPaths(path);
                log.warning("Container bootclasspath has been" + how + "the following path(s) '" + path + "'; advanced launch mode is recommended for safest application of -Xbootclasspath option");
                exportLegacyLaunchModeProperty(arg + path, args);
            }
        }
        // Runs after the option loop so a -Djava.class.path option already copied from the VM
        // arguments is the class path that gets patched and re-exported.
        exportLegacyLaunchModeClassPath(args);
        exportContainerProperties(args.size(), args);
        if (arguments == null) {
            arguments = new String[0];
        }
        String[] newArguments = new String[arguments.length + 1];
        newArguments[0] = getMainClass();
        System.arraycopy(arguments, 0, newArguments, 1, arguments.length);
        logCommandInfo(args, newArguments);
        return newArguments;
    }

    /**
     * An allow-listed agent is only logged and is not added to the guest command; any other
     * -javaagent option is copied as is.
     */
    private static void exportLegacyLaunchModeAgent(String option, List<String> args)
    {
        if (isAllowedVMAgent(option)) {
            Logger.getInstance().warning("allowing VM agent " + option);
            return;
        }
        args.add(option);
    }

    /**
     * Allow-listed -D properties are likewise kept out of args. Every other option goes through
     * the VM's export step: null drops it with a warning, a different string replaces it with a
     * warning, and an equal string is added unchanged.
     */
    private static void exportLegacyLaunchModeProperty(String option, List<String> args)
    {
        if (isAllowedVMProperty(option)) {
            Logger.getInstance().warning("allowing VM property " + option);
            return;
        }
        String newOption = UpgradeVMBootSupport.getVM().exportLegacyLaunchModeCommandArgument(option);
        if (newOption == null) {
            Logger.getInstance().warning("ignoring option " + option + "; requires advanced launch mode");
            return;
        }
        if (!newOption.equals(option)) {
            Logger.getInstance().warning("patching command argument " + option + " to " + newOption);
            option = newOption;
        }
        args.add(option);
    }

    /**
     * Takes the class path from the last -Djava.class.path= entry in args, or else from the
     * java.class.path property with "." as default. Each entry is offered to the VM for
     * host-to-guest patching, and a non-null answer replaces it. Exactly one new -Djava.class.path
     * option is appended to args, and a warning is logged only when at least one entry changed.
     */
    private static void exportLegacyLaunchModeClassPath(List<String> args)
    {
        String[] hostClassPathEntries = null;
        String hostClassPath = null;
        for (String arg : args) {
            if (arg.startsWith("-Djava.class.path=")) {
                hostClassPath = arg.substring(arg.indexOf('=') + 1, arg.length());
                hostClassPathEntries = hostClassPath.split(File.pathSeparator);
            }
        }
        if (hostClassPathEntries == null) {
            hostClassPath = System.getProperty("java.class.path", ".");
            hostClassPathEntries = System.getProperty("java.class.path", ".").split(File.pathSeparator);
        }
        boolean patchedFlag = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hostClassPathEntries.length; i++) {
            String entry = hostClassPathEntries[i];
            if (entry != null) {
                // The separator goes before every entry but the first, so on Unix "a.jar:b.jar" is
                // rebuilt as "a.jar:b.jar" with only patched entries differing.
                if (i > 0) {
                    sb.append(File.pathSeparator);
                }
                String patched = UpgradeVMBootSupport.getVM().getPatchedHostJavaPathToGuestJavaPath(entry);
                if (patched != null) {
                    entry = patched;
                    patchedFlag = true;
                }
                sb.append(entry);
            }
        }
        String newClassPath = sb.toString();
        if (patchedFlag) {
            Logger.getInstance().warning("patching guest property -Djava.class.path=" + hostClassPath + " to " +
                "-Djava.class.path=" + newClassPath);
        }
        args.add("-Djava.class.path=" + newClassPath);
    }

    /**
     * For each system property named "container:<name>", builds "-D<name>=<value>" (a name already
     * starting with -D keeps it), removes any same-named option from args and inserts the new one
     * at pos, or appends when pos is past the end. Example: property container:foo=bar, args
     * ["-Dfoo=1","-cp","x"], pos 3: "-Dfoo=1" is removed, pos drops to 2, and "-Dfoo=bar" is
     * appended, giving ["-cp","x","-Dfoo=bar"]. An empty value only removes the option.
     */
    private static void exportContainerProperties(int pos, List<String> args)
    {
        Properties ps = System.getProperties();
        for (Enumeration<?> e = ps.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = ps.getProperty(key, "");
            if (key.startsWith("container:")) {
                key = key.substring("container:".length(), key.length());
                if (!key.startsWith("-D")) {
                    key = "-D".concat(key);
                }
                int previous = clearOption(key, args);
                // Moves the insertion point back by the number of removed options so it still
                // lands after the entries that preceded it.
                if (previous > 0)
                    pos -= previous;
                if (value.length() != 0) {
                    if (pos >= args.size()) {
                        args.add(key + "=" + value);
                    } else {
                        args.add(pos, key + "=" + value);
                    }
                    pos++;
                }
            }
        }
    }

    /**
     * Removes every option that equals name or starts with name followed by '=', and returns how
     * many were removed. With name "-Dfoo", both "-Dfoo" and "-Dfoo=1" go, but "-Dfoobar=1" stays.
     * A null name removes nothing.
     */
    private static int clearOption(String name, List<String> args)
    {
        if (name == null) {
            return 0;
        }
        int count = 0;
        for (Iterator<String> i = args.iterator(); i.hasNext();) {
            String option = i.next();
            if ((option.startsWith(name)) && (
                (option.length() <= name.length()) || (option.charAt(name.length()) == '='))) {
                i.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Maps class names to Proxy.class: the guest main class and, for every -javaagent jar on the
     * VM command line, the Premain-Class, Main-Class and Agent-Class values from its manifest.
     * Agent jars that throw IOException while being read are skipped. The returned map cannot be
     * modified.
     */
    static Map<String, Class<?>> loadProxyClasses()
    {
        HashMap<String, Class<?>> proxyClassMap = new HashMap<>();
        String guestMainClassName = Configuration.getMainClass();
        if (guestMainClassName != null)
            proxyClassMap.put(guestMainClassName, Proxy.class);
        for (String arg : getVmArguments()) {
            arg = arg.trim();
            String guestAgentJarFilePath = getJavaAgentPath(arg);
            if (guestAgentJarFilePath != null) {
                try {
                    Map<String, String> manifest = getManifest(new File(guestAgentJarFilePath));
                    // Manifest class names are used as written here; slashes are not turned into
                    // dots as getMainClassFromJarFile does.
                    for (String s : manifest.keySet()) {
                        if ((s.equals("Premain-Class")) || (s.equals("Main-Class")) ||
                            (s.equals("Agent-Class"))) {
                            proxyClassMap.put(manifest.get(s), Proxy.class);
                        }
                    }
                }
                catch (IOException e) {}
            }
        }
        return Collections.unmodifiableMap(proxyClassMap);
    }

    /**
     * Extracts the jar path from "-javaagent:<path>[=<options>]", so "-javaagent:/a/b.jar=debug"
     * gives the normalized "/a/b.jar"; the first '=' ends the path. Any other argument gives null.
     */
    static String getJavaAgentPath(String arg)
    {
        if (arg.startsWith("-javaagent:")) {
            int equalsIndex = arg.indexOf('=');
            if (equalsIndex < 0)
                equalsIndex = arg.length();
            String guestAgentJarFilePath = arg.substring("-javaagent:".length(), equalsIndex);
            return FilePathUtils.normalize(guestAgentJarFilePath);
        }
        return null;
    }

    /**
     * Takes the first whitespace-delimited token of sun.java.command, so "app.jar --port 80" gives
     * "app.jar". When that token ends in .jar and the jar's manifest has a Main-Class, that class
     * name is returned instead. An unset property gives the empty string.
     */
    static String getMainClass()
    {
        String guestMainClassName = SUN_JAVA_COMMAND;
        if (guestMainClassName != null) {
            guestMainClassName = guestMainClassName.trim();
            int idx;
            for (idx = 0; (idx < guestMainClassName.length()) &&
                (!Character.isWhitespace(guestMainClassName.charAt(idx)));
                idx++) {}
            guestMainClassName = guestMainClassName.substring(0, idx);
            if (guestMainClassName.endsWith(".jar")) {
                String jarMainClass = getMainClassFromJarFile(guestMainClassName);
                if (jarMainClass != null) {
                    guestMainClassName = jarMainClass;
                }
            }
        }
        return guestMainClassName;
    }

    /**
     * Reads Main-Class and turns slashes into dots, so "com/x/Main" becomes "com.x.Main"; any
     * failure while reading the jar returns null.
     */
    private static String getMainClassFromJarFile(String jarFile)
    {
        try {
            Map<String, String> manifest = getManifest(new File(jarFile));
            String mainClass = manifest.get("Main-Class");
            if ((mainClass != null) && (mainClass.contains("/")))
                mainClass = mainClass.replace('/', '.');
            return mainClass;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Advanced mode means the JVM was started with the Container class itself as its main class,
     * with the guest's options and main class following as program arguments.
     */
    static boolean isAdvancedLaunchMode()
    {
        String guestMainClassName = getMainClass();
        return Container.class.getName().equals(guestMainClassName);
    }

    /**
     * Opens the jar, copies the manifest's main attributes into a String map and closes the jar in
     * the finally block, also on failure. A jar without META-INF/MANIFEST.MF gives a null entry,
     * and getInputStream then throws NullPointerException instead of returning an empty map.
     */
    static Map<String, String> getManifest(File jarFile) throws ZipException, IOException
    {
        ZipFile jar = new ZipFile(jarFile);
        try {
            ZipEntry manifestLocation = jar.getEntry("META-INF/MANIFEST.MF");
            Manifest m = new Manifest(jar.getInputStream(manifestLocation));
            Attributes manifest = m.getMainAttributes();
            HashMap<String, String> ret = new HashMap<>();
            // Keys are the header names as strings, so lookups elsewhere use exact names such as
            // "Main-Class".
            for (Map.Entry<Object, Object> entry : manifest.entrySet()) {
                ret.put(entry.getKey().toString(), entry.getValue().toString());
            }
            return ret;
        } finally {
            jar.close();
        }
    }

    /**
     * Recognises options meant for the agent itself: -D options starting with com.obnonex.,
     * obnonex: or container:, and the -javaagent whose normalized path equals the ObnonexAgent
     * property. Container properties still reach the guest through exportContainerProperties.
     */
    static boolean isObnonexInputArgument(String arg)
    {
        if ((arg.startsWith("-Dcom.obnonex.")) || (arg.startsWith("-Dobnonex:")) ||
            (arg.startsWith("-Dcontainer:"))) {
            return true;
        }
        if (arg.startsWith("-javaagent:")) {
            String agentPath = getJavaAgentPath(arg);
            String obnonexAgentPath = OBNONEX_PROPERTIES.getObnonexProperty("ObnonexAgent");
            if ((agentPath != null) && (obnonexAgentPath != null) &&
                (agentPath.equals(obnonexAgentPath))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches against the AbsolutePathProperties list, using the same prefix rules as
     * isMatchingProperty.
     */
    static boolean isAbsolutePathProperty(String proposedProperty)
    {
        String absolutePathProperties = OBNONEX_PROPERTIES.getObnonexProperty("AbsolutePathProperties");
        return isMatchingProperty(absolutePathProperties, proposedProperty);
    }

    /**
     * Matches against the AllowVMProperties list; a match keeps the option out of the guest
     * command in exportLegacyLaunchModeProperty.
     */
    static boolean isAllowedVMProperty(String proposedProperty)
    {
        String allowedProperties = OBNONEX_PROPERTIES.getObnonexProperty("AllowVMProperties");
        return isMatchingProperty(allowedProperties, proposedProperty);
    }

    /**
     * Strips "-D" and any "=value", then tests the remaining name against each prefix in allowed,
     * split on '='. Allowed "user.=app." and proposed "-Duser.dir=/x" give the name "user.dir",
     * which matches "user.". A non -D option or a missing or empty list gives false.
     */
    private static boolean isMatchingProperty(String allowed, String proposed) {
        if (!proposed.startsWith("-D")) {
            return false;
        }
        int equalsIndex = proposed.indexOf('=');
        if (equalsIndex < 0)
            equalsIndex = proposed.length();
        proposed = proposed.substring("-D".length(), equalsIndex);
        if ((allowed == null) || (allowed.length() == 0)) {
            return false;
        }
        String[] list = allowed.split("=");
        for (String allowedPrefix : list) {
            if (proposed.startsWith(allowedPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * AllowVMAgents entries are separated by File.pathSeparator. An entry containing a file
     * separator must equal the normalized agent path; any other entry matches as a suffix, so
     * "agent.jar" allows "-javaagent:/opt/x/agent.jar". A missing path or empty list gives false.
     */
    private static boolean isAllowedVMAgent(String agentArgument) {
        if (!agentArgument.startsWith("-javaagent:"))
            return false;
        String agentPath = getJavaAgentPath(agentArgument);
        if ((agentPath == null) || (agentPath.length() == 0)) {
            return false;
        }
        String normalizedAgentPath = FilePathUtils.normalize(agentPath);
        String allowedAgentList = OBNONEX_PROPERTIES.getObnonexProperty("AllowVMAgents");
        if ((allowedAgentList == null) || (allowedAgentList.length() == 0)) {
            return false;
        }
        String[] allowedAgents = allowedAgentList.split(File.pathSeparator);
        for (String allowedAgentElement : allowedAgents) {
            if (allowedAgentElement.contains(File.separator)) {
                if (normalizedAgentPath.equals(FilePathUtils.normalize(allowedAgentElement)))
                    return true;
            }
            else if (agentPath.endsWith(allowedAgentElement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the resource, preferring the copy inside this class's own jar, or with the bootstrap
     * loader builds a jar URL to obnonex.jar by hand. The data is an 8-byte CRC32 followed by
     * payload bytes that are each negated, so a stored -10 becomes 10. The text is returned only
     * when the CRC of the restored bytes equals the stored value; a mismatch, a missing resource
     * or any exception gives null.
     */
    static String loadResource(String resource) {
        try {
            String className = Configuration.class.getName().replace('.', '/').concat(".class");
            URL resURL = null;
            if (Configuration.class.getClassLoader() != null) {
                URL classURL = Configuration.class.getClassLoader().getResource(className);
                resURL = Configuration.class.getClassLoader().getResource(resource);
                if ((classURL != null) && (classURL.getProtocol().equals("jar"))) {
                    // prefer the resource from the same jar as this class
                    String root = classURL.toString().substring(0, classURL.toString().lastIndexOf(className));
                    Enumeration<URL> en = Configuration.class.getClassLoader().getResources(resource);
                    while (en.hasMoreElements()) {
                        URL candidateURL = en.nextElement();
                        if ((candidateURL != null) && (candidateURL.toString().startsWith(root))) {
                            resURL = candidateURL;
                            break;
                        }
                    }
                }
            } else {
                File jarFile = Configuration.getObnonexJarFile();
                if (jarFile != null) {
                    URL jarURL = jarFile.toURI().toURL();
                    // With the bootstrap loader, the URL is built by hand, e.g.
                    // "jar:file:/x/obnonex.jar!/banner.resource".
                    resURL = new URL("jar", null, jarURL.toString() + "!/" + resource);
                }
            }
            if (resURL == null) {
                return null;
            }
            InputStream in = resURL.openStream();
            if (in == null) {
                return null;
            }
            // resource layout: CRC32 checksum as a long, followed by negated bytes
            DataInputStream din = new DataInputStream(in);
            long checksum = din.readLong();
            // The rest of the stream is read into one array sized by available(), with a single
            // read call.
            byte[] bytes = new byte[din.available()];
            din.read(bytes);
            din.close();
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = ((byte) (bytes[i] * -1));
            CRC32 crc = new CRC32();
            crc.update(bytes);
            if (checksum != crc.getValue())
                return null;
            // The bytes are decoded with the platform default charset.
            return new String(bytes);
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * The host jar name, which may be version-specific, when ContainerHome is set; otherwise
     * core.jar.
     */
    private static String getValvirelJarFilename()
    {
        if (hasContainerHome()) {
            return HOST_JAR_FILENAME;
        }
        return "core.jar";
    }

    /**
     * Logs a line such as: Obnonex API is "Title version 1.0, Vendor" at host8_7.jar. Without a
     * title only the jar name follows; a failed ObnonexHome check propagates as an exception.
     */
    static void logHostInfo() throws Exception
    {
        Map<String, String> manifestMap = getValvirelJarManifestValues();
        String implTitle = manifestMap.get("Implementation-Title");
        String implVersion = manifestMap.get("Implementation-Version");
        String implVendor = manifestMap.get("Implementation-Vendor");
        StringBuilder sb = new StringBuilder();
        sb.append("Obnonex API is ");
        if (implTitle != null)
        {
            sb.append("\"").append(implTitle);
            if (implVersion != null)
                sb.append(" version ").append(implVersion);
            if (implVendor != null)
                sb.append(", ").append(implVendor);
            sb.append("\" at ");
        }
        sb.append(getValvirelJarFilename());
        Logger.getInstance().config(sb.toString());
    }

    /**
     * Verifies ObnonexHome first, so a missing jar raises a FileNotFoundException naming it before
     * the zip is opened.
     */
    public static Map<String, String> getValvirelJarManifestValues() throws Exception
    {
        String obnonexHome = verifyObnonexHome();
        return getManifest(new File(obnonexHome, getValvirelJarFilename()));
    }

    /**
     * Reads the guest rt.jar manifest, preferring Virtual-Implementation-Version over
     * Implementation-Version; the build level is shown only next to a version. Without a title the
     * guest is logged as an unknown JRE.
     */
    static void logGuestInfo(String guestHome) throws Exception
    {
        File jarFile = new File(guestHome, JRE_RT_JAR_PATH);
        Map<String, String> manifest = getManifest(jarFile);
        String implementationTitle = manifest.get("Implementation-Title");
        String implementationVersion = manifest.get("Virtual-Implementation-Version");
        if (implementationVersion == null) {
            implementationVersion = manifest.get("Implementation-Version");
        }
        String implementationVendor = manifest.get("Implementation-Vendor");
        String buildLevel = manifest.get("Build-level");
        if (implementationTitle != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Container API is \"");
            sb.append(implementationTitle);
            if (implementationVersion != null) {
                sb.append(" version ").append(implementationVersion);
                if (buildLevel != null)
                    sb.append(" (build ").append(buildLevel).append(")");
            }
            if (implementationVendor != null)
                sb.append(", ").append(implementationVendor);
            sb.append("\" at ").append(jarFile);
            Logger.getInstance().config(sb.toString());
        } else {
            Logger.getInstance().config("Unknown JRE at " + guestHome);
        }
    }

    /**
     * Logs at config level the banner resource if it loads, the Java, runtime and VM versions, OS
     * and processor count, this package's specification, start time and java.home, every
     * environment variable, the VM arguments unless ProbeJavaVM is disabled, and every agent
     * property. The StringBuilder is cleared after each logged line.
     */
    static void logBootInfo(Logger log)
    {
        String banner = loadResource("banner.resource");
        if (banner != null) {
            log.config(banner);
        }
        StringBuilder b = new StringBuilder();
        b.append("java version \"").append(System.getProperty("java.version")).append("\"\n");
        log.config(b.toString());
        b.setLength(0);
        b.append(System.getProperty("java.runtime.name")).append(" (build ");
        b.append(System.getProperty("java.runtime.version")).append(")\n");
        log.config(b.toString());
        b.setLength(0);
        b.append(System.getProperty("java.vm.name"));
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Heap size in whole MB: a maxMemory of 268435456 bytes prints as "256 MB heap"; the part
        // is skipped when the value is not positive.
        if (maxMemory > 0L)
            b.append(", ").append(maxMemory / 1024 / 1024).append(" MB heap");
        b.append(" (build ").append(System.getProperty("java.vm.version"));
        String vmInfo = System.getProperty("java.vm.info");
        if (vmInfo != null)
            b.append(", ").append(vmInfo);
        b.append(")\n");
        log.config(b.toString());
        b.setLength(0);
        b.append(System.getProperty("os.name")).append(" version ");
        b.append(System.getProperty("os.version")).append(", ");
        b.append(Runtime.getRuntime().availableProcessors()).append("x ");
        b.append(System.getProperty("os.arch")).append(" processor(s)\n");
        log.config(b.toString());
        b.setLength(0);
        Package pack = Loader.class.getPackage();
        b.append(pack.getSpecificationTitle()).append(" version \"");
        b.append(pack.getSpecificationVersion()).append("\"\n");
        log.config(b.toString());
        b.setLength(0);
        b.append(new Date());
        b.append(", started from: ").append(System.getProperty("java.home"));
        b.append("\n");
        log.config(b.toString());
        b.setLength(0);
        Map<String, String> env = System.getenv();
        int index = 0;
        // Environment variables are numbered from 0 in the map's iteration order.
        for (String key : env.keySet()) {
            b.append("Environment variable ").append(index++).append(": ");
            b.append(key).append('=');
            log.config(b.append(env.get(key)).toString());
            b.setLength(0);
        }
        // When disabled, getVmArguments is not called from here, so its reflective lookups are
        // skipped.
        if (probeJavaVM()) {
            index = 0;
            for (String arg : getVmArguments()) {
                b.append("Command argument ").append(index++).append(": ");
                b.append(arg);
                log.config(b.toString());
                b.setLength(0);
            }
        } else {
            log.config("Command arguments: <disabled> (com.obnonex.ProbeJavaVM=false)");
        }
        index = 0;
        Enumeration<?> propNames = OBNONEX_PROPERTIES.propertyNames();
        while (propNames.hasMoreElements()) {
            String propName = (String) propNames.nextElement();
            b.append("Agent property ").append(index++).append(": ");
            b.append(propName).append('=');
            b.append(OBNONEX_PROPERTIES.getProperty(propName)).append("\n");
            log.config(b.toString());
            b.setLength(0);
        }
    }

    /**
     * Returns the stdout stream currently in use, which initConsoleLogging may have replaced.
     */
    public static PrintStream getSystemOut()
    {
        return stdOut;
    }

    /**
     * Returns the stderr stream currently in use, which initConsoleLogging may have replaced.
     */
    public static PrintStream getSystemErr()
    {
        return stdErr;
    }

    /**
     * Order matters: OBNONEX_PROPERTIES is created before initConsoleLogging and the ContainerHome
     * checks read it. A missing specification version, an invalid ContainerHome or an unreadable
     * guest rt.jar fails class loading with ExceptionInInitializerError.
     */
    static
    {
        String hostJavaSpecificationVersion = System.getProperty("java.specification.version");
        if (hostJavaSpecificationVersion == null) {
            throw new ExceptionInInitializerError("Cannot determine host java.specification.version");
        }
        // Only these exact strings count as older hosts; "1.4" matches none of the flags.
        IS_HOST_JAVA_7_MINUS = (hostJavaSpecificationVersion.equals("1.7")) ||
            (hostJavaSpecificationVersion.equals("1.6")) ||
            (hostJavaSpecificationVersion.equals("1.5"));
        IS_HOST_JAVA_8 = hostJavaSpecificationVersion.equals("1.8");
        IS_HOST_JAVA_8_MINUS = (IS_HOST_JAVA_8) || (IS_HOST_JAVA_7_MINUS);
        JAVA_HOME = System.getProperty("java.home");
        // Defaults to "" so getMainClass works on a non-null string.
        SUN_JAVA_COMMAND = System.getProperty("sun.java.command", "");
        OBNONEX_PROPERTIES = new ObnonexPropertiesImpl();
        initConsoleLogging(Logger.getInstance());
        Logger.getInstance().config("[OBNONEX_JAR] Configuration.<clinit> - ConsoleLog initialized");
        Logger.getInstance().debug("Host JVM version: " + hostJavaSpecificationVersion);
        Logger.getInstance().config("[OBNONEX_JAR] Host JVM version:             " + hostJavaSpecificationVersion);
        Logger.getInstance().config("[OBNONEX_JAR] java.vm.name:                 " +
            System.getProperty("java.vm.name"));
        Logger.getInstance().config("[OBNONEX_JAR] java.vm.vendor:               " +
            System.getProperty("java.vm.vendor"));
        Logger.getInstance().config("[OBNONEX_JAR] java.vm.version:              " +
            System.getProperty("java.vm.version"));
        Logger.getInstance().config("[OBNONEX_JAR] java.vm.specification.name:   " +
            System.getProperty("java.vm.specification.name"));
        Logger.getInstance().config("[OBNONEX_JAR] java.vm.specification.vendor: " +
            System.getProperty("java.vm.specification.vendor"));
        Logger.getInstance().config("[OBNONEX_JAR] sun.boot.class.path:          " +
            System.getProperty("sun.boot.class.path"));
        // These defaults stay in force when ContainerHome is not set.
        String HOST_JAR_FILENAME_WITH_MAJOR_VERSION = "host.jar";
        String GUEST_JAR_FILENAME_WITH_MAJOR_VERSION = "guest.jar";
        String containerHome = OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        if (containerHome != null)
        {
            try
            {
                verifyContainerHome(containerHome);
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
            File guestRTFile = new File(containerHome, JRE_RT_JAR_PATH);
            Map<String, String> guestManifest;
            try {
                guestManifest = getManifest(guestRTFile);
            } catch (IOException e) {
                throw new ExceptionInInitializerError(e);
            }
            // A Virtual-Implementation-Version header takes precedence over Implementation-Version
            // when both are present.
            String guestVersionString = guestManifest.get("Virtual-Implementation-Version");
            if (guestVersionString == null) {
                guestVersionString = guestManifest.get("Implementation-Version");
            }
            String hostMajorVersion = getHostMajorVersion(hostJavaSpecificationVersion);
            // A manifest with neither version header makes parseGuestMajorVersion throw, which
            // fails class initialization.
            int guestMajorVersion = parseGuestMajorVersion(guestVersionString);
            // try host/guest-specific jars first, then host-specific, then the defaults
            HOST_JAR_FILENAME_WITH_MAJOR_VERSION = "host" + hostMajorVersion + "_" + guestMajorVersion + ".jar";
            GUEST_JAR_FILENAME_WITH_MAJOR_VERSION = "guest" + hostMajorVersion + "_" + guestMajorVersion + ".jar";
            // Each level needs both the host and guest jars in ObnonexHome. For host "1.8" and
            // guest "1.7.0_80" it tries host8_7.jar and guest8_7.jar, then host8.jar and
            // guest8.jar, then host.jar and guest.jar; the last pair is not checked here, and
            // verifyObnonexHome reports it if missing.
            if ((!new File(OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome"), HOST_JAR_FILENAME_WITH_MAJOR_VERSION).isFile()) ||
                (!new File(OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome"), GUEST_JAR_FILENAME_WITH_MAJOR_VERSION).isFile()))
            {
                HOST_JAR_FILENAME_WITH_MAJOR_VERSION = "host" + hostMajorVersion + ".jar";
                GUEST_JAR_FILENAME_WITH_MAJOR_VERSION = "guest" + hostMajorVersion + ".jar";
            }
            if ((!new File(OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome"), HOST_JAR_FILENAME_WITH_MAJOR_VERSION).isFile()) ||
                (!new File(OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome"), GUEST_JAR_FILENAME_WITH_MAJOR_VERSION).isFile()))
            {
                HOST_JAR_FILENAME_WITH_MAJOR_VERSION = "host.jar";
                GUEST_JAR_FILENAME_WITH_MAJOR_VERSION = "guest.jar";
            }
        }
        // The final fields get their values only here, after the fallback checks.
        HOST_JAR_FILENAME = HOST_JAR_FILENAME_WITH_MAJOR_VERSION;
        GUEST_JAR_FILENAME = GUEST_JAR_FILENAME_WITH_MAJOR_VERSION;
        Logger.getInstance().config("[OBNONEX_JAR] Configuration.<clinit> completed");
        // Leaves the argument cache empty so getVmArguments does its lookup on first use.
        vmArgs = null;
    }
}
