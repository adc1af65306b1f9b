/*
 * Supplies the MenuComponentPeer for a MenuComponent, with dispose and setFont leaving everything
 * untouched; MenuItemPeerHandle builds on it.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.MenuComponent;
import java.awt.peer.MenuComponentPeer;

@Inaccessible
public class MenuComponentPeerHandle implements MenuComponentPeer
{
    MenuComponentPeerHandle(MenuComponent target)                       { VMLog.__assert(false, "not implemented yet"); }

    /**
     * Disposing has nothing to release, because the class keeps no fields.
     */
    public void          dispose()                                      {  /* nop */  }

    public void          setFont(Font f)                                {  /* nop */  }
}
