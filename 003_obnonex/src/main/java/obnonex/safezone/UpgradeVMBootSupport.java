/*
 * Selects, in the static initializer, the first of the three listed VM-specific subclasses whose
 * no-argument constructor succeeds, and records either that instance or the failure for getVM to
 * return or report. A subclass constructor runs isSupported through the base constructor, so a
 * subclass rules itself out by returning false. boot strips or clears System properties through
 * the subclass filters unless JNI or advanced launch mode is on, then names obnonex.Container as
 * the system class loader. The remaining helpers rewrite -D arguments for a legacy launch, mapping
 * paths under the running JVM's Java home onto the container home.
 */
package obnonex.safezone;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Iterator;

import obnonex.Messages;
import obnonex.utils.FilePathUtils;
import obnonex.utils.StringUtils;

/**
 * An abstract class defining a particular JVM hook mechanism.
 * There are several different variations that crop up on different platforms.
 */
abstract class UpgradeVMBootSupport {

    static final Logger logger = Logger.getInstance();

    /**
     * Probe order decides priority: the first class that loads and constructs is used.
     */
    private static final String[] SUPPORT_LIST = {
            "OpenJDKBootSupport",
            "HotSpotBootSupport",
            "J9BootSupport"
    };

    /**
     * A reference to the detected support object.
     */
    private static final UpgradeVMBootSupport SUPPORTED_VM;

    /**
     * Keeps whatever stopped detection so getVM can report its message instead of the generic one.
     */
    private static final Throwable BOOT_ERROR;

    static {
        UpgradeVMBootSupport supportedVM = null;
        Throwable bootError = null;
        try {
            int version = getMajorVersionFromSpec();
            // Versions 7, 8 and 11 upward pass; 9, 10 and anything below 7 are rejected.
            if (version < 7 || version == 9 || version == 10) {
                throw new UnsupportedOperationException(Messages.unsupportedJavaVersion(version));
            }
            String defaultPackage = UpgradeVMBootSupport.class.getPackage().getName();
            for (String className : SUPPORT_LIST) {
                UpgradeVMBootSupport upgrade;
                try {
                    // A missing class, an UnsupportedOperationException from the base constructor
                    // or any other Throwable falls to the catch and moves on to the next name.
                    Class<?> bootSupportClass = Class.forName(defaultPackage + "." + className, true, UpgradeVMBootSupport.class.getClassLoader());
                    Constructor<?> constructor = bootSupportClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    upgrade = (UpgradeVMBootSupport) constructor.newInstance();
                } catch (Throwable ignored) {
                    continue;
                }
                supportedVM = upgrade;
                break;
            }
            if (supportedVM == null) {
                String vmName = System.getProperty("java.vm.name");
                throw new UnsupportedOperationException("Unsupported virtual machine \"" + vmName + "\"");
            }
        } catch (Throwable failure) {
            // Every Throwable, including the version checks, is stored rather than thrown, so
            // detection failures do not fail class initialization; getVM reports them later.
            bootError = failure;
        }
        SUPPORTED_VM = supportedVM;
        BOOT_ERROR = bootError;
    }

    /**
     * "1.8" takes the text after the last dot and gives 8; "11" gives 11. A non-numeric value
     * throws UnsupportedOperationException, and a null value throws NullPointerException, both
     * caught by the static block.
     */
    private static int getMajorVersionFromSpec() {
        String ver = System.getProperty("java.specification.version");
        try {
            if (ver.startsWith("1.")) {
                return Integer.parseInt(ver.substring(ver.lastIndexOf(".") + 1));
            } else {
                return Integer.parseInt(ver);
            }
        } catch (NumberFormatException e) {
            throw new UnsupportedOperationException(Messages.unknownJavaVersion(ver));
        }
    }

    /**
     * Fetch the singleton instance of the boot-hookable JVM.
     *
     * @return a boot-hookable JVM
     */
    static UpgradeVMBootSupport getVM() {
        if (SUPPORTED_VM != null) {
            return SUPPORTED_VM;
        } else {
            // Only the stored failure's message is passed on, not the Throwable itself.
            throw new InternalError(BOOT_ERROR != null ? BOOT_ERROR.getMessage() : "Unsupported Java Virtual Machine");
        }
    }

