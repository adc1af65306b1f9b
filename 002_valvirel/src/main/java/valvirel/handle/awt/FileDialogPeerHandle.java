/*
 * Adds the FileDialogPeer callbacks to DialogPeerHandle for a FileDialog target. Construction runs
 * the dialog and window setup first and then logs through VMLog.__assert, and the file, directory
 * and filter setters discard their arguments.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.FileDialog;
import java.awt.peer.FileDialogPeer;
import java.io.FilenameFilter;

@Inaccessible
public final class FileDialogPeerHandle extends DialogPeerHandle implements FileDialogPeer {

    FileDialogPeerHandle(FileDialog target) {
        super(target);
        
        VMLog.__assert(false, "not implemented yet");
        
    }

    public void setFile(String file) {
        
    }

    public void setDirectory(String dir) {
        
    }

    public void setFilenameFilter(FilenameFilter filter) {
        
    }
}
