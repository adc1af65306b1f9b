package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.DatagramSocketImpl;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketOption;
import java.net.SocketOptions;
import java.net.StandardSocketOptions;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;

/**
 * Hooks for the JRE 7 and 8 datagram socket implementations, trapping
 * the methods setOption(SocketOption, Object) and getOption(SocketOption).
 */
@Inaccessible
public final class DatagramSocketHandleJava7Plus {

  /**
   * Access to jdk.net.ExtendedSocketOptions.SO_FLOW_SLA, if present.
   */
  private static final FieldAccess EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS
    = new FieldAccess(BuiltInSelfTest.IO, "jdk.net.ExtendedSocketOptions.SO_FLOW_SLA");

  /**
   * Exception message on closed sockets.
   */
  private static final String SOCKET_CLOSED_MESSAGE = "Socket closed";

  /**
   * Hook {@link java.net.PlainDatagramSocketImpl.setOption}, which is used by
   * the Java7 socket implementation for OSes Linux and Solaris.
   *
   * <p>If {@link jdk.net.ExtendedSocketOptions.SO_FLOW_SLA} is not available,
   * or 'option' equals it, we only throw a {@link SocketException} if the
   * socket is closed. Else we forward to the frontend's setOption method.
   */
  @MethodHookFor(
    override=true,
    method="java/net/PlainDatagramSocketImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)V",
    jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os={OSInfo.LINUX, OSInfo.SOLARIS}
  )
  public static void PlainDatagramSocketImpl_setOption(
    Tag tag, DatagramSocketImpl frontendImpl, SocketOption option, Object value
  ) throws IOException {
    // Maps the JRE's impl object to the frontend that holds the backend.
    DatagramSocketFrontend impl = DatagramSocketHandle.getGuestImpl(frontendImpl, tag);
    // If SO_FLOW_SLA cannot be found, every option takes this branch, and so does SO_FLOW_SLA
    // itself. The value is dropped and only a closed socket raises an error.
    if (
      !EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS.isSupported()
      || option.equals(EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS.getObject(null))
    ) {
      // only check the socket state
      if (impl.isClosed()) throw new SocketException(SOCKET_CLOSED_MESSAGE);
    } else {
      DatagramSocketImpl_setOption(impl, option, value);
    }
  }

  /**
   * Hook the {@link java.net.TwoStacksPlainDatagramSocketImpl.setOption} method,
   * which is used by the Java7 socket implementation for the Windows OS,
   * forwarding to {@link PlainDatagramSocketImpl_setOption}.
   */
  @MethodHookFor(
    override=true,
    method="java/net/TwoStacksPlainDatagramSocketImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)V",
    jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os={OSInfo.WINDOWS}
  )
  public static void TwoStacksPlainDatagramSocketImpl_setOption(
    Tag tag, DatagramSocketImpl impl, SocketOption option, Object value
  ) throws IOException {
    // Both Windows impls share the Linux and Solaris logic.
    PlainDatagramSocketImpl_setOption(tag, impl, option, value);
  }

  /**
   * Hook the {@link java.net.DualStackPlainDatagramSocketImpl.setOption} method,
   * which is used by the Java7 socket implementation for the Windows OS,
   * forwarding to {@link PlainDatagramSocketImpl_setOption}.
   */
  @MethodHookFor(
    override=true,
    method="java/net/DualStackPlainDatagramSocketImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)V",
    jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os={OSInfo.WINDOWS}
  )
  public static void DualStackPlainDatagramSocketImpl_setOption(
    Tag tag, DatagramSocketImpl impl, SocketOption option, Object value
  ) throws IOException {
    PlainDatagramSocketImpl_setOption(tag, impl, option, value);
  }

  /**
   * Helper method to {@link PlainDatagramSocketImpl_setOption}.
   */
  private static void DatagramSocketImpl_setOption(
    DatagramSocketFrontend impl, SocketOption option, Object value
  ) throws IOException {
    // Reference comparison works because the StandardSocketOptions members are shared constants.
    // Each one is mapped to the matching SocketOptions id of the frontend.
    if (option == StandardSocketOptions.SO_SNDBUF) impl.setOption(SocketOptions.SO_SNDBUF, value);
    else if (option == StandardSocketOptions.SO_RCVBUF) impl.setOption(SocketOptions.SO_RCVBUF, value);
    else if (option == StandardSocketOptions.SO_REUSEADDR) impl.setOption(SocketOptions.SO_REUSEADDR, value);
    else if (option == StandardSocketOptions.IP_TOS) impl.setOption(SocketOptions.IP_TOS, value);
    else if (option == StandardSocketOptions.IP_MULTICAST_IF && impl.getDatagramSocket() instanceof MulticastSocket) {
      // IP_MULTICAST_IF2 is used because the value here is a NetworkInterface, which the frontend
      // converts to a struct.
      impl.setOption(SocketOptions.IP_MULTICAST_IF2, value);
    } else if (option == StandardSocketOptions.IP_MULTICAST_TTL && impl.getDatagramSocket() instanceof MulticastSocket) {
      // The TTL must be an Integer; it is unboxed and passed to setTimeToLive, which checks for a
      // closed socket.
      if (!(value instanceof Integer)) throw new IllegalArgumentException("not an integer");
      impl.setTimeToLive(((Integer) value));
    } else if (option == StandardSocketOptions.IP_MULTICAST_LOOP && impl.getDatagramSocket() instanceof MulticastSocket) {
      impl.setOption(SocketOptions.IP_MULTICAST_LOOP, value);
    } else throw new UnsupportedOperationException("unsupported option");
  }

