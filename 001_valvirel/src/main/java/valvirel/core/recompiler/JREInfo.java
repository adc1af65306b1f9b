package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * Kinds of Java runtime, each a vendor family and a major version. Hook annotations list the
 * kinds they apply to; the recompiler keeps a hook when one of them is compatible with the host.
 * The ANY_n kinds match every vendor of version n, ANY_IBM and ANY_ORACLE every version of their
 * vendor. ORACLE_n also matches the HotSpot-based builds (OpenJDK, SAP, JRockit) of version n,
 * since they share its class library.
 */
@Inaccessible
public enum JREInfo {

    ORACLE_4(Vendor.ORACLE, 4), ORACLE_5(Vendor.ORACLE, 5), ORACLE_6(Vendor.ORACLE, 6),
    ORACLE_7(Vendor.ORACLE, 7), ORACLE_8(Vendor.ORACLE, 8), ORACLE_9(Vendor.ORACLE, 9),
    ORACLE_10(Vendor.ORACLE, 10), ORACLE_11(Vendor.ORACLE, 11), ORACLE_12(Vendor.ORACLE, 12),
    ORACLE_13(Vendor.ORACLE, 13), ORACLE_14(Vendor.ORACLE, 14), ORACLE_15(Vendor.ORACLE, 15),
    ORACLE_16(Vendor.ORACLE, 16), ORACLE_17(Vendor.ORACLE, 17), ORACLE_18(Vendor.ORACLE, 18),
    ORACLE_19(Vendor.ORACLE, 19), ORACLE_20(Vendor.ORACLE, 20), ORACLE_21(Vendor.ORACLE, 21),

    OPENJDK_6(Vendor.OPENJDK, 6), OPENJDK_7(Vendor.OPENJDK, 7), OPENJDK_8(Vendor.OPENJDK, 8),
    OPENJDK_9(Vendor.OPENJDK, 9), OPENJDK_10(Vendor.OPENJDK, 10), OPENJDK_11(Vendor.OPENJDK, 11),
    OPENJDK_12(Vendor.OPENJDK, 12), OPENJDK_13(Vendor.OPENJDK, 13), OPENJDK_14(Vendor.OPENJDK, 14),
    OPENJDK_15(Vendor.OPENJDK, 15), OPENJDK_16(Vendor.OPENJDK, 16), OPENJDK_17(Vendor.OPENJDK, 17),
    OPENJDK_18(Vendor.OPENJDK, 18), OPENJDK_19(Vendor.OPENJDK, 19), OPENJDK_20(Vendor.OPENJDK, 20),
    OPENJDK_21(Vendor.OPENJDK, 21),

    SAP_4(Vendor.SAP, 4), SAP_5(Vendor.SAP, 5), SAP_6(Vendor.SAP, 6), SAP_7(Vendor.SAP, 7),
    SAP_8(Vendor.SAP, 8), SAP_9(Vendor.SAP, 9), SAP_10(Vendor.SAP, 10), SAP_11(Vendor.SAP, 11),
    SAP_12(Vendor.SAP, 12), SAP_13(Vendor.SAP, 13), SAP_14(Vendor.SAP, 14), SAP_15(Vendor.SAP, 15),
    SAP_16(Vendor.SAP, 16), SAP_17(Vendor.SAP, 17), SAP_18(Vendor.SAP, 18), SAP_19(Vendor.SAP, 19),
    SAP_20(Vendor.SAP, 20), SAP_21(Vendor.SAP, 21),

    IBM_4(Vendor.IBM, 4), IBM_5(Vendor.IBM, 5), IBM_6(Vendor.IBM, 6), IBM_7(Vendor.IBM, 7),
    IBM_8(Vendor.IBM, 8), IBM_9(Vendor.IBM, 9), IBM_10(Vendor.IBM, 10), IBM_11(Vendor.IBM, 11),
    IBM_12(Vendor.IBM, 12), IBM_13(Vendor.IBM, 13), IBM_14(Vendor.IBM, 14), IBM_15(Vendor.IBM, 15),
    IBM_16(Vendor.IBM, 16), IBM_17(Vendor.IBM, 17), IBM_18(Vendor.IBM, 18), IBM_19(Vendor.IBM, 19),
    IBM_20(Vendor.IBM, 20), IBM_21(Vendor.IBM, 21),

    JROCKIT_4(Vendor.JROCKIT, 4), JROCKIT_5(Vendor.JROCKIT, 5), JROCKIT_6(Vendor.JROCKIT, 6),

    ANY_4(Vendor.ANY, 4), ANY_5(Vendor.ANY, 5), ANY_6(Vendor.ANY, 6), ANY_7(Vendor.ANY, 7),
    ANY_8(Vendor.ANY, 8), ANY_9(Vendor.ANY, 9), ANY_10(Vendor.ANY, 10), ANY_11(Vendor.ANY, 11),
    ANY_12(Vendor.ANY, 12), ANY_13(Vendor.ANY, 13), ANY_14(Vendor.ANY, 14), ANY_15(Vendor.ANY, 15),
    ANY_16(Vendor.ANY, 16), ANY_17(Vendor.ANY, 17), ANY_18(Vendor.ANY, 18), ANY_19(Vendor.ANY, 19),
    ANY_20(Vendor.ANY, 20), ANY_21(Vendor.ANY, 21),

