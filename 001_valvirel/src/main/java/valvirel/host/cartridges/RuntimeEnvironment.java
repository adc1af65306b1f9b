package valvirel.host.cartridges;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.StringUtils;
import valvirel.host.config.CommandLineParser;
import valvirel.host.env.HostEnvironment;

@Inaccessible
public final class RuntimeEnvironment {

    private static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";
    private static final String IMPLEMENTATION_TITLE = "Implementation-Title";
    private static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    private static final String VIRTUAL_IMPLEMENTATION_VERSION = "Virtual-Implementation-Version";

    private static final String SPECIFICATION_VENDOR = "Specification-Vendor";
    private static final String SPECIFICATION_TITLE = "Specification-Title";
    private static final String SPECIFICATION_VERSION = "Specification-Version";
    private static final String VIRTUAL_SPECIFICATION_VERSION = "Virtual-Specification-Version";

    private static final String IBM_JAVA6_IMPLEMENTATION_VERSION_PREFIX = "6.";
    private static final String IBM_JAVA6_IMPLEMENTATION_VERSION = "1.6.0";
    private static final String IBM_JAVA6_SPECIFICATION_VERSION = "1.6";
    private static final String IBM_JAVA6_SPECIFICATION_VENDOR = "Sun Microsystems Inc.";

    private static final Map<String, String> RT_MANIFEST;

    private static final String GUEST_JRE_SPEC_VERSION_8 = "1.8";
    
    private static final boolean DEBUG = BuildInfo.isDebugBuild();
    private static final LogCategory LOG_CATEGORY = LogCategory.RUNTIME_ENVIRONMENT;

    public static final String GUEST_JAR_FILE;

    static {
        // Keeps everything after the first four characters of the host jar name and puts "guest"
        // in front, so "host-1.jar" becomes "guest-1.jar". The host jar name must be at least four
        // characters long.
        final String postfix = HostEnvironment.getHostJarFile().substring("host".length());
        GUEST_JAR_FILE = "guest" + postfix;

        // Attempt to load the manifest
        Map<String, String> m = null;
        // A failed read leaves RT_MANIFEST null. getGuestJavaSpecificationVersion then falls back
        // to "1.8", and loadProperties, which reads the map directly, ends in its InternalError.
        try {
            m = getRtJarManifestFromContainerHome();
        } catch (final IOException e) {
            if (DEBUG) {
                VMLog.error(LOG_CATEGORY, "Error loading guest jre manifest");
                VMLog.error(LOG_CATEGORY, e);
            }
        }
        RT_MANIFEST = m;
    }

    public JREInfo getGuestInfo() {
        return guestInfo;
    }

    /**
     * Returns the current <code>RuntimeEnvironment</code>.
     *
     * @return the shared instance, created from the container home on first use
     */
    public static RuntimeEnvironment getInstance() {
        // The flag is read only once. Later flag changes do not affect the instance.
        if (instance == null) {
            final String homeName = Flag.getValue("com.obnonex.ContainerHome");
            instance = new RuntimeEnvironment(new File(homeName));

        }
        return instance;
    }

    private final File containerHome;
    private final Properties properties;
    private boolean addedCommandArguments;
    private JREInfo guestInfo;

    private static RuntimeEnvironment instance;

    /**
     * The argument is the container home. The properties are built from flags before the directory
     * is checked, and logging comes last so it includes the locale entries.
     */
    private RuntimeEnvironment(final File cacheDir) {
        this.containerHome = cacheDir;
        this.properties = loadProperties();

        if (!isValid()) {
            throw new InternalError("Invalid guest JRE directory '" + containerHome + "'");
        }

        addLocaleProperties();
        logProperties();
    }

