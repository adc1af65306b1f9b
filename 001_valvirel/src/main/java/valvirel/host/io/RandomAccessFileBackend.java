/*
 * Opens a host RandomAccessFile for a FileBackend's file and passes seek, length, read, write and
 * close straight to it. Before opening, the constructor resolves the path against the user
 * directory and checks write and then read permission in the file system rule storage, as selected
 * by the type bits. The mode bits are turned into the host's mode string, and any failure is
 * reported as a FileNotFoundException. openRandomChannel builds a FileChannelBackend over the same
 * host file, passing its descriptor, type, mode and resolved path.
 */
package valvirel.host.io;

import renlera.api.core.ArmrRuleType;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.utils.FileUtils;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.nio.channels.FileChannelBackend;

/******************************************************************************
 * This file replaces original RandomAccessFile.
 *
 *
 *
 ******************************************************************************/

@Inaccessible
public final class RandomAccessFileBackend  {

  //------------------------------------------------------------------------------------------
  // Specific fileopen modes flags.
  //------------------------------------------------------------------------------------------

  public static final int MODE_R              = 0x0001;
  /**
   * Read, write, sync and data-sync bits share values with the letter weights summed by
   * parseMode(String).
   */
  public static final int MODE_W              = 0x0002;
  public static final int MODE_S              = 0x0004;
  public static final int MODE_D              = 0x0008;
  public static final int MODE_APPEND         = 0x10000;


  //------------------------------------------------------------------------------------------
  // Fields.
  //------------------------------------------------------------------------------------------

  private RandomAccessFile hostRAF;
  /**
   * Chooses which rule checks the constructor runs; it is independent of the mode used to open the
   * host file.
   */
  private final int type;
  /**
   * Non-final because openRandomChannel can OR in MODE_APPEND, which then stays set for every
   * later channel.
   */
  private int mode;
  /**
   * Absolute path checked against the rules and passed on to channels; the host file itself is
   * opened from the File object.
   */
  private String hostPath; 

  //------------------------------------------------------------------------------------------
  // Constructor
  //------------------------------------------------------------------------------------------

