/*
 * Base TextComponentPeer that TextAreaPeerHandle and TextFieldPeerHandle extend. It sits on
 * ComponentPeerHandle, answers every text query with null or zero, and ignores every setter, so
 * nothing set here can be read back.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.im.InputMethodRequests;
import java.awt.peer.TextComponentPeer;

@Inaccessible
public class TextComponentPeerHandle extends ComponentPeerHandle implements TextComponentPeer
{
    TextComponentPeerHandle(TextComponent target)                       { super(target); VMLog.__assert(false, "not implemented yet"); }

    public void      setEditable(boolean editable)                      {  /* nop */ }
    /**
     * getText returns null rather than an empty string, so any caller that uses the result must
     * check it first.
     */
    public String    getText()                                          {  return null; }
    public void      setText(String l)                                  {  /* nop */ }
    /**
     * Selection, caret and point-to-index queries all report offset 0, whatever select or
     * setCaretPosition received.
     */
    public int       getSelectionStart()                                {  return 0; }
    public int       getSelectionEnd()                                  {  return 0; }
    public void      select(int selStart, int selEnd)                   {  /* nop */ }
    public void      setCaretPosition(int pos)                          {  /* nop */ }
    public int       getCaretPosition()                                 {  return 0; }
    public int       getIndexAtPoint(int x, int y)                      {  return 0; }
    public Rectangle getCharacterBounds(int pos)                        {  return null; }
    /**
     * filterEvents returns 0 whatever mask is passed, and getInputMethodRequests gives null, so no
     * input-method request handler is offered.
     */
    public long      filterEvents(long filter)                          {  return 0; }

    public InputMethodRequests
                     getInputMethodRequests()                           {  return null; }
}
