/*
 * Wraps a host multicast MembershipKey together with the DatagramChannelBackend that joined the
 * group. block and unblock first turn the InetAddressStruct into a host InetAddress and then pass
 * it to the key. drop also removes the key from that channel backend's membershipKeyMap, so the
 * map holds only keys that have not been dropped through this wrapper.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.MembershipKey;

import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;

@Inaccessible
public class MembershipKeyBackend
{
    MembershipKey key;

    /**
     * Owning channel backend; drop() removes the entry from its membershipKeyMap.
     */
    DatagramChannelBackend channelBackend;

    //----------------------------------------------------------------------------------------------
    /**
     *
     * @param key
     * @param channelBackend
     */
    public MembershipKeyBackend(MembershipKey key, DatagramChannelBackend channelBackend)
    {
        this.key = key;
        this.channelBackend = channelBackend;
    }

    //----------------------------------------------------------------------------------------------
    /**
     *
     * @param source
     * @throws IOException
     */
    public void block(InetAddressStruct source)
    throws IOException
    {
        // The source travels as a struct, so it is converted before the host key can use it;
        // unblock below does the same.
        InetAddress inetAddress = InetAddressBackend.fromStruct(source);
        key.block(inetAddress);
    }

    //----------------------------------------------------------------------------------------------
    /**
     *
     * @return true if the key was valid and has been dropped
     */
    public boolean drop()
    {
        // A repeated drop, or a drop after the key was invalidated elsewhere, returns false here
        // and leaves the channel's map untouched.
        if (!key.isValid())
        {
            // Nothing to do.
            return false;
        }

        key.drop();
        // The map is keyed by the host MembershipKey, not by this wrapper, so the removal must use
        // key.
        channelBackend.membershipKeyMap.remove(key);
        return true;
    }

    //----------------------------------------------------------------------------------------------
    /**
     *
     * @return
     */
    public boolean isValid()
    {
        return key.isValid();
    }

    //----------------------------------------------------------------------------------------------
    /**
     *
     * @param source
     */
    public void unblock(InetAddressStruct source)
    {
        InetAddress inetAddress = InetAddressBackend.fromStruct(source);
        key.unblock(inetAddress);
    }
}
