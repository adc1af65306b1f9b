/*
 * Loads trampoline classes into the bootstrap class loader and keeps a registry of them. bootup
 * loads the priority trampolines in a fixed order, then scans the named jar twice: first for
 * entries under the folder matching the host JRE, then for classes directly in the trampoline
 * package folder. It records the loaded classes in LOADED_TYPES, which getTrampoline searches;
 * lookups return null until bootup has filled it. addRecompilerHooks reads the class bytes of
 * trampoline subclasses and hands them to HookInfoFactory.
 */
package valvirel.core.env;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.recompiler.HookInfoFactory;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ClassLoaderAccess;

public final class TrampolineLoader {

    private static final String JAVA8_MINUS_DIRECTORY = "Java8minus/";

    private static final String JAVA9_PLUS_DIRECTORY = "Java9plus/";

    private static final String TRAMPOLINE_DIRECTORY;

    static {
        String trampolineBootstrap = ProGuardNames.valvirel_core_trampolines_BootstrapTrampoline.replace('.', '/');
        // Package folder of the bootstrap trampoline, cut at the last slash; for a class named
        // x.y.Z this gives "x/y".
        TRAMPOLINE_DIRECTORY = trampolineBootstrap.substring(0, trampolineBootstrap.lastIndexOf('/'));
    }

    /**
     * Loaded before any jar entry; the bootstrap trampoline comes first because every later
     * loadTrampoline call checks the new class against it.
     */
    private static final String[] PRIORITY_TRAMPOLINES = {
        ProGuardNames.valvirel_core_trampolines_BootstrapTrampoline,
        ProGuardNames.valvirel_core_trampolines_ProfilerTrampoline,
        "valvirel.core.trampolines.TraceExceptionsTrampoline",
        ProGuardNames.valvirel_core_trampolines_TaintTrampoline,
    };

    /**
     * Null until bootup succeeds, which also marks whether bootup has run.
     */
    private static Class<?>[] LOADED_TYPES;

    public static synchronized Class<?> getTrampoline (String n) {
        // Names outside the trampolines package return null without a search.
        if (n == null || LOADED_TYPES == null || !n.startsWith("valvirel.core.trampolines.")) { 
            return null;
        }
        return findTrampoline(n);
    }

