/*
 * Converts a host-side cache info struct into an instance of the runtime's SharedClassCacheInfo by
 * calling its eleven-argument constructor reflectively; a null struct yields null.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.com.ibm.oti.shared.SharedClassCacheInfoStruct;

@Inaccessible
public class SharedClassCacheInfoHooks {

    /**
     * The descriptor's parameter order (String, two booleans, two ints, long, two ints, boolean,
     * two longs) must match the argument order in fromStruct exactly.
     */
    private static final ConstructorAccess CONSTRUCTOR =
            new ConstructorAccess(
                    BuiltInSelfTest.REFLECTION,
                    "com/ibm/oti/shared/SharedClassCacheInfo.<init>(Ljava/lang/String;ZZIIJIIZJJ)V");

    public static Object fromStruct(SharedClassCacheInfoStruct timp) {
        if (timp == null) {
            return null;
        }
        return CONSTRUCTOR.newInstance(
                timp.getCacheName(),
                timp.isCacheCompatible(),
                timp.isCachePersistent(),
                timp.getOSshmid(),
                timp.getOSsemid(),
                timp.getLastDetach(),
                timp.getCacheJVMLevel(),
                timp.getCacheAddressMode(),
                timp.isCacheCorrupt(),
                timp.getCacheSize(),
                timp.getCacheFreeBytes());
    }
}
