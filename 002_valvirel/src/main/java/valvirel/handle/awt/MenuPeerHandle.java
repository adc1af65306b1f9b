package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.peer.MenuPeer;

@Inaccessible
public class MenuPeerHandle extends MenuItemPeerHandle implements MenuPeer
{
    MenuPeerHandle(Menu target)                                         { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * Items are neither added nor removed.
     */
    public void addItem(MenuItem item)                                  {  /* nop */  }
    public void delItem(int index)                                      {  /* nop */  }
}
