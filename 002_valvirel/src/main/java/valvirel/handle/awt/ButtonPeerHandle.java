/*
 * Peer for an AWT Button built on ComponentPeerHandle; setLabel returns without acting on the
 * label.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Button;
import java.awt.peer.ButtonPeer;

@Inaccessible
public final class ButtonPeerHandle extends ComponentPeerHandle implements ButtonPeer {
    ButtonPeerHandle(Button b) {
        super(b);
        VMLog.__assert(false, "not implemented yet");
    }

    public void setLabel(String label) {
    }
}
