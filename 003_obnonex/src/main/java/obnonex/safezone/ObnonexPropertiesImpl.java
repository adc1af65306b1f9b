/*
 * Collects agent settings into one Properties table whose Obnonex entries are stored under a
 * "com.obnonex." prefix, while callers pass bare names such as "ObnonexHome". The constructor
 * finds and loads a properties file, expands its "obnonex:" shorthand keys and makes listed path
 * values absolute. It then layers environment and system-property values on top through
 * setObnonexProperty, which also writes each entry into System properties. verifyBootProperties
 * later checks the settled agent and home entries, and exportObnonexProperties copies the whole
 * table into System properties and, in advanced launch mode, rewrites sun.java.command.
 */
package obnonex.safezone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import obnonex.Container;
import obnonex.Messages;
import obnonex.utils.FilePathUtils;
import obnonex.utils.StringUtils;

/**
 * Obnonex properties are stored under "com.obnonex." and mirrored into System properties.
 */
class ObnonexPropertiesImpl extends Properties implements ObnonexProperties {

    /**
     * Working directory at class load; the base for relative environment and -D path values and
     * for a relative explicit ObnonexProperties path or ObnonexHome.
     */
    private static final File USER_DIR = FilePathUtils.normalizedFile(System.getProperty("user.dir"));

    /**
     * Sources load in order: file, then environment, then -D properties. Each later source
     * overwrites earlier values; ObnonexHome and ObnonexAgent are settled last.
     */
    ObnonexPropertiesImpl() {
        // Both values are read before anything is loaded because they decide which file to load;
        // agent may be null.
        File agent = Configuration.getJarFileForObnonexAgent();
        // Read from System properties and the environment directly, since this table is still
        // empty at this point.
        String obnonexHome = loadObnonexProperty("ObnonexHome");
        // Lookup order is an explicit ObnonexProperties path, then ObnonexHome/obnonex.properties,
        // then obnonex.properties beside the agent jar. The result is null when none of these is
        // known.
        File propertiesFile = getObnonexPropertiesPath(loadObnonexProperty(ObnonexProperties.PROPERTY_OBNONEX_PROPERTIES), obnonexHome, agent);
        boolean propertiesLoaded = false;
        // A missing or unreadable file is skipped without error, and the table is then built from
        // environment and -D values only.
        if (canReadFile(propertiesFile)) {
            propertiesLoaded = loadPropertiesFromFile(propertiesFile);
        }
        if (propertiesLoaded) {
            // Expansion must run before path resolution so that expanded keys such as
            // com.obnonex.rules.dir are also resolved against the file's directory. File entries
            // are written with setProperty, so they reach System properties only when
            // exportObnonexProperties copies them.
            expandObnonexPropertyKeys();
            makeLoadedPropertyPathsAbsolute(propertiesFile.getParentFile());
        }

        // Environment runs before -D values so that a -D value for the same key wins.
        loadEnvironmentProperties();
        loadInputProperties();

        if (propertiesLoaded) {
            // Set after the -D pass, so the absolute path of the file actually loaded replaces any
            // input value for this key.
            setObnonexProperty(PROPERTY_OBNONEX_PROPERTIES, propertiesFile.getAbsolutePath());
        }
        // An explicitly given ObnonexHome wins. Otherwise a loaded value is kept, and failing that
        // the agent jar's directory is used.
        if (obnonexHome != null) {
            setObnonexProperty("ObnonexHome", FilePathUtils.normalize(obnonexHome));
        } else if (getObnonexProperty("ObnonexHome") == null && agent != null) {
            setObnonexProperty("ObnonexHome", FilePathUtils.normalize(agent.getParentFile()));
        }
        if (agent != null) {
            setObnonexProperty("ObnonexAgent", FilePathUtils.normalize(agent));
        }
        String containerHome = getObnonexProperty("ContainerHome");
        if (containerHome != null) {
            // A ContainerHome where only the JDK rt.jar layout matches is treated as a JDK root
            // and replaced by its jre subdirectory, e.g. /opt/jdk becomes /opt/jdk/jre.
            if (!FilePathUtils.normalizedFile(containerHome, Configuration.JRE_RT_JAR_PATH).isFile()) {
                if (FilePathUtils.normalizedFile(containerHome, Configuration.JDK_RT_JAR_PATH).isFile()) {
                    setObnonexProperty("ContainerHome", FilePathUtils.normalize(containerHome, "jre"));
                }
            }
        }

    }