    /**
     * Maps a version by prefix, so "1.8.0_x" becomes "1.8". The "1.x" checks run before the "6."
     * check, so an IBM 6 value such as "6.0" becomes "1.6". Any other value throws InternalError.
     */
    private static String formatJavaSpecVersion(final String specVersion) {
        if (specVersion.startsWith("1.4")) {
            return "1.4";
        }
        if (specVersion.startsWith("1.5")) {
            return "1.5";
        }
        if (specVersion.startsWith("1.6")) {
            return "1.6";
        }
        if (specVersion.startsWith("1.7")) {
            return "1.7";
        }
        if (specVersion.startsWith("1.8")) {
            return "1.8";
        }
        if (specVersion.startsWith(IBM_JAVA6_IMPLEMENTATION_VERSION_PREFIX)) {
            return "1.6";
        }
        throw new InternalError("Unknown 'java.specification.version': " + specVersion);
    }
    
    /**
     * Lookup order is Virtual-Specification-Version, Specification-Version,
     * Virtual-Implementation-Version, then Implementation-Version. The first value found is
     * formatted and may throw. A missing manifest, or none of the four keys, gives "1.8".
     */
    public static String getGuestJavaSpecificationVersion() {
        if (RT_MANIFEST != null) {
            String version = RT_MANIFEST.get(VIRTUAL_SPECIFICATION_VERSION);
            if (version == null) {
                version = RT_MANIFEST.get(SPECIFICATION_VERSION);
                if (version == null) {
                    version = RT_MANIFEST.get(VIRTUAL_IMPLEMENTATION_VERSION);
                    if (version == null) {
                        version = RT_MANIFEST.get(IMPLEMENTATION_VERSION);
                    }
                }
            }

            if (version != null) {
                return formatJavaSpecVersion(version);
            }
        }

        return GUEST_JRE_SPEC_VERSION_8;
    }

    /**
     * Builds the guest system properties from the rt.jar manifest and the container home,
     * including a sun.boot.class.path that resolves against the container home.
     *
     * @return a Properties instance with a new sun.boot.class.path property
     */
    private Properties loadProperties() {
        try {
            final Properties props = new Properties();

            // Catch IBM Java 6.

            final boolean ibmJava6 = isIbmJava6(RT_MANIFEST.get(IMPLEMENTATION_VERSION));

            // The same value is used for both java.version and java.runtime.version.
            final String implVersion = getImplementationVersion(RT_MANIFEST, ibmJava6);

            String cur = implVersion;

            props.put("java.version", cur);

            // Outside IBM 6, a missing manifest attribute stays null. Properties rejects null
            // values with NullPointerException, which becomes the InternalError below.
            cur = getProperty(RT_MANIFEST.get(IMPLEMENTATION_VENDOR), System.getProperty("java.vendor"), ibmJava6);

            props.put("java.vendor", cur);

            cur = getProperty(RT_MANIFEST.get(SPECIFICATION_TITLE), System.getProperty("java.specification.name"), ibmJava6);

            props.put("java.specification.name", cur);

            cur = RT_MANIFEST.get(VIRTUAL_SPECIFICATION_VERSION);

            if (cur == null) {
                cur = RT_MANIFEST.get(SPECIFICATION_VERSION);
            }

            cur = getGuestJavaSpecificationVersion();

            props.put("java.specification.version", cur);

            cur = getProperty(RT_MANIFEST.get(SPECIFICATION_VENDOR), IBM_JAVA6_SPECIFICATION_VENDOR, ibmJava6);

            props.put("java.specification.vendor", cur);

            cur = getProperty(RT_MANIFEST.get(IMPLEMENTATION_TITLE), System.getProperty("java.runtime.name"), ibmJava6);

            props.put("java.runtime.name", cur);

            cur = implVersion;

            props.put("java.runtime.version", cur);

            cur = getProperty(getSpecificationVersion(RT_MANIFEST, ibmJava6), IBM_JAVA6_SPECIFICATION_VERSION + ".0", ibmJava6);

            props.put("java.vm.specification.version", cur);

            // Paths.

            cur = Flag.getValue("com.obnonex.ContainerHome");

            props.put("java.home", cur);

            props.put("java.endorsed.dirs", cur + File.separator + "lib" + File.separator + "endorsed");

            props.put("java.ext.dirs", cur + File.separator + "lib" + File.separator + "ext");

            // Case-insensitive match on the host os.name. Windows keeps native libraries in bin,
            // other systems in lib/<os.arch>, for example lib/amd64.
            if (System.getProperty("os.name", "").toLowerCase().indexOf("windows") >= 0) {

                props.put("java.library.path", cur + File.separator + "bin");

                props.put("sun.boot.library.path", cur + File.separator + "bin");
            } else {
                props.put("java.library.path", cur + File.separator + "lib" + File.separator + System.getProperty("os.arch", ""));
                props.put("sun.boot.library.path", cur + File.separator + "lib" + File.separator + System.getProperty("os.arch", ""));
            }

            // "Bootstrap the container". The spec version will have been
            // set, so we're ready to populate the boot class path.

            props.put("sun.boot.class.path", generateBootClassPath(props));

            // Must run after java.specification.version and java.runtime.name are put, because
            // getInfoFor reads both. An unknown combination throws, and that is turned into
            // InternalError below.
            guestInfo = getInfoFor(props);

            return props;

        } catch (final Exception e) {
            // Every failure becomes an InternalError without its cause. The cause is logged only
            // in debug builds.
            final String msg = "Error loading system properties.";
            if (DEBUG) {
                VMLog.error(LOG_CATEGORY, msg);
                VMLog.error(LOG_CATEGORY, e);
            }

            throw new InternalError(msg);
        }
    }

