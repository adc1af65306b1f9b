/*
 * Hooks for LinuxSystem that keep one LinuxSystemBackend per instance in the Tag's reference
 * field. The constructor hook creates that backend, and the username, uid, gid and groups hooks
 * cast it back and delegate to it, so they depend on the constructor hook having run for the same
 * Tag.
 */
package valvirel.handle.com.ibm.security.auth.module;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.security.auth.module.LinuxSystemBackend;

@Inaccessible
public class LinuxSystemHooks {
    /**
     * If reference is still null, the cast yields null and the caller's method call throws
     * NullPointerException. If it holds another type, the cast throws ClassCastException.
     */
    private static LinuxSystemBackend getBackend(Tag tag) {
        return (LinuxSystemBackend) tag.reference;
    }

    /**
     * The static initializer hook does nothing, so no class-level state is set up; all state lives
     * per instance in the Tag.
     */
    @MethodHookFor(
            method = "com/ibm/security/auth/module/LinuxSystem.<clinit>()V",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void clinit(Tag tag, Class<?> ctx) {

    }

    @MethodHookFor(
            method = "com/ibm/security/auth/module/LinuxSystem.<init>()V",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void init(Tag tag, Object ctx) {
        // Overwrites any earlier reference on this Tag, so a repeated constructor call replaces
        // the backend.
        tag.reference = new LinuxSystemBackend();
    }

    @MethodHookFor(
            method = "com/ibm/security/auth/module/LinuxSystem.getUsername()Ljava/lang/String;",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static String getUsername(Tag tag, Object ctx) {
        return getBackend(tag).getUsername();
    }

    @MethodHookFor(
            method = "com/ibm/security/auth/module/LinuxSystem.getUid()J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long getUid(Tag tag, Object ctx) {
        return getBackend(tag).getUid();
    }

    @MethodHookFor(
            method = "com/ibm/security/auth/module/LinuxSystem.getGid()J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long getGid(Tag tag, Object ctx) {
        return getBackend(tag).getGid();
    }

    @MethodHookFor(
            method = "com/ibm/security/auth/module/LinuxSystem.getGroups()[J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long[] getGroups(Tag tag, Object ctx) {
        return getBackend(tag).getGroups();
    }
}
