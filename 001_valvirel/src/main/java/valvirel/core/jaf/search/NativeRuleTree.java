/*
 * Extends file-rule matching to native libraries. Adding a rule records whether any ALLOW or DENY
 * rule exists. A matched rule with a non-empty checksum is dropped unless the path names an
 * existing non-directory file whose checksum matches. The static check reads these flags from the
 * shared FILE_NATIVE rule set.
 */
package valvirel.core.jaf.search;

import java.io.File;

import valvirel.core.jaf.NativeRule;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.FileUtils;

/**
 * Specifies Trie-Tree for native library rules, checking an optional MD5 checksum
 *
 */
public class NativeRuleTree extends FileRuleTree {

    /**
     * Whether ALLOW and DENY rules have been added
     */
    public boolean nativeWhitelistPresent = false;
    public boolean nativeBlacklistPresent = false;

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void addRule(Rule rule) {
        super.addRule(rule);
        // Any other action sets neither flag.
        switch(rule.getAction()) {
        case ALLOW:
            nativeWhitelistPresent = true;
            break;
        case DENY:
            nativeBlacklistPresent = true;
            break;
        }
    }
    
    @Override
    protected Rule getRule(String parameter) {
        RuleNode node = findNode(parameter, root);
        Rule rule = node == null ? null : node.getRule();
        if (rule != null) {
            // Built from the raw parameter, while the trie lookup above uses the normalized form.
            File file = new File(parameter);
            String md5 = ((NativeRule)rule).getMd5sum();
            // An empty checksum skips file checks entirely.
            if (md5.length() != 0 && (!file.exists() || file.isDirectory() ||
                                      !FileUtils.isChecksumMatch(md5, file)))
                rule = null;
        }
        return rule;
    }
    
    public static boolean isNativeWhitelistPresent() {
        // The cast requires the FILE_NATIVE rule set to be a NativeRuleTree.
        NativeRuleTree nativeRuleSet = 
            (NativeRuleTree)RuleSet.getJvcRuleSet(RuleType.FILE_NATIVE);
        // True only once an ALLOW rule has been added; DENY rules alone give false.
        if (nativeRuleSet.nativeWhitelistPresent) {
            return true;
        } else if (nativeRuleSet.nativeBlacklistPresent) {
            return false;
        } else {
            return false;
        }
    }
}
