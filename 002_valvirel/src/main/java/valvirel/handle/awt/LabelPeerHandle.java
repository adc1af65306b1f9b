package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Label;
import java.awt.peer.LabelPeer;

@Inaccessible
public final class LabelPeerHandle extends ComponentPeerHandle implements LabelPeer
{
    LabelPeerHandle(Label target)                                       { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * Text and alignment are discarded.
     */
    public void setText(String label)                                   {  /* nop */  }
    public void setAlignment(int alignment)                             {  /* nop */  }
}
