/*
 * Backs TextField with a TextFieldPeer derived from TextComponentPeerHandle; echo-character
 * changes are dropped, and size queries return null.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Dimension;
import java.awt.TextField;
import java.awt.peer.TextFieldPeer;

@Inaccessible
public final class TextFieldPeerHandle extends TextComponentPeerHandle implements TextFieldPeer
{
    TextFieldPeerHandle(TextField target)                               { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * setEchoChar keeps nothing, so a changed echo character has no effect at this level.
     */
    public void      setEchoChar(char echoChar)                         {  /* nop */ }
    public Dimension getPreferredSize(int columns)                      {  return null; }
    public Dimension getMinimumSize(int columns)                        {  return null; }

    /**
     * setEchoCharacter, preferredSize and minimumSize are the older names and match the three
     * methods above.
     */
    public void      setEchoCharacter(char c)                           {  /* nop */ }
    public Dimension preferredSize(int columns)                         {  return null; }
    public Dimension minimumSize(int columns)                           {  return null; }
}
