/*
 * Routes the LinuxSocketOptions methods named in each @MethodHookFor to a
 * LinuxSocketOptionsBackend kept in the Tag that comes with every call. Each hook takes the Tag
 * and the receiver object but ignores the receiver. It forwards the file descriptor and value
 * unchanged and lets any SocketException from the backend pass out. The constructor hook stores a
 * fresh backend, and getBackend creates one on first use if none is stored yet, so the Tag's
 * reference is the only state shared between calls.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.net.LinuxSocketOptionsBackend;

@Inaccessible
public final class LinuxSocketOptionsHooks {
	
	/**
	 * Creates the backend on demand, so a getter or setter hook still works for a Tag that never
	 * went through init. The cast assumes tag.reference holds nothing but a
	 * LinuxSocketOptionsBackend.
	 */
	private static LinuxSocketOptionsBackend getBackend(Tag tag) {
		if(tag.reference == null)
			setBackend(tag);
		return (LinuxSocketOptionsBackend) tag.reference;
	}
	private static void setBackend(Tag tag) {
		tag.reference = LinuxSocketOptionsBackend.newInstance();
	}
	
	/* MethodHooks */
	
	@MethodHookFor(method="jdk/net/LinuxSocketOptions.<init>()V", override=false)
	public static void init(Tag tag, Object object) {
		// Replaces any backend the Tag already holds, so each constructor call starts with a new
		// one.
		setBackend(tag);
	}
	
	@MethodHookFor(method="jdk/net/LinuxSocketOptions.keepAliveOptionsSupported()Z", override=false)
	public static boolean keepAliveOptionsSupported(Tag tag, Object object) {
		return getBackend(tag).keepAliveOptionsSupported();
	}
	
	@MethodHookFor(method="jdk/net/LinuxSocketOptions.setTcpkeepAliveProbes(II)V", override=false)
	public static void setTcpkeepAliveProbes(Tag tag, Object object, int fd, int val) throws java.net.SocketException {
		getBackend(tag).setTcpkeepAliveProbes(fd, val);
	}
	
	@MethodHookFor(method="jdk/net/LinuxSocketOptions.setTcpKeepAliveTime(II)V", override=false)
	public static void setTcpKeepAliveTime(Tag tag, Object object, int fd, int val) throws java.net.SocketException {
		getBackend(tag).setTcpKeepAliveTime(fd, val);
	}
	
	@MethodHookFor(method="jdk/net/LinuxSocketOptions.setTcpKeepAliveIntvl(II)V", override=false)
	public static void setTcpKeepAliveIntvl(Tag tag, Object object, int fd, int val) throws java.net.SocketException {
		getBackend(tag).setTcpKeepAliveIntvl(fd, val);
	}
	
	@MethodHookFor(method="jdk/net/LinuxSocketOptions.getTcpkeepAliveProbes(I)I", override=false)
	public static int getTcpkeepAliveProbes(Tag tag, Object object, int fd) throws java.net.SocketException {
		return getBackend(tag).getTcpkeepAliveProbes(fd);
	}
	
	@MethodHookFor(method="jdk/net/LinuxSocketOptions.getTcpKeepAliveTime(I)I", override=false)
	public static int getTcpKeepAliveTime(Tag tag, Object object, int fd) throws java.net.SocketException {
		return getBackend(tag).getTcpKeepAliveTime(fd);
	}
	
	@MethodHookFor(method="jdk/net/LinuxSocketOptions.getTcpKeepAliveIntvl(I)I", override=false)
	public static int getTcpKeepAliveIntvl(Tag tag, Object object, int fd) throws java.net.SocketException {
		return getBackend(tag).getTcpKeepAliveIntvl(fd);
	}
	
}
