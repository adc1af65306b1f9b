/*
 * Records known JVM defects as static boolean fields marked with JVMBugInfo, each computed from
 * the host JREInfo when the class initialises. hasFatalBugs reads those fields back by reflection
 * and prints a console warning for each defect that is present. It returns whether any present
 * defect lacks a workaround. applyWorkarounds registers a ClassFileTransformer with the given
 * Instrumentation when the one defect marked as having a workaround is present.
 */
package valvirel.core.env;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.recompiler.JREInfo;

public final class JVMBugs {

    /**
     * Runtime retention is what lets hasFatalBugs find the annotation through reflection.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface JVMBugInfo {
        boolean hasWorkaround();

        String description();

        String[] fixedVersions();
    }

    /**
     * Marked as having no workaround, so when this flag is true hasFatalBugs returns true.
     */
    @JVMBugInfo(
        hasWorkaround = false,
        description = "IBM J9 VM APAR IV66944, Defect 78947",
        fixedVersions = {
            "IBM Java Release 6 SR16 FP3 (6.0.16.3)",
            "IBM Java Release 7 SR8 FP10 (7.0.8.10)",
            "IBM Java Release 7R1 SR2 FP10 (7.1.2.10)" })
    public static final boolean HAS_IV66944 = hasIV66944();

    /**
     * The empty version list adds no upgrade advice; hasFatalBugs prints that advice only for
     * defects without a workaround.
     */
    @JVMBugInfo(
        hasWorkaround = true,
        description =
            "OpenJDK 11 IllegalAccessError after JVMTI retransform/redefine",
        fixedVersions = {
            }
    )
    public static final boolean HAS_HOTSPOT11_IAE = hasHotSpot11IAE();

    /**
     * Check known defect flags and report to console.
     *
     * @return true if any known defects were found which cannot be worked around
     */
    public static boolean hasFatalBugs() {
        try {
            boolean hasFatalBugs = false;
            // getDeclaredFields also returns unannotated fields, but only those carrying
            // JVMBugInfo are read; getBoolean(null) works because they are static.
            for (Field f : JVMBugs.class.getDeclaredFields()) {
                JVMBugInfo bugInfo = f.getAnnotation(JVMBugInfo.class);
                if (bugInfo != null && f.getBoolean(null)) {
                    StringBuilder message = new StringBuilder();
                    message.append("this Java VM may be affected by defect '")
                            .append(bugInfo.description())
                            .append("'");
                    if (bugInfo.hasWorkaround()) {
                        message.append("; the Northwind Agent will attempt a workaround.");
                    } else {
                        // For example, a true flag without a workaround yields a warning with the
                        // description followed by an upgrade list such as "A, or B, or higher."
                        hasFatalBugs = true;
                        String[] versions = bugInfo.fixedVersions();
                        // When no fixed versions are listed, the warning ends after the
                        // description.
                        if (versions != null && versions.length > 0) {
                            message.append("; Northwind recommends upgrading to ");
                            for (int i = 0; i < versions.length; i++) {
                                if (i > 0) {
                                    message.append(", or ");
                                }
                                message.append(versions[i]);
                            }
                            message.append(", or higher.");
                        }
                    }
                    ConsoleLogger.warning(message.toString());
                }
            }
            return hasFatalBugs;
        } catch (Exception e) {
            // A reflection failure is reported to the self-test hook and treated as no fatal
            // defect.
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
            return false;
        }
    }

