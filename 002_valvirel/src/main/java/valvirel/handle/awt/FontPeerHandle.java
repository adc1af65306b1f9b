/*
 * A FontPeer whose constructor takes a font name and style, ignores both, and logs through
 * VMLog.__assert.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.peer.FontPeer;

@Inaccessible
public final class FontPeerHandle implements FontPeer {
    
    FontPeerHandle(String name, int style) {
        
        VMLog.__assert(false, "not implemented yet");
    }
        
}
