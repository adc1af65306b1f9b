/*
 * Serves the static SharedClassUtilities calls through SharedClassUtilitiesBackend. Cache info
 * comes back as structs and is rebuilt as runtime SharedClassCacheInfo objects in a list.
 * Destroying a cache forwards the arguments unchanged.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.oti.shared.SharedClassCacheInfoStruct;
import valvirel.host.com.ibm.oti.shared.SharedClassUtilitiesBackend;

@Inaccessible
public class SharedClassUtilitiesHooks {

    /**
     * Static initializer hook with an empty body.
     */
    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedClassUtilities.<clinit>()V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void clinit(Tag tag, Class<?> clazz) {
        // ignored
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassUtilities.getSharedCacheInfo(Ljava/lang/String;IZ)Ljava/util/List;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static List getSharedCacheInfo(
            Tag $env, Class<?> clazz, String cacheDir, int expectedCacheModLevel, boolean isCompatCheckSkipped)
    {
        // The returned array is iterated directly, so it must not be null; an empty array gives an
        // empty list.
        SharedClassCacheInfoStruct[] timps = SharedClassUtilitiesBackend.findSharedClass(cacheDir, expectedCacheModLevel, isCompatCheckSkipped);
        ArrayList<Object> ll = new ArrayList<Object>();
        for (SharedClassCacheInfoStruct timp : timps) {
            // Each struct is converted by SharedClassCacheInfoHooks.fromStruct, so a null entry in
            // the array becomes a null element in the list.
            ll.add(SharedClassCacheInfoHooks.fromStruct(timp));
        }
        return ll;
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassUtilities.destroySharedCache(Ljava/lang/String;ILjava/lang/String;Z)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int destroySharedCache(
            Tag tag, Class<?> clazz, String sharedcc, int verbose, String iName, boolean fullDestroy) {
        // The backend's int result is returned unchanged.
        return SharedClassUtilitiesBackend.destroySharedCache(sharedcc, verbose, iName, fullDestroy);
    }
}
