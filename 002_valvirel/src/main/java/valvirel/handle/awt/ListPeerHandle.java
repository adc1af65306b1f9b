package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Dimension;
import java.awt.List;
import java.awt.peer.ListPeer;

@Inaccessible
public final class ListPeerHandle extends ComponentPeerHandle implements ListPeer
{
    ListPeerHandle(List target)                                         { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * No items or selection are stored: getSelectedIndexes returns null, the size queries return
     * null, and every change is ignored.
     */
    public int[]     getSelectedIndexes()                               {  return null; }
    public void      add(String item, int index)                        {  /* nop */  }
    public void      delItems(int start, int end)                       {  /* nop */  }
    public void      removeAll()                                        {  /* nop */  }
    public void      select(int index)                                  {  /* nop */  }
    public void      deselect(int index)                                {  /* nop */  }
    public void      makeVisible(int index)                             {  /* nop */  }
    public void      setMultipleMode(boolean m)                         {  /* nop */  }
    public Dimension getPreferredSize(int rows)                         {  return null; }
    public Dimension getMinimumSize(int rows)                           {  return null; }
}
