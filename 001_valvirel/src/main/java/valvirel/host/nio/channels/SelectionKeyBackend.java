package valvirel.host.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.channels.SelectionKey;

/**
 * Wraps a host SelectionKey. No constructor sets its fields, so hostKey must be assigned before
 * any method here is called.
 */
@Inaccessible
public final class SelectionKeyBackend
{
    SelectionKey hostKey;

    Object primeKey;

    //----------------------------------------------------------------------------------------------
    /**
     * Tells whether the host key is valid.
     *
     * @return
     */
    boolean isValid()
    {
        return hostKey.isValid();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Cancels the host key.
     */
    void cancel()
    {
        // Cancelling a key that is already cancelled has no effect.
        hostKey.cancel();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps the host key {@link SelectionKey#interestOps()} method.
     * 
     * @return
     */
    public int interestOps()
    {
        return hostKey.interestOps();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps the host key {@link SelectionKey#interestOps(int)} method.
     * 
     * @param ops
     */
    public void interestOps(int ops)
    {
        // Throws CancelledKeyException on a cancelled key and IllegalArgumentException for ops the
        // channel does not support.
        hostKey.interestOps(ops);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Wraps the host key {@link SelectionKey#readyOps()} method.
     * 
     * @return
     */
    public int readyOps()
    {
        return hostKey.readyOps();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Cancels the specified key. 
     * 
     * @param key
     */
    public static void doCancel(Object key)
    {
        // Accepts any object. A null or any other type is reported through the VM assertion and
        // nothing is cancelled.
        if (key instanceof SelectionKeyBackend)
        {
            ((SelectionKeyBackend) key).hostKey.cancel();
        }
        else
        {
            VMLog.__assert(false, "should not happen, key=" + key + ", key.class=" + (key == null ? "null" : key.getClass()));
        }
    }
}
