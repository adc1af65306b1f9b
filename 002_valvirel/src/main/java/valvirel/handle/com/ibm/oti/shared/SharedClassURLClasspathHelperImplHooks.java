/*
 * Gives each SharedClassURLClasspathHelperImpl instance a host-side backend, stored in its Tag by
 * the constructor hook and read back by the other instance hooks. URL arguments are turned into
 * strings with toString before they reach the backend, both for the initial classpath and for
 * later changes. The static init hook does nothing. The constructor hook must run before the
 * others on an instance, or getBackend returns null and the forwarding hooks throw
 * NullPointerException.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.net.URL;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.com.ibm.oti.shared.SharedClassURLClasspathHelperImplBackend;

@Inaccessible
public class SharedClassURLClasspathHelperImplHooks {

    private static SharedClassURLClasspathHelperImplBackend getBackend(Tag tag) {
        return (SharedClassURLClasspathHelperImplBackend) tag.reference;
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.<init>(Ljava/lang/ClassLoader;[Ljava/net/URL;IZZ)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void SharedClassURLClasspathHelperImpl_init(
            Tag tag,
            Object o,
            ClassLoader classLoader,
            URL[] classpath,
            int cacheModLevel,
            boolean isCacheReadonly,
            boolean allowClassesToExpire) {
        // A null class loader is forwarded as a null loader backend.
        ClassLoaderBackend ics = null;
        if (classLoader != null) {
            ics = classLoader.getAttachedBackend();
        }
        // A null classpath reaches the backend as a zero-length array, not as null.
        String[] urls = getStringsFromUrlPaths(classpath);
        tag.reference =
                new SharedClassURLClasspathHelperImplBackend(
                        ics, urls, cacheModLevel, isCacheReadonly, allowClassesToExpire);
    }

    /**
     * Static init hook; its body is empty, so no setup runs.
     */
    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.init()V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void init(Tag tag, Class<?> clazz) {
        // ignored
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.findSharedClass(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/oti/shared/SharedClassURLClasspathHelper"
                            + "$IndexHolder;)[B",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static byte[] findSharedClass(
            Tag tag, Object occurrence, String s1, String s2, Object indexHolder) {
        // The index holder is not passed on; the backend always receives null in its place.
        return getBackend(tag).findSharedClass(s1, s2, null);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/lang/Class;I)Z",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean storeSharedClass(
            Tag tag, Object occurrence, String name, Class c, int index) {
        return getBackend(tag).storeSharedClass(name, c, index);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.addClasspathEntry(Ljava/net/URL;)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void addClasspathEntry(
            Tag tag, Object occurrence, URL url) {
        // A null URL is forwarded as a null string rather than rejected.
        String string = null;
        if (url != null) {
            string = url.toString();
        }
        getBackend(tag).addClasspathEntry(string);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.confirmAllEntries()V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void confirmAllEntries(Tag tag, Object occurrence) {
        getBackend(tag).confirmAllEntries();
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.setClasspath([Ljava/net/URL;)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void setClasspath(
            Tag tag, Object occurrence, URL[] classpath) throws Exception {
        // As in the constructor hook, a null array becomes a zero-length array before forwarding.
        String[] classpaths = getStringsFromUrlPaths(classpath);
        getBackend(tag).setClasspath(classpaths);
    }

    /**
     * Keeps the input order: URLs a and b give strings at indices 0 and 1. A null element inside
     * the array throws NullPointerException at toString.
     */
    private static String[] getStringsFromUrlPaths(URL[] urlPaths) {
        String[] urls = new String[0];
        if (urlPaths != null) {
            urls = new String[urlPaths.length];
            int c = 0;
            for (URL url : urlPaths) {
                urls[c++] = url.toString();
            }
        }
        return urls;
    }
}
