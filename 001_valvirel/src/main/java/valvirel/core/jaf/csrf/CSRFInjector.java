package valvirel.core.jaf.csrf;

import sylara.misc.VMLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import valvirel.core.lexer_new.DataWrapper;

public class CSRFInjector {
    private final String CSRF_TOKEN_NAME;
    
    private final String INJECTED_HTML_CSRF_TOKEN_PRE;
    private static final String INJECTED_HTML_CSRF_TOKEN_POST = "\" />";
    private final HashMap<CSRFHttpMethod, String> csrfTokenMap = new HashMap<CSRFHttpMethod, String>();
    
    private CSRFBackend csrfBackend;
    
    private URL requestURL;
    
    /**
     * The token array is read by ordinal, so index 0 is GET and index 1 is POST. A null array
     * leaves no tokens, and nothing is injected. A malformed request URL only raises an assertion
     * and leaves requestURL null.
     */
    public CSRFInjector(CSRFBackend csrfBackend, String[] csrfTokenArray, String requestURLStr) {
        this.csrfBackend = csrfBackend;
        
        CSRF_TOKEN_NAME = this.csrfBackend.getRequestCSRFTokenName();
        INJECTED_HTML_CSRF_TOKEN_PRE = "\n" + "<input type=\"hidden\" name=\""
                +CSRF_TOKEN_NAME+"\" value=\"";
        
        if(csrfTokenArray != null) {
            for(CSRFHttpMethod method : CSRFHttpMethod.VALID_VALUES) {
                csrfTokenMap.put(method, csrfTokenArray[method.ordinal()]);
            }
        }
        if(requestURLStr != null) {
            try {
                this.requestURL = new URL(requestURLStr);
            } catch (MalformedURLException e) {
                VMLog.__assert(false, e);
            }
        }
    }

    /**
     * The URL between fromIdx and toIdx is replaced, and the offset keeps its distance past the
     * URL, e.g. just past the closing quote of a quoted value. For example, 5..25 (20 chars)
     * rewritten to 37 chars moves an offset of 26 to 43 when the wrapper starts at 0; replace
     * rebases positions to the wrapper's start.
     */
    public void injectCSRFTokenForGet(DataWrapper wrapper, int fromIdx, int toIdx) {
        String resultingUrl = this.injectCSRFTokenIntoUrl(wrapper.toString(fromIdx, toIdx));
        int afterUrl = wrapper.offset - toIdx;
        wrapper.offset = fromIdx;
        int oldLength = toIdx - fromIdx;
        wrapper.replace(oldLength, resultingUrl);
        wrapper.moveOffset(resultingUrl.length() + afterUrl);
    }
    
    /**
     * This function injects the CSRF_TOKEN into the given url.
     * 
     * Note: If no token is available then the original url will be returned
     *       unchanged.
     *       
     * Note: Call "isInjectableAttributeURL" or "isInjectableFormUrl" first
     * to avoid the possibility of injecting it into external URLs
     * 
     * @param url
     * @return Modified URL with the CSRF Token Name Value pair injected
     */
    public String injectCSRFTokenIntoUrl(String url) {
        // Only the GET token is ever placed in URLs.
        String csrfToken = csrfTokenMap.get(CSRFHttpMethod.GET);
        if( url != null && csrfToken != null && csrfToken.length() != 0) {
            StringBuilder csrfTokenParameterValuePair = getCSRFTokenParameterValuePair(csrfToken);
            
            int indexToInjectBefore = getUrlInjectIndex(url);
            // With name "t" and token "x": "/a?b=1" becomes "/a?t=x&b=1", "/a#f" becomes
            // "/a?t=x#f", and "/a" becomes "/a?t=x". The existing-pair check looks only at the
            // start of the query.
            if( indexToInjectBefore != 0 && url.charAt(indexToInjectBefore -1) == '?') {
                // The case when there is a "?" before the place to inject it
                if(url.startsWith(csrfTokenParameterValuePair.toString(), indexToInjectBefore)){
                    // Case when the url already contains CSRF Token Name Value pair. No need to inject again
                    return url;
                } else {
                    // Separate the injected pair from the existing query parameters
                    csrfTokenParameterValuePair.append('&');
                }
            } else {
                // No query string yet, so start one
                csrfTokenParameterValuePair.insert(0, '?');
            }
            url = (new StringBuilder(url)).insert(indexToInjectBefore, csrfTokenParameterValuePair).toString();
        }
        return url;
    }

