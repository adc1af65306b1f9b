/*
 * Maps HTTP method names to the CSRF-protected methods GET and POST, each with its own token key,
 * and to UNIDENTIFIED for every other name. METHODS and TOKEN_KEYS are arrays built once from
 * VALID_VALUES.
 */
package valvirel.core.jaf.csrf;

import sylara.unsafe.Inaccessible;

import java.util.EnumSet;

@Inaccessible
public enum CSRFHttpMethod {
    GET("_OBNONEX_GET_CSRF_TOKEN"),
    POST("_OBNONEX_POST_CSRF_TOKEN"),
    UNIDENTIFIED;
    
    /**
     * Must stay declared before METHODS and TOKEN_KEYS, because their builders read it during
     * class initialisation.
     */
    public static final EnumSet<CSRFHttpMethod> VALID_VALUES = EnumSet.of(GET, POST);
    public static final String[] METHODS = getHttpMethods();
    public static final String[] TOKEN_KEYS = getHttpMethodTokenKeys();

    private String tokenKey;

    private CSRFHttpMethod(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    private CSRFHttpMethod() {
    }

    public String tokenKey() {
        return this.tokenKey;
    }

	/**
	 * Case-insensitive; null, "put" or any other name gives UNIDENTIFIED.
	 */
	public static CSRFHttpMethod resolve(final String httpMethod) {
		if(httpMethod != null) {
			if (GET.name().equalsIgnoreCase(httpMethod)) {
				return GET;
			} else if (POST.name().equalsIgnoreCase(httpMethod)) {
				return POST;
			}
		}
		return UNIDENTIFIED;
	}
	
	public boolean isSupported() {
		return (this != UNIDENTIFIED);
	}
	
	public static boolean isSupported(String httpMethod) {
		return (resolve(httpMethod) != UNIDENTIFIED);
	}

    /**
     * Indexes by ordinal, which works because GET and POST are ordinals 0 and 1, giving
     * ["GET","POST"]. A constant placed before them would overflow the two-slot array.
     */
    private static String[] getHttpMethods() {
        String httpMethods[] = new String[VALID_VALUES.size()];
        for(CSRFHttpMethod method : VALID_VALUES) {
            httpMethods[method.ordinal()] = method.name();
        }
        return httpMethods;
    }
    
    private static String[] getHttpMethodTokenKeys() {
        String httpMethodKeys[] = new String[VALID_VALUES.size()];
        for(CSRFHttpMethod method : VALID_VALUES) {
            httpMethodKeys[method.ordinal()] = method.tokenKey();
        }
        return httpMethodKeys;
    }
}
