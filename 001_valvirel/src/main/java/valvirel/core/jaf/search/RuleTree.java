package valvirel.core.jaf.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;

/**
 * Specifies Trie-Tree implementation for Rule Set
 */
public class RuleTree extends RuleSet {

    protected RuleNode root = new RuleNode();
    static final char WILDCARD = '*';
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addRule(Rule rule) {
        root.addParameter(rule.getParameter(), rule);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    protected Rule getRule(String parameter) {
        RuleNode node = findNode(parameter, root);
        return node == null ? null : node.getRule();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        // A rule with an empty parameter sits on the root, so it does not make the tree non-empty.
        return !root.hasChildNodes();
    }
    
    /**
     * Searches the trie from the given node, starting at the first character
     */
    protected RuleNode findNode(String searchStr,  RuleNode ruleNode) {
        return findNode(searchStr, ruleNode, 0);
    }

    /**
     * Implements searching in the trie
     * @param searchStr provided parameter in the rule
     * @param ruleNode associated node
     * @param idx characters' index processed so far for searchStr
     * @return RuleNode node matched
     */
    protected RuleNode findNode( final String searchStr, RuleNode ruleNode, int idx) {
        RuleNode matchedNode = null;
        RuleNode wildCardNode;
        // Example with rules "/a*" and "/ab". For "/ab", the '*' under 'a' is remembered, then
        // "/ab" is returned on the last character. In this base tree "/a" matches neither, since
        // the loop ends before the '*' under 'a' is checked.
        for (int i = idx; i < searchStr.length(); i++) {
            final RuleNode nextRuleNode = ruleNode.getChildNode(searchStr.charAt(i));
            // The wildcard is checked first so that an exact full match can still override it.
            if (null != (wildCardNode = matchWildCard(ruleNode, searchStr, i))) {
                if (wildCardNode.getRule() != null)
                    // If this is a match then remember it but continue search
                    // for an exact match.
                    matchedNode = wildCardNode;
            }
            if (nextRuleNode != null) {
                if (nextRuleNode.getRule() != null) {
                    // This is the last character - return its node
                    if(i== (searchStr.length()-1))   
                        return nextRuleNode;

                    // Search for an exact match is OK here, but a wildcard may be
                    // present to the next node which might represent a more
                    // permissive action - we can only prefer more restrictive
                    // match so let's only return a node if it asserts the
                    // next character
                    final char nextCharacter = searchStr.charAt(i + 1);
                    if (isRuleApplicableAccordingToNextCharacter(nextRuleNode, nextCharacter))
                        matchedNode = nextRuleNode;
                }
                ruleNode = nextRuleNode;
            } else {
                // Returns the last remembered match, where deeper matches overwrite shallower
                // ones. An empty string returns null.
                break;
            }
        }
        
        return matchedNode;
    }
    
    /**
     * Get a list of all rules in the tree.
     * 
     * @return a list of all rules
     */
    @Override
    public List<Rule> getAllRules() {
        // With checkParam false nothing throws, so this never returns null. Order follows HashMap
        // iteration and is not fixed.
        try {
            return getAllRules(root, false);
        } catch (InvalidRuleException e) {
            return null;
        }
    }

    /**
     * Get a list of all rules in the tree after validating each exists at the
     * right node. Throws an exception if character traversed is not consistent
     * with associated rule parameter.
     * 
     * @return a list of all rules
     * @throws InvalidRuleException
     *             If characters traversed are not consistent with associated
     *             rule parameter
     */
    private List<Rule> getAllRulesAndValidate() throws InvalidRuleException {
        return getAllRules(root, true);
    }

    /**
     * Get a list of all rules in the tree using iteration rather than recursion
     * @param ruleNode it is child node
     * @param checkParam if true then check param ==characters traveresed
     * @throws InvalidRuleException
     */
    private List<Rule> getAllRules(RuleNode ruleNode, boolean checkParam)
            throws InvalidRuleException {
        List<Rule> lst = new ArrayList<Rule>();
        // Depth-first walk with a stack of iterators instead of recursion. When validating, chars
        // holds the path to the current node.
        Stack<Iterator<Map.Entry<Character, RuleNode>>> stk = new Stack<Iterator<Map.Entry<Character, RuleNode>>>();
        Iterator<Map.Entry<Character, RuleNode>> itr = ruleNode.children.entrySet()
                .iterator();
        Stack<Character> chars = null;
        if (checkParam) {
            chars = new Stack<Character>();
        }
        while (true) {
            if (!stk.empty()) {
                itr = stk.pop();
                if (checkParam) {
                    chars.pop();
                }
            }
            while (itr.hasNext()) {
                Map.Entry<Character, RuleNode> entry = itr.next();
                Character ch = entry.getKey();
                RuleNode node = entry.getValue();
                Rule r = node.getRule();
                if (r != null) {
                    lst.add(r);
                    // Check whether number of characters traversed = associated
                    // node
                    // value.
                    if (checkParam) {
                        // Stack.toString gives "[/, t]"; stripping the brackets and ", " and
                        // appending 'm' yields "/tm".
                        String parameter = chars.toString();
                        // Check valid parameter exists in given rule
                        validateTraversedCharsAgainstRuleParameter(parameter
                                .substring(1, parameter.length() - 1).replace(
                                        ", ", "")
                                + ch, r);
                    }
                }
                if (node.hasChildNodes()) {
                    if (checkParam) {
                        chars.push(ch);
                    }
                    // The parent iterator is saved so its remaining siblings are visited after
                    // this subtree.
                    stk.push(itr);
                    itr = node.children.entrySet().iterator();
                }
            }
            if (stk.empty()) {
                break;
            }
        }
        return lst;
    }
    
    protected void validateTraversedCharsAgainstRuleParameter(String parameter, Rule r)
            throws InvalidRuleException {
        if (!parameter.equals(r.getParameter()))
            throw new InvalidRuleException("** ERROR - Characters traversed: '" +
                    parameter + "', expected: '" + r.getParameter() + "'");
    }
    
    protected boolean isRuleApplicableAccordingToNextCharacter(RuleNode ruleNode, char nextCharacter) {
        // In the base tree a prefix carrying a rule never matches a longer string.
        return false;
    }
    
    protected RuleNode matchWildCard(RuleNode ruleNode, String searchStr, int index) {
        // Text after a '*' is never checked, so only a trailing '*' matches, and it needs at least
        // one character.
        return ruleNode.getChildNode(WILDCARD);
    }
    
    protected boolean isRuleNotFound( final RuleNode node){
    	return node == null || node.getRule() == null;
    }
}
