/*
 * Counts the bytes that pass through a wrapped stream while the deserial backend reports that
 * object deserialization is active, and tells the backend once the controller's byte limit has
 * been reached. read and skip add to the running count. mark stores the count and reset restores
 * it, so bytes read again after a reset are counted only once.
 */
package valvirel.handle.jaf.deserial;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.jaf.deserial.DeserialBackend;

/**
 * {@link GuestDeserialFilterInputStream } regulates the number of bytes deserialized from the guest <code>ObjectInputStream</code>.
 */
@Inaccessible
public class GuestDeserialFilterInputStream extends FilterInputStream {

  private static final boolean   DEBUG_BUILD  = BuildInfo.isDebugBuild();
  private static final LogCategory LOG_CATEGORY = LogCategory.DESERIAL;

  private final DeserialBackend deserialBackend;
  /**
   * Bytes consumed while deserialization was active; every increase is checked against the limit
   * by checkMaxBytesRead.
   */
  long   totalBytesRead;
  /**
   * Count saved by the last mark made while deserialization was active; stays -1 until then.
   */
  long   mark;

  /**
   * Latches after the backend reports that it has handled the limit, so later reads past the limit
   * do not call the backend again.
   */
  boolean dosLogMessageLogged = false;

  public GuestDeserialFilterInputStream(InputStream in, DeserialBackend deserialBackend) {
    super(in);
    this.deserialBackend = deserialBackend;

    this.totalBytesRead = 0;
    this.mark = -1;
  }

  @Override
  public int read() throws IOException {
    int ret = super.read();
    // Bytes read while deserialization is inactive are passed through without being counted.
    if (deserialBackend.isObjectDeserializationActive()) {
      if (ret != -1) {
        totalBytesRead += 1;
        checkMaxBytesRead();
      } else if (DEBUG_BUILD) {
        VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
      }
    }
    return ret;
  }

  @Override
  public int read(byte b[], int off, int len) throws IOException {
    int ret = super.read(b, off, len);
    if (deserialBackend.isObjectDeserializationActive()) {
      if (ret != -1) {
        // Adds the number of bytes actually returned, not len: asking for 512 bytes and getting
        // 200 adds 200.
        totalBytesRead += ret;
        checkMaxBytesRead();
      } else if (DEBUG_BUILD) {
        VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
      }
    }
    return ret;
  }

  @Override
  public void close() throws IOException {
    if (DEBUG_BUILD) {
      VMLog.debug(LOG_CATEGORY, "Closed stream. Total Bytes Read: " + totalBytesRead);
    }
    super.close();
  }

  @Override
  public long skip(long n) throws IOException {
    // Calls the wrapped stream directly; skipped bytes count toward the limit the same way read
    // bytes do.
    long ret = in.skip(n);
    // same code is used in read
    if (deserialBackend.isObjectDeserializationActive()) {
      totalBytesRead += ret;
      checkMaxBytesRead();
    }
    return ret;
  }

  @Override
  public synchronized void mark(int readlimit) {
    in.mark(readlimit);
    if (deserialBackend.isObjectDeserializationActive()) {
      // The wrapped stream's mark is always set, but the count is saved only while deserialization
      // is active.
      mark = totalBytesRead;
    }
  }

  @Override
  public synchronized void reset() throws IOException {
    in.reset();

    if (deserialBackend.isObjectDeserializationActive()) {
      // For example, mark at 100, read 50 more (count 150), then reset brings the count back to
      // 100.
      totalBytesRead = mark;
    }
  }

  void checkMaxBytesRead() {
    if (!DeserialAccessController.hasMaximumBytesReadReached(totalBytesRead)) {
      return;
    }

    // Flag handling to stop multiple calls to logAndApplyActionForMaxBytesRead
    if (!dosLogMessageLogged) {
      // The flag is set only when the backend returns true; on false, the next read over the limit
      // calls the backend again.
      if (deserialBackend.logAndApplyActionForMaxBytesRead(totalBytesRead)) {
        dosLogMessageLogged = true;
      }
    }
  }
}
