/*
 * Routes the operations of a Java DatagramSocket to a host-side DatagramSocketBackend. Options set
 * before a backend exists are kept in waitingOptions and replayed in bind, which also allocates
 * the send and receive structs and caches the local address and port. Each send, peek or receive
 * copies the packet's fields into a reused struct, calls the backend, and writes the results back
 * into the DatagramPacket through the nested accessor, which reaches fields the packet keeps
 * private to its package. A peeked packet is held in peekStruct until the next receive consumes
 * it. create must run before bind, and bind before send, peekData or receive, because those
 * methods lock on the structs that bind creates.
 */
package valvirel.handle.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import valvirel.host.jvc.BootInfo;
import valvirel.host.net.DatagramPacketStruct;
import valvirel.host.net.DatagramSocketBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.NetworkInterfaceStruct;

/**
 * Root class for connecting the Java-side {@link DatagramSocket} object with
 * a host-based implementation
 */
@Inaccessible
public class DatagramSocketFrontend extends DatagramSocketImpl {

  /**
   * The {@link DatagramSocket} instance using this implementation.
   */
  private DatagramSocket thisSocket;

  /**
   * The host-side backend this socket is attached to.
   */
  @Inaccessible
  private DatagramSocketBackend attachedBackend;

  /**
   * A previously 'peeked' packet, to be used in the following {@link #peekData}
   * or {@link #receive} call.
   */
  DatagramPacketStruct peekStruct;

  /**
   * Reused for every backend receive and also the lock shared by peekData and receive, so a peek
   * and the receive that consumes it cannot interleave with another receive.
   */
  private DatagramPacketStruct receiveStruct;
  /**
   * Reused for every send; send locks on it so concurrent sends do not overwrite each other's
   * fields.
   */
  private DatagramPacketStruct sendStruct;

  /**
   * Answers getOption when neither the backend nor a pending option supplies a value; it is also
   * the lock used to create waitingOptions lazily. Both buffer sizes are 128*1024 = 131072 bytes,
   * and the timeout default of 0 means no timeout.
   */
  static private Hashtable<Integer, Object> defaultOptions;

  static {
    defaultOptions = new Hashtable<Integer, Object>();
    defaultOptions.put((Integer)SO_TIMEOUT, new Integer(0));
    defaultOptions.put((Integer)SO_SNDBUF, new Integer(128*1024));
    defaultOptions.put((Integer)SO_RCVBUF, new Integer(128*1024));
    defaultOptions.put((Integer)SO_REUSEADDR, Boolean.FALSE);
    defaultOptions.put((Integer)SO_BROADCAST, Boolean.TRUE);
    defaultOptions.put((Integer)IP_TOS, new Integer(0));
  }

  /**
   * Options set while no backend is attached; bind replays them to the backend and then drops the
   * table.
   */
  private Hashtable<Integer, Object> waitingOptions;

  /**
   * Sets the Java-side socket that uses this implementation.
   */
  public void setDatagramSocket(DatagramSocket sock) {
    thisSocket = sock;
  }

  public DatagramSocket getDatagramSocket() {
    return this.thisSocket;
  }

  /**
   * A flag, set if this is a multicast socket.
   */
  boolean multicast;

  /**
   * Sets the multicast flag.
   */
  public void setMulticast(boolean b) {
    multicast = b;
  }

  /**
   * Set if our host-side implementation shall use the NIO interface instead
   * of classic stream I/O.
   */
  private boolean nioSocket;

  /**
   * Attaches a host-side backend unless this is an NIO socket.
   */
  @Override
  protected void create() throws SocketException {
    // For NIO sockets no backend is attached here, so attachedBackend stays null until
    // setAttachedBackend supplies one.
    if (!nioSocket) {
      attachedBackend = DatagramSocketBackend.attachToPrime(this,multicast);
    }
  }

  /**
   * Reports the backend's state rather than the closed flag, and false while no backend is
   * attached.
   */
  public boolean isClosed() {
    if (attachedBackend != null) {
      return attachedBackend.isClosed();
    } else {
      return false;
    }
  }

