package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

/**
 * Declaration of the security rule types by the JAF alone. Users can refer to
 * these names in custom rules.
 */
@Inaccessible
public enum RuleType {

    /**
     * Control file execution such as Runtime.exec(): this does not capture
     * any native method invocation, more specifically JNI and JNA.
     */
	FILE_EXEC(Category.FILE, SubCategory.EXEC, "file:exec"),

    /**
     * Control invocation of native methods: more specifically JNI and JNA.
     */
	FILE_NATIVE(Category.FILE, SubCategory.NATIVE, "file:native"),

	/**
	 * Declaration order fixes each ordinal, which indexes the rule set arrays built from
	 * CACHED_VALUES.
	 */
	NETWORK_BIND(Category.NETWORK, SubCategory.BIND, "network:bind"),
	
	/**
	 * Control of all client TCP sockets
	 */
	NETWORK_CONNECT(Category.NETWORK, SubCategory.CONNECT, "network:connect"),
	
	/**
	 * Control of connections to DNS
	 */
	NETWORK_DNS(Category.NETWORK, SubCategory.DNS, "network:dns"),
	
	NETWORK_SERVERBIND(Category.NETWORK, SubCategory.SERVERBIND, "network:serverbind"),
	
	NETWORK_ACCEPT(Category.NETWORK, SubCategory.ACCEPT, "network:accept"),
	
	NETWORK_TCPTOSSL(Category.NETWORK, SubCategory.TCPTOSSL, "network:tcptossl"),
	
	NETWORK_TLSUPGRADE(Category.NETWORK, SubCategory.TLSUPGRADE, "network:tlsupgrade"),
	
	/**
	 * Control of SQL queries
	 */
	SQLI_DATABASE(Category.SQLI, SubCategory.DATABASE, "sqli:database"),
	
	/**
	 * Control of outputs directed at HTML files
	 */
	XSS_HTML(Category.XSS, SubCategory.HTML, "xss:html"),
	
	/**
	 * Control of Cross-site request forgery rules
	 */
	CSRF_STP(Category.CSRF, SubCategory.STP, "csrf:stp"),
    CSRF_CONFIG(Category.CSRF, SubCategory.CONFIG, "csrf:config"),

	SESSION_PROTECT(Category.SESSION, SubCategory.PROTECT, "session:protect"),
	
	/**
	 * Control of path traversal
	 */
	PATH_TRAVERSAL(Category.PATH, SubCategory.TRAVERSAL, "path:traversal"),
	
	/**
	 * Control of HTTP header filtering
	 */
	HEADER_SERVLET(Category.HEADER, SubCategory.SERVLET, "header:servlet"),
	
	/**
	 * Control of redirects
	 */
	REDIRECT_SERVLET(Category.REDIRECT, SubCategory.SERVLET, "redirect:servlet"),
    
	/**
	 * Control of the data that flows in to methods which deserialize data.
	 */
	DESERIAL_HARDEN(Category.DESERIAL, SubCategory.HARDEN, "deserial:harden");
	

    /**
     * Cached result of values(), so that it is not copied on every use.
     * Callers must not modify this array.
     */
    public static final RuleType[] CACHED_VALUES = values();

    /**
     * List of tainted rule types. Also a helper for caching
     */
    private static ArrayList<RuleType> taintedRuleTypes = new ArrayList<>();
    static {
        // containsTaintedRule checks only these types to decide whether tainting gets enabled.
        taintedRuleTypes.add(SQLI_DATABASE);
        taintedRuleTypes.add(XSS_HTML);
        taintedRuleTypes.add(CSRF_STP);
        taintedRuleTypes.add(PATH_TRAVERSAL);
        taintedRuleTypes.add(REDIRECT_SERVLET);
    }

    /**
     * Returns the shared list itself; callers must not modify it.
     */
    static ArrayList<RuleType> getTaintedRuleTypes() {
        return taintedRuleTypes;
    }
	
    /**
     * Returns the first constant, in declaration order, matching both category and subcategory, or
     * null when none does.
     */
    static RuleType getRuleType(Category category, SubCategory subCategory) {
        for (RuleType rt : RuleType.CACHED_VALUES) {
            if (rt.category.equals(category) && rt.subCategory.equals(subCategory))
                return rt;
        }
        return null;
    }

    // Impl:

    private final Category category;
	private final SubCategory subCategory;
	private final String readableName;
	
	/**
	 * readableName follows "category:subcategory", e.g. "network:dns" for NETWORK_DNS.
	 */
	private RuleType(Category category, SubCategory subCategory, String readableName) {
		this.category = category;
		this.subCategory = subCategory;
		this.readableName = readableName;
	}
	
	public Category getCategory() {
		return category;
	}

	public String getReadableName() {
		return readableName;
	}
	
}
