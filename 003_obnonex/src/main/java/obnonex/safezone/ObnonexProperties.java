package obnonex.safezone;

import java.io.File;
import java.util.Enumeration;

public interface ObnonexProperties {

    String PROPERTY_OBNONEX_PROPERTIES = "ObnonexProperties";

    String SHARED_OBNONEX_PROPERTIES = "SharedProperties";
    String DEFAULT_FILENAME_OBNONEX_PROPERTIES = "obnonex.properties";

    String INSTANCE_PROPERTIES_PREFIX = "instance";
    String PROPERTY_TRUST_STORE = "trustStore";
    String PROPERTY_TRUST_STORE_PASSWORD = "trustStorePassword";

    String PROPERTY_RULES_LOCAL = "rules.local";
    String PROPERTY_RULES_DIR = "rules.dir";

    /**
     * An environment variable com_obnonex_X becomes Obnonex property X.
     */
    String OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX = "com_obnonex_";

    /**
     * Values under these keys are made absolute. File values resolve against the file's directory;
     * environment and -D values resolve against user.dir. Both bare and "com.obnonex." forms are
     * listed.
     */
    String[] PROPERTIES_WITH_PATHS = {
            PROPERTY_TRUST_STORE,
            PROPERTY_RULES_LOCAL,
            PROPERTY_RULES_DIR,
            "log.properties",
            "debug.log",
            "com.obnonex.log.file",
            "com.obnonex.trustStore",
            "com.obnonex.rules.local",
            "com.obnonex.rules.dir",
            "com.obnonex.log.properties",
            "com.obnonex.debug.log",
    };

    boolean loadPropertiesFromFile(File file);

    String getObnonexProperty(String key);

    String getObnonexProperty(String key, String defaultValue);

    void setObnonexProperty(String key, String value);

    boolean getObnonexBooleanOrTrue(String key);

    boolean getObnonexBooleanOrFalse(String key);

    Enumeration<?> propertyNames();

    String getProperty(String key);

    void exportObnonexProperties(String[] args);

    void verifyBootProperties() throws Exception;


}
