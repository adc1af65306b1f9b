/*
 * Exposes two static host SharedClassUtilities calls: one lists the caches in a directory and the
 * other destroys a cache. The listing call converts each host cache-info element into a
 * SharedClassCacheInfoStruct through SharedClassCacheInfoBackend.toStruct, keeping list order.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class SharedClassUtilitiesBackend {
    private static final MethodAccess GET_SHARED_CACHE_INFO = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassUtilities.getSharedCacheInfo(Ljava/lang/String;IZ)Ljava/util/List;");
    private static final MethodAccess DESTROY_SHARED_CACHE = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassUtilities.destroySharedCache(Ljava/lang/String;ILjava/lang/String;Z)I");

    public static SharedClassCacheInfoStruct[] findSharedClass(String cacheDir, int expectedCacheModLevel, boolean isCompatCheckSkipped) {
        // The host methods are static, so the invocation target is null. The array is sized from
        // list.size(), so a null list from the host throws NullPointerException here.
        List list = (List) GET_SHARED_CACHE_INFO.invoke(null, cacheDir, expectedCacheModLevel, isCompatCheckSkipped);
        SharedClassCacheInfoStruct[] structs = new SharedClassCacheInfoStruct[list.size()];
        int i = 0;
        for (Object l : list) {
            structs[i++] = SharedClassCacheInfoBackend.toStruct(l);
        }
        return structs;
    }

    /**
     * Forwards all four arguments to the static host method and returns its int result unchanged.
     */
    public static int destroySharedCache(String sharedcc, int verbose, String iName, boolean fullDestroy) {
        return DESTROY_SHARED_CACHE.invokeInt(null, sharedcc, verbose, iName, fullDestroy);
    }
}
