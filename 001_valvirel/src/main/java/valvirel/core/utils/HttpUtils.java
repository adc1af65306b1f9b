package valvirel.core.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HttpUtils {

  /**
   * Characters that RFC 3986 allows in a path besides letters, digits and "%XX" escapes.
   */
  private static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";

  private HttpUtils() {
  }

  /**
   * True for a POST request whose content type is "multipart/..." (case ignored).
   */
  public static boolean isMultipartContent(String method, String contentType) {
    return "POST".equalsIgnoreCase(method) && contentType != null
        && contentType.toLowerCase().startsWith("multipart/");
  }

  /**
   * True if the string is a non-empty URI path as RFC 3986 writes it: letters, digits, the path
   * characters and well-formed "%XX" escapes only.
   */
  public static boolean isValidURIPath(String path) {
    if (path == null || path.length() == 0)
      return false;
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      if (c == '%') {
        if (i + 2 >= path.length() || Character.digit(path.charAt(i + 1), 16) < 0
            || Character.digit(path.charAt(i + 2), 16) < 0)
          return false;
        i += 2;
      } else if (!StringUtils.isAsciiLetter(c) && !StringUtils.isAsciiDigit(c) && PATH_CHARS.indexOf(c) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Splits a query string into its parameters, in order of first appearance: name to the list of
   * its values, as written (not URL-decoded). A pair without "=" has the empty value; empty pairs
   * are skipped. A null query string gives null.
   */
  public static Map<String, List<String>> getParameters(String queryString) {
    if (queryString == null)
      return null;
    Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
    for (String pair : queryString.split("&")) {
      if (pair.length() == 0)
        continue;
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      List<String> values = parameters.get(name);
      if (values == null) {
        values = new ArrayList<String>();
        parameters.put(name, values);
      }
      values.add(value);
    }
    return parameters;
  }
}
