/*
 * Provides the PopupMenuPeer for PopupMenu and reuses MenuPeerHandle for menu behaviour.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Event;
import java.awt.PopupMenu;
import java.awt.peer.PopupMenuPeer;

@Inaccessible
public final class PopupMenuPeerHandle extends MenuPeerHandle implements PopupMenuPeer
{
    PopupMenuPeerHandle(PopupMenu target)                               { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * Showing the popup for an event does nothing: no menu appears, and e is ignored.
     */
    public void show(Event e)                                           {  /* nop */  }
}
