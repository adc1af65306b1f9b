package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.peer.MenuBarPeer;

@Inaccessible
public final class MenuBarPeerHandle extends MenuComponentPeerHandle implements MenuBarPeer
{
    MenuBarPeerHandle(MenuBar target)                                   { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * Menus, including the help menu, are neither added nor removed.
     */
    public void addMenu(Menu m)                                         {  /* nop */  }
    public void delMenu(int index)                                      {  /* nop */  }
    public void addHelpMenu(Menu m)                                     {  /* nop */  }
}
