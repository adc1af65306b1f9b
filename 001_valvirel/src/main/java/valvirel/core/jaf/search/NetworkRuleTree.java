package valvirel.core.jaf.search;

/**
 * Specifies WilCard searching for NetWork Rule which doesn't require a character matching.
 */
public class NetworkRuleTree extends RuleTree {
    
    /**
     * Unlike file rules, '*' may span separators here, and there is no file name fallback.
     */
    @Override
    protected RuleNode matchWildCard(RuleNode ruleNode, String parameter, int index) {
        final RuleNode wildCardNode = ruleNode.getChildNode(WILDCARD);
        RuleNode result = null;
        if (wildCardNode != null && wildCardNode.hasChildNodes()) {
            // Let's match the bytes after wild card
            for(int i = index; i < parameter.length(); i++) {
                result = wildCardNode.getChildNode(parameter.charAt(i));
                if (result != null) {
                    // an IPv6 address holds the ':' too, so a later continuation may still match
                    result = findNode(parameter, wildCardNode, i);
                    if (result != null) break;
                }
            }
        }

        // If nothing after the '*' continues the trie, the wildcard node itself is the match.
        return (result != null ? result : wildCardNode);
    }

}
