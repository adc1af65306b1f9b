/*
 * Declares the hooks a subclass supplies for the JNI direct-buffer functions NewDirectByteBuffer,
 * GetDirectBufferAddress and GetDirectBufferCapacity, plus a lookup from a buffer object to its
 * BufferBackend that may return null.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

@Inaccessible
public abstract class JNIBufferGuestAccessor {

    protected abstract Object JNI_NewDirectByteBuffer(long address, int capacity, Object attachment);

    protected abstract long JNI_GetDirectBufferAddress(Object java_nio_Buffer);

    protected abstract long JNI_GetDirectBufferCapacity(Object java_nio_Buffer);

    protected abstract BufferBackend getBufferBackendOrNull(Object java_nio_Buffer);
}
