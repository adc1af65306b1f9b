/*
 * Routes the guest's internal NIO calls (JavaNioAccess, its BufferPool and sun.misc.Cleaner) to
 * host-side buffer backends. One instance, created in __init_class and kept in guestAccessor,
 * registers itself with JNIBufferHooks so that JNI and the static hooks share the same lookups.
 * Each guest Buffer reaches its BufferBackend through the proxy that NioBufferHooks returns.
 * Addresses and capacities come from that backend, and pool counts come from NioBackend. A Cleaner
 * keeps a host cleaner in its tag, and clean() runs that host cleaner.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.nio.BufferBackend;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.JNIBufferGuestAccessor;
import valvirel.host.nio.JNIBufferHooks;
import valvirel.host.nio.NioBackend;

import sun.misc.Cleaner;

@Inaccessible
public final class BufferHooks extends JNIBufferGuestAccessor {
	/**
	 * Set once by __init_class; every static hook dereferences it, so a hook called before class
	 * init throws NullPointerException.
	 */
	private static BufferHooks guestAccessor;
	/**
	 * Created on the first getName call and cached; the unsynchronized check lets concurrent first
	 * calls each create one, and the last write is kept.
	 */
	private static MethodAccess bufferPoolGetName;

	private BufferHooks() {
		JNIBufferHooks.registerJNIBufferAccessor(this);
	}

	@KeepClassMember
	private static void __init_class() {
		// The null check keeps a repeated init from creating and registering a second accessor.
		if(guestAccessor == null) {
			guestAccessor = new BufferHooks();
		}
	}

	@KeepClassMember
	private static void __post_init_class() {
		// java/nio/Bits is initialized only after this class has set up its accessor, and only
		// when the access object reports the class as supported.
		ObjectAccess bits = new ObjectAccess(BuiltInSelfTest.IO, "java/nio/Bits");
		if(bits.isSupported()) {
			bits.ensureClassInitialized();
		}
	}

	@InvokeHookFor(method = "sun/misc/JavaNioAccess.newDirectByteBuffer(JILjava/lang/Object;)Ljava/nio/ByteBuffer;")
	public static ByteBuffer JavaNioAccess_newDirectByteBuffer(Object javaNioAccess, long address, int capacity, Object attachment) {
		// Uses the instance method, so JavaNioAccess and JNI creation build buffers the same way.
		return (ByteBuffer)guestAccessor.JNI_NewDirectByteBuffer(address, capacity, attachment);
	}

	@InvokeHookFor(method = "sun/misc/JavaNioAccess.truncate(Ljava/nio/Buffer;)V")
	public static void JavaNioAccess_truncate(Object javaNioAccess, Buffer buffer) {
		// Thrown explicitly because getBufferBackendOrNull returns null for a null argument
		// instead of failing.
		if(buffer == null) {
			throw new NullPointerException();
		}
		BufferBackend bufferBackend = guestAccessor.getBufferBackendOrNull(buffer);
		// The backend is truncated first, then its resulting address and capacity are written into
		// the guest Buffer's own fields so both views agree.
		NioBackend.JavaNioAccess_truncate(bufferBackend);
		PrivilegedAccessor.setAddressAndCapacity(buffer, bufferBackend.getNativeAddress(), bufferBackend.capacity());
	}

	/* JavaNioAccess$BufferPool */
	// counts always come from the direct buffer pool of the backend.

	@InvokeHookFor(method = "sun/misc/JavaNioAccess$BufferPool.getName()Ljava/lang/String;")
	public static String BufferPool_getName(Object pool) {
		if(bufferPoolGetName == null) {
			bufferPoolGetName = new MethodAccess(BuiltInSelfTest.IO, "sun/misc/JavaNioAccess$BufferPool.getName()Ljava/lang/String;");
		}
		return (String)bufferPoolGetName.invoke(pool);
	}

	@InvokeHookFor(method = "sun/misc/JavaNioAccess$BufferPool.getCount()J")
	public static long BufferPool_getCount(Object pool) {
		return NioBackend.JavaNioAccess_DirectBufferPool_getCount();
	}

	@InvokeHookFor(method = "sun/misc/JavaNioAccess$BufferPool.getTotalCapacity()J")
	public static long BufferPool_getTotalCapacity(Object pool) {
		return NioBackend.JavaNioAccess_DirectBufferPool_getTotalCapacity();
	}

	@InvokeHookFor(method = "sun/misc/JavaNioAccess$BufferPool.getMemoryUsed()J")
	public static long BufferPool_getMemoryUsed(Object pool) {
		return NioBackend.JavaNioAccess_DirectBufferPool_getMemoryUsed();
	}


	@Override
	public Object JNI_NewDirectByteBuffer(long address, int capacity, Object attachment) {
		return PrivilegedAccessor.newDirectByteBuffer(address, capacity, attachment);
	}

	@Override
	public long JNI_GetDirectBufferAddress(Object buffer) {
		BufferBackend backend = getBufferBackendOrNull(buffer);
		// Non-buffers give 0 for the address and -1 for the capacity below, matching the JNI
		// results for an object that is not a direct buffer.
		return backend != null ? backend.getNativeAddress() : 0;
	}

	@Override
	public long JNI_GetDirectBufferCapacity(Object buffer) {
		BufferBackend backend = getBufferBackendOrNull(buffer);
		return backend != null ? backend.capacity() : -1;
	}

	public BufferBackend getBufferBackendOrNull(Object buffer) {
		// instanceof also rejects null, so a null argument yields null.
		if(buffer instanceof Buffer) {
			return PrivilegedAccessor.getAttachedBackend((Buffer)buffer);
		}
		return null;
	}

	public static BufferBackend getBufferBackend(Object buffer) {
		return guestAccessor.getBufferBackendOrNull(buffer);
	}


	/**
	 * Creates a Cleaner whose tag holds a host cleaner; NIO buffers reuse the host cleaner of their backend.
	 */
	@MethodHookFor(override = false, method = "sun/misc/Cleaner.create(Ljava/lang/Object;Ljava/lang/Runnable;)Lsun/misc/Cleaner;")
	public static  Cleaner createCleaner(Tag hostTag, Class cleaner_cls, Object ref, Runnable thunk) {
		Object hostCleaner = null;
		// The backend's host cleaner is reused only for a Buffer whose thunk class is under
		// java.nio; for example, a user Runnable registered on a Buffer still gets a new host
		// cleaner from createHostCleaner.
		if(thunk != null && ref instanceof Buffer && thunk.getClass().getName().startsWith("java.nio.")) {
			Buffer attachment = (Buffer)ref;
			hostCleaner = PrivilegedAccessor.getAttachedBackend(attachment).getHostCleaner();
		}
		else {
			hostCleaner = BufferBackend.createHostCleaner(ref, thunk);
		}
		// No Cleaner constructor runs; the only state used later is the host cleaner stored in the
		// object's tag.
		Cleaner res = (Cleaner)UnsafeUtils.allocateInstance(Cleaner.class);
		Tag tag = TagAccessor.getTag(res);
		tag.reference = hostCleaner;
		return res;
	}

	@MethodHookFor(override = false, method = "sun/misc/Cleaner.clean()V")
	public static void cleanCleaner(Tag tag, Cleaner cleaner) {
		Object hostCleaner =  tag.reference;
		// A tag with no host cleaner makes clean a no-op.
		if(hostCleaner != null) {
			BufferBackend.cleanHostCleaner(hostCleaner);
		}
	}

	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		static ByteBufferBackend getByteBackend(ByteBuffer buffer) {
			return ByteBufferHooks.getProxy(buffer).__byte_backend;
		}
		static void setAddressAndCapacity(Buffer buffer, long address, int capacity) {
			buffer.address = address;
			buffer.capacity = capacity;
		}
		static BufferBackend getAttachedBackend(Buffer buffer) {
			return NioBufferHooks.getProxy(buffer).attachedBackend;
		}
		static ByteBuffer newDirectByteBuffer(long address, int capacity, Object attachment) {
			// A direct buffer is a DirectByteBufferProxy wrapped through newHeapByteBuffer, so the
			// guest receives a ByteBuffer whose state comes from the proxy.
			DirectByteBufferProxy bb = new DirectByteBufferProxy(address, capacity, attachment);
			return ByteBufferHooks.newHeapByteBuffer(bb);
		}
	}

	@Inaccessible
	@SuppressWarnings("unused")
	public static Object[] makeHostBuffer(ByteBuffer[] buffers, int offset, int length) {
		Object[] hostBuffer = ByteBufferBackend.makeByteBuffer(length);
		// gi walks the guest array while hi fills the host array from 0; for example, offset 2 and
		// length 3 copy buffers[2..4] into host slots 0..2.
		for(int gi = offset, hi = 0; gi < offset + length; gi++, hi++) {
			ByteBuffer guestBuffer = buffers[gi];
			ByteBufferBackend backend = PrivilegedAccessor.getByteBackend(guestBuffer);
			ByteBufferBackend.putByteBuffer(hostBuffer, hi, backend);
		}
		return hostBuffer;
	}
}
