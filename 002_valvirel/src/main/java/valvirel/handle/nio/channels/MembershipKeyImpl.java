package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.MembershipKey;
import java.nio.channels.MulticastChannel;

import valvirel.handle.net.InetAddressHandle;
import valvirel.host.nio.channels.MembershipKeyBackend;

/**
 * The multicast membership DatagramChannelImplJava7Plus.join hands out. The group, interface and
 * source are the guest's own; validity, drop and (un)blocking are the backend key's.
 */
@Inaccessible
final class MembershipKeyImpl extends MembershipKey {

    private final MulticastChannel channel;

    private final MembershipKeyBackend attachedBackend;

    private final InetAddress group;

    private final NetworkInterface interf;

    private final InetAddress source;

    MembershipKeyImpl(MulticastChannel channel, MembershipKeyBackend attachedBackend,
                      InetAddress group, NetworkInterface interf, InetAddress source) {
        this.channel = channel;
        this.attachedBackend = attachedBackend;
        this.group = group;
        this.interf = interf;
        this.source = source;
    }

    @Override
    public boolean isValid() {
        return attachedBackend.isValid();
    }

    @Override
    public void drop() {
        attachedBackend.drop();
    }

    @Override
    public MembershipKey block(InetAddress source) throws IOException {
        attachedBackend.block(InetAddressHandle.toStruct(source));
        return this;
    }

    @Override
    public MembershipKey unblock(InetAddress source) {
        attachedBackend.unblock(InetAddressHandle.toStruct(source));
        return this;
    }

    @Override
    public MulticastChannel channel() {
        return channel;
    }

    @Override
    public InetAddress group() {
        return group;
    }

    @Override
    public NetworkInterface networkInterface() {
        return interf;
    }

    @Override
    public InetAddress sourceAddress() {
        return source;
    }
}