  /**
   * Set by close; volatile so that the checks at the start of send, receive and the option methods
   * on other threads see it.
   */
  volatile boolean closed;

  private InetAddress localAddress;
  private int localPort;

  @Override
  protected void bind(int port, InetAddress addr) throws SocketException {
    // Options are replayed before the backend binds, so options such as SO_REUSEADDR are in place
    // before the address is taken; the replay order is whatever order the Hashtable iterates in.
    if (waitingOptions != null) {
      Set<Integer> keys = waitingOptions.keySet();
      Iterator<Integer> it = keys.iterator();
      while (it.hasNext()) {
        Integer k = it.next();
        Object o = waitingOptions.get(k);
        // On Java 6 or older, IP_TOS goes through setTrafficClassOption, so an "Invalid argument"
        // refusal does not abort bind.
        if (BootInfo.getJRE().isJava6Minus() && (k.intValue() == IP_TOS)) {
          setTrafficClassOption(o);
        } else {
          attachedBackend.setOption(k, o);
        }
      }
      // Once cleared, getOption falls back to defaultOptions again for values the backend does not
      // report.
      waitingOptions = null;
    }
    attachedBackend.bind(InetAddressHandle.toStruct(addr),port);
    // Here we try to go ahead and prepare the send and possibly receive
    // structs
    receiveStruct = new DatagramPacketStruct();
    sendStruct = new DatagramPacketStruct();
    // store the attributes that the backend determined
    localAddress = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
    localPort = attachedBackend.getLocalPort();
  }

  /**
   * Sets the IP_TOS option on backend but ignore SocketException due to
   * "Invalid argument".
   */
  private void setTrafficClassOption(Object o) throws SocketException {
    // Only failures whose message contains "Invalid argument" are swallowed; any other
    // SocketException is rethrown unchanged.
    try {
      attachedBackend.setOption(IP_TOS, o);
    } catch (SocketException e) {
      if (!e.getMessage().contains("Invalid argument")) {
        throw e;
      }
    }
  }

