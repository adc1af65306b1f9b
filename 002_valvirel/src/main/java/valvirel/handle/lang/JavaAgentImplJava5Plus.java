package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvirel.host.lang.AgentGuestAccessor;

import sun.instrument.InstrumentationImpl;

/**
 * The state of the Java agents of Java 5 and later that the Instrumentation hooks read and
 * write: what each agent's Instrumentation may do and has, and the jars agents append to the
 * class paths.
 */
@Inaccessible
public final class JavaAgentImplJava5Plus {

    /**
     * Where addToClassPath appends a jar.
     */
    public enum AppendJarTo {
        BOOTSTRAP_CLASS_LOADER,
        APPEND_TO_CLASS_PATH_FOR_INSTRUMENTATION_METHOD
    }

    /**
     * What an agent's Instrumentation may do (from the agent's manifest) and whether it has
     * transformers registered.
     */
    public static final class AgentInfo {
        public boolean canRedefine;
        public boolean canRetransform;
        public boolean hasTransformers;
        public boolean hasRetransformableTransformers;
    }

    private static final Map<InstrumentationImpl, AgentInfo> AGENT_INFOS =
            Collections.synchronizedMap(new WeakHashMap<InstrumentationImpl, AgentInfo>());

    private JavaAgentImplJava5Plus() {
    }

    /**
     * The info of the agent the Instrumentation belongs to; an Instrumentation seen for the first
     * time gets one that allows nothing and has no transformers.
     */
    public static AgentInfo getAgentInfo(InstrumentationImpl instrumentation) {
        synchronized (AGENT_INFOS) {
            AgentInfo info = AGENT_INFOS.get(instrumentation);
            if (info == null) {
                info = new AgentInfo();
                AGENT_INFOS.put(instrumentation, info);
            }
            return info;
        }
    }

    /**
     * Appends the jar to the search path of the guest's bootstrap class loader, or through the
     * system class loader's appendToClassPathForInstrumentation(String) to its class path, as
     * Instrumentation.appendToSystemClassLoaderSearch asks of a system class loader; one without
     * that method cannot take the jar. The flag is false from the Instrumentation hooks and not
     * used here.
     */
    public static void addToClassPath(String jarFile, boolean flag, AppendJarTo appendTo) {
        if (appendTo == AppendJarTo.BOOTSTRAP_CLASS_LOADER) {
            try {
                AgentGuestAccessor.getSingleton().addToBootstrapClassPath(jarFile);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e.toString());
            }
            return;
        }
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Method append = findAppendMethod(loader.getClass());
        if (append == null) {
            throw new UnsupportedOperationException("the system class loader cannot append to its class path");
        }
        try {
            append.setAccessible(true);
            append.invoke(loader, jarFile);
        } catch (IllegalAccessException e) {
            throw new InternalError(e.toString());
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e.getCause());
        }
    }

    private static Method findAppendMethod(Class<?> clazz) {
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                return clazz.getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        return null;
    }
}
