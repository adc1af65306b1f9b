package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.com.ibm.oti.shared.SharedClassTokenHelperImplBackend;

@Inaccessible
public class SharedClassTokenHelperImplHooks {

    /**
     * Holds only once the constructor hook has set tag.reference. Until then, the calls below
     * throw NullPointerException.
     */
    private static SharedClassTokenHelperImplBackend getBackend(Tag tag) {
        return (SharedClassTokenHelperImplBackend) tag.reference;
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedClassTokenHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void SharedClassTokenHelperImpl(
            Tag tag, Object occurrence, ClassLoader param1ClassLoader, int param1, boolean param2, boolean param3) {
        // A null class loader is passed to the backend as a null ClassLoaderBackend.
        ClassLoaderBackend loader = null;
        if (param1ClassLoader != null) {
            loader = param1ClassLoader.getAttachedBackend();
        }
        // The backend is kept on the tag, and every later hook on this instance reads it back from
        // there.
        tag.reference =
                new SharedClassTokenHelperImplBackend(
                        loader, param1, param2, param3);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassTokenHelperImpl.findSharedClass(Ljava/lang/String;Ljava/lang/String;)[B",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static byte[] findSharedClass(
            Tag tag, Object occurrence, String s1, String s2) {
        return getBackend(tag).findSharedClass(s1, s2);
    }

    @MethodHookFor(
            method =
                    "com/ibm/oti/shared/SharedClassTokenHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/lang/Class;)Z",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean storeSharedClass(
            Tag tag, Object occurrence, String s1, Class c) {
        return getBackend(tag).storeSharedClass(s1, c);
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedClassTokenHelperImpl.getHelperType()Ljava/lang/String;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static String getHelperType(Tag tag, Object occurrence) {
        return getBackend(tag).getHelperType();
    }
}
