package valvirel.core.lexer_new.html.token;

import sylara.unsafe.Inaccessible;

/**
 * Represents the set of HTML tag attribute tokens which we track.
 * The value is the raw value of the token.
 */
@Inaccessible
public enum HtmlAttributeToken {
	SRC("src"),
	HREF("href"),
	ACTION("action"),
	METHOD("method");
	
	private String value;
	
	private HtmlAttributeToken(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Matches the constant name without regard to case. valueOf throws IllegalArgumentException
	 * for a name not listed here.
	 */
	public static HtmlAttributeToken getByName(String name) {
		return HtmlAttributeToken.valueOf(name.toUpperCase());
	}
}
