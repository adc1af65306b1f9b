/*
 * Lists the rule-file versions, each tied to the label written after VERSION in a rules file;
 * toString returns that label and fromString maps it back.
 */
package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

/**
 * Enumeration of all available rule-file versions.
 */
@Inaccessible
public enum RulesVersion {
    V1_0("1.0"),
    V1_2("1.2"),
    V1_3("1.3");

    final static RulesVersion LATEST_VERSION = V1_3;

    private final String label;

    RulesVersion(final String label) {
        this.label = label;
    }
    
    @Override
    public String toString() {
    	return label;
    }

    /**
     * Matching is exact and case-sensitive, so "1.3" gives V1_3, while " 1.3", null or an unknown
     * label throws IllegalArgumentException.
     */
    public static RulesVersion fromString(final String value) {
        for (RulesVersion rulesVersion : RulesVersion.values()) {
            if (rulesVersion.label.equals(value)) {
                return rulesVersion;
            }
        }

        throw new IllegalArgumentException("unrecognized version " + value);
    }
}
