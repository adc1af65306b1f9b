package valvirel.core.lexer_new.html.token;

import sylara.unsafe.Inaccessible;

/**
 *  Represents the parts of a HTML start or end tag.
 *
 */
@Inaccessible
public enum HtmlTagAttributeSyntaxToken {
	/**
	 * Reordering these constants changes their ordinal values and compareTo order.
	 */
	TAG_NAME,
	ATTRIBUTE_NAME,
	ATTRIBUTE_EQUALS,
	UNQUOTED_ATTRIBUTE_VALUE,
	QUOTED_ATTRIBUTE_VALUE,
	END_OF_TAG,
	INCOMPLETE;
}
