package valvirel.host;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.Enumeration;

import valvirel.core.utils.InputStreamUtils;

/**
 * A class loader searching a list of URLs (directories and jars) for classes and resources, like
 * URLClassLoader, but whose resource lookups stay protected for the subclass to filter, and which
 * hands each class it finds on the URLs to {@link #defineUrlClass}, so the subclass decides how
 * the bytes are defined.
 */
public abstract class CustomURLClassLoader extends SecureClassLoader {

    private final URLPath path;

    protected CustomURLClassLoader(URL[] urls, ClassLoader parent) {
        super(parent);
        path = new URLPath(urls);
    }

    /**
     * Defines a class read from the URLs; codeSource is the URL path entry holding it.
     */
    public abstract Class<?> defineUrlClass(String className, byte[] classBytes, int offset, int length,
                                            CodeSource codeSource);

    /**
     * Appends url to the end of the search path.
     */
    public void addURL(URL url) {
        path.add(url);
    }

    public URL[] getURLs() {
        return path.getURLs();
    }

    /**
     * The first URL on the search path holding the resource, or null.
     */
    @Override
    public URL findResource(String name) {
        return path.findResource(name);
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        return path.findResources(name);
    }

    /**
     * Looks classFileName (e.g. "a/b/C.class") up on the URLs, defines its package if absent and the
     * class through defineUrlClass. Returns null when no URL
     * has it or it cannot be read.
     */
    protected Class<?> findClassFromURLs(String name, String classFileName) {
        final URL url = path.findResource(classFileName);
        if (url == null) {
            return null;
        }
        try {
            final URLConnection connection = url.openConnection();
            final byte[] bytes = InputStreamUtils.getBytes(connection.getInputStream());
            URL location;
            CodeSigner[] signers = null;
            if (connection instanceof JarURLConnection) {
                final JarURLConnection jarConnection = (JarURLConnection) connection;
                location = jarConnection.getJarFileURL();
                signers = jarConnection.getJarEntry().getCodeSigners();
            } else {
                final String urlString = url.toString();
                location = new URL(urlString.substring(0, urlString.length() - classFileName.length()));
            }
            final int index = name.lastIndexOf('.');
            if (index >= 0) {
                final String pkgName = name.substring(0, index);
                if (getPackage(pkgName) == null) {
                    definePackage(pkgName, null, null, null, null, null, null, null);
                }
            }
            return defineUrlClass(name, bytes, 0, bytes.length, new CodeSource(location, signers));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The search path: a URLClassLoader without parent, used only to look resources up on the
     * URLs; it defines no class.
     */
    private static final class URLPath extends URLClassLoader {

        URLPath(URL[] urls) {
            super(urls, (ClassLoader) null);
        }

        void add(URL url) {
            addURL(url);
        }
    }
}
