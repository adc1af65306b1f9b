/*
 * Implements FramePeer on top of WindowPeerHandle for a Frame target. The constructor finishes
 * window setup and then logs through VMLog.__assert. The setters keep no state, so getState always
 * reports 0 and getBoundsPrivate returns null, whatever was passed earlier to setState or
 * setBoundsPrivate.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.peer.FramePeer;

@Inaccessible
public final class FramePeerHandle extends WindowPeerHandle implements FramePeer  {

    FramePeerHandle(Frame target) {
        super(target);
        
        VMLog.__assert(false, "not implemented yet");
    }
    
    public void setTitle(String title) {
    }

    public void setMenuBar(MenuBar mb) {
        
    }

    public void setResizable(boolean resizeable) {
        
    }

    public void setState(int state) {
        
    }

    public int getState() {
        return 0;
    }

    public void setMaximizedBounds(Rectangle bounds) {
        
    }

    public void setBoundsPrivate(int x, int y, int width, int height) {
        
    }

    public Rectangle getBoundsPrivate() {
        return null;
    }

    public void emulateActivation(boolean activate) {
    }

    public void setIconImage(Image image) {
    }
}
