/*
 * Checks parsed logging configs and collects every problem as a message, so that one exception can
 * report all of them together. validate runs the same checks on each config in turn, and each
 * check appends to the shared errorMessages list through the add helpers. processValidationIssues
 * throws only after the whole list is checked. validateLogMode also writes LOCAL into a config
 * whose mode is null, so validation changes the configs it checks.
 */
package valvirel.core.logging;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import valvirel.core.env.Environment;

class LogConfigXmlValidator {
	
	/**
	 * Messages collect across every validate call on this instance, so each run needs a new
	 * validator, as the loader creates.
	 */
	private final ArrayList<String> errorMessages = new ArrayList<>();
	
	void validate(final List<LogConfigXmlImpl> list) throws InvalidLogPropertyFileException {
		final Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			final LogConfig logConfig = (LogConfig) iterator.next();
			validateLogFileType(logConfig);
			validateMaxFileSize(logConfig);
			// validateFileName runs before validateLogMode, so a config with no mode is checked
			// here as not REMOTE and must have a file name.
			validateFileName(logConfig);
			validateMaxBackupIndex(logConfig);
			validateRotateDaily(logConfig);
			validateLogMode(logConfig);
		}
		
		processValidationIssues();
	}

	private void processValidationIssues() throws InvalidLogPropertyFileException {
		if (!errorMessages.isEmpty()) {
			// All messages go into one exception in list form, such as [a, b].
			throw new InvalidLogPropertyFileException(errorMessages.toString());
		}
	}

	private void validateFileName(final LogConfig logConfig) {
		final String fileName = logConfig.getFileName();
		
		// Remote configs must not name a file; every other mode needs a file that is writable or
		// can be created.
		if (logConfig.getLogMode() == LogMode.REMOTE) {
			if (fileName != null) {
				addInvalidElementBasedOnValue("fileName", LogMode.class.getSimpleName(), LogMode.REMOTE.toString());
			}
			return;
		}
		
		if (fileName == null) {
			addInvalidValue(fileName, "fileName");
			return;
		}
		final File file = new File(fileName);
		if (file.isDirectory()) {
			addInvalidValue(fileName, "fileName");
			return;
		}
		if (file.exists()) {
			if (file.canWrite()) {
				return;
			}
			addInvalidValue(fileName, "fileName");
			return;
		}
		// For a missing file, the nearest existing ancestor must be writable: for logs/app/x.log
		// where only logs exists, logs is checked. A bare name such as x.log has no parent, so the
		// user directory is checked instead.
		File firstExistingParentDir;
		for (firstExistingParentDir = file.getParentFile(); firstExistingParentDir != null && !firstExistingParentDir.exists(); firstExistingParentDir = firstExistingParentDir.getParentFile()) {
		}
		if (firstExistingParentDir == null) {
			firstExistingParentDir = Environment.USER_DIR_FILE;
		}
		if (!firstExistingParentDir.canWrite()) {
			addInvalidValue(fileName, "fileName");
		}
	}

	private void validateLogFileType(final LogConfig logConfig) {
		if (logConfig.getLogFile() == null) {
			errorMessages.add("logFile must be specified for logging config");
		}
	}

	private void validateMaxFileSize(final LogConfig logConfig) {
		final String maxFileSize = logConfig.getMaxFileSize();
		if (maxFileSize == null) {
			return;
		}
		
		// Units match in any case, and only the text before the unit is parsed: 10mb becomes 10MB,
		// then 10, which parses; 10 MB leaves 10 with a trailing space, which Long.valueOf
		// rejects.
		String sizeString = maxFileSize.trim().toUpperCase();
		
		int unitIndex;
		if ((unitIndex = sizeString.indexOf("KB")) != -1) {
			sizeString = sizeString.substring(0, unitIndex);
		} else if ((unitIndex = sizeString.indexOf("MB")) != -1) {
			sizeString = sizeString.substring(0, unitIndex);
		} else if ((unitIndex = sizeString.indexOf("GB")) != -1) {
			sizeString = sizeString.substring(0, unitIndex);
		}
		
		if (sizeString != null) {
			try {
				// The parsed number is not kept; only whether the text parses as a long matters.
				Long.valueOf(sizeString).longValue();
			} catch (NumberFormatException nfe) {
				addInvalidValue(maxFileSize, "maxFileSize");
			}
		}
	}
	
	private void validateMaxBackupIndex(final LogConfig logConfig) {
		final String maxBackupIndex = logConfig.getMaxBackupIndex();
		if (maxBackupIndex == null) {
			return;
		}
		
		boolean valid = false;
		try {
			// Only whole numbers above zero pass: 3 is accepted, 0 and -1 fail the comparison, and
			// three fails to parse.
			valid = Integer.valueOf(maxBackupIndex).intValue() > 0;
		} catch (NumberFormatException nfe) { 
			valid = false;
		}
		
		if (!valid) {
			addInvalidValue(maxBackupIndex, "maxBackupIndex");
		}
	}
	
	private void validateRotateDaily(final LogConfig logConfig) {
		final String rotateDaily = logConfig.getRotateDaily();
		if (rotateDaily == null) {
			return;
		}
		// true and false are accepted in any letter case, such as TRUE.
		if (!"true".equalsIgnoreCase(rotateDaily) && !"false".equalsIgnoreCase(rotateDaily)) {
			addInvalidValue(rotateDaily, "rotateDaily");
		}
	}
	
	private void validateLogMode(final LogConfig logConfig) {
		LogMode logMode = logConfig.getLogMode();
		if (logMode == null) {
			// A missing mode defaults to LOCAL, and the config keeps that value after validation.
			logConfig.setLogMode(LogMode.LOCAL);
			logMode = logConfig.getLogMode();
		}
		// Any mode other than LOCAL needs a remote host, which must then parse and resolve; LOCAL
		// must have none.
		if (logMode != LogMode.LOCAL) {
			if (logConfig.getRemoteHost() == null) {
				addMissingRequiredElement(LogMode.class.getSimpleName(), logMode.toString(), "remoteHost");
				return;
			}
			validateRemoteHost(logConfig);
		}
		if (logMode == LogMode.LOCAL) {
			if (logConfig.getRemoteHost() != null) {
				addInvalidElementBasedOnValue("remoteHost", LogMode.class.getSimpleName(), LogMode.LOCAL.toString());
				return;
			}
		}
	}
	
	private void validateRemoteHost(final LogConfig logConfig) {
		final String remoteHost = logConfig.getRemoteHost();
		if (!remoteHost.contains(":")) {
			addInvalidValue(remoteHost, "remoteHost", "hostname and port must be separated by a colon (:)");
			return;
		}
		
		// tcp:loghost:514 splits into prefix tcp, host loghost and port 514, and loghost:514 has
		// no prefix. Any other count of parts leaves the port empty, so parseInt fails. This
		// includes loghost:, because split drops the trailing empty part.
		String prefix = null, hostname = "", portnumber = "";
		final String[] parts = remoteHost.split(":");
		int i = 0;
		switch (parts.length) {		// Allow fall-through
			case 3:
				prefix = parts[i++];
			case 2:
				hostname = parts[i++];
				portnumber = parts[i];
		}

		int port;
		try {
			port = Integer.parseInt(portnumber);
		} catch (NumberFormatException nfe) {
			addInvalidValue(remoteHost, "remoteHost", portnumber + ": port number is not an integer");
			return;
		}
		if (port < 1 || port > 65535) {
			addInvalidValue(remoteHost, "remoteHost", "port number must be in the range 1-65535");
			return;
		}
		
		//Check if host name to resolve
		InetSocketAddress inetSocketAddress = null;
		try {
			// Building the address attempts name resolution; an unresolved host gives a null
			// address, so getAddress().getHostAddress() throws and the host is reported invalid.
			inetSocketAddress = new InetSocketAddress(hostname, port);
			inetSocketAddress.getAddress().getHostAddress();
		} catch (final Exception e) {
			addInvalidValue(remoteHost, "remoteHost");
		}
		
		// Reached even after a failed resolution, so one remote host can add both a resolution
		// message and a prefix message.
		if (prefix == null) {
			return;
		}
		
		/* only TCP is supported */
		if (!prefix.equalsIgnoreCase("tcp"))
		{
			addInvalidValue(remoteHost, "remoteHost", "prefix must match `tcp`");
		}
	}
	
	private void addInvalidValue(final String value, final String elementName, final String message) {
		errorMessages.add(String.format("%s is not a valid value for %s. Reason: %s", value, elementName, message));
	}
	
	private void addInvalidValue(final String value, final String elementName) {
		errorMessages.add(String.format("%s is not a valid value for %s", value, elementName));
	}
	
	/**
	 * @param ownerElementName the name of the parent element
	 * @param ownerElementValue the value that triggers the requirement for the missing element
	 * @param missingElementName the name of the missing required element
	 */
	private void addMissingRequiredElement(final String ownerElementName, final String ownerElementValue, final String missingElementName) {
		errorMessages.add(String.format("%s should be defined when %s is set to %s", missingElementName, ownerElementName, ownerElementValue));
	}
	
	/**
	 * @param invalidElementName the name of the element that is invalid based on the parents value
	 * @param ownerElementName the name of the parent element
	 * @param ownerElementValue the value that causes the child to be invalid
	 */
	private void addInvalidElementBasedOnValue(final String invalidElementName, final String ownerElementName, final String ownerElementValue) {
		errorMessages.add(String.format("%s should not be defined when %s is set to %s", invalidElementName, ownerElementName, ownerElementValue));
	}

}
