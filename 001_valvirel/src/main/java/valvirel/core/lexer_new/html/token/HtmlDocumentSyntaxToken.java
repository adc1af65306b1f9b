package valvirel.core.lexer_new.html.token;

import sylara.unsafe.Inaccessible;

/**
 * Represents the different types of tags in a HTML document.
 */
@Inaccessible
public enum HtmlDocumentSyntaxToken {
	/**
	 * Reordering these constants changes their ordinal values and compareTo order.
	 */
	START_TAG,
	END_TAG,
	CONTENT,
	DOCTYPE,
	COMMENT,
	BOGUS_COMMENT,
	INCOMPLETE;
	
}
