package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import valvirel.core.recompiler.Tag;
import valvirel.handle.VC;
import valvirel.host.lang.reflect.SunReflectionBackend;

/**
 * The guest callers on the stack, from the container's SunReflectionBackend. The backend is
 * calibrated on this class: its frame count up to the frame of this class is the base of the
 * caller depths, and the frame above it, the one that called getCallerClass, is depth 0.
 */
@Inaccessible
public final class SunReflectionHandle {

    private static final SunReflectionBackend attachedBackend = SunReflectionBackend.initGuestCaller(
            VC.getContainerReference(), Method.class, Constructor.class, SunReflectionHandle.class, -1);

    private SunReflectionHandle() {
    }

    /**
     * The guest class at that depth, as Reflection.getCallerClass(int) counts: 0 is the class
     * that called this method, 1 its caller, and so on; null past the end of the guest stack.
     * Tag and class are those of a hook that hands on its call; they are not used.
     */
    public static Class getCallerClass(Tag tag, Class clazz, int depth) {
        return attachedBackend.getCallerClass(depth);
    }

    /**
     * The guest classes on the stack, innermost first, without the first ignoreTop of them.
     */
    public static Class[] getCallerClasses(int ignoreTop) {
        return attachedBackend.getCallerClasses(ignoreTop);
    }
}