    /**
     * Called by constructors in subclasses - this forces the execution of the
     * static initializer for the base class.
     */
    /* package */ UpgradeVMBootSupport() {
        if (SUPPORTED_VM != null) {
            // that's all we need to do really, side effect of the static initialiser
        }
        // Because this throws, a subclass that reports false never becomes SUPPORTED_VM; detection
        // catches it and tries the next name.
        if (!isSupported()) {
            throw new UnsupportedOperationException("Unsupported VM");
        }
    }

    /**
     * Used to report if this particular boot is installed.
     *
     * @return true if this is the correct boot, false if not
     */
    abstract boolean isSupported();

    abstract ClassLoader getExtDirsClassLoader();

    /**
     * Reset the system class loader.
     */
    abstract void attemptResetSystemClassLoader() throws Exception;

    abstract boolean isUnsupportedHostPropertyForLegacyLaunch(String key);

    abstract boolean isGuestOnlyPropertyForLegacyLaunch(String key);

    abstract boolean isHostOnlyPropertyForLegacyLaunch(String key);

    /**
     * Hook the VM.
     */
    /* package */ void boot() throws Exception {
        if (!Configuration.isJNIMode() && !Configuration.isAdvancedLaunchMode()) {
            Logger.getInstance().config("[OBNONEX_JAR] UpgradeVMBootSupport.boot() - before resetHostPropertiesForLegacyLaunch");
            resetHostPropertiesForLegacyLaunch();
            Logger.getInstance().config("[OBNONEX_JAR] UpgradeVMBootSupport.boot() - after resetHostPropertiesForLegacyLaunch");
        }
        Logger.getInstance().config("[OBNONEX_JAR] UpgradeVMBootSupport.boot() - before configSystemClassLoader");
        // The loader switch runs in every mode, unlike the property reset above.
        configSystemClassLoader();
        Logger.getInstance().config("[OBNONEX_JAR] UpgradeVMBootSupport.boot() - after configSystemClassLoader");
    }



    /**
     * First pass drops host properties the subclass flags. Second pass clears guest-only
     * properties that came from -D VM arguments, except Obnonex and allowed ones.
     */
    void resetHostPropertiesForLegacyLaunch() {

        // Removal goes through the iterator because the keySet iterator of System properties is
        // fail-fast and would throw if the map were changed another way during the loop.
        for (Iterator it = System.getProperties().keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            if (isUnsupportedHostPropertyForLegacyLaunch(key)) {
                it.remove();
            }
        }

        for (String inputArg : Configuration.getVmArguments()) {
            if (Configuration.isObnonexInputArgument(inputArg)) {
                continue;
            }
            if (Configuration.isAllowedVMProperty(inputArg)) {
                continue;
            }

            // Non -D arguments and Obnonex -D forms give null and are skipped.
            String key = getPropertyNameFromInputArgument(inputArg);
            if (key != null) {
                if (isGuestOnlyPropertyForLegacyLaunch(key)) {
                    System.clearProperty(key);
                }
            }
        }
    }

    /**
     * Switch the System Class Loader to Obnonex System Class Loader - obnonex.Container.
     */
    void configSystemClassLoader() {
        // The JVM reads java.system.class.loader when it first initializes the system class
        // loader, so this must run before that point.
        System.setProperty("java.system.class.loader", "obnonex.Container");
    }

    /**
     * "-Dfoo=bar" and "-Dfoo" both give "foo". Non -D arguments, "-Dcom.obnonex." and "-Dobnonex:"
     * arguments give null.
     */
    static String getPropertyNameFromInputArgument(String inputArg) {
        String key = null;
        if (inputArg.startsWith("-D")) {
            if (!inputArg.startsWith("-Dcom.obnonex.") && !inputArg.startsWith("-Dobnonex:")) {
                // Only the first '=' ends the name, so "-Dfoo.bar=x=y" gives "foo.bar".
                int index = inputArg.indexOf('=');
                if (index < 0) {
                    index = inputArg.length();
                }
                key = inputArg.substring(2, index);
            }
        }
        return key;
    }

