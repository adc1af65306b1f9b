/*
 * Peer for an AWT Checkbox built on ComponentPeerHandle; setState, setCheckboxGroup and setLabel
 * each return without acting on their argument.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.peer.CheckboxPeer;

@Inaccessible
public final class CheckboxPeerHandle extends ComponentPeerHandle implements CheckboxPeer {
    CheckboxPeerHandle(Checkbox c) {
        super(c);
        VMLog.__assert(false, "not implemented yet");
    }

    public void setState(boolean t) {
    }

    public void setCheckboxGroup(CheckboxGroup g) {
    }

    public void setLabel(String label) {
    }
}
