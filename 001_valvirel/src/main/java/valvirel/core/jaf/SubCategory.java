package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

@KeepClass @Inaccessible
enum SubCategory {
    READ,
    WRITE,
    EXEC,
    NATIVE,
    CONFIG,
    ACCEPT,
    BIND,
    CONNECT,
    DNS,
    SERVERBIND,
    TCPTOSSL,
    TLSUPGRADE,
    CLASS,
    FIELD,
    METHOD,
    CONSTRUCTOR,
    DATABASE,
    HTML,
    STP,
    PROTECT,
    SERVLET,
    TRAVERSAL,
    HARDEN;
    
    /**
     * Parses a string to return the corresponding SubCategory
     * 
     * @param str [input] the string to parse
     * @return [output] the corresponding SubCategory
     * @throws InvalidRuleException throws an InvalidRuleException when the
     *         string does not correspond to a SubCategory
     */
    static SubCategory fromString(String str) throws InvalidRuleException {
        // Matching ignores case, so "read" and "READ" both resolve to READ. A null string matches
        // no constant and ends in the exception.
        for (SubCategory subCategory : SubCategory.values())
            if (subCategory.name().equalsIgnoreCase(str))
                return subCategory;
        
        throw new InvalidRuleException("Invalid subcategory : \"" + str + "\"");
    }

}
