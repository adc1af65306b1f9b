package valvirel.core.logging;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import valvirel.core.env.KeepClassMember;

public class LoggingPropertiesParser extends DefaultHandler {
	
	private LinkedList<String> xmlElementStack = new LinkedList<>();
	private ArrayList<LogConfigXmlImpl> logConfigs = new ArrayList<>();
	private LogConfigXmlImpl currentLogConfig;
	private Field currentField;
	/** text of the open element so far; SAX may hand it over in several pieces */
	private String currentText = "";

	/** the parent xml element */
	private final String loggingPropertiesLabel;
	private final List<Field> lookupFields;
	
	/**
	 * Element names are matched against the declared field names of logConfigClass, so renaming a
	 * field changes the XML element it reads.
	 */
	LoggingPropertiesParser(final String loggingPropertiesLabel, final Class<?> logConfigClass) {
		if (loggingPropertiesLabel == null) {
			throw new NullPointerException("Invalid logging properties XML element label");
		}
		this.loggingPropertiesLabel = loggingPropertiesLabel;
		lookupFields = Arrays.asList(logConfigClass.getDeclaredFields());
	}
	
	@Override
	@KeepClassMember
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		if (qName == null) {
			return;
		}
		
		xmlElementStack.addFirst(qName);
		currentText = "";
		
		// Depth 1 is the document root. A labelled element at depth 2 starts a new config, and
		// elements at depth 3 select the field to fill.
		if (loggingPropertiesLabel.equals(qName) && xmlElementStack.size() == 2) {
			currentLogConfig = new LogConfigXmlImpl();
		} else if (xmlElementStack.size() == 3) {
			for (Iterator<Field> i = lookupFields.iterator(); i.hasNext();) {
				Field field = i.next();
				if (field.getName().equals(qName)) {
					currentField = field;
					return;
				}
			}
		}
	}

	@Override
	@KeepClassMember
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		xmlElementStack.removeFirst();
		// Any closing element ends the pending field, so later text isn't written into it.
		currentField = null;
		
		// A closing labelled element at depth 2 adds currentLogConfig and ends it.
		if (loggingPropertiesLabel.equals(qName) && xmlElementStack.size() == 1) {
			logConfigs.add(currentLogConfig);
			currentLogConfig = null;
		} 
	}

	@Override
	@KeepClassMember
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		final String data = (currentText += new String(ch, start, length)).trim();
		// Text is ignored outside a config, when it is only whitespace, or when no matching field
		// is selected.
		if (currentLogConfig == null || data.length() == 0 || currentField == null) {
			return;
		}
		Class fieldType = currentField.getType();
		Object value = null;
		if (fieldType.isEnum()) {
			Object[] enumConstants = fieldType.getEnumConstants();
			/*
			 * The text is upper-cased before it is matched against the
			 * constant names, so values such as SecurityLog and securitylog
			 * both map to SECURITYLOG.
			 */
			for (int i = 0; i < enumConstants.length; i++) {
				// An unmatched enum name leaves value null, so the field is set to null.
				if (((Enum) enumConstants[i]).name().equals(data.toUpperCase())) {
					value = enumConstants[i];
					break;
				}
			}
		} else if (fieldType == Integer.class) {
			// A non-numeric value throws NumberFormatException out of the parse, and the loader
			// then returns no configs.
			value = Integer.parseInt(data);
		} else if (fieldType == String.class) {
			value = data;
		} else {
			throw new IllegalStateException("parser does not support data type " + fieldType);
		}

		currentField.setAccessible(true);
		try {
			currentField.set(currentLogConfig, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@KeepClassMember
	public List<LogConfigXmlImpl> getParsedLogConfigs() {
		return logConfigs;
	}
}