    /**
     * Relative explicit paths and homes resolve against USER_DIR; the agent fallback uses the
     * jar's own directory instead.
     */
    private File getObnonexPropertiesPath(String propertiesFilePath, String obnonexHome, File agent) {
        if (propertiesFilePath != null) {
            propertiesFilePath = FilePathUtils.normalize(propertiesFilePath);
            return FilePathUtils.makeAbsoluteFile(USER_DIR, propertiesFilePath);
        } else if (obnonexHome != null) {
            return new File(FilePathUtils.makeAbsoluteFile(USER_DIR, obnonexHome), DEFAULT_FILENAME_OBNONEX_PROPERTIES);
        } else if (agent != null) {
            return FilePathUtils.makeAbsoluteFile(agent.getParentFile().getAbsoluteFile(), DEFAULT_FILENAME_OBNONEX_PROPERTIES);
        }
        return null;
    }

    private boolean canReadFile(File propertiesFile) {
        return propertiesFile != null && propertiesFile.isFile() && propertiesFile.canRead();
    }

    /**
     * Prefix matching is case-sensitive. Example: com_obnonex_trustStore=certs stores
     * com.obnonex.trustStore as certs made absolute under USER_DIR, because the bare key
     * trustStore is in PROPERTIES_WITH_PATHS.
     */
    private void loadEnvironmentProperties() {
        Map<String, String> variableList = System.getenv();
        Enumeration<String> variableIterator = Collections.<String>enumeration(variableList.keySet());
        while (variableIterator.hasMoreElements()) {
            String name = variableIterator.nextElement();
            if (name.startsWith(OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX)) {
                String key = name.substring(OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX.length(), name.length());
                String value = variableList.get(name);
                // A null would throw from both Properties and System.setProperty, so it is stored
                // as an empty string.
                if (value != null) {
                    value = toAbsolutePath(key, USER_DIR, value);
                } else {
                    value = "";
                }
                setObnonexProperty(key, value);
            }
        }
    }

    /**
     * Exact, case-sensitive scan of PROPERTIES_WITH_PATHS; keys not listed come back unchanged.
     */
    private static String toAbsolutePath(String key, File root, String value) {
        for (String pathProperty : PROPERTIES_WITH_PATHS) {
            if (pathProperty.equals(key)) {
                value = FilePathUtils.makeAbsolute(root, value);
                break;
            }
        }
        return value;
    }


    public boolean loadPropertiesFromFile(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            load(in);
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return true;
    }