  // File is a must.
  public RandomAccessFileBackend(FileBackend f, int type, int mode) throws FileNotFoundException {
    this.type = type;
    this.mode = mode;
    final File file = f.getHostFile();

    final String name = file.getPath();
    try {
        // Relative names are resolved against Environment.USER_DIR so the rule storage always sees
        // an absolute path.
        hostPath = FileUtils.resolveAbsolutePath(name, Environment.USER_DIR);
                                    
        // With both read and write bits set, both checks run, the write check first.
        if ((type & MODE_W) != 0) {
            final FileSystemRuleStorage ars =
                    (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            // A null rule storage means no restrictions; a refusal is reported as a missing file.
            if (ars != null && !ars.canWriteTo(hostPath)) {
                throw new FileNotFoundException(name + " (No such file or directory)");
            }
        }

        if ((type & MODE_R) != 0) {
            final FileSystemRuleStorage ars =
                    (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            if (ars != null && !ars.canReadTo(hostPath)) {
                throw new FileNotFoundException(name + " (No such file or directory)");
            }
        }

        
        // parseMode(int) throws IllegalArgumentException when mode has none of the r/w/s/d bits.
        // The host RandomAccessFile also accepts only "r", "rw", "rws" and "rwd", so a mode such
        // as 0x0002 ("w") fails there. Both failures reach the catch below.
        hostRAF = new RandomAccessFile(file, parseMode(mode));

    } catch (final Throwable ex) {
        // Non-FileNotFoundException failures, including those mode errors, are rethrown as
        // FileNotFoundException with their message, or with the file name when the message is null
        // or empty.
        if (!(ex instanceof FileNotFoundException)) {
            final String msg = ex.getMessage();
            throw new FileNotFoundException((msg == null || msg.isEmpty()) ? name : msg);
        }

        // Closes a host file that was already opened before the original FileNotFoundException is
        // passed on.
        try {
            if (hostRAF != null) {
                hostRAF.close();
            }
        } catch (final IOException ignored) {
        }

        ThrowableUtils.rethrowAsUncheckedException(ex);
    }

  }


  //------------------------------------------------------------------------------------------
  // Methods.
  //------------------------------------------------------------------------------------------

  public FileDescriptorBackend getFDBackend() {
    // fd is null when getFD could not obtain the host descriptor.
    FileDescriptor fd = getFD();

    return new FileDescriptorBackend(fd);
  }

  public void close() throws IOException {
      hostRAF.close();
  }

  public void seek(long i) throws IOException {
      hostRAF.seek(i);
  }

  public void setLength(long i) throws IOException {
      hostRAF.setLength(i);
  }

  public long getFilePointer() throws IOException {
	return hostRAF.getFilePointer();
  }

  public long length() throws IOException {
	return hostRAF.length();
  }

  public void write(int b) throws IOException {
    hostRAF.write(b);
  }
  
  public void write(byte[] b, int off, int len) throws IOException {
    hostRAF.write(b, off, len);
  }

  public int read() throws IOException { 
    return hostRAF.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
      return hostRAF.read(b, off, len);
  }


  /**
   * An IOException is logged through a false VMLog assertion, and null is returned.
   */
  private FileDescriptor getFD() {
    try {
      return hostRAF.getFD();
    } catch (IOException e) {
      VMLog.__assert(false, e);
    }
    return null;
  }

  public FileChannelBackend openRandomChannel() {
      // Neither append nor sync, so mode is left unchanged.
      return openRandomChannel(false, false);
  }

  public FileChannelBackend openRandomChannel(final boolean append,
                                              final boolean __sync) {
      if (append) {
          // Mutates the field, not a copy, so the append bit persists after this call.
          mode |= MODE_APPEND;
      }
      return new FileChannelBackend(getFD(), hostRAF, type, mode, hostPath, __sync);
  }
  
  //------------------------------------------------------------------------------------------
  // Static helpers.
  //------------------------------------------------------------------------------------------

  /**
   * Parse the <code>mode</code> argument from a String to
   * an integer.
   */
  public static int parseMode(String mode) {
  // Sums a weight per letter: "rw" gives 1 + 2 = 3 and "rws" gives 7. An empty string returns 0,
  // and a repeated letter is added again.
  int result = 0;
  for (int i = 0; i < mode.length(); i++) {
    if (mode.charAt(i) == 'r') {
    result++;
    } else if (mode.charAt(i) == 'w') {
    result += 2;
    } else if (mode.charAt(i) == 's') {
    result += 4;
    } else if (mode.charAt(i) == 'd') {
    result += 8;
    } else {
    // Any other character, including upper-case letters, rejects the whole string.
    throw new IllegalArgumentException("Illegal mode \"" + mode +
                       "\" must be one of " +
                       "\"r\", \"w\", \"s\", or \"d\"");
    }
  }
  return result;
  }

  /**
   * Convert the <code>mode</code> argument from an int to
   * a String.
   */
  private static String parseMode(int mode) {
  // Letters are always emitted in r, w, s, d order, e.g. 0x0007 becomes "rws". Bits outside the
  // four flags, such as MODE_APPEND, add nothing.
  StringBuffer result = new StringBuffer();
  if ((mode & MODE_R) > 0) {
          result.append('r');
  }
      if ((mode & MODE_W) > 0) {
          result.append('w');
      }
      if ((mode & MODE_S) > 0) {
          result.append('s');
      }
      if ((mode & MODE_D) > 0) {
          result.append('d');
      }
      
      final String res = result.toString();
      // Reached when mode carries only unrelated bits, e.g. 0x10000 alone.
      if (res.isEmpty())  {
          throw new IllegalArgumentException("Illegal mode \"" + mode +
                                             "\" must be one of " +
                                             "\"r\", \"w\", \"s\", or \"d\"");
      }
  return res;
  }
  
}
