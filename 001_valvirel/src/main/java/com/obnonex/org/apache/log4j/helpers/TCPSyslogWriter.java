package com.obnonex.org.apache.log4j.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;

/**
 * Sends syslog messages over TCP, the counterpart of {@link SyslogWriter} (UDP). The host is
 * written "tcp:host:port" (the "tcp:" prefix and the port are optional, the port defaults to
 * 514). The connection is opened on the first write and opened again after a failed write.
 */
public class TCPSyslogWriter extends Writer {

  static final int SYSLOG_PORT = 514;

  private final String host;
  private final int port;
  private Socket socket;
  private OutputStream out;

  public TCPSyslogWriter(String syslogHost) {
    String hostPort = syslogHost.startsWith("tcp:") ? syslogHost.substring(4) : syslogHost;
    int colon = hostPort.lastIndexOf(':');
    int p = SYSLOG_PORT;
    if (colon >= 0) {
      try {
        p = Integer.parseInt(hostPort.substring(colon + 1));
        hostPort = hostPort.substring(0, colon);
      } catch (NumberFormatException e) {
        LogLog.error("Could not find port in " + syslogHost + ", using " + SYSLOG_PORT + ".", e);
      }
    }
    this.host = hostPort;
    this.port = p;
  }

  public void write(char[] buf, int off, int len) throws IOException {
    write(new String(buf, off, len));
  }

  public synchronized void write(String string) throws IOException {
    try {
      if (out == null) {
        socket = new Socket(host, port);
        out = socket.getOutputStream();
      }
      out.write(string.getBytes());
      out.flush();
    } catch (IOException e) {
      close();
      throw e;
    }
  }

  public void flush() {
  }

  public synchronized void close() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        LogLog.debug("Could not close the syslog socket", e);
      }
    }
    socket = null;
    out = null;
  }
}