    /**
     * Returns the index just after the first '?', else the index of '#', else the length. This
     * keeps the pair inside the query and ahead of any fragment.
     */
    private int getUrlInjectIndex(String url) {
        int indexToInjectBefore = url.indexOf('?');
        if(indexToInjectBefore != -1) {
            return ++indexToInjectBefore;
        }
        indexToInjectBefore = url.indexOf('#');
        if(indexToInjectBefore == -1) {
            indexToInjectBefore = url.length();
        }
        return indexToInjectBefore;
    }

    /**
     * The field is inserted at the wrapper's current offset, and the offset moves past it. An
     * unresolved method has no token, so nothing is inserted.
     */
    public void injectCSRFTokenAsHiddenInput(DataWrapper wrapper, String httpMethod) {
        CSRFHttpMethod method = CSRFHttpMethod.resolve(httpMethod);
        String csrfToken = csrfTokenMap.get(method);
        if(csrfToken != null && csrfToken.length() != 0) {
            String injectedHTML = getHTMLCodeForFormField(csrfToken);
            wrapper.insert(injectedHTML);
            wrapper.moveOffset(injectedHTML.length());
        }
    }
    
    public boolean isInjectableAttributeURL(CSRFHttpMethod method, String attributeURL) {
        // Blank attribute values are never injected. Form URLs skip this check, and an empty one
        // resolves to the request URL.
        return attributeURL != null && !isWhitespace(attributeURL) && isInjectableUrl(method, attributeURL);
    }
    
    public boolean isInjectableFormUrl(CSRFHttpMethod method, String formUrl) {
        return formUrl != null && isInjectableUrl(method, formUrl);
    }

    /**
     * Returns true if the URL resolves to a supported scheme on the request's host,
     * is not whitelisted and its method is protected
     */
    private boolean isInjectableUrl(CSRFHttpMethod method, String url) {
        // Relative URLs resolve against the request URL, so "/x" counts as the request's own host.
        // The host comparison is case-sensitive.
        URL host = getAbsoluteURL(url);
        if(host == null || requestURL == null) {
            return false;
        }
        //We don't inject these URLs to unsupported scheme or an external host server
        if (csrfBackend.isSchemeSupported(host.getProtocol()) &&
                host.getHost().equals(requestURL.getHost()) &&
                !csrfBackend.isURIWhitelisted(host.getPath()) &&
                //If the csrf rules are configured to have specific methods, we honour
                //this by only injecting the token into methods specified in the rule
                csrfBackend.isRuleEnforcingProtectionForMethod(method.name())) {  
            return true;
        }
        return false;
    }
    
    private URL getAbsoluteURL(String url) {
        try {
            return new URL(requestURL, url);
        } catch (MalformedURLException e) {
            //Unable to resolve the URL, so no injection will occur
            return null;
        }
    }

    private boolean isWhitespace(String attributeURL) {
        return attributeURL.trim().length() == 0;
    }
    
    StringBuilder getCSRFTokenParameterValuePair(String csrfToken) {
        // The capacity is exact: the name, the '=' and the token.
        StringBuilder csrfStr = new StringBuilder(CSRF_TOKEN_NAME.length()+1+csrfToken.length());
        return (csrfStr.append(CSRF_TOKEN_NAME)).append('=').append(csrfToken);
    }
    
    String getHTMLCodeForFormField(final String token) {
        // The token is placed into the value attribute exactly as stored.
        return (new StringBuilder(150)).append(INJECTED_HTML_CSRF_TOKEN_PRE).append(token).append(INJECTED_HTML_CSRF_TOKEN_POST).toString();
    }
}
