/*
 * Reads the log settings file named by a path, parses it with SAX into LogConfigXmlImpl objects
 * and validates them. loadLogConfig checks the path through hasValidPath, then calls fromXmlFile,
 * then passes the list to a new LogConfigXmlValidator. An empty path loads nothing; a bad path or
 * invalid settings throw InvalidLogPropertyFileException, while a file that fails to parse is only
 * logged and gives an empty list.
 */
package valvirel.core.logging;

import sylara.misc.VMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

final class LogConfigXmlLoader {
	
	private LogConfigXmlLoader() {
	}
	
	private static final String ERROR_MESSAGE_PREFIX = "Value of flag com.obnonex.log.properties is invalid.";
	
	static List<LogConfigXmlImpl> loadLogConfig(String logPropertiesPath) throws InvalidLogPropertyFileException {
		// A null or empty path means no settings file was given, so no configs are loaded.
		if (!hasValidPath(logPropertiesPath)) {		
			return Collections.emptyList();
		}
		List list = fromXmlFile(logPropertiesPath);
		// Throws if any config has errors; an empty list from a failed parse has nothing to check
		// and passes.
		new LogConfigXmlValidator().validate(list);
		return list;
	}

	private static List<LogConfigXmlImpl> fromXmlFile(String logPropertiesPath) {
		try {
			// Each logProps element directly under the root becomes one LogConfigXmlImpl, whose
			// fields are filled from child elements with the same names.
			LoggingPropertiesParser handler = new LoggingPropertiesParser("logProps", LogConfigXmlImpl.class);
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			try {
				// Turning off external entities keeps the parser from loading content the document
				// points to; a parser that rejects these features still parses with its defaults.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support turning off external entities
			}
			xmlReader.setContentHandler(handler);
			xmlReader.parse(new InputSource(new FileInputStream(logPropertiesPath)));
			return handler.getParsedLogConfigs();
		} catch (Throwable t) {
			String errorMessage = "Error occurred while parsing log properties";
			if (t instanceof SAXException || t instanceof IOException) {
				if (t.getMessage() != null) {
					errorMessage += ": " + t.getMessage();
				}
				System.err.println(errorMessage);
			}
			VMLog.error(errorMessage);
			VMLog.error(t);
			return Collections.emptyList();
		}
	}
	
	static boolean hasValidPath(String logPropertiesPath) throws InvalidLogPropertyFileException {
				
		if (logPropertiesPath == null || logPropertiesPath.length() == 0) {
			return false;
		}
		
		File logProperties = new File(logPropertiesPath);
		if (!logProperties.exists()) {
			throw new InvalidLogPropertyFileException(ERROR_MESSAGE_PREFIX + " File " + logProperties + " does not exist.");
		}
		
		if (!logProperties.isFile()) {
			throw new InvalidLogPropertyFileException(ERROR_MESSAGE_PREFIX + " File " + logProperties + " is not a file.");
		}
		
		if (!logProperties.canRead()) {
			throw new InvalidLogPropertyFileException(ERROR_MESSAGE_PREFIX + " File " + logProperties + " cannot be read.");
		}
		
		return true;
	}
	
	
}
