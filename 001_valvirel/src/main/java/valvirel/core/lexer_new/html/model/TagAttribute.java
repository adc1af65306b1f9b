/*
 * Holds one tracked attribute name with a changeable value, and keeps the value given at
 * construction as a default that reset restores, so one instance can be reused from tag to tag.
 */
package valvirel.core.lexer_new.html.model;

import valvirel.core.lexer_new.html.token.HtmlAttributeToken;

/**
 * Container class to hold attributes and their values.
 */
public class TagAttribute {
	
	boolean hasValueBeenParsed = false;
	private final HtmlAttributeToken attributeName;
	private String attributeValue;
	private final String attributeDefaultValue;
	
	public TagAttribute(HtmlAttributeToken attributeName, String attributeValue) {
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		// The constructor value is also the fixed default; for a method attribute built with
		// "GET", reset returns the value to "GET" and clears hasValueBeenParsed.
		this.attributeDefaultValue = attributeValue;
	}
	
	public HtmlAttributeToken getAttributeName() {
		return attributeName;
	}
	
	public String getAttributeValue() {
		return attributeValue;
	}
	
	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}
	
	public void reset() {
		this.attributeValue = attributeDefaultValue;
		this.hasValueBeenParsed = false;
	}

	@Override
	public String toString() {
		return "TagAttribute [hasValueBeenParsed=" + hasValueBeenParsed
				+ ",attributeName=" + attributeName + ",attributeValue=" + attributeValue
				+ ",attributeDefaultValue=" + attributeDefaultValue
				+ "]";
	}

}