    /**
     * Returns null to drop the argument from the exported command, the argument unchanged when no
     * rewrite applies, or a rebuilt -Dkey=value whose host Java paths point at the container home.
     */
    String exportLegacyLaunchModeCommandArgument(String inputArg) {
        String key = getPropertyNameFromInputArgument(inputArg);
        if (key == null) {
            // input argument is not a property.
            return inputArg;
        }
        if (isHostOnlyPropertyForLegacyLaunch(key)) {
            return null;
        }
        // When both homes are the same, no path needs mapping.
        if (Configuration.getJavaHome().equals(Configuration.getContainerHome())) {
            return inputArg;
        }

        if (!Configuration.isAbsolutePathProperty(inputArg)) {
            int index = inputArg.indexOf('=');
            // A bare -Dkey has no '=', so its value is taken as empty and the argument is rebuilt
            // with a '='.
            String value = index < 0 ? "" : inputArg.substring(index + 1, inputArg.length());
            value = getPatchAllHostJavaPathsToGuestJavaPaths(value);
            inputArg = "-D" + key + "=" + value;
        }
        return inputArg;
    }

    /**
     * Each entry is rewritten on its own, and the value is rejoined only when some entry changed,
     * so an untouched value keeps its exact form; split drops trailing empty entries, which
     * matters only when rejoining.
     */
    String getPatchAllHostJavaPathsToGuestJavaPaths(String classpath) {
        boolean patched = false;
        String[] paths = classpath.split(File.pathSeparator);
        for (int i = 0; i < paths.length; i++) {
            String newPath = getPatchedHostJavaPathToGuestJavaPath(paths[i]);
            if (newPath != null) {
                paths[i] = newPath;
                patched = true;
            }
        }
        if (patched) {
            classpath = StringUtils.join(paths, File.pathSeparator);
        }
        return classpath;
    }

    static String getPatchedHostJavaPathToGuestJavaPath(String path) {
        String hostJavaPathPrefix = FilePathUtils.normalize(path);
        String hostJavaHome = Configuration.getJavaHome();
        // A JRE nested in a JDK is widened to the JDK root, so paths anywhere in the JDK match the
        // prefix.
        if (Configuration.isJREHome(hostJavaHome)) {
            String parent = new File(hostJavaHome).getParent();
            if (Configuration.isJDKHome(parent)) {
                hostJavaHome = parent;
            }
        }

        if (!hostJavaPathPrefix.startsWith(hostJavaHome)) {
            // path prefix does not contains java home.
            return null;
        }
        String guestJavaHome = Configuration.getContainerHome();
        // The guest home is shaped to match the host layout: a JDK host maps to a guest JDK root,
        // a JRE host to a guest jre directory.
        if (Configuration.isJDKHome(hostJavaHome)) {
            if (Configuration.isJREHome(guestJavaHome)) {
                guestJavaHome = new File(guestJavaHome).getParent();
            }
        } else {
            if (Configuration.isJDKHome(guestJavaHome)) {
                guestJavaHome = new File(guestJavaHome, "jre").getAbsolutePath();
            }
        }

        // ObnonexHome must already be set here; it comes from the properties object built at
        // startup.
        String obnonexHome = new File(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome")).getPath();

        // Paths under ObnonexHome are never rewritten.
        if (!hostJavaPathPrefix.startsWith(hostJavaHome) || hostJavaPathPrefix.startsWith(obnonexHome)) {
            return null;
        }

        // The second operand repeats the first test, so the value reduces to
        // guestJavaHome.startsWith(hostJavaHome); paths already under such a nested guest home are
        // left alone.
        boolean guestJavaHomeIsJvmJavaHome = guestJavaHome.startsWith(hostJavaHome) && (!hostJavaPathPrefix.startsWith(guestJavaHome) || guestJavaHome.startsWith(hostJavaHome));
        if (hostJavaPathPrefix.startsWith(guestJavaHome) && guestJavaHomeIsJvmJavaHome) {
            return null;
        }
        // Example: if /jdkA is detected as a JDK and /jdkB/jre as a JRE, the guest becomes /jdkB
        // and /jdkA/lib/tools.jar maps to /jdkB/lib/tools.jar.
        return guestJavaHome + hostJavaPathPrefix.substring(hostJavaHome.length(), hostJavaPathPrefix.length());
    }


    /**
     * A prefix ending in '*' matches any key starting with the text before the '*', so
     * "java.ext.*" matches "java.ext.dirs" and a lone "*" matches every key; other prefixes must
     * equal the key exactly.
     */
    protected static boolean matchProperty(String key, String[] prefixes) {
        if (prefixes == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (prefix.endsWith("*")) {
                if (key.regionMatches(0, prefix, 0, prefix.length() - 1)) {
                    return true;
                }
            } else {
                if (key.equals(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

}
