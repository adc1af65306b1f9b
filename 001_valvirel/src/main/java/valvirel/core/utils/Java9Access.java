package valvirel.core.utils;

import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

/**
 * Boot class path access on Java 9 and later: the run-time image (jrt:/) followed by the
 * entries appended with -Xbootclasspath/a.
 */
public final class Java9Access {

    private Java9Access() {
    }

    public static URL[] getBootstrapURLs() {
        try {
            URL[] appended = PathUtils.convertIntoURLs(PathUtils.resolvePaths(
                    PathUtils.filterEmptyPaths(System.getProperty("jdk.boot.class.path.append"))));
            URL[] urls = new URL[appended.length + 1];
            urls[0] = new URL("jrt:/");
            System.arraycopy(appended, 0, urls, 1, appended.length);
            return urls;
        } catch (MalformedURLException e) {
            return new URL[0];
        }
    }

    /**
     * Exports java.base's jdk.internal.misc to the module of the given class, where UnsafeUtils
     * defines classes through jdk.internal.misc.Unsafe (sun.misc.Unsafe has no defineClass from
     * Java 11 on).
     */
    public static void exportInternalMisc(Instrumentation inst, Class<?> to) {
        inst.redefineModule(Object.class.getModule(), Collections.emptySet(),
                Collections.singletonMap("jdk.internal.misc", Collections.singleton(to.getModule())),
                Collections.emptyMap(), Collections.emptySet(), Collections.emptyMap());
    }
}
