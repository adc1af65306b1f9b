/*
 * Holds one container reference and fills a guest Properties object with system properties.
 * __vc_init must run before initProperties, because initProperties dereferences the stored
 * reference to get the user boot class path. Most keys are copied from the host only when the
 * guest table lacks them, so values already in p win. Path-valued keys are then rewritten element
 * by element into runtime paths, and shared keys are synchronised in both directions with the
 * system backend.
 */
package valvirel.handle;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.Properties;

import valvirel.core.env.Environment;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.handle.util.PropertiesUtils;
import valvirel.host.io.FileBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.SystemBackend;

@Inaccessible
public final class VC {

    private static ContainerReference containerReference;

    /**
     * Only the first call stores a reference and later calls are ignored; the argument is cast, so
     * a value that is not a ContainerReference throws ClassCastException.
     */
    @KeepClassMember
    public static void __vc_init(Object containerReference) {
        if (VC.containerReference != null)
            return;
        VC.containerReference = (ContainerReference) containerReference;
    }

    public static ContainerReference getContainerReference() {
        if (containerReference == null)
            VMLog.__assert(false, "VC.getContainerReference() - none attached");
        return containerReference;
    }

    /**
     * Order matters: path properties are rewritten before the user boot class path is appended, so
     * the appended entries are not passed through initPathProperty.
     */
    public static void initProperties(Properties p) {
        String handle_value;

        p.setProperty("java.awt.graphicsenv", "valvirel.handle.awt.GraphicsEnvironmentHandle");

        p.setProperty("java.awt.headless", "true");

        // Java8-specific
        if (BootInfo.getJRE().isJava8()) {
            p.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
        }

        // awt.toolkit, chosen by guest JRE version
        if (BootInfo.getJRE().isJava6Plus()) {
            handle_value = "valvirel.handle.awt.GuestToolkitJava6Plus";
        } else if (BootInfo.getJRE().isJava5Plus()) {
            handle_value = "valvirel.handle.awt.GuestToolkitJava5Plus";
        } else {
            handle_value = "valvirel.handle.awt.GuestToolkitJava4";
        }
        p.setProperty("awt.toolkit", handle_value);

        // Disable native pack200 if JDK 5+
        if (BootInfo.getJRE().isJava5Plus()) {
            p.setProperty("com.sun.java.util.jar.pack.disable.native", "true");
        }

        // Java/VM path
        initPathProperty(p, "java.home");
        // The class path comes straight from the backend and is not rewritten by initPathProperty.
        p.setProperty("java.class.path", SystemBackend.getClassPathString());
        initPathProperty(p, "java.endorsed.dirs");
        initPathProperty(p, "sun.boot.library.path");
        initPathProperty(p, "sun.boot.class.path");
        // add user-supplied boot classpath to boot classpath
        PropertiesUtils.appendPathIntoProperty(p, "sun.boot.class.path",
                containerReference.dereference().getUserBootClassPath());
        initPathProperty(p, "java.library.path");
        initPathProperty(p, "java.ext.dirs");

        // temp directory
        initHostProperty(p, "java.io.tmpdir");

        // Host info
        initHostProperty(p, "os.version");
        initHostProperty(p, "os.arch");
        initHostProperty(p, "os.name");
        initHostProperty(p, "sun.os.patch.level");
        initHostProperty(p, "sun.jnu.encoding");
        initHostProperty(p, "sun.arch.data.model");
        initHostProperty(p, "sun.cpu.endian");
        initHostProperty(p, "sun.cpu.isalist");
        initHostProperty(p, "sun.io.unicode.encoding");
        initHostProperty(p, "line.separator");
        initHostProperty(p, "path.separator");
        // default encoding if not set
        initHostProperty(p, "file.encoding");
        initHostProperty(p, "file.separator");

        // miscellaneous launcher properties
        initHostProperty(p, "sun.java.command");
        initHostProperty(p, "sun.java.launcher");
        initHostProperty(p, "sun.java.launcher.pid");

        // class file version
        p.setProperty("java.class.version", BootInfo.getBootInfo().getClassVersion());

        // VM/Compiler/Vendor information
        initHostProperty(p, "java.vm.name");
        initHostProperty(p, "java.vm.vendor");
        initHostProperty(p, "java.vm.version");
        initHostProperty(p, "java.vm.info");
        initHostProperty(p, "java.vm.specification.name");
        initHostProperty(p, "java.vm.specification.vendor");
        initHostProperty(p, "java.vm.specification.version");
        initHostProperty(p, "java.compiler");
        initHostProperty(p, "sun.management.compiler");
        initHostProperty(p, "java.vendor.url");
        initHostProperty(p, "java.vendor.url.bug");

        initSharedProperties(p);

        // Preferences backend
        if (BootInfo.getJRE().isJava4()) {
            if (BootInfo.getOS().isCompatible(OSInfo.WINDOWS)) {
                p.setProperty("java.util.prefs.PreferencesFactory",
                    "java.util.prefs.WindowsPreferencesFactory");
            } else {
                p.setProperty("java.util.prefs.PreferencesFactory",
                    "java.util.prefs.FileSystemPreferencesFactory");
            }
        }

        // IBM host JRE: make sure the font path is at least set to an empty string
        if (JREInfo.getHostInfo().isIBM()) {
            setNullPropertyToEmptyString(p, "sun.java2d.fontpath");
        }

        // username
        initHostProperty(p, "user.name");
        // user home directory
        initGuestPathFromHostPath(p, "user.home");
        // user working directory
        p.setProperty("user.dir", Environment.USER_DIR);
    }