    /**
     * Logs the current system properties.
     */
    private void logProperties() {
        if (DEBUG) {
            VMLog.info(LOG_CATEGORY, "Guest JRE properties are...");

            // Every key is put as a String, so the typed array copy holds.
            final String[] keysArray = properties.keySet().toArray(new String[properties.size()]);
            Arrays.sort(keysArray);

            for (final String key : keysArray) {
                VMLog.info(LOG_CATEGORY, "\t" + key + "=" + properties.get(key));
            }
        }
    }

    /**
     * Accepts only these exact strings. Null or anything else, "1.8.0" included, throws.
     */
    private static int getJvmVersion(final String specVersion) {
        if (specVersion != null) {
            if (specVersion.equals("1.4")) {
                return 4;
            }
            if (specVersion.equals("1.5")) {
                return 5;
            }
            if (specVersion.equals("1.6")) {
                return 6;
            }
            if (specVersion.equals("1.7")) {
                return 7;
            }
            if (specVersion.equals("1.8")) {
                return 8;
            }
            if (specVersion.equals("1.9")) {
                return 9;
            }
        }
        throw new UnsupportedOperationException("Unknown JVM version '" + specVersion + "'");
    }

    /**
     * "IBM" is tested before "Java". An IBM runtime name at version 4 or 5 falls through to the
     * "Java" checks. The vendor appears only in the error message.
     */
    private static JREInfo getInfoFor(final Properties props) {
        final int jvmVersion = getJvmVersion(props.getProperty("java.specification.version", ""));

        if (props.getProperty("java.runtime.name", "").contains("IBM")) {
            if (jvmVersion == 6) {
                return JREInfo.IBM_6;
            }
            if (jvmVersion == 7) {
                return JREInfo.IBM_7;
            }
            if (jvmVersion == 8) {
                return JREInfo.IBM_8;
            }
            if (jvmVersion == 9) {
                return JREInfo.IBM_9;
            }
        }

        if (props.getProperty("java.runtime.name", "").contains("Java")) {
            if (jvmVersion == 4) {
                return JREInfo.ORACLE_4;
            }
            if (jvmVersion == 5) {
                return JREInfo.ORACLE_5;
            }
            if (jvmVersion == 6) {
                return JREInfo.ORACLE_6;
            }
            if (jvmVersion == 7) {
                return JREInfo.ORACLE_7;
            }
            if (jvmVersion == 8) {
                return JREInfo.ORACLE_8;
            }
            if (jvmVersion == 9) {
                return JREInfo.ORACLE_9;
            }
        }

        throw new UnsupportedOperationException("Unknown JVM '" + props.getProperty("java.runtime.name") + " by "
                + props.getProperty("java.vendor") + "'");
    }

