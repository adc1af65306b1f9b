package valvirel.core.trampolines;

import java.lang.reflect.Method;

import valvirel.core.env.KeepClassMember;

/**
 * Static entry point called by the code that valvirel.core.agent.ReflectConsumer injects before
 * Method.invoke, forwarded to the first subclass instance. The result is an action for
 * ActionTrampoline.isReturn, or null when no hook applies and the original call runs.
 */
public abstract class ReflectTrampoline extends BootstrapTrampoline {

    /** The first instance created becomes the active implementation. */
    private static ReflectTrampoline impl;

    protected ReflectTrampoline() {
        if (impl == null) {
            ReflectTrampoline.impl = this;
        }
    }

    protected abstract Object invokeImpl(Method method, Object recv, Object[] args) throws Exception;

    @KeepClassMember
    public static Object invoke(Method method, Object recv, Object[] args) throws Exception {
        return impl.invokeImpl(method, recv, args);
    }
}
