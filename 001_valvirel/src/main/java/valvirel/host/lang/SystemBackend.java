/*
 * Gives guest code static access to host System facilities: environment, clock, array copy,
 * identity hashes, library names and standard streams. It also exposes the container's classpath
 * and properties. A fixed list of property keys is shared with the host, and setPropertyIfShared
 * writes to host system properties only for keys on that list. Two System methods are reached by
 * descriptor strings through MethodAccess handles. Paths and properties come from
 * RuntimeEnvironment and Container singletons.
 */
package valvirel.host.lang;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FileUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.jvc.Container;

@Inaccessible
public final class SystemBackend {

    private SystemBackend(){}

    /**
     * Filled once in the static block; it serves both membership checks and the array snapshot.
     */
    private static final ArrayList<String> sharedPropertyList = new ArrayList<>();
    private final static String[] sharedPropertyArray;

    static{
        sharedPropertyList.add("java.net.preferIPv4Stack");
        sharedPropertyList.add("java.net.preferIPv6Addresses");
        sharedPropertyList.add("java.security.krb5.conf");
        sharedPropertyList.add("java.security.krb5.kdc");
        sharedPropertyList.add("java.security.krb5.realm");
        sharedPropertyList.add("user.dir");
        sharedPropertyList.add("file.encoding");
        sharedPropertyList.add("javax.net.ssl.keyStore");
        sharedPropertyList.add("javax.net.ssl.keyStorePassword");
        sharedPropertyList.add("javax.net.ssl.trustStore");
        sharedPropertyList.add("javax.net.ssl.trustStorePassword");

        // getSharedPropertyArray hands this same array instance to every caller.
        sharedPropertyArray =
                sharedPropertyList.toArray(new String[sharedPropertyList.size()]);
    }

    /**
     * Each entry becomes a {name, value} row; a null map gives null. The loop stops at whichever
     * runs out first, the iterator or the rows.
     */
    public static String[][] getenv() {
        Map<String,String> m = System.getenv();
        if (m == null)
            return null;

        String[][] s = new String[m.size()][];

        Iterator<String> keys = m.keySet().iterator();
        for (int i = 0; keys.hasNext() && i < s.length; i++) {
            String k = keys.next();
            String v = m.get(k);
            s[i] = new String[] { k, v };
        }
        return s;
    }

    public static void arraycopy(Object in, int from, Object out, int to, int length) {
        System.arraycopy(in, from, out, to, length);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int identityHashCode(Object obj) {
        return System.identityHashCode(obj);
    }

    public static long nanoTime() {
        return System.nanoTime();
    }

    public static String getHostProperty(String key) {
        return java.lang.System.getProperty(key);
    }

    /**
     * A null filename gives the container home. An absolute name is returned unchanged. A relative
     * one is resolved against the home, so "lib/x.jar" under "/opt/c" becomes "/opt/c/lib/x.jar".
     */
    public static String getJvcRuntimePath(String filename) {
        String containerHomePath = RuntimeEnvironment.getInstance().getContainerHomePath();
        if (filename == null) {
            return containerHomePath;
        }

        if (new File(filename).isAbsolute()) {
            return filename;
        }

        return new File(containerHomePath, filename).getPath();
    }

    /**
     * Slot 0 holds names and slot 1 values, matched by index. This relies on keySet and values
     * walking the table in the same order with no change between the two calls; a non-String entry
     * raises ArrayStoreException.
     */
    public static Object[] getProperties() {
        Object[] properties = new Object[2];
        Properties jvcProperties = Container.instance().getJvcProperties();
        String[] propertyNames = jvcProperties.keySet().<String>toArray(new String[jvcProperties.size()]);
        String[] properyValues = jvcProperties.values().<String>toArray(new String[jvcProperties.size()]);
        properties[0] = propertyNames;
        properties[1] = properyValues;
        return properties;
    }

    public static String mapLibraryName(String libname) {
        return java.lang.System.mapLibraryName(libname);
    }

    public static String getClassPathString() {
        // A missing classpath is reported as the empty string, never null.
        String classPath = Container.instance().getClasspath();
        return classPath != null ? classPath : "";
    }

    /**
     * True only when the system property exists and equals "true", ignoring case.
     */
    public static boolean getObnonexBoolean(String key) {
        return Boolean.getBoolean(key);
    }

    /**
     * Redraws until non-zero, so 0 is never returned; obj does not affect the result.
     */
    public static int randomHashSeed(Object obj) {
        // Non-zero random seed
        int x;
        do {
            x = (int) Double.doubleToLongBits(Math.random());
        } while (x == 0);
        return x;
    }

    /**
     * Only a leading "~" triggers home expansion; every other value passes through unchanged.
     */
    public static String expandMainArgument(String value) {
        if (value.startsWith("~")) {
            return FileUtils.expandHome(value);
        }
        return value;
    }

    /**
     * Stores straight into the static field's memory slot through its base and offset instead of
     * Field.set. Any failure is logged through an assertion and reported as InternalError.
     */
    public static void setSTDIO(Class sysClass, String fieldname, Object object) {
        try {
            Field field = sysClass.getDeclaredField(fieldname);
            UnsafeUtils.putObject(UnsafeUtils.staticFieldBase(field), UnsafeUtils.staticFieldOffset(field), object);
        } catch (Throwable e) {
            VMLog.__assert(false, e);
            throw new InternalError("STDIO error");
        }
    }

    public static String[] getSharedPropertyArray(){
        return sharedPropertyArray;
    }

    /**
     * Keys not on the shared list are ignored without notice.
     */
    public static void setPropertyIfShared(String key, String value){

        if(isSharedProperty(key)){
            System.getProperties().setProperty(key, value);
        }
    }

    private static boolean isSharedProperty(String key){
        return sharedPropertyList.contains(key);
    }

    /**
     * Targets the host System.getEncoding(int) by its descriptor, under the IO self-test group.
     */
    private static final MethodAccess SYSTEM_GET_ENCODING = new MethodAccess<Object>(BuiltInSelfTest.IO,
            "java/lang/System.getEncoding(I)Ljava/lang/String;");

    private static final MethodAccess SYSTEM_GET_PROPERTY_LIST = new MethodAccess<Object>(BuiltInSelfTest.IO,
            "java/lang/System.getPropertyList()[Ljava/lang/String;");

    /**
     * The target is static, so the receiver is null.
     */
    public static String getEncoding(int i) {
        return SYSTEM_GET_ENCODING.invokeString(null, i);
    }

    public static String[] getPropertyList() {
        return (String[]) SYSTEM_GET_PROPERTY_LIST.invoke(null);
    }

}
