/*
 * Peer for an AWT Choice built on ComponentPeerHandle; add, addItem, remove, removeAll and select
 * each return without effect on any item list or selection.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Choice;
import java.awt.peer.ChoicePeer;

@Inaccessible
public final class ChoicePeerHandle extends ComponentPeerHandle implements ChoicePeer {
    ChoicePeerHandle(Choice c) {
        super(c);
        VMLog.__assert(false, "not implemented yet");
    }

    public void add(String item, int index) {
    }

    public void remove(int index) {
    }

    public void removeAll() {
    }

    public void select(int index) {
    }

    public void addItem(String item, int index) {
    }
}