    /**
     * Check if JVM has bug IV66944.
     *
     * @return true if JVM has bug IV66944, otherwise false
     */
    private static boolean hasIV66944() {
        JREInfo jre = JREInfo.getHostInfo();
        // Only VMs for which isIBM is true can be affected.
        if (!jre.isIBM()) {
            // not affected
            return false;
        }
        if (jre.isJava6()) {
            // Java 6 is compared against one VM version line and Java 7 against two; a VM version
            // that matches none of them gives false.
            if (isBeforeIBMVersion("2.4", 16, 3)) {
                return true;
            }
        } else if (jre.isJava7()) {
            if (isBeforeIBMVersion("2.6", 8, 10)
                    || isBeforeIBMVersion("2.7", 2, 10)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether this IBM JVM version is before the given version.
     *
     * @param strictVersion Expected value of the java.vm.version property
     * @param minSR         Service release value
     * @param minFP         Fix pack value
     * @return true if IBM Java VM is prior to the version specified,
     * false if version is newer
     */
    private static boolean isBeforeIBMVersion(String strictVersion, int minSR, int minFP) {
        try {
            String jvmVersion = System.getProperty("java.vm.version", "");
            // Requires an exact java.vm.version match; any other VM version is treated as not
            // affected.
            if (!jvmVersion.equals(strictVersion)) {
                return false;
            }
            String runtimeVersion = System.getProperty("java.runtime.version", "");
            String tagSR = "(SR";
            String tagFP = "FP";
            int indexSR = runtimeVersion.lastIndexOf(tagSR);
            // Without an "(SR" tag, the build is treated as older than the requested release.
            if (indexSR < 0) {
                return true;
            }
            // get the numeric part
            indexSR += tagSR.length();
            int indexSREnd = indexSR;
            // Collects the digits after "(SR"; if they run to the end of the string, charAt throws
            // and the catch below returns false.
            while (true) {
                char c = runtimeVersion.charAt(indexSREnd);
                if (Character.isDigit(c)) {
                    indexSREnd++;
                } else {
                    break;
                }
            }
            String srStringNum = runtimeVersion.substring(indexSR, indexSREnd);
            // Worked example: for a runtime version ending "(SR8 FP10)" with minSR 8, srInt is 8,
            // so neither early return applies and the fix pack decides.
            int srInt = Integer.parseInt(srStringNum.trim());
            if (srInt < minSR) {
                return true;
            } else if (srInt > minSR) {
                return false;
            }
            // "FP" is searched for only after the service-release digits, and ")" only after "FP".
            int indexFP = runtimeVersion.indexOf(tagFP, indexSREnd);
            int indexTagEnd = runtimeVersion.indexOf(")", indexFP);
            // is there an FP attached?
            if (indexFP < 0 || indexTagEnd < 0) {
                // A matching service release with no fix-pack tag counts as older.
                return true;
            }
            // now check for FIX PACK part
            indexFP += tagFP.length();
            // Continuing the example, the text between "FP" and ")" is "10", and 10 < minFP 10 is
            // false, so the VM is not before that version.
            String fpStringNum = runtimeVersion.substring(indexFP, indexTagEnd);
            int fp = Integer.parseInt(fpStringNum.trim());
            return fp < minFP;
        } catch (Exception e) {
            // Any parse failure, including an empty digit run, is reported to the self-test hook
            // and treated as not affected.
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
            return false;
        }
    }

    /**
     * Check if JVM has bug "HotSpot 11 IAE".
     *
     * @return true if JVM has bug "HotSpot 11 IAE", otherwise false
     */
    public static boolean hasHotSpot11IAE() {
        final JREInfo jre = JREInfo.getHostInfo();
        // True for any Java 11 or later host whose JREInfo answers true to isOracle or isOpenJDK.
        return jre.isJava11Plus() &&
                (jre.isOracle() || jre.isOpenJDK());
    }

    public static void applyWorkarounds(Instrumentation instrumentation) {
        if (HAS_HOTSPOT11_IAE) {
            // The transformer is registered only when the flag is true; otherwise nothing is
            // added.
            instrumentation.addTransformer(new HotSpot11IAEWorkaround());
        }
    }

    /**
     * Returns an identical copy of the incoming bytes, or null when none are passed. Under the
     * instrumentation API a non-null result is used as the class's new bytes, while null means no
     * change.
     */
    static class HotSpot11IAEWorkaround implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className,
                                Class classBeingRedefined, ProtectionDomain protectionDomain,
                                byte[] classfileBuffer) throws IllegalClassFormatException {
            byte[] result = null;
            if (classfileBuffer != null) {
                result = classfileBuffer.clone();
            }
            return result;
        }
    }
}
