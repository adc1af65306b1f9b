package valvirel.core.jaf.search;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.jaf.Rule;

/**
 * Specifies trie node
 */
public class RuleNode {

    private RuleNode parent;
    public final Map<Character, RuleNode> children = new HashMap<Character, RuleNode>();
    private Rule rule;
    private char nodeValue;

    /**
     * Constructor for parent node
     */
    public RuleNode() {
    }

    /**
     * @param nodeValue node's value
     */
    private RuleNode(char nodeValue) {
        this();
        this.nodeValue = nodeValue;
    }

    /**
     * Adds a rule to trie
     * @param parameter parameter of the rule
     * @param rule given rule for the parameter
     */
    protected void addParameter(String parameter, Rule rule) {
        addParameter(parameter, rule, 0);
    }
    
    /**
     * @param parameter
     * @param rule given rule for the parameter
     * @param index characters index processed for parameter
     */
    private void addParameter(String parameter, Rule rule, int index) {
        // Recurses one level per character, so depth equals parameter length. An empty parameter
        // puts the rule on this node.
        if (index < parameter.length()) {
            RuleNode childRuleNode;
            Character nextCharacter = parameter.charAt(index);
            if ((childRuleNode = children.get(nextCharacter)) == null) {
                childRuleNode = new RuleNode(nextCharacter.charValue());
                childRuleNode.parent = this;
                children.put(nextCharacter, childRuleNode);
            }
            childRuleNode.addParameter(parameter, rule, index + 1);
        } else {
            // If node already contains a rule then choose most restrictive rule 
            // from existing node rule and provided rule
            setRuleForNode(rule, this);
        }
    }
    
    private void setRuleForNode(Rule rule, RuleNode childRuleNode) {
        final Rule nodeRule = childRuleNode.getRule();
        if (nodeRule != null) {
            // Adding two rules with the same parameter keeps only the more restrictive one.
            rule = getMoreRestrctiveRule(nodeRule, rule);
        }
        childRuleNode.setRule(rule);
    }
    
    static Rule getMoreRestrctiveRule(Rule nodeRule, Rule rule) {
        // Compares the actions' enum order: the action declared earlier wins, and a tie keeps the
        // existing rule.
        int result = nodeRule.getAction().compareTo(rule.getAction());
        if (result < 0)
            return nodeRule;
        else if (result > 0)
            return rule;
        else
            return nodeRule;
    }

    /**
     * @param leafNode if there is a match for a single character
     * @return the matched node
     */
    protected RuleNode getChildNode(char leafNode) {
        return children.get(leafNode);
    }

    /**
     * @return true if node has child nodes else false 
     */
    protected boolean hasChildNodes() {
        return children.size() != 0;
    }

    /**
     * @return rule associated with node
     */
    public Rule getRule() {
        return rule;
    }

    /**
     * @param rule rule associated with node
     */
    public void setRule(Rule rule) {
        this.rule = rule;
    }
    
    /**
     * @return node's parent
     */
    public RuleNode getParent() {
        return parent;
    }
    
    /**
     * @return node's value
     */
    public char getNodeValue() {
        return nodeValue;
    }

}
