/*
 * Maps string paths to rules through a character trie, one node per character, with a root node
 * holding char 0. A subclass decides how a rule becomes a prefix through addRule(T), supplies the
 * wildcard character, and decides when a rule on a shorter prefix still covers a longer path. Each
 * node keeps its rules sorted by the shared precedence comparator, and the first one is the
 * priority rule. A lookup walks the path character by character. An exact match on the whole path
 * wins; otherwise the lookup falls back to the deepest wildcard child or applicable prefix node
 * that holds rules.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ArmrRuleTree<T extends ArmrRule>
{

    /**
     * Rules never land on the root, because addRule(prefix, rule) requires at least one character
     * and so always moves below it.
     */
    protected final Node<T> root;
    private final Comparator<T> precedenceCriteria;

    protected ArmrRuleTree(Comparator<T> precedenceCriteria) {
        root = new Node<>((char) 0, precedenceCriteria);
        this.precedenceCriteria = precedenceCriteria;
    }

    protected abstract void addRule(T rule);

    protected abstract char getWildcardChar();

    /**
     * Called for a node holding rules whose path ends before the looked-up path does; the next
     * path character lets the subclass decide whether that node still counts as a fallback match.
     */
    protected abstract boolean isRuleApplicable(Node<T> existingNode, char currentPathCharacter);

    /**
     * A null or empty prefix or a null rule is ignored without error. Shared leading characters
     * reuse nodes, so adding "/a" and then "/ab" creates only one new node for the second.
     */
    protected void addRule(final String prefix, T rule) {
        if (prefix == null || prefix.length() == 0 || rule == null) {
            return;
        }

        Node<T> currentNode = root;
        for (int i = 0; i < prefix.length(); i++) { //walk through string character by character to place node in correct place in trie
            final char currentCharacter = prefix.charAt(i);
            Node<T> existingNode = currentNode.getChildNode(currentCharacter);
            if (existingNode == null) {
                existingNode = new Node<>(currentCharacter, precedenceCriteria);
                existingNode.parent = currentNode;
                currentNode.addChildNode(existingNode);
            }
            currentNode = existingNode;
        }

        // The same prefix may be added more than once; the rules then share one node, ordered by
        // precedence.
        currentNode.addRule(rule, prefix);
    }

    /**
     * Returns only the highest-precedence rule of the matched node, or null when nothing matches.
     */
    public T getRule(String pathToRule) {
        if (pathToRule == null || isEmpty()) {
            return null;
        }

        final Node<T> node = findNode(pathToRule);
        return node == null ? null : node.getPriorityRule();
    }

    public void addAll(Collection<T> rules) {
        for (ArmrRule rule : rules) {
            addRule((T) rule);
        }
    }

    public boolean isEmpty() {
        return !root.hasChildNodes();
    }


    protected Node<T> findNode(String prefix) {
        return findNode(prefix, root, 0);
    }

    protected Node<T> findNode(String prefix, Node<T> startNode, int startIndex) {
        Node<T> currentNode = startNode;
        Node<T> nextNode, wildcardNode, lastWildCardNode = null;

        for (int i = startIndex; i < prefix.length(); i++) {
            nextNode = currentNode.getChildNode(prefix.charAt(i));//Check if specific path exists for character
            wildcardNode = matchWildcard(currentNode, prefix, i);//Check if applicable wildcard node (if any) exists and records if it should be processed if it doesn't appear again

            // Each later wildcard hit overwrites the earlier one, so the deepest wildcard found
            // along the path is the one returned.
            if (isRuleFound(wildcardNode)) { // remember the last wildcard node holding rules
                lastWildCardNode = wildcardNode;
            }

            if (nextNode == null) {
                break;
            }

            // A rule node in the middle of the path becomes the fallback only if the subclass
            // accepts it for the next character.
            if (isRuleFound(nextNode)) {
                if (i == prefix.length() - 1) // actual rule found with complete path
                {
                    return nextNode;
                } else if (isRuleApplicable(nextNode, prefix.charAt(i + 1))) // rule found
                {
                    lastWildCardNode = nextNode;
                }
            }

            currentNode = nextNode;
        }

        return lastWildCardNode;
    }

    /**
     * Rules come out grouped per node in precedence order, but node order follows the HashMap
     * traversal, not insertion order.
     */
    public List<T> getAllRules() {
        if (getAllNodesWithRules().isEmpty()) {
            return Collections.emptyList();
        }

        List<T> rules = new ArrayList<>();

        for (Node<T> node:getAllNodesWithRules()){
            rules.addAll( node.getAllRules());
        }

        return rules;
    }

    protected String getCharacterSequenceInTree(Node<T> nodeToCheck) {
        if (nodeToCheck.getAllRules().isEmpty()) {
            return null;
        }

        return nodeToCheck.getFullCharacterSequence();
    }

    /**
     * Iterative depth-first walk that keeps a stack of child iterators. When a child has children,
     * the current iterator is pushed and the walk descends; the parent's iterator resumes once the
     * child's is exhausted. The result list is created only on the first hit, so a tree without
     * rules returns the shared immutable empty list.
     */
    protected List<Node<T>> getAllNodesWithRules() {
        if (root.children == null) {
            return Collections.emptyList();
        }

        LinkedList<Iterator<Map.Entry<Character, Node<T>>>> stack = new LinkedList<>();
        stack.add(root.children.entrySet().iterator());// add first level children
        List<Node<T>> findings = Collections.emptyList();

        while (!stack.isEmpty()) { //iteratively walk tree in DFS
            Iterator<Map.Entry<Character, Node<T>>> iter = stack.removeFirst();
            while (iter.hasNext()) {
                Node<T> child = iter.next().getValue();
                if (!child.getAllRules().isEmpty()) {
                    if (findings.isEmpty()) {
                        findings = new ArrayList<>();
                    }
                    findings.add(child);
                }
                if (child.hasChildNodes()) { // walk children if any
                    stack.addFirst(iter);
                    iter = child.children.entrySet().iterator();
                }
            }
        }

        return findings;
    }

    /**
     * The default ignores the path and index and looks only for the wildcard child; subclasses can
     * override it to use the path context.
     */
    protected Node<T> matchWildcard(Node<T> currentNode, String path, int pathIndex) {
        return currentNode.getChildNode(getWildcardChar());
    }

    protected boolean isRuleFound(final Node<T> node) {
        return node != null && !node.getAllRules().isEmpty();
    }

    protected class Node<S extends ArmrRule>
    {
        private HashMap<Character, Node<S>> children;
        private LinkedList<S> rules;
        private char nodeValue;
        private Comparator<S> precedence;
        private String fullCharacterSequence;
        private Node<S> parent;

        /**
         * The parent is set by the tree after construction and stays null on the root.
         */
        Node(final char nodeValue, Comparator<S> precedence) {
            this.precedence = precedence;
            this.nodeValue = nodeValue;
        }

        public Node<S> getChildNode(final char c) {
            return !hasChildNodes() ? null : children.get(c);
        }

        public boolean hasChildNodes() {
            return children != null && !children.isEmpty();
        }

        public S getPriorityRule(){
            return rules == null || rules.isEmpty() ? null : rules.getFirst();
        }

        /**
         * Returns a copy without the first rule, so changing the result leaves the node intact.
         */
        public List<S> getNonPriorityRules(){
            if (rules == null || rules.isEmpty()){
                return Collections.emptyList();
            }
            final LinkedList<S> filteredRules = new LinkedList<>(rules);
            filteredRules.removeFirst();

            return filteredRules;
        }

        void addRule(S rule, String fullCharacterSequence) {
            if (rules == null) {
                rules = new LinkedList<>();
            }
            int i = 0;
            // The new rule is placed after every existing rule it compares greater than or equal
            // to, so equal rules keep their insertion order. Example, with a comparator that
            // orders by number: inserting 3 into [1,3] passes both entries and lands at index 2.
            while (i < rules.size() && precedence.compare(rule, rules.get(i)) >= 0) { i++; }
            rules.add(i, rule);
            this.fullCharacterSequence = fullCharacterSequence;
        }

        void addChildNode(Node<S> newNode) {
            if (children == null) {
                children = new HashMap<>();
            }
            // A child with the same character would be replaced; addRule only calls this after
            // getChildNode returned null.
            children.put(newNode.nodeValue, newNode);
        }

        public char getNodeValue() {
            return nodeValue;
        }

        public List<S> getAllRules() {
            // Returns the node's live list when rules exist, so callers must not modify it.
            return rules == null ? Collections.<S>emptyList() : rules;
        }

        public String getFullCharacterSequence() {
            return fullCharacterSequence;
        }

        public Node<S> getParent(){
            return parent;
        }
    }

    /**
     * Pairs a matched path with the rule found for it.
     */
    public static class Result<S> {
        private final String path;
        private final S rule;

        public Result(String path, S rule) {
            this.path = path;
            this.rule = rule;
        }

        public String getPath(){
            return path;
        }

        public S getRule(){
            return rule;
        }
    }
}
