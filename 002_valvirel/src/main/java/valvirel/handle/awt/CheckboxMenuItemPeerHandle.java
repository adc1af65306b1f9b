/*
 * Peer for a CheckboxMenuItem built on MenuItemPeerHandle; setState returns without acting on the
 * requested state.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.CheckboxMenuItem;
import java.awt.peer.CheckboxMenuItemPeer;

@Inaccessible
public final class CheckboxMenuItemPeerHandle extends MenuItemPeerHandle implements CheckboxMenuItemPeer {
    CheckboxMenuItemPeerHandle(CheckboxMenuItem c) {
        super(c);
        VMLog.__assert(false, "not implemented yet");
    }

    public void setState(boolean t) {
    }
}