  /**
   * This method traps the call to {@link java.net.PlainDatagramSocketImpl.getOption}
   * in the JRE internal datagram socket implementation, which is used for the
   * Java7 implementations for Linux and Solaris OS.
   *
   * <p>If {@link jdk.net.ExtendedSocketOptions.SO_FLOW_SLA} is available and
   * 'option' differs from it, we jump to the overridden
   * {@link DatagramSocketImpl.getOption(int)} method, getting the value of the
   * option from the backend. Otherwise, if the socket is closed already, an
   * exception is thrown, and a null value is returned apart from that.
   */
  @MethodHookFor(
    override=true,
    method="java/net/PlainDatagramSocketImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;",
    jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os={OSInfo.LINUX, OSInfo.SOLARIS}
  )
  public static Object PlainDatagramSocketImpl_getOption(
    Tag tag, DatagramSocketImpl frontendImpl, SocketOption option
  ) throws IOException {
    DatagramSocketFrontend impl = DatagramSocketHandle.getGuestImpl(frontendImpl, tag);
    // Same test as in setOption; unless the socket is closed, such options read as null.
    if (!EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS.isSupported() || option.equals(EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS.getObject(null))) {
      // only check the socket state
      if (impl.isClosed()) throw new SocketException(SOCKET_CLOSED_MESSAGE);
      else return null;
    }
    // Every other option is mapped to the frontend's int-keyed getOption.
    return DatagramSocketImpl_getOption(impl, option);
  }

  /**
   * This method traps the call to {@link java.net.TwoStacksPlainDatagramSocketImpl.getOption}
   * in the JRE internal datagram socket implementation, which is used for the
   * Java7 implementations for Windows. We call
   * {@link PlainDatagramSocketImpl_getOption} to perform the actual work.
   */
  @MethodHookFor(
    override=true,
    method="java/net/TwoStacksPlainDatagramSocketImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;",
    jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os={OSInfo.WINDOWS}
  )
  public static Object TwoStacksPlainDatagramSocketImpl_getOption(
    Tag tag, DatagramSocketImpl impl, SocketOption option
  ) throws IOException {
    return PlainDatagramSocketImpl_getOption(tag, impl, option);
  }

  /**
   * This method traps the call to {@link java.net.DualStackPlainDatagramSocketImpl.getOption}
   * in the JRE internal datagram socket implementation, which is used for the
   * Java7 implementations for Windows. We call
   * {@link PlainDatagramSocketImpl_getOption} to perform the actual work.
   */
  @MethodHookFor(
    override=true,
    method="java/net/DualStackPlainDatagramSocketImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;",
    jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os={OSInfo.WINDOWS}
  )
  public static Object DualStackPlainDatagramSocketImpl_getOption(
    Tag tag, DatagramSocketImpl impl, SocketOption option
  ) throws IOException {
    return PlainDatagramSocketImpl_getOption(tag, impl, option);
  }

  /**
   * Helper method for the {@link PlainDatagramSocketImpl_getOption} method,
   * doing the actual work of fetching the option value.
   *
   * @param impl The guest instance of the DatagramSocketImpl-derived object
   *        calling.
   * @param option The option whose value to retrieve.
   */
  private static Object DatagramSocketImpl_getOption(
    DatagramSocketFrontend impl, SocketOption option
  ) throws IOException {
    if (option == StandardSocketOptions.SO_SNDBUF) return impl.getOption(SocketOptions.SO_SNDBUF);
    else if (option == StandardSocketOptions.SO_RCVBUF) return impl.getOption(SocketOptions.SO_RCVBUF);
    else if (option == StandardSocketOptions.SO_REUSEADDR) return impl.getOption(SocketOptions.SO_REUSEADDR);
    else if (option == StandardSocketOptions.IP_TOS) return impl.getOption(SocketOptions.IP_TOS);
    else if (option == StandardSocketOptions.IP_MULTICAST_IF && impl.getDatagramSocket() instanceof MulticastSocket) {
      return impl.getOption(SocketOptions.IP_MULTICAST_IF2);
    } else if (option == StandardSocketOptions.IP_MULTICAST_TTL && impl.getDatagramSocket() instanceof MulticastSocket) {
      // getTimeToLive returns an int, which is boxed into the Integer the caller expects.
      return impl.getTimeToLive();
    } else if (option == StandardSocketOptions.IP_MULTICAST_LOOP && impl.getDatagramSocket() instanceof MulticastSocket) {
      // An option that is unknown here, or a multicast option on a plain socket, is rejected.
      return impl.getOption(SocketOptions.IP_MULTICAST_LOOP);
    } else throw new UnsupportedOperationException("unsupported option");
  }

}
