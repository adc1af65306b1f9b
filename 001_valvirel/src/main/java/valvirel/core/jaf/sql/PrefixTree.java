package valvirel.core.jaf.sql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A trie of fixed strings, used to find the longest delimiter that starts at a position.
 */
final class PrefixTree
{
    private final Map<Character, PrefixTree> children = new HashMap<Character, PrefixTree>();

    private boolean isEnd;

    private PrefixTree() {}

    PrefixTree(List<String> strings)
    {
        for (String s : strings) {
            PrefixTree node = this;

            for (int i = 0; i < s.length(); i++) {
                PrefixTree child = node.children.get(s.charAt(i));

                if (child == null) {
                    child = new PrefixTree();
                    node.children.put(s.charAt(i), child);
                }
                node = child;
            }
            node.isEnd = true;
        }
    }

    /**
     * Returns the length of the longest string of the tree found at index in str, or 0 when none
     * is.
     */
    int getLongestPrefixLength(String str, int index)
    {
        PrefixTree node = this;
        int longest = 0;

        for (int i = index; i < str.length(); i++) {
            node = node.children.get(str.charAt(i));

            if (node == null) {
                break;
            }
            if (node.isEnd) {
                longest = i + 1 - index;
            }
        }

        return longest;
    }
}
