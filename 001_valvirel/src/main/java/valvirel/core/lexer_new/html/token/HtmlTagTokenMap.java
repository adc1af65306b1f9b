package valvirel.core.lexer_new.html.token;

import java.util.HashMap;

import valvirel.core.lexer_new.DataWrapper;

/**
 * Maps the lower-case tag names to their HtmlTagToken values.
 */
public class HtmlTagTokenMap {
	// map to hold the Tokens
	private static final HashMap<DataWrapper, HtmlTagToken> MAP = new HashMap<>();

	static {
		// Keys are built from the lower-cased constant names, with no surrounding array.
		for (HtmlTagToken value : HtmlTagToken.values()) {
			// create the tokens and put into the map
			DataWrapper dw = DataWrapper.newStringDataWrapper().wrap(value.toString().toLowerCase(), null, null);
			MAP.put(dw, value);
		}
	}

	/**
	 * Looks up an enum in the map.
	 * 
	 * @param dw the DataWrapper to interrogate for the token.
	 * @param start the start of the token in the array of chars contained in the DataWrapper
	 * @param end the end of the token in the array of chars contained in the DataWrapper
	 * @return the token if it is in the map or null otherwise.
	 */
	public static HtmlTagToken getHtmlTagToken(DataWrapper dw, int start, int end) {
		// save current values in the DataWrapper
		int oldStart = dw.start;
		int oldEnd = dw.end;
		int oldOffset = dw.offset;
		// set new ranges in the dw to do the lookup
		dw.setBounds(start, end, start);
		HtmlTagToken token =  MAP.get(dw);
		// The wrapper is changed for the length of this call, so another thread must not use it at
		// the same time.
		dw.setBounds(oldStart, oldEnd, oldOffset);
		return token;
	}
}
