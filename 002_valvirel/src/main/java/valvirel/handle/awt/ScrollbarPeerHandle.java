/*
 * Backs Scrollbar with a ScrollbarPeer on top of ComponentPeerHandle, and every value change is
 * ignored.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Scrollbar;
import java.awt.peer.ScrollbarPeer;

@Inaccessible
public final class ScrollbarPeerHandle extends ComponentPeerHandle implements ScrollbarPeer
{
    ScrollbarPeerHandle(Scrollbar target)                               { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * value, visible, minimum and maximum are taken without range checks and dropped, as are the
     * line and page increments below.
     */
    public void setValues(int value, int visible, int minimum, int maximum) { /* nop */ }
    public void setLineIncrement(int l)                                     { /* nop */ }
    public void setPageIncrement(int p)                                     { /* nop */ }
}