    /** Every IBM version. */
    ANY_IBM(Vendor.IBM, 0),
    /** Every Oracle (HotSpot) version. */
    ANY_ORACLE(Vendor.ORACLE, 0);

    private enum Vendor { ORACLE, OPENJDK, SAP, IBM, JROCKIT, ANY }

    private final Vendor vendor;
    /** Major version, 0 for the kinds that match every version. */
    private final int version;

    private static JREInfo hostInfo;

    JREInfo(Vendor vendor, int version) {
        this.vendor = vendor;
        this.version = version;
    }

    /**
     * The kind of the running JVM, from its system properties. Throws UnsupportedOperationException
     * for a version that no kind describes, rather than report a wrong one.
     */
    public static synchronized JREInfo getHostInfo() {
        if (hostInfo == null) {
            hostInfo = of(hostVendor(), hostVersion());
        }
        return hostInfo;
    }

    private static Vendor hostVendor() {
        String vmName = System.getProperty("java.vm.name", "");
        String vmVendor = System.getProperty("java.vm.vendor", "") + " " + System.getProperty("java.vendor", "");
        if (vmName.contains("JRockit")) return Vendor.JROCKIT;
        if (vmVendor.contains("IBM")) return Vendor.IBM;
        if (vmVendor.contains("SAP")) return Vendor.SAP;
        if (vmName.contains("OpenJDK") || System.getProperty("java.runtime.name", "").contains("OpenJDK")) return Vendor.OPENJDK;
        return Vendor.ORACLE;
    }

    /** "1.8" gives 8, "17" gives 17. */
    private static int hostVersion() {
        String spec = System.getProperty("java.specification.version");
        if (spec.startsWith("1.")) spec = spec.substring(2);
        return Integer.parseInt(spec);
    }

    private static JREInfo of(Vendor vendor, int version) {
        for (JREInfo info : values()) {
            if (info.vendor == vendor && info.version == version) return info;
        }
        throw new UnsupportedOperationException("unknown Java runtime " + vendor + " " + version);
    }

    /**
     * Whether a hook declared for this kind applies to the given runtime.
     */
    public boolean isCompatible(JREInfo other) {
        if (other == null) return false;
        if (this == other) return true;
        if (version != 0 && version != other.version) return false;
        switch (vendor) {
            case ANY:
                return true;
            case ORACLE:
                return other.vendor == Vendor.ORACLE || other.vendor == Vendor.OPENJDK
                        || other.vendor == Vendor.SAP || other.vendor == Vendor.JROCKIT;
            default:
                return vendor == other.vendor;
        }
    }

    /** The class file major version of this runtime: Java 8 gives 52. */
    public int getMajorClassVersion() { return 44 + version; }

    /** Same major version, whatever the vendor. */
    public boolean isVersionCompatible(JREInfo other) {
        return other != null && version == other.version;
    }

    public boolean isIBM() { return vendor == Vendor.IBM; }
    public boolean isOracle() { return vendor == Vendor.ORACLE; }
    public boolean isOpenJDK() { return vendor == Vendor.OPENJDK; }
    public boolean isSAP() { return vendor == Vendor.SAP; }
    public boolean isJRockit() { return vendor == Vendor.JROCKIT; }

    public boolean isJava4() { return version == 4; }
    public boolean isJava5() { return version == 5; }
    public boolean isJava6() { return version == 6; }
    public boolean isJava7() { return version == 7; }
    public boolean isJava8() { return version == 8; }
    public boolean isJava9() { return version == 9; }
    public boolean isJava10() { return version == 10; }

    public boolean isJava5Plus() { return version >= 5; }
    public boolean isJava6Plus() { return version >= 6; }
    public boolean isJava7Plus() { return version >= 7; }
    public boolean isJava8Plus() { return version >= 8; }
    public boolean isJava9Plus() { return version >= 9; }
    public boolean isJava11Plus() { return version >= 11; }
    public boolean isJava12Plus() { return version >= 12; }
    public boolean isJava13Plus() { return version >= 13; }
    public boolean isJava15Plus() { return version >= 15; }

    public boolean isJava5Minus() { return version <= 5; }
    public boolean isJava6Minus() { return version <= 6; }
    public boolean isJava7Minus() { return version <= 7; }
    public boolean isJava8Minus() { return version <= 8; }
    public boolean isJava11Minus() { return version <= 11; }
    public boolean isJava13Minus() { return version <= 13; }
    public boolean isJava14Minus() { return version <= 14; }

    /** The java.specification.version form: "1.5" up to Java 8, then "9", "10", ... */
    public String getSpecVersion() { return version <= 8 ? "1." + version : String.valueOf(version); }
}
