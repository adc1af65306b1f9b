/*
 * Opens a host FileOutputStream for a FileBackend's file, or wraps an existing descriptor, and
 * passes writes and close straight to it. The file-based constructor first asks the file system
 * rule storage whether the absolute path may be written. It reports a refusal, or any other
 * failure while opening, as a FileNotFoundException. The type field starts as the write flag,
 * gains the append bit when requested, and is handed to any FileChannelBackend built from this
 * stream.
 */
package valvirel.host.io;

import renlera.api.core.ArmrRuleType;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.nio.channels.FileChannelBackend;

/******************************************************************************
 * This file replaces conventional FileOutputStream.
 *
 *
 *
 ******************************************************************************/

@Inaccessible
public final class FileOutputStreamBackend {

  //------------------------------------------------------------------------------------------
  // Specific fileopen modes flags.
  //------------------------------------------------------------------------------------------
  
  private static final int MODE_W             = 0x0002;
  /**
   * OR'd into type by the file constructor, so an appending stream carries 0x10002 (0x0002 |
   * 0x10000).
   */
  private static final int MODE_APPEND        = 0x10000;
  
  
  //------------------------------------------------------------------------------------------
  // Fields.
  //------------------------------------------------------------------------------------------
  
  private int type = MODE_W;
  /**
   * Set once by a constructor; every other method dereferences it without a null check.
   */
  private FileOutputStream hostFOS;


  //------------------------------------------------------------------------------------------
  // Constructor
  //------------------------------------------------------------------------------------------

  // File is a must.
  public FileOutputStreamBackend(FileBackend f, boolean append) throws FileNotFoundException {
        // Only the flag changes here; the host stream gets the same append boolean below.
        if (append) type |= MODE_APPEND;
    
        File file = f.getHostFile();
        
        try {
            final String path = file.getAbsolutePath();

            // Writing is refused when the file system rules deny it.
            final FileSystemRuleStorage ars =
                    (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            // When no filesystem rule storage is registered, the write check is skipped and the
            // file is opened normally.
            if (ars != null && !ars.canWriteTo(path)) {
                // A denied write is reported as a missing file, e.g. "data/out.txt (No such file
                // or directory)", so callers see the same exception as for a real open failure.
                throw new FileNotFoundException(file.getPath() + " (No such file or directory)");
            }

            hostFOS = new FileOutputStream(file, append);

        } catch (final Throwable ex) {
            // Any other throwable, such as a SecurityException from the host stream, becomes a
            // FileNotFoundException carrying its message, or the file path when the message is
            // null or empty.
            if (!(ex instanceof FileNotFoundException)) {
                final String msg = ex.getMessage();
                throw new FileNotFoundException((msg == null || msg.isEmpty()) ? file.getPath() : msg);
            }

            // Closes a stream that was already opened before the original FileNotFoundException is
            // passed on.
            try {
                if (hostFOS != null) {
                    hostFOS.close();
                }
            } catch (final IOException ignored) {
            }

            ThrowableUtils.rethrowAsUncheckedException(ex);
        }


  }

  /**
   * Wraps an existing descriptor without any rule check, and type keeps its default write flag.
   */
  public FileOutputStreamBackend(FileDescriptorBackend fd) throws FileNotFoundException {
    hostFOS = new FileOutputStream(fd.getHostFD());
  }


  //------------------------------------------------------------------------------------------
  // Methods.
  //------------------------------------------------------------------------------------------

  public FileDescriptorBackend getFDBackend() {
    // May be null when the host descriptor cannot be obtained (see getFD).
    FileDescriptor fd = getFD();
    return new FileDescriptorBackend(fd);
  }

  public void write(int b) throws IOException {
    hostFOS.write(b);
  }
  
  public void write(byte[] b, int off, int len) throws IOException {
    hostFOS.write(b, off, len);
  }

  public void close() throws IOException {
      hostFOS.close();

  }

  /**
   * An IOException is logged through a false VMLog assertion, and null is returned instead of
   * throwing.
   */
  private FileDescriptor getFD() {
    try {
      return hostFOS.getFD();
    } catch (IOException e) {
      VMLog.__assert(false, e);
    }
    return null;
  }

  public FileChannelBackend openOutputChannel() {
      FileChannelBackend result =
          new FileChannelBackend(2, type);
      // The channel is backed by the host stream's own channel, so the stream and the channel
      // share one file position.
      result.setHostChannel(hostFOS.getChannel());
      result.setFd(getFD());
      
      return result;
  }

}
