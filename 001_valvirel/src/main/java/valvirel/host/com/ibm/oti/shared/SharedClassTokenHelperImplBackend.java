/*
 * Wraps one host SharedClassTokenHelperImpl instance, created reflectively in the constructor. The
 * find, store and helper-type calls are forwarded to it with their arguments unchanged. The
 * instance is built once and kept for the backend's lifetime, and every method targets that same
 * object.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;

@Inaccessible
public class SharedClassTokenHelperImplBackend {
    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassTokenHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V");
    private static final MethodAccess FIND_SHARED_CLASS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassTokenHelperImpl.findSharedClass(Ljava/lang/String;Ljava/lang/String;)[B");
    private static final MethodAccess STORE_SHARED_CLASS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassTokenHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/lang/Class;)Z");
    private static final MethodAccess GET_HELPER_TYPE = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/shared/SharedClassTokenHelperImpl.getHelperType()Ljava/lang/String;");

    /**
     * Holds the host helper object. It is typed as Object because the host class is reached only
     * through the reflective handles above.
     */
    private Object sharedClassTokenHelperImpl;

    /**
     * A null loader backend falls back to the bootstrap loader. Any backend is then cast straight
     * to ClassLoader, so a non-null argument that is not a ClassLoader throws ClassCastException.
     * The int and two booleans pass unchanged to the host's (ClassLoader, int, boolean, boolean)
     * constructor.
     */
    public SharedClassTokenHelperImplBackend(ClassLoaderBackend classLoaderBackend, int cacheModLevel, boolean addressMode, boolean allowClassesToExpire) {
        if (classLoaderBackend == null) {
            classLoaderBackend = BootstrapClassLoader.getBootstrapClassLoader();
        }
        ClassLoader classLoader = (ClassLoader) classLoaderBackend;
        sharedClassTokenHelperImpl = CONSTRUCTOR.newInstance(classLoader, cacheModLevel, addressMode, allowClassesToExpire);
    }

    /**
     * Returns the Object from the host lookup, cast to byte[] with no further check.
     */
    public byte[] findSharedClass(String name, String classLoaderIdentityToken) {
        return (byte[]) FIND_SHARED_CLASS.invoke(sharedClassTokenHelperImpl, name, classLoaderIdentityToken);
    }

    public boolean storeSharedClass(String name, Class clazz) {
        return STORE_SHARED_CLASS.invokeBoolean(sharedClassTokenHelperImpl, name, clazz);
    }

    public String getHelperType() {
        return GET_HELPER_TYPE.invokeString(sharedClassTokenHelperImpl);
    }
}
