package valvirel.handle;

import sylara.unsafe.Inaccessible;

import valvirel.host.jvc.BootInfo;

/**
 * The guest's BootInfo. BootstrapClassLoader defines it straight from the guest jar and creates
 * the one instance, which the BootInfo constructor registers. BootInfo.verifyBootInfoImpl lets it
 * refer only to itself and the classes BootInfo allows.
 */
@Inaccessible
public final class VCBootInfo extends BootInfo {

    /**
     * Takes dotted names. A lunicore class added in Java 5, 6, 7 or 8 is left out for a guest
     * below that version, e.g. java.lang.AutoCloseable for a Java 6 guest.
     */
    @Override
    public boolean isLunicoreClassAllowedForCurrentJavaVersion(final String className) {
        return (JRE_INFO.isJava5Plus() || !isJava5Class(className)) &&
                (JRE_INFO.isJava6Plus() || !isJava6Class(className)) &&
                (JRE_INFO.isJava7Plus() || !isJava7Class(className)) &&
                (JRE_INFO.isJava8Plus() || !isJava8Class(className));
    }

    /**
     * None: the bootstrap class loader treats every package as endorsable, and getEndorsedPackages
     * turns null into an empty array.
     */
    @Override
    protected String[] getEndorsedPackagesImpl() {
        return null;
    }
}
