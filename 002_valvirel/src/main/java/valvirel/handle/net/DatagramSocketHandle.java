/*
 * Routes calls aimed at the JDK's datagram socket implementation classes to a
 * DatagramSocketFrontend object kept in a per-socket Tag. Each annotated static method names one
 * JDK method by its internal class path and JVM descriptor, along with the OS and JRE entries it
 * applies to. Its body looks up the frontend through getGuestImpl and forwards the arguments, the
 * return value and any exception unchanged. The frontend is built lazily on the first forwarding
 * call for a Tag and stored in Tag.reference, so later forwarding hooks given that Tag reach the
 * same instance. The init hooks and the dataAvailable hooks never touch the frontend: the init
 * hooks have empty bodies, and the dataAvailable hooks return 0.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

/**
 * The class has no fields of its own. The only per-socket link these hooks use is the Tag
 * argument, which every hook takes first; the hooks that take a DatagramSocketImpl take it second,
 * ahead of the arguments in the JDK descriptor.
 */
@Inaccessible
public final class DatagramSocketHandle
{
	/**
	 * Returns the frontend stored in the Tag and creates it on first use. A lock-free read serves
	 * the common case, and only a null result leads to locking the Tag and checking again. For
	 * example, threads A and B both read null: A locks, still finds null, stores frontend F and
	 * returns F. B then locks, finds F, and returns F as well, so the socket ends up with one
	 * frontend instead of two.
	 */
	static DatagramSocketFrontend getGuestImpl(final DatagramSocketImpl datagramSocketImpl,
	                                         final Tag areference)
	{
		// The cast throws ClassCastException if Tag.reference holds some other type. A null Tag
		// throws NullPointerException here, before any lock is taken.
		DatagramSocketFrontend result = (DatagramSocketFrontend)areference.reference;

		// Fast path. Once a frontend is stored, later calls return it without entering the
		// monitor.
		if(result != null)
			return result;

		// The Tag itself is the monitor, so creation is serialized for one socket at a time rather
		// than across all sockets. Any other code that synchronizes on the same Tag shares this
		// monitor.
		synchronized(areference)
		{
			// Second check under the lock. Without it, a thread that read null on the fast path
			// after another thread had already stored a frontend would replace it, and callers
			// already holding the first frontend would be talking to an object the Tag no longer
			// points to.
			if(areference.reference == null)
				areference.reference = new DatagramSocketFrontend();

			// Reads the field again instead of keeping a local variable, so the thread that lost
			// the race returns the instance the winning thread stored.
			return (DatagramSocketFrontend)areference.reference;
		}
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.create()V",
	               override = true,
	               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
	               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void create(final Tag areference,
	                          final DatagramSocketImpl adatagramSocketImpl) throws SocketException
	{
		// If this is the first forwarding hook called for the Tag, getGuestImpl builds the
		// frontend here and then its create runs. A SocketException from the frontend reaches the
		// JDK caller unchanged.
		getGuestImpl(adatagramSocketImpl, areference).create();
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.create()V",
			       override = true,
			       os = OSInfo.WINDOWS,
			       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_create(final Tag areference,
	                                                           final DatagramSocketImpl adatagramSocketImpl) throws SocketException
	{
		// The body matches the plain create hook. Only the annotation differs: it lists just the
		// Windows entry and the JRE 7 and 8 entries. A change to how creation is forwarded has to
		// be repeated in all three create hooks.
		getGuestImpl(adatagramSocketImpl, areference).create();
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.create()V",
	               override = true,
	               os = OSInfo.WINDOWS,
	               jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_create(final Tag areference,
	                                                           final DatagramSocketImpl adatagramSocketImpl) throws SocketException
	{
		// Same forwarding as the other two create hooks. A frontend built here is stored in the
		// same Tag field, so later bind or send hooks for this Tag find it.
		getGuestImpl(adatagramSocketImpl, areference).create();
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.setDatagramSocket(Ljava/net/DatagramSocket;)V",
	               override = true,
	               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
	               jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void setDatagramSocket(final Tag areference,
	                                     final DatagramSocketImpl adatagramSocketImpl,
	                                     final DatagramSocket asocket)
	{
		// Hands the owning DatagramSocket to the frontend. Unlike create, this annotation lists
		// only the JRE 7 and 8 entries. For a Tag matched only under the 4, 5 or 6 entries, no
		// setDatagramSocket hook is declared in this class.
		getGuestImpl(adatagramSocketImpl, areference).setDatagramSocket(asocket);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.setDatagramSocket(Ljava/net/DatagramSocket;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_setDatagramSocket(final Tag areference,
	                                                                      final DatagramSocketImpl adatagramSocketImpl,
	                                                                      final DatagramSocket asocket)
	{
		// Same handoff for the two-stack variant. The socket object goes to the frontend as is,
		// and no copy is kept in this class.
		getGuestImpl(adatagramSocketImpl, areference).setDatagramSocket(asocket);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.setDatagramSocket(Ljava/net/DatagramSocket;)V",
               override = true,
               os = OSInfo.WINDOWS,
               jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_setDatagramSocket(final Tag areference,
	                                                                      final DatagramSocketImpl adatagramSocketImpl,
	                                                                      final DatagramSocket asocket)
	{
		// Same handoff for the dual-stack variant, limited to the Windows entry and the JRE 7 and
		// 8 entries.
		getGuestImpl(adatagramSocketImpl, areference).setDatagramSocket(asocket);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.getDatagramSocket()Ljava/net/DatagramSocket;",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static DatagramSocket getDatagramSocket(final Tag areference,
	                                               final DatagramSocketImpl adatagramSocketImpl)
	{
		// The result comes straight from the frontend. This class keeps no copy of the socket
		// passed to setDatagramSocket, so within the shown code the frontend is the only place
		// that link is held.
		return getGuestImpl(adatagramSocketImpl, areference).getDatagramSocket();
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.getDatagramSocket()Ljava/net/DatagramSocket;",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static DatagramSocket TwoStacksPlainDatagramSocketImpl_getDatagramSocket(final Tag areference,
	                                                                                 final DatagramSocketImpl adatagramSocketImpl)
	{
		// Forwards to the same frontend getter as the plain variant and returns its value
		// untouched.
		return getGuestImpl(adatagramSocketImpl, areference).getDatagramSocket();
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.getDatagramSocket()Ljava/net/DatagramSocket;",
               override = true,
               os = OSInfo.WINDOWS,
               jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static DatagramSocket DualStackPlainDatagramSocketImpl_getDatagramSocket(final Tag areference,
	                                                                                final DatagramSocketImpl adatagramSocketImpl)
	{
		// Dual-stack form of the getter, also returning the frontend's value untouched.
		return getGuestImpl(adatagramSocketImpl, areference).getDatagramSocket();
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.bind(ILjava/net/InetAddress;)V",
	               override = true,
	               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
	               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void bind(final Tag areference,
	                        final DatagramSocketImpl adatagramSocketImpl,
	                        final int aport,
	                        final InetAddress aaddress) throws SocketException
	{
		// Argument order follows the descriptor (ILjava/net/InetAddress;): the int port comes
		// first, then the address. This is the reverse of the connect hooks below.
		getGuestImpl(adatagramSocketImpl, areference).bind(aport, aaddress);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.bind(ILjava/net/InetAddress;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_bind(final Tag areference,
	                                                         final DatagramSocketImpl adatagramSocketImpl,
	                                                         final int aport,
	                                                         final InetAddress aaddress) throws SocketException
	{
		// Two-stack bind. It keeps the port-then-address order and lets a SocketException from the
		// frontend pass through.
		getGuestImpl(adatagramSocketImpl, areference).bind(aport, aaddress);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.bind(ILjava/net/InetAddress;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_bind(final Tag areference,
	                                                         final DatagramSocketImpl adatagramSocketImpl,
	                                                         final int aport,
	                                                         final InetAddress aaddress) throws SocketException
	{
		// Dual-stack bind, with the same order and the same exception pass-through as the other
		// two bind hooks.
		getGuestImpl(adatagramSocketImpl, areference).bind(aport, aaddress);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.send(Ljava/net/DatagramPacket;)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void send(final Tag areference,
	                        final DatagramSocketImpl adatagramSocketImpl,
	                        final DatagramPacket apacket) throws IOException
	{
		// The caller's DatagramPacket instance goes to the frontend itself; no copy is made here.
		// An IOException from the frontend reaches the caller unchanged.
		getGuestImpl(adatagramSocketImpl, areference).send(apacket);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.send(Ljava/net/DatagramPacket;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_send(final Tag areference,
	                                                         final DatagramSocketImpl adatagramSocketImpl,
	                                                         final DatagramPacket apacket) throws IOException
	{
		// Two-stack send, forwarding the same packet object and any IOException.
		getGuestImpl(adatagramSocketImpl, areference).send(apacket);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.send(Ljava/net/DatagramPacket;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_send(final Tag areference,
	                                                         final DatagramSocketImpl adatagramSocketImpl,
	                                                         final DatagramPacket apacket) throws IOException
	{
		// Dual-stack send. Only the annotation differs from the plain hook.
		getGuestImpl(adatagramSocketImpl, areference).send(apacket);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.connect(Ljava/net/InetAddress;I)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void connect(final Tag areference,
	                           final DatagramSocketImpl adatagramSocketImpl,
	                           final InetAddress aaddress,
	                           final int aport) throws SocketException
	{
		// Address comes before port, matching the descriptor (Ljava/net/InetAddress;I). Keep the
		// order paired with the descriptor when editing, because bind takes the same two values
		// the other way round.
		getGuestImpl(adatagramSocketImpl, areference).connect(aaddress, aport);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.connect(Ljava/net/InetAddress;I)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_connect(final Tag areference,
	                                                            final DatagramSocketImpl adatagramSocketImpl,
	                                                            final InetAddress aaddress,
	                                                            final int aport) throws SocketException
	{
		// Two-stack connect, with the address-then-port order.
		getGuestImpl(adatagramSocketImpl, areference).connect(aaddress, aport);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.connect(Ljava/net/InetAddress;I)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_connect(final Tag areference,
	                                                            final DatagramSocketImpl adatagramSocketImpl,
	                                                            final InetAddress aaddress,
	                                                            final int aport) throws SocketException
	{
		// Dual-stack connect. A SocketException from the frontend passes through.
		getGuestImpl(adatagramSocketImpl, areference).connect(aaddress, aport);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.disconnect()V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void disconnect(final Tag areference,
	                              final DatagramSocketImpl adatagramSocketImpl)
	{
		// No checked exception is declared. If the frontend's disconnect were to declare one, this
		// hook would no longer compile without a throws clause or a catch.
		getGuestImpl(adatagramSocketImpl, areference).disconnect();
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.disconnect()V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_disconnect(final Tag areference,
	                                                               final DatagramSocketImpl adatagramSocketImpl)
	{
		// Two-stack disconnect, which likewise declares no checked exception.
		getGuestImpl(adatagramSocketImpl, areference).disconnect();
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.disconnect()V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_disconnect(final Tag areference,
	                                                               final DatagramSocketImpl adatagramSocketImpl)
	{
		// Dual-stack disconnect, which also declares no checked exception.
		getGuestImpl(adatagramSocketImpl, areference).disconnect();
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.peek(Ljava/net/InetAddress;)I",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int peek(final Tag areference,
	                       final DatagramSocketImpl adatagramSocketImpl, final InetAddress aaddress) throws IOException
	{
		// The int from the frontend is returned unchanged. The InetAddress argument is the same
		// object the caller passed, so any change the frontend makes to it is seen by the caller.
		return getGuestImpl(adatagramSocketImpl, areference).peek(aaddress);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.peek(Ljava/net/InetAddress;)I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int TwoStacksPlainDatagramSocketImpl_peek(final Tag areference,
	                                                        final DatagramSocketImpl adatagramSocketImpl,
	                                                        final InetAddress aaddress) throws IOException
	{
		// Two-stack peek, returning the frontend's int unchanged.
		return getGuestImpl(adatagramSocketImpl, areference).peek(aaddress);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.peek(Ljava/net/InetAddress;)I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int DualStackPlainDatagramSocketImpl_peek(final Tag areference,
	                                                        final DatagramSocketImpl adatagramSocketImpl,
	                                                        final InetAddress aaddress)
			throws IOException
	{
		// Dual-stack peek. The throws clause sits on its own line, but the declared exception
		// matches the other peek hooks.
		return getGuestImpl(adatagramSocketImpl, areference).peek(aaddress);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.peekData(Ljava/net/DatagramPacket;)I",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int peekData(final Tag areference,
	                           final DatagramSocketImpl adatagramSocketImpl, final DatagramPacket apacket) throws IOException
	{
		// The packet is passed by reference, so any fields the frontend fills in are visible to
		// the caller after return. The int result is forwarded as is.
		return getGuestImpl(adatagramSocketImpl, areference).peekData(apacket);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.peekData(Ljava/net/DatagramPacket;)I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int TwoStacksPlainDatagramSocketImpl_peekData(final Tag areference,
	                                                            final DatagramSocketImpl adatagramSocketImpl,
	                                                            final DatagramPacket apacket) throws IOException
	{
		// Two-stack peekData, with the same pass-by-reference packet and unchanged int result.
		return getGuestImpl(adatagramSocketImpl, areference).peekData(apacket);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.peekData(Ljava/net/DatagramPacket;)I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int DualStackPlainDatagramSocketImpl_peekData(final Tag areference,
	                                                            final DatagramSocketImpl adatagramSocketImpl,
	                                                            final DatagramPacket apacket) throws IOException
	{
		// Dual-stack peekData.
		return getGuestImpl(adatagramSocketImpl, areference).peekData(apacket);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.receive(Ljava/net/DatagramPacket;)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void receive(final Tag areference,
	                           final DatagramSocketImpl adatagramSocketImpl,
	                           final DatagramPacket apacket) throws IOException
	{
		// A void hook, so the outcome reaches the caller only through the packet object it passed
		// in or through an IOException.
		getGuestImpl(adatagramSocketImpl, areference).receive(apacket);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.receive(Ljava/net/DatagramPacket;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_receive(final Tag areference,
	                                                            final DatagramSocketImpl adatagramSocketImpl,
	                                                            final DatagramPacket apacket) throws IOException
	{
		// Two-stack receive. As with the plain hook, results travel only through the packet or an
		// exception.
		getGuestImpl(adatagramSocketImpl, areference).receive(apacket);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.receive(Ljava/net/DatagramPacket;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_receive(final Tag areference,
	                                                            final DatagramSocketImpl adatagramSocketImpl,
	                                                            final DatagramPacket apacket) throws IOException
	{
		// Dual-stack receive.
		getGuestImpl(adatagramSocketImpl, areference).receive(apacket);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.setTTL(B)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void setTTL(final Tag areference,
	                          final DatagramSocketImpl adatagramSocketImpl,
	                          final byte attl) throws IOException
	{
		// Java bytes are signed, so a TTL above 127 arrives negative: 200 is held in a byte as -56
		// (200 - 256). The value goes to the frontend without widening or masking.
		getGuestImpl(adatagramSocketImpl, areference).setTTL(attl);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.setTTL(B)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_setTTL(final Tag areference,
	                                                           final DatagramSocketImpl adatagramSocketImpl,
	                                                           final byte attl) throws IOException
	{
		// Two-stack setTTL, passing the signed byte through unchanged.
		getGuestImpl(adatagramSocketImpl, areference).setTTL(attl);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.setTTL(B)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_setTTL(final Tag areference,
	                                                           final DatagramSocketImpl adatagramSocketImpl,
	                                                           final byte attl) throws IOException
	{
		// Dual-stack setTTL, passing the signed byte through unchanged.
		getGuestImpl(adatagramSocketImpl, areference).setTTL(attl);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.getTTL()B",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static byte getTTL(final Tag areference,
	                          final DatagramSocketImpl adatagramSocketImpl) throws IOException
	{
		// The returned byte is signed as well. A caller that wants the range 0 to 255 has to mask
		// it; for example, -56 & 0xFF gives 200.
		return getGuestImpl(adatagramSocketImpl, areference).getTTL();
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.getTTL()B",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static byte TwoStacksPlainDatagramSocketImpl_getTTL(final Tag areference,
	                                                           final DatagramSocketImpl adatagramSocketImpl) throws IOException
	{
		// Two-stack getTTL, returning the frontend's byte as is.
		return getGuestImpl(adatagramSocketImpl, areference).getTTL();
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.getTTL()B",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static byte DualStackPlainDatagramSocketImpl_getTTL(final Tag areference,
	                                                           final DatagramSocketImpl adatagramSocketImpl) throws IOException
	{
		// Dual-stack getTTL.
		return getGuestImpl(adatagramSocketImpl, areference).getTTL();
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.setTimeToLive(I)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void setTimeToLive(final Tag areference,
	                                 final DatagramSocketImpl adatagramSocketImpl,
	                                 final int atimeToLive) throws IOException
	{
		// The int form of the TTL setter, forwarded to a frontend method separate from setTTL. No
		// range check happens here, so a value such as 300 reaches the frontend unchanged.
		getGuestImpl(adatagramSocketImpl, areference).setTimeToLive(atimeToLive);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.setTimeToLive(I)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_setTimeToLive(final Tag areference,
	                                                                  final DatagramSocketImpl adatagramSocketImpl,
	                                                                  final int atimeToLive) throws IOException
	{
		// Two-stack setTimeToLive, forwarding the int without checking it.
		getGuestImpl(adatagramSocketImpl, areference).setTimeToLive(atimeToLive);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.setTimeToLive(I)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_setTimeToLive(final Tag areference,
	                                                                  final DatagramSocketImpl adatagramSocketImpl,
	                                                                  final int atimeToLive) throws IOException
	{
		// Dual-stack setTimeToLive.
		getGuestImpl(adatagramSocketImpl, areference).setTimeToLive(atimeToLive);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.getTimeToLive()I",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int getTimeToLive(final Tag areference,
	                                final DatagramSocketImpl adatagramSocketImpl) throws IOException
	{
		// Returns the frontend's int TTL. This getter and getTTL are separate calls, and nothing
		// here keeps the two in step.
		return getGuestImpl(adatagramSocketImpl, areference).getTimeToLive();
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.getTimeToLive()I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int TwoStacksPlainDatagramSocketImpl_getTimeToLive(final Tag areference,
	                                                                 final DatagramSocketImpl adatagramSocketImpl) throws IOException
	{
		// Two-stack getTimeToLive.
		return getGuestImpl(adatagramSocketImpl, areference).getTimeToLive();
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.getTimeToLive()I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int DualStackPlainDatagramSocketImpl_getTimeToLive(final Tag areference,
	                                                                 final DatagramSocketImpl adatagramSocketImpl) throws IOException
	{
		// Dual-stack getTimeToLive.
		return getGuestImpl(adatagramSocketImpl, areference).getTimeToLive();
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.join(Ljava/net/InetAddress;)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void join(final Tag areference,
	                        final DatagramSocketImpl adatagramSocketImpl,
	                        final InetAddress aaddress) throws IOException
	{
		// Joins by InetAddress alone, with no interface argument. The joinGroup hooks below cover
		// the SocketAddress plus NetworkInterface form through a different frontend method.
		getGuestImpl(adatagramSocketImpl, areference).join(aaddress);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.join(Ljava/net/InetAddress;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_join(final Tag areference,
	                                                         final DatagramSocketImpl adatagramSocketImpl,
	                                                         final InetAddress aaddress) throws IOException
	{
		// Two-stack join, forwarding the address and any IOException.
		getGuestImpl(adatagramSocketImpl, areference).join(aaddress);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.join(Ljava/net/InetAddress;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_join(final Tag areference,
	                                                         final DatagramSocketImpl adatagramSocketImpl,
	                                                         final InetAddress aaddress) throws IOException
	{
		// Dual-stack join.
		getGuestImpl(adatagramSocketImpl, areference).join(aaddress);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.leave(Ljava/net/InetAddress;)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void leave(final Tag areference,
	                         final DatagramSocketImpl adatagramSocketImpl,
	                         final InetAddress aaddress) throws IOException
	{
		// The counterpart to join. It takes only the group address and forwards it to the
		// frontend's leave.
		getGuestImpl(adatagramSocketImpl, areference).leave(aaddress);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.leave(Ljava/net/InetAddress;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_leave(final Tag areference,
	                                                          final DatagramSocketImpl adatagramSocketImpl,
	                                                          final InetAddress aaddress) throws IOException
	{
		// Two-stack leave.
		getGuestImpl(adatagramSocketImpl, areference).leave(aaddress);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.leave(Ljava/net/InetAddress;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_leave(final Tag areference,
	                                                          final DatagramSocketImpl adatagramSocketImpl,
	                                                          final InetAddress aaddress) throws IOException
	{
		// Dual-stack leave.
		getGuestImpl(adatagramSocketImpl, areference).leave(aaddress);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.joinGroup(Ljava/net/SocketAddress;" +
	                        "Ljava/net/NetworkInterface;)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void joinGroup(final Tag areference,
	                             final DatagramSocketImpl asocket,
	                             final SocketAddress amcastaddr,
	                             final NetworkInterface anetIf) throws IOException
	{
		// The parameter named asocket is the DatagramSocketImpl instance, not a DatagramSocket. It
		// and the Tag are passed to getGuestImpl in the same positions as in every other
		// forwarding hook.
		getGuestImpl(asocket, areference).joinGroup(amcastaddr, anetIf);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.joinGroup(Ljava/net/SocketAddress;" +
	                        "Ljava/net/NetworkInterface;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_joinGroup(final Tag areference,
	                                                              final DatagramSocketImpl asocket,
	                                                              final SocketAddress amcastaddr,
	                                                              final NetworkInterface anetIf) throws IOException
	{
		// Two-stack joinGroup. The multicast SocketAddress and the NetworkInterface go to the
		// frontend unchanged.
		getGuestImpl(asocket, areference).joinGroup(amcastaddr, anetIf);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.joinGroup(Ljava/net/SocketAddress;" +
	                        "Ljava/net/NetworkInterface;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_joinGroup(final Tag areference,
	                                                              final DatagramSocketImpl asocket,
	                                                              final SocketAddress amcastaddr,
	                                                              final NetworkInterface anetIf) throws IOException
	{
		// Dual-stack joinGroup.
		getGuestImpl(asocket, areference).joinGroup(amcastaddr, anetIf);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.leaveGroup(Ljava/net/SocketAddress;" +
	                        "Ljava/net/NetworkInterface;)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void leaveGroup(final Tag areference,
	                              final DatagramSocketImpl asocket,
	                              final SocketAddress amcastaddr,
	                              final NetworkInterface anetIf) throws IOException
	{
		// Mirrors joinGroup, taking the same two arguments and calling the frontend's leaveGroup.
		getGuestImpl(asocket, areference).leaveGroup(amcastaddr, anetIf);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.leaveGroup(Ljava/net/SocketAddress;" +
	                        "Ljava/net/NetworkInterface;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_leaveGroup(final Tag areference,
	                                                               final DatagramSocketImpl asocket,
	                                                               final SocketAddress amcastaddr,
	                                                               final NetworkInterface anetIf) throws IOException
	{
		// Two-stack leaveGroup.
		getGuestImpl(asocket, areference).leaveGroup(amcastaddr, anetIf);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.leaveGroup(Ljava/net/SocketAddress;" +
	                        "Ljava/net/NetworkInterface;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_leaveGroup(final Tag areference,
	                                                               final DatagramSocketImpl asocket,
	                                                               final SocketAddress amcastaddr,
	                                                               final NetworkInterface anetIf) throws IOException
	{
		// Dual-stack leaveGroup.
		getGuestImpl(asocket, areference).leaveGroup(amcastaddr, anetIf);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.close()V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void close(final Tag areference,
	                         final DatagramSocketImpl asocket)
	{
		// Uses getGuestImpl like the other hooks, so closing a Tag that never had a frontend first
		// creates one and then closes it. Nothing in this class clears Tag.reference, so a later
		// hook on the same Tag reaches the same frontend instance.
		getGuestImpl(asocket, areference).close();
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.close()V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_close(final Tag areference,
	                                                          final DatagramSocketImpl asocket)
	{
		// Two-stack close. It declares no checked exception, as with the plain variant.
		getGuestImpl(asocket, areference).close();
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.close()V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_close(final Tag areference,
	                                                          final DatagramSocketImpl asocket)
	{
		// Dual-stack close.
		getGuestImpl(asocket, areference).close();
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.getLocalPort()I",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int getLocalPort(final Tag areference,
	                               final DatagramSocketImpl asocket)
	{
		// The port value comes only from the frontend's return value. This hook adds no default of
		// its own, for example for a socket that has not been bound.
		return getGuestImpl(asocket, areference).getLocalPort();
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.getLocalPort()I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int TwoStacksPlainDatagramSocketImpl_getLocalPort(final Tag areference,
	                                                                final DatagramSocketImpl asocket)
	{
		// Two-stack getLocalPort.
		return getGuestImpl(asocket, areference).getLocalPort();
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.getLocalPort()I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int DualStackPlainDatagramSocketImpl_getLocalPort(final Tag areference,
	                                                                final DatagramSocketImpl asocket)
	{
		// Dual-stack getLocalPort.
		return getGuestImpl(asocket, areference).getLocalPort();
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.setOption(ILjava/lang/Object;)V",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void setOption(final Tag areference,
	                             final DatagramSocketImpl asocket,
	                             final int aoptID,
	                             final Object avalue) throws SocketException
	{
		// The option ID and the value object are forwarded unchanged. This hook neither checks the
		// ID nor converts the value, leaving both to the frontend.
		getGuestImpl(asocket, areference).setOption(aoptID, avalue);
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.setOption(ILjava/lang/Object;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_setOption(final Tag areference,
	                                                              final DatagramSocketImpl asocket,
	                                                              final int aid,
	                                                              final Object avalue) throws SocketException
	{
		// The two-stack and dual-stack variants call the ID parameter aid instead of aoptID. The
		// call they make is the same.
		getGuestImpl(asocket, areference).setOption(aid, avalue);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.setOption(ILjava/lang/Object;)V",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_setOption(final Tag areference,
	                                                              final DatagramSocketImpl asocket,
	                                                              final int aid,
	                                                              final Object avalue) throws SocketException
	{
		// Dual-stack setOption. A SocketException from the frontend passes through.
		getGuestImpl(asocket, areference).setOption(aid, avalue);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.getOption(I)Ljava/lang/Object;",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static Object getOption(final Tag areference,
	                               final DatagramSocketImpl adatagramSocketImpl, final int aoptID) throws IOException
	{
		// Returns the frontend's Object as is. The runtime type of the result is whatever the
		// frontend gives for that ID, since no conversion happens here.
		return getGuestImpl(adatagramSocketImpl, areference).getOption(aoptID);
	}

	/**
	 * Empty body, with override = false and a Class in the place where other hooks take an impl
	 * instance. It never reaches getGuestImpl and creates no frontend. The plain, two-stack and
	 * dual-stack init and initIDs hooks further down have empty bodies too.
	 */
	@MethodHookFor(method = "java/net/AbstractPlainDatagramSocketImpl.init()V",
	               override = false,
	               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
	               jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void AbstractPlainDatagramSocketImpl_init(final Tag areference, final Class aclass) {}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.getOption(I)Ljava/lang/Object;",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static Object TwoStacksPlainDatagramSocketImpl_getOption(final Tag areference,
	                                                                final DatagramSocketImpl adatagramSocketImpl,
	                                                                final int aid) throws IOException
	{
		// Two-stack getOption, returning the frontend's value for the given ID unchanged.
		return getGuestImpl(adatagramSocketImpl, areference).getOption(aid);
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.getOption(I)Ljava/lang/Object;",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static Object DualStackPlainDatagramSocketImpl_getOption(final Tag areference,
	                                                                final DatagramSocketImpl adatagramSocketImpl,
	                                                                final int aid) throws IOException
	{
		// Dual-stack getOption.
		return getGuestImpl(adatagramSocketImpl, areference).getOption(aid);
	}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.init()V",
	               override = false,
	               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
	               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void init(final Tag areference, final Class aclass)
	{
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.init()V",
	               override = false,
	               os = OSInfo.WINDOWS,
	               jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void TwoStacksPlainDatagramSocketImpl_init(final Tag areference, final Class aclass) {}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.initIDs()V",
	               override = false,
	               os = OSInfo.WINDOWS,
	               jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static void DualStackPlainDatagramSocketImpl_initIDs(final Tag areference, final Class aclass) {}

	// PlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/PlainDatagramSocketImpl.dataAvailable()I",
               override = true,
               os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
               jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int dataAvailable(final Tag areference,
	                                final DatagramSocketImpl adatagramSocketImpl)
	{
		// Returns the constant 0 without calling getGuestImpl. It ignores the Tag and the impl,
		// and creates no frontend even on a Tag that has none yet.
		return 0;
	}

	// TwoStacksPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/TwoStacksPlainDatagramSocketImpl.dataAvailable()I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int TwoStacksPlainDatagramSocketImpl_dataAvailable(final Tag areference,
	                                                                  final DatagramSocketImpl adatagramSocketImpl)
	{
		// Two-stack dataAvailable, also returning the constant 0 without looking up a frontend.
		return 0;
	}

	// DualStackPlainDatagramSocketImpl
	@MethodHookFor(method = "java/net/DualStackPlainDatagramSocketImpl.dataAvailable()I",
		       override = true,
		       os = OSInfo.WINDOWS,
		       jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8})
	public static int DualStackPlainDatagramSocketImpl_dataAvailable(final Tag areference,
	                                                                  final DatagramSocketImpl adatagramSocketImpl)
	{
		// Dual-stack dataAvailable. It returns the same constant 0 as the other two.
		return 0;
	}
}