    /**
     * Runs after loadProperties, so these host values sit beside the manifest-derived ones. A key
     * missing on the host is left unset.
     */
    private void addLocaleProperties() {
        addSystemProperty("user.language");
        addSystemProperty("user.country");
        addSystemProperty("user.region");
        addSystemProperty("user.timezone");
        addSystemProperty("file.encoding");
    }

    private void addSystemProperty(final String key) {
        final String value = System.getProperty(key);
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    private boolean isIbmJava6(final String implVersion) {
        return JREInfo.getHostInfo().isIBM() && implVersion != null && implVersion.startsWith(IBM_JAVA6_IMPLEMENTATION_VERSION_PREFIX);
    }

    /**
     * For IBM 6 the manifest value is ignored and "1.6.0" is returned.
     */
    private String getImplementationVersion(final Map<String, String> manifestMap, final boolean ibmJava6) {
        String v = manifestMap.get(VIRTUAL_IMPLEMENTATION_VERSION);

        if (v == null) {
            v = manifestMap.get(IMPLEMENTATION_VERSION);
        }

        if (ibmJava6) {
            return IBM_JAVA6_IMPLEMENTATION_VERSION;
        }

        return v;
    }

    /**
     * For IBM 6 with no spec version in the manifest, this returns "1.6". Otherwise it returns the
     * formatted value or null.
     */
    private String getSpecificationVersion(final Map<String, String> manifestMap, final boolean ibmJava6) {
        String v = manifestMap.get(VIRTUAL_SPECIFICATION_VERSION);

        if (v == null) {
            v = manifestMap.get(SPECIFICATION_VERSION);
        }

        if (v != null) {
            v = formatJavaSpecVersion(v);
        }

        return getProperty(v, IBM_JAVA6_SPECIFICATION_VERSION, ibmJava6);
    }

    /**
     * The default d is used only for IBM 6 with a null s. In every other case s is returned
     * unchanged, null included.
     */
    private String getProperty(final String s, final String d, final boolean ibmJava6) {
        if (ibmJava6 && s == null) {
            return d;
        }
        return s;
    }

    /**
     * The layout follows the host JVM vendor, not the guest manifest.
     */
    private String generateBootClassPath(final Properties properties) {
        String s;
        if (JREInfo.getHostInfo().isOracle() || JREInfo.getHostInfo().isOpenJDK()) {
            s = generateHotSpotBootClassPath(properties);
        } else if (JREInfo.getHostInfo().isIBM()) {
            s = generateIBMBootClassPath(properties);
        } else {
            VMLog.__assert(false, "unknown JVM");
            throw new InternalError("Unknown JVM");
        }
        final String mockBCL = Flag.getValue("com.obnonex.MockBCLPath");
        // Debug builds only. Non-empty chunks become absolute paths and are placed ahead of the
        // generated path, so "a::b" gives "<cwd>/a:<cwd>/b:" followed by the rest.
        if (mockBCL != null && BuildInfo.isDebugBuild()) {
            final String[] split = mockBCL.split(File.pathSeparator);
            {
                final StringBuilder sb = new StringBuilder();
                for (final String chunk : split) {
                    if (!chunk.isEmpty()) {
                        sb.append(new File(chunk).getAbsolutePath()).append(File.pathSeparator);
                    }
                }
                s = sb.append(s).toString();
            }

        }
        return s;
    }

    /**
     * The order matters because the boot loader takes the first entry that holds a class.
     */
    private String generateHotSpotBootClassPath(final Properties props) {
        final StringBuilder files = new StringBuilder();
        
        appendJreLibFile(files, "resources.jar");
        appendJreLibFile(files, "rt.jar");
        appendJreLibFile(files, "sunrsasign.jar");
        appendJreLibFile(files, "jsse.jar");
        appendJreLibFile(files, "jce.jar");
        appendJreLibFile(files, "charsets.jar");
        appendJreLibFile(files, "jfr.jar");
        appendJreLibFile(files, "classes");
        
        return files.toString();

    }

    /**
     * Generates the boot classpath of an IBM JRE.
     *
     * @param props The base properties that define where to find the required files
     * @return A String containing paths separated by the platform path separator
     */
    private String generateIBMBootClassPath(final Properties props) {
        final String v = props.getProperty("java.specification.version");
        // Relies on java.specification.version having been put earlier in loadProperties.
        if (v.equals(GUEST_JRE_SPEC_VERSION_8) || v.equals("1.7")) {
            return generateIBMBootClassPathForJava7And8(props);
        }
        if (v.equals("1.6")) {
            return generateIBMBootClassPathForJava6(props);
        }
        throw new InternalError("Unknown IBM JRE version: '" + v + "'");
    }

    /**
     * Generates the boot classpath of an IBM JRE 6.
     *
     * @param props The base properties that define where to find the required files
     * @return A String containing paths separated by the platform path separator
     */
    private String generateIBMBootClassPathForJava6(final Properties props) {
        final StringBuilder path = new StringBuilder();

        appendJreLibFile(path, "vm.jar");
        appendJreLibFile(path, "annotation.jar");
        appendJreLibFile(path, "beans.jar");
        appendJreLibFile(path, "java.util.jar");
        appendJreLibFile(path, "jndi.jar");
        appendJreLibFile(path, "logging.jar");
        appendJreLibFile(path, "security.jar");
        appendJreLibFile(path, "sql.jar");
        appendJreLibFile(path, "ibmorb.jar");
        appendJreLibFile(path, "ibmorbapi.jar");
        appendJreLibFile(path, "ibmcfw.jar");

        appendJreLibFile(path, "rt.jar");
        appendJreLibFile(path, "charsets.jar");
        appendJreLibFile(path, "resources.jar");
        appendJreLibFile(path, "ibmpkcs.jar");
        appendJreLibFile(path, "ibmcertpathfw.jar");
        appendJreLibFile(path, "ibmjgssfw.jar");
        appendJreLibFile(path, "ibmjssefw.jar");
        appendJreLibFile(path, "ibmsaslfw.jar");
        appendJreLibFile(path, "ibmjcefw.jar");
        appendJreLibFile(path, "ibmjgssprovider.jar");
        appendJreLibFile(path, "ibmjsseprovider2.jar");
        appendJreLibFile(path, "ibmcertpathprovider.jar");
        appendJreLibFile(path, "ibmxmlcrypto.jar");
        appendJreLibFile(path, "management-agent.jar");
        appendJreLibFile(path, "xml.jar");
        appendJreLibFile(path, "jlm.jar");
        appendJreLibFile(path, "javascript.jar");

        return path.toString();
    }

    private String generateIBMBootClassPathForJava7And8(final Properties props) {
        final StringBuilder path = new StringBuilder();

        appendJreLibFile(path, "vm.jar");
        appendJreLibFile(path, "se-service.jar");
        // cuda4j.jar is added only for spec 1.8.
        if (props.getProperty("java.specification.version").equals(GUEST_JRE_SPEC_VERSION_8)) {
            appendJreLibFile(path, "cuda4j.jar");
        }
        appendJreLibFile(path, "math.jar");
        appendJreLibFile(path, "jlm.jar");
        appendJreLibFile(path, "ibmorb.jar");
        appendJreLibFile(path, "ibmorbapi.jar");
        appendJreLibFile(path, "ibmcfw.jar");

        appendJreLibFile(path, "ibmpkcs.jar");
        appendJreLibFile(path, "ibmcertpathfw.jar");
        appendJreLibFile(path, "ibmjgssfw.jar");
        appendJreLibFile(path, "ibmjssefw.jar");
        appendJreLibFile(path, "ibmsaslfw.jar");
        appendJreLibFile(path, "ibmjcefw.jar");
        appendJreLibFile(path, "ibmjgssprovider.jar");
        appendJreLibFile(path, "ibmjsseprovider2.jar");
        appendJreLibFile(path, "ibmcertpathprovider.jar");
        appendJreLibFile(path, "xmldsigfw.jar");
        appendJreLibFile(path, "xml.jar");
        appendJreLibFile(path, "charsets.jar");
        appendJreLibFile(path, "resources.jar");
        appendJreLibFile(path, "rt.jar");

        appendJreLibFile(path, "dataaccess.jar");
        appendJreLibFile(path, "ibmgpu.jar");

        return path.toString();
    }

    /**
     * A separator is added only when the builder is non-empty and does not already end in one, so
     * the path never starts with a separator. The names are joined as path segments, so ("a",
     * "b.jar") gives "a/b.jar".
     */
    private void appendJreLibFile(final StringBuilder path, final String... jarNames) {
        if (path.length() > 0 && path.charAt(path.length() - 1) != File.pathSeparatorChar) {
            path.append(File.pathSeparator);
        }
        // lib is used unless the host is IBM on Windows and the last name is vm.jar.
        if (!JREInfo.getHostInfo().isIBM() || !OSInfo.getHostInfo().equals(OSInfo.WINDOWS) || !jarNames[jarNames.length - 1].equals("vm.jar")) {
            path.append(resolveJreLibOrJreBinPath(StringUtils.join(File.separator, jarNames), "lib"));
        } else {
            // On an IBM host running Windows, vm.jar is resolved against the
            // 'bin' directory of the JRE.
            path.append(resolveJreLibOrJreBinPath(StringUtils.join(File.separator, jarNames), "bin"));
        }
    }

    /**
     * Searches the given directory of the JRE for a file and returns the full path if it can be located.
     *
     * @param relativePath a relative path against the JRE directory to the file to resolve
     * @param dir the JRE subdirectory to search, such as "lib" or "bin"
     * @return a full path to the file requested
     */
    private String resolveJreLibOrJreBinPath(final String relativePath, final String dir) {
        // If the search finds nothing, the unresolved path under dir is still returned, so the
        // entry keeps its place in the path.
        final File libDir = new File(Flag.getValue("com.obnonex.ContainerHome"), dir);
        // Searches dir itself plus up to four nested levels.
        final File f = findJreLibOrJreBinFile(libDir, relativePath, 4);
        if (f != null) {
            return f.getAbsolutePath();
        }
        return new File(libDir, relativePath).getAbsolutePath();
    }

    /**
     * Searches a directory of the JRE for a file, looking up to 'searchDepth'
     * levels of subdirectories below it.
     *
     * @param start a root path to search from
     * @param f the relative path of the file being sought
     * @param searchDepth the number of subdirectories to search from start
     * @return null or the file
     */
    private static File findJreLibOrJreBinFile(final File start, final String f, int searchDepth) {
        // Look for the file right now
        final File rv = new File(start, f);
        // A direct hit at start wins before any subdirectory is searched.
        if (rv.exists()) {
            return rv;
        } else if (searchDepth > 0) {
            // Look for the file in the subdirectories
            searchDepth--;
            final File[] files = start.listFiles();
            // listFiles returns null when start is not a readable directory.
            if (files == null) {
                return null;
            }
            // Depth-first in listFiles order, which is not specified, so with several matches the
            // one found first wins.
            for (final File file : files) {
                // Entries whose absolute path ends with the sought name are not searched into,
                // even when they are directories.
                if (file.getAbsolutePath().endsWith(f) && file.exists()) {
                    continue;
                } else if (file.isDirectory()) {
                    final File ret = findJreLibOrJreBinFile(file, f, searchDepth);
                    if (ret != null) {
                        return ret;
                    }
                }
            }
            return null;
        } // Otherwise, the file hasn't been found
        return null;
    }

    /**
     * Load the manifest information from the properties of the JRE's rt.jar file.
     */
    private static Map<String, String> getRtJarManifestFromContainerHome() throws IOException {
        // Reads lib/rt.jar under the container home flag, not under the constructor argument.
        final Map<String, String> buff = new HashMap<String, String>();
        try (ZipFile zip = new ZipFile(new File(Flag.getValue("com.obnonex.ContainerHome"), "lib" + File.separator + "rt.jar"))) {
            final ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF");
            final BufferedReader br = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));

            String line;
            // Each line is parsed on its own. It is split at the first colon and both sides are
            // trimmed. Continuation lines are not joined to the previous value, and lines without a
            // colon, or starting with one, are dropped.
            while ((line = br.readLine()) != null) {
                final int i = line.indexOf(':');
                if (i > 0) {
                    // A key that appears again, for example in a later per-entry section, overwrites
                    // the earlier value.
                    buff.put(line.substring(0, i).trim(), line.substring(i + 1, line.length()).trim());
                }
            }

            br.close();
        }

