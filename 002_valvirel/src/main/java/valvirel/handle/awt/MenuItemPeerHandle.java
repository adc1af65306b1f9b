/*
 * Gives MenuItem objects a MenuItemPeer on top of MenuComponentPeerHandle, so dispose and setFont
 * come from that base class.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.MenuItem;
import java.awt.peer.MenuItemPeer;

@Inaccessible
public class MenuItemPeerHandle extends MenuComponentPeerHandle implements MenuItemPeer
{
    MenuItemPeerHandle(MenuItem target)                                 { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * Label, enabled state and the older enable/disable pair all return without storing anything,
     * so later calls on this peer cannot reflect these values.
     */
    public void          setLabel(String label)                         {  /* nop */  }
    public void          setEnabled(boolean e)                          {  /* nop */  }
    public void          enable()                                       {  /* nop */  }
    public void          disable()                                      {  /* nop */  }
}
