package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import valvirel.core.env.KeepClassMember;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.lang.AgentGuestAccessor;

import sun.instrument.InstrumentationImpl;

/**
 * The -javaagent loader of Java 5 and later guests, and the state of the agents that the
 * Instrumentation hooks read and write: what each agent's Instrumentation may do and has, and the
 * jars agents append to the class paths. Once agents are started, it runs the classes through
 * their transformers.
 */
@Inaccessible
public final class JavaAgentImplJava5Plus extends JavaAgentImpl {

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

    /**
     * The -javaagent options of the guest command line in order, each as {jar, options}; the
     * options are null when the option has no '='.
     */
    private static final List<String[]> AGENT_COMMANDS = new ArrayList<String[]>();

    /**
     * The Instrumentation of each started agent, in start order; read while classes load.
     */
    private static final List<InstrumentationImpl> INSTRUMENTATIONS = new CopyOnWriteArrayList<InstrumentationImpl>();

    private JavaAgentImplJava5Plus() {
    }

    /**
     * Keeps every "-javaagent:jar[=options]" of the argument list; "-javaagent:a.jar=x=y" gives
     * {"a.jar", "x=y"}.
     */
    @KeepClassMember
    public static void parseJavaAgentCommands(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("-javaagent:")) {
                String command = arg.substring("-javaagent:".length());
                int equals = command.indexOf('=');
                AGENT_COMMANDS.add(equals < 0 ? new String[] {command, null}
                        : new String[] {command.substring(0, equals), command.substring(equals + 1)});
            }
        }
    }

    /**
     * Starts the agents as the JDK does: the manifest's Boot-Class-Path entries (separated by
     * spaces, relative ones resolved against the agent jar's folder) go to the bootstrap class
     * loader, the jar to the system class loader, and the Premain-Class, loaded by the system
     * class loader, is called with premain(String, Instrumentation) or else premain(String).
     * Can-Redefine-Classes and Can-Retransform-Classes ("true" in any case) set what its
     * Instrumentation may do. Without agents nothing is enabled.
     */
    @KeepClassMember
    public static void loadAndStartAgents() throws Exception {
        if (AGENT_COMMANDS.isEmpty()) {
            return;
        }
        new JavaAgentImplJava5Plus();
        JavaAgentAccessor.ACCESSOR.enableJavaAgents();
        for (String[] command : AGENT_COMMANDS) {
            JarFile jar = new JarFile(command[0]);
            Attributes attributes;
            try {
                attributes = jar.getManifest().getMainAttributes();
            } finally {
                jar.close();
            }
            String bootClassPath = attributes.getValue("Boot-Class-Path");
            if (bootClassPath != null) {
                for (String path : bootClassPath.trim().split(" +")) {
                    addToClassPath(new File(new File(command[0]).getAbsoluteFile().toURI().resolve(path)).getPath(),
                            true, AppendJarTo.BOOTSTRAP_CLASS_LOADER);
                }
            }
            addToClassPath(command[0], true, AppendJarTo.APPEND_TO_CLASS_PATH_FOR_INSTRUMENTATION_METHOD);
            boolean canRetransform = Boolean.parseBoolean(attributes.getValue("Can-Retransform-Classes"));
            InstrumentationImpl instrumentation = JavaAgentHooksJava5Plus.newInstrumentationImpl(0, canRetransform,
                    Boolean.parseBoolean(attributes.getValue("Can-Set-Native-Method-Prefix")));
            AgentInfo info = getAgentInfo(instrumentation);
            info.canRedefine = Boolean.parseBoolean(attributes.getValue("Can-Redefine-Classes"));
            info.canRetransform = canRetransform;
            INSTRUMENTATIONS.add(instrumentation);
            Class<?> agentClass = ClassLoader.getSystemClassLoader().loadClass(attributes.getValue("Premain-Class"));
            try {
                agentClass.getMethod("premain", String.class, Instrumentation.class).invoke(null, command[1], instrumentation);
            } catch (NoSuchMethodException e) {
                agentClass.getMethod("premain", String.class).invoke(null, command[1]);
            }
        }
    }

    /**
     * Runs the class through the transformers of each agent, in the order the JDK calls them: the
     * ones that cannot retransform of every agent, then the retransformable ones, each getting the
     * previous result. Transformers get the name in internal form ("a/b/C"). Returns null when no
     * transformer changed the class.
     */
    @Override
    protected byte[] invokeTransformClassFromGuestImpl(ClassLoader loader, Class<?> clazz,
            String className, byte[] classfileBuffer, int offset, int length, ProtectionDomain protectionDomain) {
        String name = className.replace('.', '/');
        byte[] bytes = Arrays.copyOfRange(classfileBuffer, offset, offset + length);
        byte[] result = bytes;
        for (InstrumentationImpl instrumentation : INSTRUMENTATIONS) {
            result = transform(instrumentation, loader, name, clazz, protectionDomain, result, false);
        }
        for (InstrumentationImpl instrumentation : INSTRUMENTATIONS) {
            if (getAgentInfo(instrumentation).hasRetransformableTransformers) {
                result = transform(instrumentation, loader, name, clazz, protectionDomain, result, true);
            }
        }
        return result != bytes ? result : null;
    }

    private static byte[] transform(InstrumentationImpl instrumentation, ClassLoader loader, String name, Class<?> clazz,
            ProtectionDomain protectionDomain, byte[] bytes, boolean retransformable) {
        byte[] transformed = JavaAgentHooksJava5Plus.transform(instrumentation, loader, name, clazz, protectionDomain, bytes, retransformable);
        return transformed != null ? transformed : bytes;
    }

    /**
     * A class the host defines for a guest class loader: not loaded yet and without a
     * protection domain.
     */
    @Override
    protected byte[] invokeTransformClassImpl(String className, byte[] classfileBuffer, int offset, int length, ClassLoaderProxy loader) {
        return invokeTransformClassFromGuestImpl((ClassLoader) loader.getGuestClassLoader(), null, className,
                classfileBuffer, offset, length, null);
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
     * that method cannot take the jar. The flag is false from the Instrumentation hooks, true from
     * loadAndStartAgents, and not used here.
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
