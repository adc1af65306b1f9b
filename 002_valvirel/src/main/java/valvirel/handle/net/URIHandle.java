package valvirel.handle.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.net.URI;

import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class URIHandle {
    private static final String WIN_DRIVE_SELECTOR = ":/";
    private static final String URI_FILE_SCHEME = "file";
    private static final String URI_FULL_FILE_SCHEME = "file://";
    private static final String URI_FILE_SCHEME_PREFIX = "file:";
	private static final String URI_JAR_SCHEME = "jar";
    private static final String URI_FULL_JAR_SCHEME = "jar://";
    /**
     * Length of "/c:/", which is a slash, a drive letter, a colon and a slash; a shorter remainder
     * cannot hold a drive prefix.
     */
    private static final int MIN_URI_LENGTH_WIN = 4;

    /**
     * Returns null for a null URI; otherwise returns whatever a constructor hook last stored,
     * which is null for a single-string URI of another scheme.
     */
    public static final String getPathRefForTaint(URI inputURI) {
        if (inputURI == null)
            return null;

        Tag accessTag = TagAccessor.getTag(inputURI);
        return (String)accessTag.reference;
    }

    private static final void setPathRefForTaint(Tag accessTag, String pathRef) {
        accessTag.reference = pathRef;
    }

    /**
     * str must not be null, because regionMatches is called on it directly.
     */
    @ExitHookFor(method="java/net/URI.<init>(Ljava/lang/String;)V",
            jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void init(Tag accessTag, Object thiz, String str) {
        String taintedString = str;
        if (taintedString.regionMatches(true, 0, URI_FULL_FILE_SCHEME, 0, URI_FULL_FILE_SCHEME.length())) {
            taintedString = getPathFromURIString(taintedString, URI_FULL_FILE_SCHEME);
        } else if (taintedString.regionMatches(true, 0, URI_FILE_SCHEME_PREFIX, 0, URI_FILE_SCHEME_PREFIX.length())) {
            taintedString = getPathFromURIString(taintedString, URI_FILE_SCHEME_PREFIX);
        } else if (taintedString.regionMatches(true, 0, URI_FULL_JAR_SCHEME, 0, URI_FULL_JAR_SCHEME.length())) {
            taintedString = getPathFromURIString(taintedString, URI_FULL_JAR_SCHEME);
        } else {
            // A relative reference with no scheme, such as "dir/a.txt", also ends up here.
            VMLog.info("Tainting is not covered for this URI scheme at the moment - " + taintedString);
            taintedString = null;
        }

        // The scheme is matched in any case, as isFileRelatedScheme does; other schemes store
        // null, so the tag holds no path reference for them.
        setPathRefForTaint(accessTag, taintedString);
    }

    private static String getPathFromURIString(String originalString, String intialSubt) {
        String taintedString;
        taintedString = originalString.substring(intialSubt.length());

        // The length test comes first so that charAt(1) and the check at index 2 stay inside the
        // string.
        if (taintedString.length() >= MIN_URI_LENGTH_WIN &&
                taintedString.startsWith("/") &&
                StringUtils.isAsciiLetter(taintedString.charAt(1)) &&
                taintedString.startsWith(WIN_DRIVE_SELECTOR, 2)
           ) {
            //remove the leading "/" for Windows drive paths of format /c:/....
            taintedString = taintedString.substring(1);
        }
        return taintedString;
    }

    /**
     * Case-insensitive, as the prefix test in init(String); a null scheme is not file-related.
     */
    private static boolean isFileRelatedScheme (String schema) {
        if (schema == null)
            return false;

        if (URI_FILE_SCHEME.equalsIgnoreCase(schema) || URI_JAR_SCHEME.equalsIgnoreCase(schema))
            return true;

        return false;
    }

    /**
     * Stores ssp exactly as given, with no prefix or drive-slash handling, so URI("file", "/C:/x",
     * null) stores "/C:/x"; a null ssp or another scheme writes nothing.
     */
    @ExitHookFor(method="java/net/URI.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
            jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void init(Tag accessTag, Object thiz, String scheme,
            String ssp, String fragment) {
        if (ssp != null && isFileRelatedScheme(scheme))
            setPathRefForTaint(accessTag, ssp);
    }

    @ExitHookFor(method="java/net/URI.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" +
            "Ljava/lang/String;Ljava/lang/String;)V",
            jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void init(Tag accessTag, Object thiz, String scheme,
            String authority, String path, String query, String fragment) {
        // Only path is kept; authority, query and fragment play no part, and a null path leaves
        // the tag unchanged.
        if (path != null && isFileRelatedScheme(scheme)) {
            setPathRefForTaint(accessTag, path);
        }
    }

    @ExitHookFor(method="java/net/URI.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" +
            "ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
            jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void init(Tag accessTag, Object thiz, String scheme,
            String userInfo, String host, int port,
            String path, String query, String fragment) {
        // As in the five-argument form, only path is kept, and userInfo, host, port, query and
        // fragment are ignored.
        if (path != null && isFileRelatedScheme(scheme)) {
            setPathRefForTaint(accessTag, path);
        }
    }
}
