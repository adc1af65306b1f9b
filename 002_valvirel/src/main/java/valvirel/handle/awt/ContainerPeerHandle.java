/*
 * Supplies the ContainerPeer interface for an AWT Container on top of ComponentPeerHandle. The
 * constructor passes the target to the superclass and then logs through VMLog.__assert. The peer
 * callbacks hold no state: both insets queries return null, and the paint-pending and
 * restack-support queries return false.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Container;
import java.awt.Insets;
import java.awt.peer.ContainerPeer;

@Inaccessible
public class ContainerPeerHandle extends ComponentPeerHandle implements ContainerPeer {
    
    ContainerPeerHandle(Container target) {
        super(target);
        
        VMLog.__assert(false, "not implemented yet");
    }
    
    public Insets getInsets() {
        return null;
    }

    public void beginValidate() {
    }

    public void endValidate() {
    }

    public void beginLayout() {
    }

    public void endLayout() {
    }

    public boolean isPaintPending() {
        return false;
    }

    public void restack() {
    }

    public boolean isRestackSupported() {
        return false;
    }

    public Insets insets() {
        return null;
    }

    public void cancelPendingPaint(int x, int y, int width, int height) {
    }
    
}
