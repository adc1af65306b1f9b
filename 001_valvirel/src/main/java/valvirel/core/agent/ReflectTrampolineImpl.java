/*
 * Routes reflective method calls to hook methods. invokeImpl asks the recompiler for invoke-hook
 * info on the called method's declaring class. When there is some, it reads, or on the first call
 * builds, a per-class cache that maps each declared method to its hook. A found hook is called
 * statically with the receiver put before the arguments, and its result is wrapped in a
 * ReturnAction; every other path returns null. Failures while resolving hooks are reported to the
 * reflection self test and not thrown.
 */
package valvirel.core.agent;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.ReflectTrampoline;

public final class ReflectTrampolineImpl extends ReflectTrampoline {

    /**
     * Taken once at class load and used for every invoke-hook lookup.
     */
    private static final Recompiler RECOMPILER = Recompiler.getRecompiler();
    /**
     * The outer key is a declaring class and the inner map goes from its declared methods to
     * resolved hook methods. A class with an empty inner map has already been scanned and found to
     * have no usable hooks, so it is never scanned again.
     */
    private static final ConcurrentHashMap<Class, ConcurrentHashMap<Method, Method>> METHOD_CACHE = new ConcurrentHashMap<Class, ConcurrentHashMap<Method, Method>>(32, 0.9f, 1);

    @Override
    protected Object invokeImpl(final Method rmethod, final Object recv, final Object[] args) throws Exception {
        // A class the recompiler has no invoke-hook info for returns null at once, without
        // touching the cache.
        final InvokeHookInfo info = RECOMPILER.getInvokeHook(rmethod.getDeclaringClass());
        if (info != null) {
            try {
                // The cache lookup and the hook call run in a privileged block, so permission
                // checks stop at this frame and do not walk into the reflective caller's frames.
                return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws Exception {
                        return invokeCachedMethod(info, rmethod, recv, args);
                    }
                });
            } catch (final PrivilegedActionException e) {
                // The cause of a PrivilegedActionException is the checked exception thrown inside
                // run, so it is rethrown unwrapped and callers see the original exception type.
                throw (Exception) e.getCause();
            }
        } else {
            return null;
        }
    }

    private static Action invokeCachedMethod(final InvokeHookInfo info, final Method method,
            final Object recv, final Object[] args) throws Exception {
        // A present inner map means the class was already scanned. A hit calls the hook, and a
        // miss returns null without scanning again.
        final ConcurrentHashMap<Method, Method> map = METHOD_CACHE.get(method.getDeclaringClass());
        if (map != null) {
            final Method cachedMethod = map.get(method);
            if (cachedMethod != null) {
                return invokeHook(cachedMethod, recv, args);
            } else {
                return null;
            }
        } else {
            return invokeUncachedMethod(info, method, recv, args);
        }
    }

    /**
     * An instance call puts the receiver first. For example, recv r with args [a, b] becomes [r,
     * a, b], and r with null args becomes [r]. A static call with a null recv passes args through
     * unchanged.
     */
    private static Action invokeHook(final Method method, final Object recv, final Object[] args) throws Exception {
        final Object[] new_args;
        if (recv != null) {
            if (args != null) {
                new_args = new Object[args.length + 1];
                System.arraycopy(args, 0, new_args, 1, args.length);
            } else {
                new_args = new Object[1];
            }
            new_args[0] = recv;
        } else {
            new_args = args;
        }
        // The hook is invoked with a null target, so it runs as a static method taking the
        // receiver as its first parameter.
        final Object result = method.invoke(null, new_args);
        return new ReturnAction(result);
    }

    private static Action invokeUncachedMethod(final InvokeHookInfo info, final Method method,
            final Object recv, final Object[] args) throws Exception {
        // A small map is used because most classes are expected to have few hooked methods.
        final ConcurrentHashMap<Method, Method> map = new ConcurrentHashMap<Method, Method>(4, 0.9f, 1);
        final MemberInfo minfo = new MemberInfo();
        try {
            //build up a cache of hooks for all methods of this class
            for (final Method m : method.getDeclaringClass().getDeclaredMethods()) {
                // One MemberInfo is reset to each declared method in turn. The second argument to
                // onInvoke is always null here.
                final InvokeHook hook = info.onInvoke(minfo.set(m), null);
                if (hook != null) {
                    final Method hook_method = getHookMethod(hook, method);
                    if (hook_method != null) {
                        map.put(m, hook_method);
                    }
                }
            }
        } catch (final Throwable e) {
            // Any failure during the scan is reported and the partly filled map is emptied, so the
            // class is then cached as having no hooks.
            BuiltInSelfTest.REFLECTION.fail(e);
            map.clear();
        } finally {
            //put the empty or populated map into the cache
            METHOD_CACHE.putIfAbsent(method.getDeclaringClass(), map);
        }
        // The hook for the requested method is resolved again, not read from the map just built.
        // This first call therefore still works when the scan failed or when another thread's map
        // won the putIfAbsent.
        final InvokeHook hook = info.onInvoke(minfo.set(method), null);
        if (hook != null) {
            final Method hook_method = getHookMethod(hook, method);
            if (hook_method != null) {
                return invokeHook(hook_method, recv, args);
            }
        }
        return null;
    }

    private static Method getHookMethod(final InvokeHook hook, final Method method) {
        try {
            // Hook classes are named with slashes: a/b/Hook becomes a.b.Hook before the trampoline
            // loader is asked for the class.
            final Method[] hooks = TrampolineLoader.getTrampoline(hook.getHookClass().replace('/', '.')).getDeclaredMethods();
            final MemberInfo minfo = new MemberInfo();
            for (final Method m : hooks) {
                // A hook method must match both the hook's name and its descriptor. The first such
                // declared method is made accessible and returned.
                if (m.getName().equals(hook.getHookMethod())) {
                    if (minfo.set(m).getDescriptor().equals(hook.getHookDescriptor())) {
                        m.setAccessible(true);
                        return m;
                    }
                }
            }
            // When nothing matches, this throws into the catch below. It is then reported like a
            // loading failure, and the caller gets null.
            throw new NoSuchMethodException("Could not find hook method");
        } catch (final Throwable e) {
            BuiltInSelfTest.REFLECTION.fail(e);
            return null;
        }
    }
}
