/*
 * Pairs a Panel with a PanelPeer that adds nothing to ContainerPeerHandle, so all of its peer
 * behaviour comes from that base class.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Panel;
import java.awt.peer.PanelPeer;

@Inaccessible
public final class PanelPeerHandle extends ContainerPeerHandle implements PanelPeer
{
    PanelPeerHandle(Panel target)                                       { super(target); VMLog.__assert(false, "not implemented yet"); }
}
