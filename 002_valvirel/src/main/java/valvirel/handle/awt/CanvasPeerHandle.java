/*
 * Peer for an AWT Canvas built on ComponentPeerHandle.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Canvas;
import java.awt.GraphicsConfiguration;
import java.awt.peer.CanvasPeer;

@Inaccessible
public final class CanvasPeerHandle extends ComponentPeerHandle implements CanvasPeer {
    CanvasPeerHandle(Canvas canvas) {
        super(canvas);
        VMLog.__assert(false, "not implemented yet");
    }

    /**
     * Returns null for any configuration passed in, including null.
     */
    public GraphicsConfiguration getAppropriateGraphicsConfiguration(GraphicsConfiguration gc) {
        return null;
    }
}
