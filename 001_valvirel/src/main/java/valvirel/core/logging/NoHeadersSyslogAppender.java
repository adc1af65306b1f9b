/*
 * Log appender that sends each event's message to a syslog host as raw text, placing before it the
 * header carried in the event's Syslog Header property instead of building one. TCP targets get
 * one line per event. For UDP, long messages are split so that each written line stays within 1024
 * bytes.
 */
package valvirel.core.logging;

import com.obnonex.org.apache.log4j.helpers.QuietWriter;
import com.obnonex.org.apache.log4j.helpers.SyslogWriter;
import com.obnonex.org.apache.log4j.helpers.TCPSyslogWriter;
import com.obnonex.org.apache.log4j.net.SyslogAppender;
import com.obnonex.org.apache.log4j.spi.LoggingEvent;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;

import java.io.IOException;
import java.io.Writer;

public class NoHeadersSyslogAppender extends SyslogAppender {

	private final QuietWriter qw;
	private final boolean isUDP;

	private static final int MAX_MESSAGE_SIZE = 1024;

	NoHeadersSyslogAppender(String syslogHost) {
		Writer innerWriter;
		// A "tcp:" prefix (any case, as the log settings accept it) selects the TCP writer; any
		// other host string is sent over UDP.
		if (syslogHost.regionMatches(true, 0, "tcp:", 0, 4)) {
			innerWriter = new TCPSyslogWriter(syslogHost.substring(4));
			isUDP = false;
		} else {
			innerWriter = new SyslogWriter(syslogHost);
			isUDP = true;
		}

		// errorHandler is the one inherited from the appender base, so write failures are reported
		// there instead of being thrown.
		qw = new QuietWriter(innerWriter, errorHandler);
		setSyslogHost(syslogHost);
	}

	public void close() {
		// Closing twice does nothing, and append drops events once the appender is closed.
		if (closed) {
			return;
		}
		this.closed = true;
		try {
			qw.close();
		} catch (IOException e) {
			VMLog.warn(LogCategory.LOGGING, "unable to close Syslog appender writer");
			VMLog.warn(LogCategory.LOGGING, e);
		}
	}

	public boolean requiresLayout() {
		return false;
	}

	public void append(LoggingEvent event) {
		if (closed) {
			return;
		}
		String syslogHeader = event.getProperty("Syslog Header");
		String msg = String.valueOf(event.getMessage());
		
		if (isUDP) {
			splitPacket(syslogHeader, msg);
		} else {
			qw.write(syslogHeader + msg + "\n");
		}
	}

	private void splitPacket(String syslogHeader, String msg) {
		// Sizes count bytes in the platform default charset, which getBytes uses.
		int headerSize = syslogHeader.getBytes().length;
		int msgSize = msg.getBytes().length;

		if (headerSize + msgSize <= MAX_MESSAGE_SIZE) {
			qw.write(syslogHeader + msg + "\n");
		} else {
			// Trace: a 100-byte header and a 2000-byte ASCII message give a limit of 920. The
			// first 920 bytes plus ... are written, 1024 bytes with the newline. The other 1080
			// bytes carry on with ... in front and are split again.
			int maxMsgSize = MAX_MESSAGE_SIZE - headerSize - 4; // room for "..." and the newline
			// maxMsgSize counts bytes, so the cut moves back until the piece's bytes fit
			int cut = Math.min(maxMsgSize, msg.length());
			while (msg.substring(0, cut).getBytes().length > maxMsgSize) {
				cut--;
			}
			String msgPart = msg.substring(0, cut);
			splitPacket(syslogHeader, msgPart + "...");

			String msgRest = msg.substring(cut);
			splitPacket(syslogHeader, "..." + msgRest);
		}
	}
}
