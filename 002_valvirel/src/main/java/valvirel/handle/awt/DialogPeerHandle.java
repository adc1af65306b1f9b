/*
 * Extends WindowPeerHandle with the DialogPeer callbacks for a Dialog target; the constructor logs
 * through VMLog.__assert after superclass setup, and setTitle, setResizable and blockWindows
 * ignore their arguments.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Dialog;
import java.awt.peer.DialogPeer;
import java.util.List;

@Inaccessible
public class DialogPeerHandle extends WindowPeerHandle implements DialogPeer {

    DialogPeerHandle(Dialog target) {
        super(target);
        
        VMLog.__assert(false, "not implemented yet");
    }
    
    public void setTitle(String title) {
        
    }

    public void setResizable(boolean resizeable) {
        
    }

    public void blockWindows(List windows) {
        
    }
    
}
