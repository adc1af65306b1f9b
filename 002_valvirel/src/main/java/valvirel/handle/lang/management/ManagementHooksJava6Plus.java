/*
 * Hooks the four sun.management.HotSpotDiagnostic methods on the listed JRE versions and operating
 * systems and forwards each call, with its receiver and arguments, to
 * HotSpotDiagnosticMXBeanHandle. The Tag parameter is not used by any of them.
 */
package valvirel.handle.lang.management;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.util.List;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

@Inaccessible
public final class ManagementHooksJava6Plus {

    /**
     * The returned list comes from asList, so it is fixed-size, and it is null when the backend
     * reports no options array.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/HotSpotDiagnostic.getDiagnosticOptions()Ljava/util/List;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static List getDiagnosticOptions(Tag INVOKE_DYNAMICS, Object $this) {
        return HotSpotDiagnosticMXBeanHandle.getDiagnosticOptions($this);
    }

    /**
     * Yields null when the backend has no entry for the name.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/HotSpotDiagnostic.getVMOption(Ljava/lang/String;)Lcom/sun/management/VMOption;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Object getVMOption(Tag INVOKE_DYNAMICS, Object $this, String name) {
        return HotSpotDiagnosticMXBeanHandle.getVMOption($this, name);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/HotSpotDiagnostic.setVMOption(Ljava/lang/String;Ljava/lang/String;)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void setVMOption(Tag INVOKE_DYNAMICS, Object $this, String name, String value) {
        HotSpotDiagnosticMXBeanHandle.setVMOption($this, name, value);
    }

    /**
     * The IOException for an existing or unwritable file comes from the handle's checks before the
     * backend dumps.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/HotSpotDiagnostic.dumpHeap(Ljava/lang/String;Z)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void dumpHeap(Tag INVOKE_DYNAMICS, Object $this, String outputFile, boolean live) throws IOException {
        HotSpotDiagnosticMXBeanHandle.dumpHeap($this, outputFile, live);
    }
}
