/*
 * Backs TextArea with a TextAreaPeer built on TextComponentPeerHandle; edits are discarded, and
 * size queries return null.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Dimension;
import java.awt.TextArea;
import java.awt.peer.TextAreaPeer;

@Inaccessible
public final class TextAreaPeerHandle extends TextComponentPeerHandle implements TextAreaPeer
{
    TextAreaPeerHandle(TextArea target)                                 { super(target); VMLog.__assert(false, "not implemented yet"); }

    /**
     * insert and replaceRange store nothing, and getText, inherited from TextComponentPeerHandle,
     * still returns null afterwards.
     */
    public void       insert(String text, int pos)                      { /* nop */ }
    public void       replaceRange(String text, int start, int end)     { /* nop */ }
    /**
     * Callers asking for a size from rows and columns get null and must handle it.
     */
    public Dimension  getPreferredSize(int rows, int columns)           { return null; }
    public Dimension  getMinimumSize(int rows, int columns)             { return null; }

    /**
     * The older insertText, replaceText, preferredSize and minimumSize names behave like their
     * newer counterparts above: nothing is kept, and sizes are null.
     */
    public void       insertText(String text, int pos)                  {  /* nop */ }
    public void       replaceText(String text, int start, int end)      {  /* nop */ }
    public Dimension  preferredSize(int r, int c)                       {  return null; }
    public Dimension  minimumSize(int r, int c)                         {  return null; }
}
