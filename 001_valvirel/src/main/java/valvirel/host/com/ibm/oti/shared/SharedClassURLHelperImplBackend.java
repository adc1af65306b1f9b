/*
 * Wraps one host SharedClassURLHelperImpl, built reflectively in the constructor. findSharedClass
 * and storeSharedClass first parse their URL string into a URL object and then forward the call.
 * setMinimizeUpdateChecks and getHelperType forward with no arguments. Every call goes to the
 * single helper held in the instance field.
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
public class SharedClassURLHelperImplBackend {
    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V");
    private static final MethodAccess SET_MINIMIZE_UPDATE_CHECKS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLHelperImpl.setMinimizeUpdateChecks()Z");
    private static final MethodAccess FIND_SHARED_CLASS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLHelperImpl.findSharedClass(Ljava/lang/String;Ljava/net/URL;Ljava/lang/String;)[B");
    private static final MethodAccess STORE_SHARED_CLASS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/net/URL;Ljava/lang/Class;)Z");
    private static final MethodAccess GET_HELPER_TYPE = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassURLHelperImpl.getHelperType()Ljava/lang/String;");

    private Object sharedClassURLHelperImpl;

    /**
     * A null loader backend becomes the bootstrap loader, and any other backend must be a
     * ClassLoader for the cast to succeed. The remaining arguments pass unchanged to the host's
     * (ClassLoader, int, boolean, boolean) constructor.
     */
    public SharedClassURLHelperImplBackend(ClassLoaderBackend classLoaderBackend, int cacheModLevel, boolean addressMode, boolean allowClassesToExpire) {
        if (classLoaderBackend == null) {
            classLoaderBackend = BootstrapClassLoader.getBootstrapClassLoader();
        }
        ClassLoader classLoader = (ClassLoader) classLoaderBackend;
        sharedClassURLHelperImpl = CONSTRUCTOR.newInstance(classLoader, cacheModLevel, addressMode, allowClassesToExpire);
    }

    public boolean setMinimizeUpdateChecks() {
        return SET_MINIMIZE_UPDATE_CHECKS.invokeBoolean(sharedClassURLHelperImpl);
    }

    /**
     * s2 is parsed as a URL. If parsing fails, the exception is caught and the host lookup still
     * runs, with a null URL; for example, "lib/a.jar" has no protocol and is sent as null. s1 and
     * s3 are forwarded as they are, and the result is cast to byte[].
     */
    public byte[] findSharedClass(String s1, String s2, String s3) {
        URL url = null;
        try {
            url = new URL(s2);
        } catch (MalformedURLException e) {
        }
        return (byte[]) FIND_SHARED_CLASS.invoke(sharedClassURLHelperImpl, s1, url, s3);
    }

    /**
     * s2 is parsed the same way as in findSharedClass, so a string that cannot be parsed reaches
     * the host's store as a null URL. The boolean the host returns is passed back unchanged.
     */
    public boolean storeSharedClass(String s1, String s2, Class clazz) {
        URL url = null;
        try {
            url = new URL(s2);
        } catch (MalformedURLException e) {
        }
        return STORE_SHARED_CLASS.invokeBoolean(sharedClassURLHelperImpl, s1, url, clazz);
    }

    public String getHelperType() {
        return GET_HELPER_TYPE.invokeString(sharedClassURLHelperImpl);
    }
}
