package valvirel.core.utils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Boot class path access on Java 8 and older, where the JVM lists it in sun.boot.class.path.
 */
public final class Java8Access {

    private Java8Access() {
    }

    public static URL[] getBootstrapURLs() {
        try {
            return PathUtils.convertIntoURLs(PathUtils.resolvePaths(PathUtils.filterEmptyPaths(System.getProperty("sun.boot.class.path"))));
        } catch (MalformedURLException e) {
            return new URL[0];
        }
    }
}
