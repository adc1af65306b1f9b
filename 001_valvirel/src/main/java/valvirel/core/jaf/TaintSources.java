/*
 * Holds a set of taint sources and tests single sources, or arrays of taint records, against it.
 */
package valvirel.core.jaf;

import java.util.EnumSet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintData.Source;

public class TaintSources {
    public static final TaintSources DEFAULT_TAINT_SOURCES = new TaintSources(Source.DEFAULT_SOURCES);
    private final EnumSet<Source> sources;

    public TaintSources(EnumSet<Source> sources) {
        this.sources = sources;
    }

    public EnumSet<Source> getSources() {
        return sources;
    }

    public boolean contains(Source source) {
        return sources.contains(source);
    }

    /**
     * Skips null entries and returns true at the first record whose source is in the set; an empty
     * array gives false.
     */
    public boolean presentIn(TaintData[] taintData) {
        for (TaintData data : taintData) {
            if (data != null && contains(data.source)) {
                return true;
            }
        }
        return false;
    }
}
