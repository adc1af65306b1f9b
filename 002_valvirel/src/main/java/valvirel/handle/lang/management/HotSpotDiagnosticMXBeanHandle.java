/*
 * Turns HotSpot diagnostic data from HotSpotDiagnosticMXBeanBackend into
 * com.sun.management.VMOption objects built through a constructor looked up by its descriptor, and
 * checks the target path before the backend writes a heap dump. List and single-option queries
 * share newVMOption, and setting an option is passed straight through.
 */
package valvirel.handle.lang.management;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.lang.management.HotSpotDiagnosticMXBeanBackend;

public class HotSpotDiagnosticMXBeanHandle {

    /**
     * The path is made absolute, an existing file is rejected, and writability is probed by
     * creating and deleting an empty file, so the backend receives an absolute path that was free
     * and creatable when checked.
     */
    public static void dumpHeap(Object $this, String outputFile, boolean live) throws IOException {
        File file = new File(outputFile).getAbsoluteFile();
        if(file.exists()) {
            throw new IOException("File exists");
        }
        if(!file.createNewFile()) {
            throw new IOException("Cannot write to file " + file.getPath());
        } else {
            file.delete();
        }
        HotSpotDiagnosticMXBeanBackend.dumpHeap(file.getPath(), live);
    }

    /**
     * The descriptor selects the constructor taking name, value, writeable flag and Origin, in
     * that order, matching the array built in newVMOption.
     */
    private static final ConstructorAccess VM_OPTION_CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.JMX,
            "com/sun/management/VMOption.<init>(Ljava/lang/String;Ljava/lang/String;ZLcom/sun/management/VMOption$Origin;)V");

    /**
     * A null backend entry maps to null, which newVMOptions then drops from its result.
     */
    private static Object newVMOption(HotSpotDiagnosticMXBeanBackend o) {
        if (o == null) {
            return null;
        }
        String name = o.getName();
        String value = o.getValue();
        boolean writeable = o.isWriteable();
        Enum origin = null;
        if (o.getOrigin() != null) {
            // Origin is resolved by constant name; a missing enum class or an unknown name is
            // swallowed and leaves origin null.
            try {
                Class enumClass = Class.forName("com.sun.management.VMOption$Origin");
                origin = Enum.valueOf(enumClass, o.getOrigin());
            } catch (Exception e) {
            }
        }
        return VM_OPTION_CONSTRUCTOR.newInstance(new Object[]{name, value, writeable, origin});
    }

    /**
     * Null entries are skipped and the rest packed to the front; for three inputs with one null, i
     * ends at 2 and a copy of length 2 is returned, while with no nulls the array itself is
     * returned.
     */
    private static Object[] newVMOptions(HotSpotDiagnosticMXBeanBackend[] value) {
        if (value == null) {
            return null;
        }
        Object[] newValue = new Object[value.length];
        int i = 0;
        for (int i0 = 0; i0 < value.length; ++i0) {
            Object newO = newVMOption(value[i0]);
            if (newO != null) {
                newValue[i++] = newO;
            }
        }
        return (i == newValue.length ? newValue : Arrays.copyOf(newValue, i));
    }

    /**
     * Null input gives null, otherwise a fixed-size list over the converted array.
     */
    private static List<Object> asList(HotSpotDiagnosticMXBeanBackend[] value) {
        if (value == null) {
            return null;
        }
        return Arrays.asList(newVMOptions(value));
    }

    public static java.util.List<Object> getDiagnosticOptions(Object $this) {
        return asList(HotSpotDiagnosticMXBeanBackend.getDiagnosticOptions());
    }

    public static Object getVMOption(Object $this, String name) {
        return newVMOption(HotSpotDiagnosticMXBeanBackend.getVMOption(name));
    }

    public static void setVMOption(Object $this, String name, String value) {
        HotSpotDiagnosticMXBeanBackend.setVMOption(name, value);
    }
}
