/*
 * Wraps one host SharedClassURLClasspathHelperImpl and turns the string paths that callers pass
 * into URL objects before forwarding them. The constructor builds the host helper from a loader
 * and an initial classpath. After that, find, store, addClasspathEntry, confirmAllEntries and
 * setClasspath all forward to that same instance. The constructor and setClasspath share the
 * string-to-URL conversion in getUrlPathsFromStrings.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.net.MalformedURLException;
import java.net.URL;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;

@Inaccessible
public class SharedClassURLClasspathHelperImplBackend {
    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.<init>(Ljava/lang/ClassLoader;[Ljava/net/URL;IZZ)V");
    private static final MethodAccess FIND_SHARED_CLASS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.findSharedClass(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/oti/shared/SharedClassURLClasspathHelper$IndexHolder;)[B");
    private static final MethodAccess STORE_SHARED_CLASS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/lang/Class;I)Z");
    private static final MethodAccess ADD_CLASS_PATH_ENTRY = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.addClasspathEntry(Ljava/net/URL;)V");
    private static final MethodAccess CONFIRM_ALL_ENTRIES = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.confirmAllEntries()V");
    private static final MethodAccess SET_CLASS_PATH = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.setClasspath([Ljava/net/URL;)V");

    private Object sharedClassURLClasspathHelperImpl;

    /**
     * A null loader backend becomes the bootstrap loader, and any other backend must itself be a
     * ClassLoader for the cast to succeed. A null paths array reaches the host constructor as a
     * null URL array.
     */
    public SharedClassURLClasspathHelperImplBackend(ClassLoaderBackend classLoaderBackend, String[] paths, int cacheModLevel, boolean isCacheReadonly, boolean allowClassesToExpire) {
        if (null == classLoaderBackend) {
            classLoaderBackend = BootstrapClassLoader.getBootstrapClassLoader();
        }
        ClassLoader classLoader = (ClassLoader)classLoaderBackend;
        URL[] classpathElems = getUrlPathsFromStrings(paths);
        sharedClassURLClasspathHelperImpl = CONSTRUCTOR.newInstance(classLoader, classpathElems, cacheModLevel, isCacheReadonly, allowClassesToExpire);
    }

    /**
     * indexHolder is forwarded without a check, so it must be an instance of the host IndexHolder
     * type named in the descriptor.
     */
    public byte[] findSharedClass(String s1, String s2, Object indexHolder) {
        return (byte[])FIND_SHARED_CLASS.invoke(sharedClassURLClasspathHelperImpl, s1, s2, indexHolder);
    }

    public boolean storeSharedClass(String name, Class<?> clazz, int index) {
        return STORE_SHARED_CLASS.invokeBoolean(sharedClassURLClasspathHelperImpl, name, clazz, index);
    }

    /**
     * A null entry, or a string that new URL rejects, is forwarded to the host as a null URL. The
     * parse exception is caught here and never reaches the caller.
     */
    public void addClasspathEntry(String entry) {
        URL url = null;
        if (null != entry) {
            try {
                url = new URL(entry);
            } catch (MalformedURLException e){}
        }
        ADD_CLASS_PATH_ENTRY.invoke(sharedClassURLClasspathHelperImpl, url);
    }

    public void confirmAllEntries() {
        CONFIRM_ALL_ENTRIES.invoke(sharedClassURLClasspathHelperImpl);
    }

    public void setClasspath(String[] paths) throws Exception {
        URL[] classpathElems = getUrlPathsFromStrings(paths);
        // The URL[] is wrapped in an Object array so that it reaches the host as a single argument
        // instead of being spread out as varargs elements.
        SET_CLASS_PATH.invoke(sharedClassURLClasspathHelperImpl, new Object[]{classpathElems});
    }

    /**
     * Returns null for a null array. Otherwise the result has the same length as the input, and
     * each string is parsed in order. Java evaluates index++ before new URL runs, so a string that
     * fails to parse still advances the index and leaves its slot null. For example, {"bad",
     * "file:/a/"} gives [null, file:/a/], because "bad" has no protocol.
     */
    private static URL[] getUrlPathsFromStrings(String[] paths) {
        URL[] pathArr = null;
        if (paths != null) {
            pathArr = new URL[paths.length];
            int index = 0;
            for (String name : paths) {
                try {
                    pathArr[index++] = new URL(name);
                } catch (MalformedURLException e){}
            }
        }
        return pathArr;
    }
}
