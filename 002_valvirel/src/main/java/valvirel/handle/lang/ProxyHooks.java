/*
 * Hooks java.lang.reflect.Proxy so that proxy classes are defined through a privileged ClassLoader
 * call. The proxy access check is skipped when the annotation hooks class is the caller found at a
 * fixed stack depth.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ReflectionUtils;

/**
 * Hooks for java.lang.reflect.Proxy.
 */
@Inaccessible
public final class ProxyHooks {

    @MethodHookFor(
        override = false,
        method = "java/lang/reflect/Proxy.defineClass0(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)Ljava/lang/Class;"
    )
    public static Class defineClass0(Tag tag, Class proxyClass, ClassLoader loader, String name,
                                     byte[] b, int off, int len) {
        // Passes the loader, name and byte range through unchanged.
        return PrivilegedAccessor.defineProxyClass(loader, name, b, off, len);
    }

    /**
     * Compared by class name against the caller found on the stack.
     */
    private static final String ANNOTATION_HOOKS = ProGuardNames.valvirel_handle_lang_AnnotationHooks;

    // Skips the proxy access check when the proxy is requested by the annotation hooks.
    @EnterHookFor(
        override = false,
        method = "java/lang/reflect/Proxy.checkProxyAccess(Ljava/lang/Class;Ljava/lang/ClassLoader;" +
                 "[Ljava/lang/Class;)V"
    )
    public static Action checkProxyAccess(Tag tag, Class proxyClass, Class<?> caller, ClassLoader ca,
                                          java.lang.Class<?>... v) {
        // The depth of 3 is fixed, so adding or removing a call frame between the guest caller and
        // this hook changes which class is examined.
        Class<?> owner = ReflectionUtils.getCallerClass(3);

        if (owner != null && owner.getName().equals(ANNOTATION_HOOKS)) {
            // RETURN_VOID exits checkProxyAccess before its body runs, while NOP lets the original
            // check proceed.
            return ReturnAction.RETURN_VOID;
        }

        return Action.NOP;
    }

    /**
     * Extends the library's PrivilegedAccessor so that its single method can reach
     * ClassLoader.defineProxyClass.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static Class defineProxyClass(ClassLoader taget, String name, byte[] b, int off, int len) {
            return ClassLoader.defineProxyClass(taget, name, b, off, len);
        }
    }
}