    private void expandObnonexPropertyKeys() {
        // propertyNames() enumerates a snapshot, so keys added below are not revisited.
        // "obnonex:X=v" adds X=v; "obnonex:+X" and "obnonex:-X" add true or false whatever the
        // value. The original key stays.
        Enumeration<String> enumeration = (Enumeration<String>) propertyNames();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            if (key.startsWith("obnonex:")) {
                String value = getProperty(key);
                int index = "obnonex:".length();
                // Example: "obnonex:+debug" moves index from 8 to 9, so the key becomes "debug"
                // and com.obnonex.debug=true is stored.
                if (key.startsWith("obnonex:+")) {
                    value = "true";
                    index++;
                } else if (key.startsWith("obnonex:-")) {
                    value = "false";
                    index++;
                }
                key = key.substring(index, key.length());
                setProperty("com.obnonex.".concat(key), value);
            }
        }
    }

    /**
     * Passes every value through StringUtils.trim, not only path values, then resolves the listed
     * keys, bare or "com.obnonex." form, against root.
     */
    private void makeLoadedPropertyPathsAbsolute(File root) {
        Enumeration<String> enumeration = (Enumeration<String>) propertyNames();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            String value = getProperty(key);
            value = StringUtils.trim(value);
            value = toAbsolutePath(key, root, value);
            setProperty(key, value);
        }
    }

    public String getObnonexProperty(String key) {
        key = "com.obnonex.".concat(key);
        return getProperty(key);
    }

    /**
     * A stored empty string is returned as is; only an absent key yields the default.
     */
    public String getObnonexProperty(String key, String value) {
        String result = getObnonexProperty(key);
        if (result == null) {
            return value;
        } else {
            return result;
        }
    }

    public boolean getObnonexBooleanOrFalse(String key) {
        // An absent key gives false; only a case-insensitive "true" gives true.
        return Boolean.parseBoolean(getObnonexProperty(key));
    }

    public boolean getObnonexBooleanOrTrue(String key) {
        // An absent key or any value other than a case-insensitive "false" gives true, so "no"
        // gives true.
        return (!"false".equalsIgnoreCase(getObnonexProperty(key)));
    }

    /**
     * Rebuilds each System property as a "-Dkey=value" string and parses it like a command-line
     * argument. Example: obnonex:-verbose=anything gives key "-verbose", then the flag rule turns
     * it into com.obnonex.verbose=false.
     */
    private void loadInputProperties() {
        Properties props = System.getProperties();
        Enumeration enumeration = props.propertyNames();
        while (enumeration.hasMoreElements()) {
            String propKey = (String) enumeration.nextElement();
            String arg = "-D" + propKey + "=" + System.getProperty(propKey);
            String value = "";
            int index = 0;
            if (arg.startsWith("-Dcom.obnonex.")) {
                index = "-Dcom.obnonex.".length();
            } else if (arg.startsWith("-Dobnonex:")) {
                index = "-Dobnonex:".length();
            }

            // index is non-zero only when one of the two prefixes matched; other System properties
            // are ignored.
            if (index > 0) {
                String key;
                int equalIndex = arg.indexOf('=');
                if (equalIndex < 0) {
                    key = arg.substring(index, arg.length());
                } else {
                    key = arg.substring(index, equalIndex);
                    equalIndex++;
                    // "-Dcom.obnonex.x=" ends at the '=', so its value stays empty.
                    if (equalIndex != arg.length()) {
                        value = arg.substring(equalIndex, arg.length());
                    }
                }
                // +/- flags apply only to the "obnonex:" form: "-Dobnonex:+foo" gives foo=true.
                if (index == "-Dobnonex:".length()) {
                    if (key.startsWith("+")) {
                        key = key.substring(1, key.length());
                        value = "true";
                    } else if (key.startsWith("-")) {
                        key = key.substring(1, key.length());
                        value = "false";
                    }
                }
                value = toAbsolutePath(key, USER_DIR, value);
                setObnonexProperty(key, value);
            }
        }
    }


    /**
     * Read before any file is loaded. Precedence is com.obnonex.X, then obnonex:X, then
     * environment com_obnonex_X.
     */
    private static String loadObnonexProperty(String name) {
        String result = System.getProperty("com.obnonex.".concat(name));
        if (result != null) return result;
        result = System.getProperty("obnonex:".concat(name));
        if (result != null) return result;
        return System.getenv(OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX.concat(name));
    }


    /**
     * Each value also becomes a System property under the same prefixed key; a null key or value
     * throws from both calls.
     */
    public void setObnonexProperty(String key, String value) {
        key = "com.obnonex.".concat(key);
        setProperty(key, value);
        System.setProperty(key, value);
    }


    /**
     * Throws on the first failure: no agent, unreadable agent jar, no ObnonexHome, or a
     * ObnonexHome that is not an existing directory.
     */
    public void verifyBootProperties() throws Exception {
        String agent = getObnonexProperty("ObnonexAgent");
        if (agent == null) {
            throw new LinkageError("Obnonex classes not loading from 'obnonex.jar'.");
        }
        File file = new File(agent);
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(Messages.obnonexFileNotFound(file));
        }

        String obnonexHome = getObnonexProperty("ObnonexHome");
        if (obnonexHome == null) {
            throw new IllegalArgumentException("\"ObnonexHome\" is not defined, please define a \"ObnonexHome\" property");
        }
        File obnonexHomeFile = FilePathUtils.normalizedFile(obnonexHome);
        if (!obnonexHomeFile.exists() || !obnonexHomeFile.isDirectory()) {
            throw new FileNotFoundException(Messages.invalidObnonexHomeException(obnonexHomeFile));
        }
    }


    public void exportObnonexProperties(String[] args) {
        Enumeration<?> e = propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // Exports every stored key, including non-Obnonex keys from the file.
            System.setProperty(key, getProperty(key));
        }

        if (Configuration.hasContainerHome()) {
            System.setProperty("java.awt.headless", "true");
        }

        if (!Configuration.isAdvancedLaunchMode()) {
            return;
        }

        // Skip launcher options and the container class to find the application's main class
        int startingIndex = args.length;
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            if (s.equals("-cp") || s.equals("-classpath")) {
                ++i;
            } else {
                if (!s.equals(Container.class.getName()) && !s.startsWith("-")) {
                    startingIndex = i;
                    break;
                }
            }

        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = startingIndex; i < args.length; i++) {
            stringBuilder.append(args[i]);
            if (i + 1 < args.length) {
                stringBuilder.append(" ");
            }
        }

        // Overwrites the JVM's sun.java.command with only the application's part of the command
        // line.
        System.setProperty("sun.java.command", stringBuilder.toString());
    }

}
