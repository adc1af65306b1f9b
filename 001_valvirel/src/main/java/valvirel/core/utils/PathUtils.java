package valvirel.core.utils;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.recompiler.OSInfo;

@Inaccessible
public class PathUtils {
	/**
	 * Checks whether the underlying system uses a Windows-like file system.
	 */
	public final static boolean isWindowsFileSystem =
			OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS);

	/**
	 * Convert an array of path strings in an array of URLs.
	 * @param paths The array of {@link String}s
	 * @return The array of {@link URL}s associated to the input array of strings.
	 * @throws MalformedURLException If one of the paths is invalid.
	 */
	public static URL[] convertIntoURLs(String[] paths) throws MalformedURLException {
		// A null or empty element yields a null URL at the same index.
		URL[] urls = new URL[paths.length];
		for (int i = 0; i<paths.length; ++i)
			urls[i] = convertIntoURL(paths[i]);
		return urls;
	}

	/**
	 * Convert a path into a URL.
	 * @param path The path {@link String}.
	 * @return The {@link URL} associated to the given path, or null if the path is
	 * null or empty.
	 * @throws MalformedURLException If the path is invalid.
	 */
	public static URL convertIntoURL(String path) throws MalformedURLException {
		URL result = null;
		if ((path != null) && (path.length()!=0)) {
			// non-null and non-empty path
			// convert into a file URI; jar files get a jar: URL
			final String url = (new File(path)).toURI().toString();
			// For example, "/tmp/a.jar" becomes "jar:file:/tmp/a.jar!/", the root inside the
			// archive. The suffix test is case-sensitive, so ".JAR" stays a plain file URL.
			if (url.endsWith(".jar"))
				result = new URL("jar", "", -1, url+"!/");
			else
				result = new URL(url);
		}
		return result;
	}
	
	/**
	 * Resolve a list of, possibly relative, paths identified
	 * as the content of a string separated by the standard {@link File#pathSeparator}.
	 * @param origins The system strings to resolve.
	 * @return The array of canonical paths.
	 */
	public static String[] resolvePaths(String origins) {
		String[] paths = null;
		if (origins != null) {
			// split drops trailing empty entries but keeps leading and inner ones; an empty entry
			// resolves to the current directory.
			paths = origins.split(File.pathSeparator);
			for (int i=0;i<paths.length;++i) {
				try {
					paths[i] = (new File(paths[i])).getCanonicalPath();
				}
				catch (IOException ioe) {
					// The entry keeps its unresolved text, so the result always has one slot per
					// split entry.
					VMLog.error("Couldn't resolve path "+paths[i]+" to the current dir");
				}
			}
		} else
			paths = new String[0];
		return paths;
	}
	
	/**
	 * Recover a {@link String} representation of an array of paths stripped of
	 * all empty elements.
	 * @param paths The source list of paths represented by a {@link String}
	 * separated with the standard {@link File#pathSeparator} characters.
	 * @return The resulting source representation without empty paths.
	 */
	public static String filterEmptyPaths(String paths) {
		String result = null;
		if (paths != null) {
			final List<String> keep = new ArrayList<String>();
			for (String path: paths.split(File.pathSeparator)) {
				if (path.length() != 0)
					keep.add(path);
			}
			result = StringUtils.join(keep, File.pathSeparator);
		}
		return result;
	}
	
	/**
	 * Prefixing the separator makes "." match only at the start of an element, so "a.b" is not
	 * matched.
	 */
	private static final String dotCurrentDir=File.separator+".";
	private static final String dotDotParentDir=File.separator+"..";
	
	/**
	 * @param path The path to test.
	 * @return True if the path is normalized, i.e. it contains no . and .. element.
	 */
	public static boolean isNormalized(String path) {
		return ((path != null)
				&& !hasElement(path,dotCurrentDir)
				&& !hasElement(path, dotDotParentDir));
	}
	
	private static boolean hasElement(String path, String element) {
		int index=0;
		// With '/' as separator, in "/x/.hidden" the match "/." is followed by 'h', so the search
		// goes on; in "/x/./y" it is a whole element. A relative path starting with "." or ".."
		// has no leading separator and is not detected.
		while ((index=path.indexOf(element,index)) >= 0) {
			index += element.length();
			// check the next character in the path
			// to see if we really found an element
			if ((index == path.length()) || (path.charAt(index) == File.separatorChar))
				return true;
		}
		return false;
	}

	public static String getCanonicalPathIfNotNormalized(String path) {
		return valvirel.core.utils.PathNormalizer.normalize(path);
	}
}
