/*
 * Stores file rules in the character trie keyed by file name and adapts matching to paths. A
 * wildcard matches only within one path segment; from the root, a failed match falls back to the
 * path's bare file name, then its extension. Lookups normalize the path first, and retry with the
 * raw path on hosts that are not Windows-compatible.
 */
package valvirel.core.jaf.search;

import java.io.File;

import valvirel.core.jaf.FileRule;
import valvirel.core.jaf.Rule;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.PathNormalizer;

/**
 * Specifies Trie-Tree for File Rule
 */
public class FileRuleTree extends RuleTree {
    
    final static char FILE_TYPE_PREFIX = '.'; 

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRule(Rule rule) {
        FileRule fileRule = (FileRule)rule;
        // Keys the rule by its file name, not by the generic parameter the base trie uses.
        root.addParameter(fileRule.getFileName(), rule);
    }
    
    @Override
    protected RuleNode matchWildCard(RuleNode ruleNode, String pathToBeMatched, int index) {
        final RuleNode wildCardNode = ruleNode.getChildNode(WILDCARD);
        RuleNode result = null;
        if (wildCardNode != null && wildCardNode.hasChildNodes()) {
            for(int i = index; i < pathToBeMatched.length(); i++) {
                result = wildCardNode.getChildNode(pathToBeMatched.charAt(i));
                if (result != null) {
                    // Resumes the full trie search from the wildcard node at i, which may recurse
                    // back into this method for later wildcards.
                    result = super.findNode(pathToBeMatched, wildCardNode, i);
                    // Else a later character may continue past the '*', as the second dot of "a.b.sh"
                    if (result != null || pathToBeMatched.charAt(i) == File.separatorChar)
                        break;
                } else if (pathToBeMatched.charAt(i) == File.separatorChar) {
                    // Don't allow crossing a directory boundary
                    break;
                }
            }
        }
        // Falls back when the segment scan found no node carrying a rule; for example, rule "*.so"
        // against "/lib/x.so" stops at the first '/'.
        if (result == null || result.getRule() == null)
            result = matchFileNameWildCard(ruleNode, pathToBeMatched, index);
        // With no match, the bare wildcard node is returned so a lone "*" rule still applies, or
        // null if there is none.
        return (result != null ? result : wildCardNode);
    }
    
    private RuleNode matchFileNameWildCard(RuleNode ruleNode, String pathToBeMatched, int index) {
        // From the root, try the bare file name of the path, then its extension
        RuleNode result = null;
        // Nested searches start from a wildcard node, so only a root search uses this fallback.
        if (ruleNode.equals(root)) {
            if (pathToBeMatched.contains(File.separator)) {
                String fileName = pathToBeMatched.substring(pathToBeMatched.lastIndexOf(File.separatorChar) + 1);
                result = super.findNode(fileName, ruleNode);
                if (result == null || result.getRule() == null) {
                    if (fileName.contains(String.valueOf(FILE_TYPE_PREFIX))) {
                        // For "/lib/a.b.so" this tries "a.b.so", then ".so", cut at the last dot
                        // of the whole path.
                        result = super.findNode(pathToBeMatched.substring(pathToBeMatched.lastIndexOf(FILE_TYPE_PREFIX)), 
                                                                ruleNode);
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected RuleNode findNode(String parameter, RuleNode ruleNode) {
        
        String newParameter = PathNormalizer.normalize(parameter);
        if(newParameter == null){
        	return null;
        }
        
        RuleNode node= super.findNode(newParameter, ruleNode);
        
        // Retries only when no rule-bearing node was found and normalization changed the string.
        if(isRuleNotFound(node) &&   (!newParameter.equals(parameter))){
        	  if(!OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)){
        		  
        		  node= super.findNode(parameter, ruleNode);   
        	  }        	
        }
        return node;
    }
    
    @Override
    protected boolean isRuleApplicableAccordingToNextCharacter(RuleNode ruleNode, char nextCharacter) {
        // For rule "/tmp", "/tmp/x" matches but "/tmpfoo" does not; a rule ending in a separator
        // matches anything below it.
        return nextCharacter == File.separatorChar || ruleNode.getNodeValue() == File.separatorChar;
    }
}
