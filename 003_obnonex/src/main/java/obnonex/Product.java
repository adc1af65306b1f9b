/*
 * Describes the one product constant, deriving its name from the enum constant and its version
 * from jar manifest values.
 */
package obnonex;

import obnonex.safezone.Configuration;

public enum Product implements Semver {
    ENTERPRISE;

    public static final String PRODUCT_JSON_KEY = "product";
    public static final String VERSION_JSON_KEY = "version";

    public String productName() {
        return name().toLowerCase();
    }

    public String version() {
        return valvirelVersion();
    }

    private static String valvirelVersion() {
        try {
            // Any failure yields null rather than an exception.
            return Configuration.getValvirelJarManifestValues().get("Implementation-Version");
        } catch (final Exception e) {
            return null;
        }
    }
}
