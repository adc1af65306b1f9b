/*
 * Answers MouseInfo queries with fixed results: no pointer coordinates are written, and no window
 * counts as under the mouse.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Point;
import java.awt.Window;
import java.awt.peer.MouseInfoPeer;

@Inaccessible
public final class MouseInfoPeerHandle implements MouseInfoPeer
{
    MouseInfoPeerHandle()                                               {  VMLog.__assert(false, "not implemented yet"); }

    /**
     * Returns 0 as the screen index and leaves pos unchanged, so the caller keeps whatever
     * coordinates the Point already held.
     */
    public int           fillPointWithCoords(Point pos)                 { return 0; }
    public boolean       isWindowUnderMouse(Window w)                   { return false; }
}