    /**
     * Tries the host value first; the key ends up present even when the host has none, holding an
     * empty string.
     */
    private static void setNullPropertyToEmptyString(
        Properties p, String propName) {
        initHostProperty(p, propName);

        if (p.getProperty(propName) == null) {
            p.setProperty(propName, "");
        }
    }

    private static void initGuestPathFromHostPath(Properties p, String propName) {
        if (p.getProperty(propName) == null) {
            String val = SystemBackend.getHostProperty(propName);
            if (val != null) {
                p.setProperty(propName, val);
            }
        }
    }

    /**
     * Leaves an existing guest value untouched and skips keys the host does not define, so p never
     * receives a null value.
     */
    private static void initHostProperty(Properties p, String propName) {
        if (p.getProperty(propName) == null) {
            String val = SystemBackend.getHostProperty(propName);
            if (val != null) {
                p.setProperty(propName, val);
            }
        }
    }

    /**
     * For each shared key, a missing guest value is filled from the host, while a value already in
     * p is pushed back to the backend instead.
     */
    private static void initSharedProperties(Properties p) {
        String[] sa = SystemBackend.getSharedPropertyArray();

        for (String Str : sa) {
            String val = p.getProperty(Str);
            if (val == null) {
                val = SystemBackend.getHostProperty(Str);
                if (val != null) {
                    p.setProperty(Str, val);
                }
            } else {
                SystemBackend.setPropertyIfShared(Str, val);
            }
        }
    }

    /**
     * Missing or empty values are left as they are.
     */
    private static void initPathProperty(Properties p, String propName) {
        String val = p.getProperty(propName);
        int start = 0;
        StringBuilder sb;

        if (val == null || val.length() <= 0)
            return;

        sb = new StringBuilder(val);
        int i = sb.indexOf(FileBackend.pathSeparator());

        // rewrite each path element into its runtime path
        do {
            if (i < 0) {
                i = sb.length();
            }

            // One character is skipped when the element is empty, which is the case when start
            // sits on a separator, as with consecutive separators "a::b".
            int add_increment = 1;

            if ((i - start) > 0) {
                String jvcpath;

                jvcpath = SystemBackend.getJvcRuntimePath(
                    sb.substring(start, i));

                sb.replace(start, i, jvcpath);

                // Advances by the length of the replacement, not the original element, because the
                // builder's length changes after replace.
                add_increment = jvcpath.length();
            }
            start += add_increment;
            i = sb.indexOf(FileBackend.pathSeparator(), start);
        } while (start < sb.length());

        p.setProperty(propName, sb.toString());
    }

    /**
     * Alias that returns the same reference as getContainerReference, including its assertion when
     * none is attached.
     */
    public static ContainerReference getAttachedBackend() {
        return getContainerReference();
    }
}
