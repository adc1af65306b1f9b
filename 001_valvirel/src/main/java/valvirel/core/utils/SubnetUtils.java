package valvirel.core.utils;

/**
 * An IPv4 subnet given in CIDR notation, e.g. "192.168.0.0/24".
 */
public final class SubnetUtils {

  private final int network;
  private final int prefixLength;
  private boolean inclusiveHostCount = false;

  /**
   * @throws IllegalArgumentException if the value is not "a.b.c.d/n" with n from 0 to 32
   */
  public SubnetUtils(String cidrNotation) {
    int slash = cidrNotation.indexOf('/');
    String address = slash < 0 ? "" : cidrNotation.substring(0, slash);
    String prefix = slash < 0 ? "" : cidrNotation.substring(slash + 1);
    if (!NetworkUtils.isValidIPv4Address(address) || !StringUtils.isAsciiUnsignedInteger(prefix)
        || prefix.length() > 2 || Integer.parseInt(prefix) > 32)
      throw new IllegalArgumentException("Could not parse [" + cidrNotation + "]");
    prefixLength = Integer.parseInt(prefix);
    int ip = 0;
    for (String part : address.split("\\."))
      ip = (ip << 8) | Integer.parseInt(part);
    network = ip & netmask();
  }

  /**
   * With true, the network and broadcast addresses count as usable hosts too, so "/31" and
   * "/32" subnets have two and one addresses instead of none.
   */
  public void setInclusiveHostCount(boolean inclusiveHostCount) {
    this.inclusiveHostCount = inclusiveHostCount;
  }

  public SubnetInfo getInfo() {
    return new SubnetInfo();
  }

  private int netmask() {
    return prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
  }

  public final class SubnetInfo {

    private SubnetInfo() {
    }

    /**
     * The usable host addresses of the subnet in ascending order, in dotted-decimal form.
     */
    public String[] getAllAddresses() {
      long low = network & 0xFFFFFFFFL;
      long high = low + (~netmask() & 0xFFFFFFFFL);
      if (!inclusiveHostCount) {
        low++;
        high--;
      }
      long count = Math.max(0, high - low + 1);
      if (count > Integer.MAX_VALUE)
        throw new IllegalArgumentException("Too many addresses in /" + prefixLength);
      String[] addresses = new String[(int) count];
      for (int i = 0; i < count; i++)
        addresses[i] = format(low + i);
      return addresses;
    }

    private String format(long ip) {
      return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
  }
}
