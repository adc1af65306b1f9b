package obnonex;

/*
 * This class is used to store the version and models of the product being run (Obnonex ARMR).
 */
public final class ArmrInfo {
    private ArmrInfo() {

    }

    /**
     * Process-wide static state; both fields stay null until their setters are called.
     */
    private static String version;
    private static String[] models;

    public static String getVersion() {
        return version;
    }

    public static void setVersion(final String version) {
        ArmrInfo.version = version;
    }

    public static String[] getModels() {
        return models;
    }

    public static void setModels(final String[] models) {
        ArmrInfo.models = models;
    }
}
