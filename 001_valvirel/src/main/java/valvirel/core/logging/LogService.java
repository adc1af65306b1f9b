/*
 * Formats security events and sends them to their log destinations, putting before each one a
 * syslog header built from the current time, host name and process id. sendEventToAllServices also
 * forwards the event text to the management console when the controller flag was set.
 * sendEventToLocalServices writes only to the file system logger.
 */
package valvirel.core.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

import valvirel.core.config.Flag;
import valvirel.core.recompiler.OSInfo;

public final class LogService {
	
	private static int SYSLOG_FORMAT_VERSION = 1;
	
	private static final int DEFAULT_BUFFER_SIZE = 1000;
	
	/**
	 * Read once when the class loads, so later changes to the flag do not affect forwarding.
	 */
	private static final boolean controllerPresent = Flag.getBoolean("com.obnonex.ControllerPresent");
	
	/**
	 * Each call returns a new formatter, so callers on different threads never share one
	 * SimpleDateFormat.
	 */
	public static SimpleDateFormat getThreadSafeDateFormatter(String format) {
		return new SimpleDateFormat(format);
	}
	
	private static String getSyslogFormattedDate(final Date now) {
		final StringBuilder date = new StringBuilder(getThreadSafeDateFormatter("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(now));
		int startUTCOffset;
		// A zero offset becomes Z, and any other offset gets a colon after its hours: a time
		// ending +0000 ends in Z, and -0530 becomes -05:30. The last + or - is the offset sign,
		// because it comes after the date's own dashes.
		if ((startUTCOffset = date.lastIndexOf("+0000")) != -1 || (startUTCOffset = date.lastIndexOf("-0000")) != -1) {
			date.replace(startUTCOffset, startUTCOffset + 5, "Z");
		} else if ((startUTCOffset = date.lastIndexOf("+")) != -1 || (startUTCOffset = date.lastIndexOf("-")) != -1) {
			date.insert(startUTCOffset + 3, ":");
		}
		return date.toString();
	}
	
	private static String createSyslogPrefix(final int priority) {
		final StringBuilder header = new StringBuilder(DEFAULT_BUFFER_SIZE);
		final Date now = new Date();		
		// Produces text such as <14>1 timestamp host java 4321 - - , with a dash for an unknown
		// host name and for the empty message id and structured data.
		header.append("<" + priority + ">")	//priority
			.append(SYSLOG_FORMAT_VERSION)		//version
			.append(' ')
			.append(getSyslogFormattedDate(now)) 	// timestamp
			.append(' ')
			.append(OSInfo.isUnknownHostName() ?  '-' : OSInfo.getHostName()) //hostname
			.append(' ')
			.append("java") 						//appname
			.append(' ')
			.append(OSInfo.getProcessID())			//procid
			.append(' ')
			.append('-') 							//msgid
			.append(' ')
			.append('-')							//structured data
			.append(' ');
	
		return header.toString();
	}
	
	static void sendEventToAllServices(CefEvent event) {
		String message = event.write(DEFAULT_BUFFER_SIZE).toString();
		
		/**
		 * Send the event to the management console when a controller is present.
		 */
		if (controllerPresent) {
			ManagementConsoleLogger.getInstance().triggerSecurityEvent(message);		
		}
		
		/**
		 * Send the event to the file system logger
		 */
		FileSystemLogger.log(createSyslogPrefix(event.getSyslogPriority()), message);
	}
	
	public static void sendEventToLocalServices(CefEvent event) {
		String message = event.write(DEFAULT_BUFFER_SIZE).toString();

		/**
		 * Send the event to the file system logger
		 */
		FileSystemLogger.log(createSyslogPrefix(event.getSyslogPriority()), message);

	}
	
}
