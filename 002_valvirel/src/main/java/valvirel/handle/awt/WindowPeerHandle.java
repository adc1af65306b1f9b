/*
 * Supplies the WindowPeer for Window objects on top of ContainerPeerHandle and serves as a
 * non-final base class. Every window operation returns without effect; the one query,
 * requestWindowFocus, answers false.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.peer.WindowPeer;

@Inaccessible
public class WindowPeerHandle extends ContainerPeerHandle implements WindowPeer
{
    WindowPeerHandle(Window target)                                     { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * Changes to stacking order, always-on-top, focusability, modal blocking, minimum size, icons,
     * opacity and opaqueness are all dropped.
     */
    public void     toFront()                                           {  /* nop */ }
    public void     toBack()                                            {  /* nop */ }
    public void     setAlwaysOnTop(boolean alwaysOnTop)                 {  /* nop */ }
    public void     updateFocusableWindowState()                        {  /* nop */ }
    /**
     * Returning false tells the caller that the focus request was not granted.
     */
    public boolean  requestWindowFocus()                                {  return false; }
    public void     setModalBlocked(Dialog dialog, boolean blocked)     {  /* nop */ }
    public void     updateMinimumSize()                                 {  /* nop */ }
    public void     updateIconImages()                                  {  /* nop */ }
    public void     setOpacity(float opacity)                           {  /* nop */ }
    public void     setOpaque(boolean isOpaque)                         {  /* nop */ }

    /**
     * Both updateWindow forms ignore any back buffer, so nothing is drawn from it.
     */
    public void     updateWindow(BufferedImage backBuffer)              {  /* nop */ }
    public void     updateWindow()                                      {  /* nop */ }

    /**
     * Security-warning repositioning and both always-on-top refresh calls also return at once.
     */
    public void     repositionSecurityWarning()                         {  /* nop */ }
    public void     updateAlwaysOnTopState()                            {  /* nop */ }
    public void     updateAlwaysOnTop()                                 {  /* nop */ }
}