        return buff;
    }

    /**
     * This must be called before any attempts to access the system properties being stored by this
     * class.
     *
     * @param commandArguments the parsed command line holding new system property values
     */
    public void addCommandArguments(final CommandLineParser commandArguments) {
        // Only the first call has any effect. Later calls are ignored.
        if (!addedCommandArguments) {
            addedCommandArguments = true;

            // Overrides only keys that already exist. A -D option for any other name is not added.
            // The raw cast is needed because Properties keys are typed as Object.
            for (final String name : (Set<String>) (Set) properties.keySet()) {
                final String newValue = commandArguments.getDOptionValue(name);
                if (newValue != null) {
                    properties.setProperty(name, newValue);
                }
            }
        }
    }

    /**
     * Returns the name of the containerHome directory.
     *
     * @return a containerHome locator
     */
    public String getName() {
        return containerHome.getName();
    }

    /**
     * Returns a File object for the containerHome directory.
     *
     * @return the Java File instance for the JRE directory
     */
    public File getContainerHome() {
        return containerHome;
    }

    /**
     * Returns the path to the containerHome directory.
     *
     * @return a containerHome directory path
     */
    public String getContainerHomePath() {
        return containerHome.getPath();
    }

    /**
     * Returns the properties stored.
     *
     * @return a set of system properties
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Returns the directory containing the Java Runtime Environment (JRE).
     * <p/>
     * <p/>
     * Some runtimes have a <i>install</i>/jre directory that wraps the lib directory. This
     * directory is returned if it exists. Otherwise the container's home directory is returned.
     *
     * @return the directory containing the lib directory
     */
    public File getRuntimeDirectory() {
        // Prefers a "jre" subdirectory when one exists.
        File rv = new File(containerHome, "jre");
        if (!rv.isDirectory()) {
            rv = containerHome;
        }
        return rv;
    }

    /**
     * @return the container name and the path to the container
     */
    @Override
    public String toString() {
        return getName() + " (" + getContainerHomePath() + ")";
    }

    /**
     * Looks in the directory given by its own flag, not in the container home. Returns null unless
     * the jar is a regular file, and logs at info on every successful call, isValid included.
     */
    public File loadGuestJar() {
        final String guestJar = GUEST_JAR_FILE;
        final File obnonexHome = new File(Flag.getValue("com.obnonex.ObnonexHome"));
        final File guestJarFile = new File(obnonexHome, guestJar);
        if (guestJarFile.isFile()) {
            VMLog.info(LOG_CATEGORY, "Loaded guest.jar file from " + guestJarFile);
            return guestJarFile;
        }
        return null;
    }

    /**
     * Verifies that the current JRE directory exists and that the guest jar file can be found.
     *
     * @return true if the JRE directory exists and the guest jar file is present
     */
    private boolean isValid() {
        if (!containerHome.isDirectory()) {
            return false;
        }
        // Guest jar found?
        final boolean guestFound = loadGuestJar() != null;
        
        return guestFound;
    }
}