  @Override
  protected void send(DatagramPacket packet) throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }

    synchronized (sendStruct) {
    // fill out the struct
      DatagramPacketStruct hostStruct = sendStruct;

      hostStruct.setBuffer(packet.getData());
      hostStruct.setOffset(packet.getOffset());
      hostStruct.setLength(packet.getLength());
      // The packet's bufLength field has no public getter, so it is read through the accessor.
      hostStruct.setBufferLength(PrivilegedAccessor.getBufLength(packet));
      hostStruct.setAddress(InetAddressHandle.toStruct(packet.getAddress()));
      hostStruct.setPort(packet.getPort());

      attachedBackend.send(hostStruct);

      // Copies back the address and port that the backend left in the struct after sending.
      PrivilegedAccessor.setAddress(packet,InetAddressHandle.fromStruct(hostStruct.getAddress()));
      PrivilegedAccessor.setPort(packet,hostStruct.getPort());
    }

  }

  @Override
  protected void connect(InetAddress address, int port) throws SocketException {
    // The local address and port are refreshed because connecting can change what the backend
    // reports for them.
    attachedBackend.connect(InetAddressHandle.toStruct(address), port);
    // store the attributes that the backend determined
    localAddress = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
    localPort = attachedBackend.getLocalPort();
  }

  @Override
  protected void disconnect() {
    // Refreshed again, since disconnecting can change the local attributes the backend reports.
    attachedBackend.disconnect();
    // store the attributes that the backend determined
    localAddress = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
    localPort = attachedBackend.getLocalPort();
  }

  /**
   * Not expected to be called.
   */
  @Override
  protected int peek(InetAddress addr) throws IOException {
    VMLog.__assert(false, "should not be called");
    return 0;
  }


  @Override
  protected int peekData(DatagramPacket packet) throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }

    // When a peek is already pending, its struct is reused and the backend is not called again;
    // otherwise the backend receives into the packet's buffer and the result is stored in
    // peekStruct for the following receive.
    synchronized (receiveStruct) {
      DatagramPacketStruct hostStruct = peekStruct;

      // if necessary populate and call receive
      if (hostStruct == null) {
        hostStruct = receiveStruct;
        hostStruct.setBuffer(packet.getData());
        hostStruct.setOffset(packet.getOffset());
        hostStruct.setLength(packet.getLength());
        hostStruct.setBufferLength(PrivilegedAccessor.getBufLength(packet));
        hostStruct.setAddress(InetAddressHandle.toStruct(packet.getAddress()));
        hostStruct.setPort(packet.getPort());

        hostStruct = attachedBackend.receive(hostStruct);
        if (hostStruct==null) VMLog.__assert(false,"what do we do here?"); // TODO throw exception probably appropriate
        peekStruct = hostStruct;
      }

      // the incoming packet is given these properties
      PrivilegedAccessor.setBuf(packet,hostStruct.getBuffer());
      // The packet takes buffer, offset, lengths, address and port from the struct, so its buf
      // field is replaced by whatever buffer the struct holds.
      PrivilegedAccessor.setOffset(packet,hostStruct.getOffset());
      PrivilegedAccessor.setLength(packet,hostStruct.getLength());
      PrivilegedAccessor.setBufLength(packet,hostStruct.getBufferLength());
      PrivilegedAccessor.setAddress(packet,InetAddressHandle.fromStruct(hostStruct.getAddress()));
      PrivilegedAccessor.setPort(packet,hostStruct.getPort());
    }

    // Returns the sender's port that was just written into the packet.
    return packet.getPort();
  }

  @Override
  protected void receive(DatagramPacket packet) throws IOException {
    if (closed) {
      throw new SocketException("Socket closed");
    }

    // Same transfer as peekData, but the backend is called only when no peek is pending, and
    // peekStruct is cleared afterwards so the next receive fetches a new packet.
    synchronized (receiveStruct) {
      DatagramPacketStruct hostStruct = peekStruct;

      // if necessary populate and call receive
      if (hostStruct == null) {
        hostStruct = receiveStruct;
        hostStruct.setBuffer(packet.getData());
        hostStruct.setOffset(packet.getOffset());
        hostStruct.setLength(packet.getLength());
        hostStruct.setBufferLength(PrivilegedAccessor.getBufLength(packet));
        hostStruct.setAddress(InetAddressHandle.toStruct(packet.getAddress()));
        hostStruct.setPort(packet.getPort());

        hostStruct = attachedBackend.receive(hostStruct);
        if (hostStruct==null) VMLog.__assert(false,"what do we do here?"); // TODO throw exception probably appropriate
      }

      // the incoming packet is given these properties
      PrivilegedAccessor.setBuf(packet,hostStruct.getBuffer());
      PrivilegedAccessor.setOffset(packet,hostStruct.getOffset());
      PrivilegedAccessor.setLength(packet,hostStruct.getLength());
      PrivilegedAccessor.setBufLength(packet,hostStruct.getBufferLength());
      PrivilegedAccessor.setAddress(packet,InetAddressHandle.fromStruct(hostStruct.getAddress()));
      PrivilegedAccessor.setPort(packet,hostStruct.getPort());

      // the peeked packet, if any, is consumed now
      peekStruct = null;
    }

  }

  @Override
  protected void setTTL(byte ttl) throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }
    attachedBackend.setTTL(ttl);
  }

  @Override
  protected byte getTTL() throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }
    return attachedBackend.getTTL();
  }

  @Override
  protected void setTimeToLive(int ttl) throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }
    attachedBackend.setTimeToLive(ttl);
  }

  @Override
  protected int getTimeToLive() throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }
    return attachedBackend.getTimeToLive();
  }

  @Override
  protected void join(InetAddress inetaddr) throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }
    attachedBackend.join(InetAddressHandle.toStruct(inetaddr));
  }

  @Override
  protected void leave(InetAddress inetaddr) throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }
    attachedBackend.leave(InetAddressHandle.toStruct(inetaddr));
  }

  @Override
  protected void joinGroup(SocketAddress  mcastaddr,
                           NetworkInterface netIf)
  throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }

    if (!(mcastaddr instanceof InetSocketAddress)) {
      VMLog.__assert(false, "not implemented yet");
    }

    // The backend receives the group address as a struct, the port taken from the socket address,
    // and the interface converted to its struct form.
    attachedBackend.joinGroup(InetAddressHandle.toStruct(((InetSocketAddress)mcastaddr).getAddress()),
                              ((InetSocketAddress)mcastaddr).getPort(),
                              NetworkInterfaceHandle.toStruct(netIf));
  }

  @Override
  protected void leaveGroup(SocketAddress mcastaddr,
                            NetworkInterface netIf) throws IOException {
    if (closed) {
      throw new IOException("Socket closed");
    }

    if (!(mcastaddr instanceof InetSocketAddress)) {
      VMLog.__assert(false, "not implemented yet");
    }

    attachedBackend.leaveGroup(InetAddressHandle.toStruct(((InetSocketAddress)mcastaddr).getAddress()),
                              ((InetSocketAddress)mcastaddr).getPort(),
                              NetworkInterfaceHandle.toStruct(netIf));
  }

  @Override
  protected synchronized void close() {
    // The flag is set before the backend closes, so methods that start concurrently fail fast with
    // "Socket closed"; synchronized keeps two close calls from overlapping.
    closed = true;

    if (attachedBackend != null) {
      attachedBackend.close();
    }
  }

  @Override
  protected int getLocalPort() {
    // After close this returns 0; otherwise it returns the port cached by the last bind, connect
    // or disconnect.
    if (closed) {
      return 0;
    }
    return localPort;
  }

  @Override
  protected FileDescriptor getFileDescriptor() {
    VMLog.__assert(false, "should not be called");
    return null;
  }

  @Override
  public void setOption(int optID, Object val) throws SocketException {
    if (closed) {
      throw new SocketException("Socket closed");
    }

    // Converts values into the forms the backend takes. For SO_REUSEADDR an Integer of -1 becomes
    // TRUE and 0 becomes FALSE; any other integer triggers the assertion and then maps to FALSE.
    switch (optID) {
    case SO_REUSEADDR:
      if (val instanceof Integer) {
        int tmp = ((Integer)val).intValue();
        if ((tmp != -1) && (tmp != 0)) {
          VMLog.__assert(false, "shouldn't happen, integ=" + tmp);
        }
        val = new Boolean(tmp == -1);
      }
      break;

    // Address options are stored as InetAddressStruct and IP_MULTICAST_IF2 as
    // NetworkInterfaceStruct; getOption converts them back.
    case SO_BINDADDR:
      val = InetAddressHandle.toStruct((InetAddress)val);
      break;

    case IP_MULTICAST_IF:
      val = InetAddressHandle.toStruct((InetAddress)val);
      break;

    case IP_MULTICAST_IF2:
      val = NetworkInterfaceHandle.toStruct((NetworkInterface)val);
      break;
    }

    // Without a backend the converted value is queued; the table is created under the
    // defaultOptions lock, with a second null check inside so two threads cannot each create a
    // table.
    if (attachedBackend==null) {
      // store value since socket does not exist yet
      if (waitingOptions == null) {
        synchronized (defaultOptions) {
          if (waitingOptions == null) {
            waitingOptions = new Hashtable<Integer, Object>();
          }
        }
      }
      waitingOptions.put(optID, val);
    } else {
      if (BootInfo.getJRE().isJava6Minus() && (optID == IP_TOS)) {
        setTrafficClassOption(val);
      } else {
        attachedBackend.setOption(optID,val);
      }
    }
  }

  @Override
  public Object getOption(int optID) throws SocketException {
    if (closed) {
      throw new SocketException("Socket closed");
    }

    // SO_BINDADDR is answered from the address cached at bind, connect or disconnect, and the
    // backend is never asked for it.
    if (optID == SO_BINDADDR) {
      return localAddress;
    }

    Object tmp = null;
    if (attachedBackend != null) {
      // On Java 6 or older, an "Invalid argument" refusal for IP_TOS leaves tmp null, so the
      // default of 0 is returned.
      if (BootInfo.getJRE().isJava6Minus() && (optID == IP_TOS)) {
        try {
          tmp = attachedBackend.getOption(optID);
        } catch (SocketException e) {
          if (!e.getMessage().contains("Invalid argument")) {
            throw e;
          }
          // returns null
        }
      } else {
        tmp = attachedBackend.getOption(optID);
      }
    }
    // The fallback runs only when no non-null backend value was obtained. While options are
    // pending, only the pending table is consulted, so an option missing from it yields null
    // rather than its default; with nothing pending, SO_RCVBUF queried before bind gives 131072.
    if (tmp == null) {
      if (waitingOptions != null) {
        tmp = waitingOptions.get(optID);
      } else {
        tmp = defaultOptions.get(optID);
      }
    }
    // Options without a default, such as IP_MULTICAST_IF before anything is set, come back as
    // null.
    if (tmp == null) {
      // no default return
      return tmp;
    }
    switch (optID) {
      // convert InetAddressStruct returned by the backend to InetAddress
    case SO_BINDADDR:
    case IP_MULTICAST_IF:
      // Values from waitingOptions are already structs, because setOption converted them before
      // queueing, so the same conversion serves both sources.
      tmp = InetAddressHandle.fromStruct((InetAddressStruct)tmp);
      break;
      // convert NetworkInterfaceStruct returned by the backend to
      // NetworkInterface
    case IP_MULTICAST_IF2:
      tmp = NetworkInterfaceHandle.fromStruct((NetworkInterfaceStruct)tmp);
      break;
    }
    return tmp;
  }



  /**
   * A trivial accessor for the attached backend.
   */
  public DatagramSocketBackend getAttachedBackend() {
    return attachedBackend;
  }

  /**
   * Needed for NIO sockets, because create does not attach a backend for them.
   */
  public void setAttachedBackend(DatagramSocketBackend attachedBackend) {
    this.attachedBackend = attachedBackend;
  }

  public boolean isNioSocket() {
    return nioSocket;
  }

  public void setNioSocket(boolean nioSocket) {
    this.nioSocket = nioSocket;
  }

  /**
   * A trivial accessor for <code>receiveStruct</code>
   */
  public DatagramPacketStruct getReceiveStruct() {
    return receiveStruct;
  }


  public void setReceiveStruct(DatagramPacketStruct receiveStruct) {
    this.receiveStruct = receiveStruct;
  }

  /**
   * A trivial accessor for <code>sendStruct</code>
   */
  public DatagramPacketStruct getSendStruct() {
    return sendStruct;
  }


  public void setSendStruct(DatagramPacketStruct sendStruct) {
    this.sendStruct = sendStruct;
  }


  /**
   * A trivial accessor for <code>localAddress</code>
   */
  public InetAddress getLocalAddress() {
    return localAddress;
  }


  public void setLocalAddress(InetAddress localAddress) {
    this.localAddress = localAddress;
  }

  /**
   * A trivial mutator for <code>localPort</code>
   */
  public void setLocalPort(int localPort) {
    this.localPort = localPort;
  }

  /**
   * Reads and writes DatagramPacket's package-private fields directly instead of going through its
   * public setters, so none of those setters' checks apply; bufLength has no public accessor at
   * all.
   */
  @Inaccessible
  static final private class PrivilegedAccessor
      extends sylara.unsafe.PrivilegedAccessor {

    private static int getBufLength(DatagramPacket packet) {
      return packet.bufLength;
    }

    private static void setBufLength(DatagramPacket packet, int newVal) {
      packet.bufLength = newVal;
    }


    private static void setLength(DatagramPacket packet, int newVal) {
      packet.length = newVal;
    }

    private static void setOffset(DatagramPacket packet, int newVal) {
      packet.offset = newVal;
    }

    private static void setBuf(DatagramPacket packet, byte[] newVal) {
      packet.buf = newVal;
    }

    private static void setAddress(DatagramPacket packet, InetAddress newVal) {
      packet.address = newVal;
    }

    private static void setPort(DatagramPacket packet, int newVal) {
      packet.port = newVal;
    }
  }

}
