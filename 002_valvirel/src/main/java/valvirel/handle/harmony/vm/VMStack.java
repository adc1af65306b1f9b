package valvirel.handle.harmony.vm;

import java.security.AccessController;

import sylara.unsafe.Inaccessible;

/**
 * Class stack of the current thread, read through SecurityManager.getClassContext (which leaves
 * out reflection frames).
 */
@Inaccessible
public final class VMStack {

    private static final class ClassContext extends SecurityManager {
        Class<?>[] get() {
            return getClassContext();
        }
    }

    private static final ClassContext CONTEXT = new ClassContext();

    /** Frames of ClassContext.get, this class's method and the caller of this class. */
    private static final int OWN_FRAMES = 3;

    private VMStack() {
    }

    /**
     * Depth 0 is the caller of the method that calls this one; null when the stack is shorter.
     */
    public static Class<?> getCallerClass(int depth) {
        Class<?>[] stack = CONTEXT.get();
        int index = OWN_FRAMES + depth;
        return (index >= 0 && index < stack.length) ? stack[index] : null;
    }

    /**
     * The stack from the caller of this method on, at most maxSize classes (all when maxSize is
     * negative). With considerPrivileged the array ends at the caller of AccessController's
     * doPrivileged.
     */
    public static Class<?>[] getClasses(int maxSize, boolean considerPrivileged) {
        Class<?>[] stack = CONTEXT.get();
        int start = OWN_FRAMES - 1;
        int end = stack.length;
        if (considerPrivileged) {
            for (int i = start; i < stack.length; i++) {
                if (stack[i] == AccessController.class) {
                    end = Math.min(i + 2, stack.length);
                    break;
                }
            }
        }
        if (maxSize >= 0 && end - start > maxSize) {
            end = start + maxSize;
        }
        Class<?>[] classes = new Class<?>[Math.max(end - start, 0)];
        System.arraycopy(stack, start, classes, 0, classes.length);
        return classes;
    }
}
