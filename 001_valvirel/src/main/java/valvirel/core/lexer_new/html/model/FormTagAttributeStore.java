package valvirel.core.lexer_new.html.model;

import valvirel.core.lexer_new.html.token.HtmlAttributeToken;

/**
 * Holds the data of attributes which we track. Also 
 * contains some bookkeeping values in helping the Lexer 
 * be efficient in not looking for parsed elements anymore. 
 */
public class FormTagAttributeStore {
	
	/**
	 * The constructor value doubles as the default: reset() puts back "" for action and "GET" for
	 * method.
	 */
	private TagAttribute actionTagAttribute = new TagAttribute(HtmlAttributeToken.ACTION, "");
	private TagAttribute methodTagAttribute = new TagAttribute(HtmlAttributeToken.METHOD, "GET");
	
	private boolean actionTagAttributeFound = false;
	private boolean methodTagAttributeFound = false;
	
	private boolean actionTagAttributeValueFound = false;
	private boolean methodTagAttributeValueFound = false;
	
	public FormTagAttributeStore() {}
	
	public TagAttribute getActionAttribute() {
		return actionTagAttribute;
	}
	
	public TagAttribute getMethodAttribute() {
		return methodTagAttribute;
	}
	
	public void setMethodTagAttributeValue(String value) {
		// Only the first value is kept. Later calls are ignored until reset() clears the flag.
		if( !methodTagAttributeValueFound) {
		    // strip quotes from the value
			methodTagAttribute.setAttributeValue(stripQuotes(value));
			methodTagAttributeValueFound = true;
		}
	}
	
	public void setActionTagAttributeValue(String value) {
	    if( !actionTagAttributeValueFound) {
            // strip quotes from the value
            actionTagAttribute.setAttributeValue(stripQuotes(value));
            actionTagAttributeValueFound = true;
        }
	}

	/**
	 * @return the actionTagAttributeFound
	 */
	public boolean isActionTagAttributeFound() {
		return actionTagAttributeFound;
	}

	/**
	 * @param actionTagAttributeFound the actionTagAttributeFound to set
	 */
	public void setActionTagAttributeFound(boolean actionTagAttributeFound) {
		this.actionTagAttributeFound = actionTagAttributeFound;
	}

	/**
	 * @return the methodTagAttributeFound
	 */
	public boolean isMethodTagAttributeFound() {
		return methodTagAttributeFound;
	}

	/**
	 * @param methodTagAttributeFound the methodTagAttributeFound to set
	 */
	public void setMethodTagAttributeFound(boolean methodTagAttributeFound) {
		this.methodTagAttributeFound = methodTagAttributeFound;
	}
	
	/**
	 * Clears values and both kinds of flags, so one store can be reused for the next form tag.
	 */
	public void reset() {
		actionTagAttribute.reset();
		methodTagAttribute.reset();
		actionTagAttributeFound = false;
		methodTagAttributeFound = false;
		actionTagAttributeValueFound = false;
		methodTagAttributeValueFound = false;
	}
	
	/**
	 * A value shorter than two chars is kept as it is. Only matching outer quotes are removed:
	 * "post" and 'post' become post, while "post' stays as it is.
	 */
	private String stripQuotes(String value) {
        if (value.length() < 2) {
            return value;
        }
        char first = value.charAt(0);
        char last  = value.charAt(value.length() -1);
        // if the value has quotes, then remove the quotes
        if( first == '"' && last == '"' || first == '\'' && last == '\'') {
            StringBuilder sb = new StringBuilder(value.length() -2);
            for(int i = 1; i < value.length() -1; i++) {
                sb.append(value.charAt(i));
            }
            return sb.toString();
        }
        return value;
        
	}
}
