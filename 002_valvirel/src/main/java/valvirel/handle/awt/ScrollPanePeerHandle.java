/*
 * Supplies the ScrollPanePeer for ScrollPane on top of ContainerPeerHandle; every scrolling call
 * is ignored, and scrollbar sizes come back as zero.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Adjustable;
import java.awt.ScrollPane;
import java.awt.peer.ScrollPanePeer;

@Inaccessible
public final class ScrollPanePeerHandle extends ContainerPeerHandle implements ScrollPanePeer
{
    ScrollPanePeerHandle(ScrollPane target)                             { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * A scrollbar thickness of zero means layouts computed from these values reserve no room for
     * scrollbars.
     */
    public int  getHScrollbarHeight()                                   { return 0; }
    public int  getVScrollbarWidth()                                    { return 0; }
    /**
     * Position, child size, unit increment and value are dropped without checks, so nothing here
     * can report them later.
     */
    public void setScrollPosition(int x, int y)                         {  /* nop */  }
    public void childResized(int w, int h)                              {  /* nop */  }
    public void setUnitIncrement(Adjustable adj, int u)                 {  /* nop */  }
    public void setValue(Adjustable adj, int v)                         {  /* nop */  }
}
