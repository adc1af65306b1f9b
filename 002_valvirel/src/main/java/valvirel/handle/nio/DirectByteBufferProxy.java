/*
 * Models a direct byte buffer on top of a ByteBufferBackend, recording its native address,
 * capacity and guest attachment and holding a sun.misc.Cleaner. A buffer built without an external
 * deallocator gets its own Deallocator registered with a Cleaner. Buffers built with one share a
 * single no-op cleaner that has already been run.
 */
package valvirel.handle.nio;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.host.nio.BufferBackend;
import valvirel.host.nio.ByteBufferBackend;

import sun.misc.Cleaner;

@Inaccessible class DirectByteBufferProxy extends HeapMappedByteBufferProxy {

    /**
     * register - address del native
     * capacidad
     * */
    private static ByteBufferBackend makeBackend(long addr, int cap) {
        return __nio_backend.newDirectByteBuffer(addr, cap);
    }

    DirectByteBufferProxy(ByteBufferBackend backend, Deallocator deallocator, Object att) {
        super(backend, deallocator);
        viewedBuffer = getGuestAttachment(att);
        address = backend.getNativeAddress();
        capacity = backend.capacity();
        // A null deallocator means this proxy owns the backend, so it registers its own
        // Deallocator, which the Cleaner runs once the proxy becomes phantom reachable; otherwise
        // the shared no-op cleaner is used.
        if (deallocator == null) {
            __deallocator = new Deallocator(backend);
            cleaner = Cleaner.create(this, __deallocator);
        } else {
            cleaner = getNopCleaner();
        }
    }


    DirectByteBufferProxy(long addr, int cap) {
        this(addr, cap, null);
    }

    DirectByteBufferProxy(long addr, int cap, Object att) {

        super(makeBackend(addr, cap), null);
        // This constructor always takes ownership, creating a Deallocator and a Cleaner, and it
        // logs a warning on every call.
        if (cap < 0) {
            throw new IllegalArgumentException();
        }
        capacity = cap;
        address = addr;
        viewedBuffer = getGuestAttachment(att);
        __deallocator = new Deallocator(__byte_backend);
        cleaner = Cleaner.create(this, __deallocator);

        VMLog.warn(LogCategory.DIRECT_BYTE_BUFFER_PROXY,
            "Creating a DirectByteBufferProxy in guest for addr=" + addr + ", and cap=" + cap);
    }

    /**
     * Native address of the proxy's attached backend, or 0 if it has none.
     */
    static long getGuestAddress(BufferProxy _this) {
        if (_this != null && _this.attachedBackend != null) {
            return  _this.attachedBackend.getNativeAddress();
        }
        
        // Logged on each fallback, so repeated address() calls on a proxy without an attached
        // backend log repeatedly.
        VMLog.error(LogCategory.DIRECT_BYTE_BUFFER_PROXY,
            "Returning a dummy '0' value for address() of java.nio.DirectByteBufferProxy");
        
        return 0;
    }
    

    private final Cleaner cleaner;
    private final Object viewedBuffer;


    public long address() {
        return getGuestAddress(this);
    }


    /**
     * Returns the guest attachment this buffer was created with.
     *
     * @return field
     */

    public final Object viewedBuffer() {
        return viewedBuffer;
    }

    public final Cleaner cleaner() {
        return cleaner;
    }


    private static Cleaner NOP_CLEANER;

    /**
     * synchronized so that concurrent first calls create only one shared instance.
     */
    static synchronized Cleaner getNopCleaner() {
        if (NOP_CLEANER == null) {
            Cleaner cleaner = Cleaner.create(new Object(), new Runnable() {
                @Override
                public void run() {
                    if (NOP_CLEANER != null) {
                        // the cleaner is run once before it is published, so only later runs log
                        VMLog.warn(LogCategory.NIO_BUFFERS, "No-op cleaner invoked");
                    }
                }
            });
            // Running clean() before publishing executes the thunk while NOP_CLEANER is still
            // null, so that first run logs nothing.
            cleaner.clean();
            NOP_CLEANER = cleaner;
        }
        return NOP_CLEANER;
    }

    final static class Deallocator implements Runnable {

        private BufferBackend rootBuffer;
        private Object unsafeHandle;

        Deallocator(BufferBackend rootBuffer) {
            this.rootBuffer = rootBuffer;
        }

        @Override
        public void run() {
        }
    }
}
