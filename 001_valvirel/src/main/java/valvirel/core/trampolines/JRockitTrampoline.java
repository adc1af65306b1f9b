/*
 * Hooks system package definition on JRockit runtimes only and passes the package name and
 * specification version to the single active subclass, which supplies the result.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;

public abstract class JRockitTrampoline extends BootstrapTrampoline {
    private static JRockitTrampoline impl;

    protected JRockitTrampoline() {
        /* the first instance created becomes the active implementation */
        if (impl == null) {
            JRockitTrampoline.impl = this;
        }
    }

    protected abstract Object defineSystemPackageImpl(String name, String specificationVersion);

    @EnterHookFor(
            method = "java/lang/Package.defineSystemPackage(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Package;",
            jre = { JREInfo.JROCKIT_4, JREInfo.JROCKIT_5, JREInfo.JROCKIT_6 })
    public static Object defineSystemPackage(Object _this, Class type, String name, String specificationVersion) {
        // The hook's _this and type arguments are ignored; only the name and version reach the
        // subclass.
        return impl.defineSystemPackageImpl(name, specificationVersion);
    }
}
