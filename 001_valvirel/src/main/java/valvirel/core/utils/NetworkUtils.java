package valvirel.core.utils;

public final class NetworkUtils {

  private NetworkUtils() {
  }

  /**
   * Dotted-decimal IPv4: four parts of one to three digits, each 0 to 255.
   */
  public static boolean isValidIPv4Address(String address) {
    if (address == null)
      return false;
    String[] parts = address.split("\\.", -1);
    if (parts.length != 4)
      return false;
    for (String part : parts) {
      if (part.length() > 3 || !StringUtils.isAsciiUnsignedInteger(part) || Integer.parseInt(part) > 255)
        return false;
    }
    return true;
  }

  /**
   * True if both host names share the root domain, i.e. their last two labels (case and a
   * trailing dot ignored), e.g. "www.example.com" and "login.example.com". IPv4 addresses
   * must be equal.
   */
  public static boolean isSameRootDomain(String hostName, String otherHostName) {
    if (hostName == null || otherHostName == null)
      return false;
    if (isValidIPv4Address(hostName) || isValidIPv4Address(otherHostName))
      return hostName.equals(otherHostName);
    String root = getRootDomain(hostName);
    return root.length() != 0 && root.equals(getRootDomain(otherHostName));
  }

  private static String getRootDomain(String hostName) {
    String name = StringUtils.trimCharacter(hostName.trim().toLowerCase(), '.');
    int last = name.lastIndexOf('.');
    if (last < 0)
      return name;
    int previous = name.lastIndexOf('.', last - 1);
    return previous < 0 ? name : name.substring(previous + 1);
  }
}
