package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Component;
import java.awt.peer.LightweightPeer;

/**
 * The one peer that GuestToolkitJava4.createComponent shares among all lightweight components.
 * It adds nothing to ComponentPeerHandle beyond the LightweightPeer type, and unlike the
 * heavyweight peers its construction trips no assertion.
 */
@Inaccessible
public final class LightweightPeerHandle extends ComponentPeerHandle implements LightweightPeer
{
    LightweightPeerHandle(Component target)                             { super(target); }
}