    private static Class<?> findTrampoline (String n) {
        for (Class<?> c : LOADED_TYPES) {
            if (n.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    private static Class<?> bootstrapType;

    /**
     * Looks the class up in the bootstrap loader without initializing it and caches the result; a
     * missing class, or one with a non-null loader, ends in InternalError.
     */
    private static Class<?> getBootstrapTrampoline () {
        if (bootstrapType == null) {
            try {
                bootstrapType = Class.forName(ProGuardNames.valvirel_core_trampolines_BootstrapTrampoline, false, null);
                if (bootstrapType.getClassLoader() != null) {
                    throw new InternalError("Invalid bootstrap trampoline");
                }
            } catch (ClassNotFoundException e) {
                throw new InternalError("Bootstrap trampoline not found");
            }
        }
        return bootstrapType;
    }

    private static Class<?> injectTrampoline (String n, byte[] data, int offset, int size) throws Exception {
        return ClassLoaderAccess.defineClass(null, n, data, offset, size);
    }

    /**
     * Walks o's class and its superclasses; each one whose direct superclass is the bootstrap
     * trampoline has its class bytes passed to HookInfoFactory.loadHooks. For C extends B extends
     * the bootstrap trampoline, only B's bytes are loaded. Failures go to the self test's
     * failIfEnabled.
     */
    public static synchronized void addRecompilerHooks (Object o) {
        try {
            Class<?> c = o.getClass();
            do {
                if (c.getSuperclass() == getBootstrapTrampoline()) {
                    HookInfoFactory.loadHooks(loadTrampolineCode(c.getName()));
                }
                c = c.getSuperclass();
            } while (c != null);
        } catch (final Throwable e) {
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
        }
    }

    private static byte[] loadTrampolineCode (String n) throws Exception{
        n = n.replace('.', '/') + ".class";
        ClassLoader cl = TrampolineLoader.class.getClassLoader();
        // A null loader means this class sits in the bootstrap loader, so system class loader
        // resources are searched instead.
        InputStream is = cl == null
            ? ClassLoader.getSystemResourceAsStream(n)
            : cl.getResourceAsStream(n);
        // The stream is read to its end; available() only sizes the initial buffer.
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.max(is.available(), 1024));
        byte[] buf = new byte[4096];
        for (int k; (k = is.read(buf, 0, buf.length)) >= 0; ) {
            data.write(buf, 0, k);
        }
        is.close();
        return data.toByteArray();
    }

    private static Class<?> loadTrampoline (String n) throws Exception {
        // A class already in the bootstrap loader is returned as it is, without the checks below.
        try {
            return Class.forName(n, false, null);
        } catch (ClassNotFoundException e) {}
        final byte[] data = loadTrampolineCode(n);
        Class<?> c;
        try {
            c = injectTrampoline(n, data, 0, data.length);
            // The injected class is accepted only if the bootstrap loader and this class's loader
            // both resolve the name to that same bootstrap class, and it subclasses the bootstrap
            // trampoline; resolving with true runs its static initializer.
            Class<?> c0 = Class.forName(n, true, null);
            Class<?> c1 = Class.forName(n, true, TrampolineLoader.class.getClassLoader());
            if (getBootstrapTrampoline().isAssignableFrom(c) && c.getClassLoader() == null
              && c0.getClassLoader() == null && c1.getClassLoader() == null
              && c == c0 && c == c1) {
                return c;
            }
        } catch (UnsupportedClassVersionError e) {
            return null;
        }
        BuiltInSelfTest.ENVIRONMENT.fail("Trampoline injection failed");
        return c;
    }

    public static void bootup (final String jarFileName) {
        if (LOADED_TYPES != null) {
            return;
        }
        HashSet<Class<?>> classSet = new HashSet<Class<?>>();
        JarFile jarFile = null;
        try {
            for (String trampoline : PRIORITY_TRAMPOLINES) {
                loadTrampoline(trampoline);
            }
            String obnonexHome = System.getProperty("com.obnonex.ObnonexHome");
            jarFile = new JarFile(new File(obnonexHome, jarFileName));

            // The version-specific pass runs first; since loadTrampoline returns an already
            // defined class, a version-specific class takes precedence over a generic entry of the
            // same name.
            Enumeration iter = jarFile.entries();
            while (iter.hasMoreElements()) {
                String trampolineClass = getVersionSpecificTrampoline(((JarEntry) iter.nextElement()).getName());
                if (trampolineClass != null) {
                    Class<?> c = loadTrampoline(trampolineClass);
                    if (c != null) {
                        classSet.add(c);
                    }
                }
            }
            iter = jarFile.entries();
            while (iter.hasMoreElements()) {
                String trampolineClass = getGenericTrampoline(((JarEntry) iter.nextElement()).getName());
                if (trampolineClass != null) {
                    Class<?> c = loadTrampoline(trampolineClass);
                    if (c != null) {
                        classSet.add(c);
                    }
                }
            }
            // The set removes the duplicates that arise when both passes resolve to the same
            // class.
            LOADED_TYPES = classSet.toArray(new Class[classSet.size()]);
        } catch (Throwable e) {
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
            String msg = "The Corvane Agent failed to initialize the current "
                + "JVM configuration, please contact Corvane Support for "
                + "configuration assistance.";
            ConsoleLogger.severe(msg);
            throw new UnsupportedOperationException(msg);
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static String getGenericTrampoline (String s) {
        return getTrampolineClass(s);
    }

    private static String getTrampolineClass (String s) {
        // Accepts only .class entries directly in the trampoline folder. With folder x/y,
        // "x/y/T.class" has its last slash at index 3, the folder's length, and becomes x.y.T,
        // while "x/y/z/T.class" and "x/yz/T.class" return null.
        if (s.startsWith(TRAMPOLINE_DIRECTORY)
            && s.lastIndexOf('/') == TRAMPOLINE_DIRECTORY.length()
            && s.endsWith(".class")) {
            return s.replace('/', '.').substring(0, s.length() - ".class".length());
        } else {
            return null;
        }
    }

    private static String getVersionSpecificTrampoline (String s) {
        String prefix;
        if (JREInfo.getHostInfo().isJava8Minus()) {
            prefix = JAVA8_MINUS_DIRECTORY;
        } else {
            prefix = JAVA9_PLUS_DIRECTORY;
        }
        if (s.startsWith(prefix)) {
            // On Java 9 or later, "Java9plus/x/y/T.class" is stripped to "x/y/T.class" and becomes
            // x.y.T; entries for the other JRE range are never loaded.
            return getTrampolineClass(s.substring(prefix.length()));
        } else {
            return null;
        }
    }
}
