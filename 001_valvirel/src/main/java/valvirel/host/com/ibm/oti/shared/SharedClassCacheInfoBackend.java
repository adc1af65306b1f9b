/*
 * Copies a host SharedClassCacheInfo object, which is reached only through reflective handles,
 * into a plain SharedClassCacheInfoStruct. Each static field binds one host getter or field by its
 * name and JVM descriptor, once, when the class loads. toStruct then reads eleven values from the
 * given object and stores them in a fresh struct, so callers never touch the host type directly.
 * SharedClassUtilitiesBackend calls it to convert each element of the cache-info list it gets back
 * from the host.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class SharedClassCacheInfoBackend {
    private static final MethodAccess GET_CACHE_NAME = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.getCacheName()Ljava/lang/String;");
    private static final MethodAccess IS_CACHE_COMPATIBLE = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.isCacheCompatible()Z");
    private static final MethodAccess IS_CACHE_PERSISTENT = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.isCachePersistent()Z");
    private static final MethodAccess GET_OS_SHMID = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.getOSshmid()I");
    private static final MethodAccess GET_OS_SEMID = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.getOSsemid()I");
    /**
     * lastDetach is read straight from a field rather than through a getter, so its handle is a
     * FieldAccess. Its descriptor names no type, and toStruct reads it with getLong.
     */
    private static final FieldAccess LAST_DETACH_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.lastDetach");
    private static final MethodAccess GET_CACHE_JVM_LEVEL = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.getCacheJVMLevel()I");
    private static final MethodAccess GET_CACHE_ADDRESS_MODE = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.getCacheAddressMode()I");
    private static final MethodAccess IS_CACHE_CORRUPT = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.isCacheCorrupt()Z");
    private static final MethodAccess GET_CACHE_SIZE = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.getCacheSize()J");
    private static final MethodAccess GET_CACHE_FREE_BYTES = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassCacheInfo.getCacheFreeBytes()J");

    public static SharedClassCacheInfoStruct toStruct(Object proxy) {
        if (proxy == null) {
            return null;
        }

        SharedClassCacheInfoStruct info = new SharedClassCacheInfoStruct();

        info.setCacheName(GET_CACHE_NAME.invokeString(proxy));
        info.setIsCacheCompatible(IS_CACHE_COMPATIBLE.invokeBoolean(proxy));
        info.setIsCachePersistent(IS_CACHE_PERSISTENT.invokeBoolean(proxy));
        info.setOSshmid(GET_OS_SHMID.invokeInt(proxy));
        info.setOSsemid(GET_OS_SEMID.invokeInt(proxy));
        info.setLastDetach(LAST_DETACH_FIELD.getLong(proxy));
        info.setCacheJVMLevel(GET_CACHE_JVM_LEVEL.invokeInt(proxy));
        info.setCacheAddressMode(GET_CACHE_ADDRESS_MODE.invokeInt(proxy));
        info.setIsCacheCorrupt(IS_CACHE_CORRUPT.invokeBoolean(proxy));
        info.setCacheSize(GET_CACHE_SIZE.invokeLong(proxy));
        info.setCacheFreeBytes(GET_CACHE_FREE_BYTES.invokeLong(proxy));

        return info;
    }
}
