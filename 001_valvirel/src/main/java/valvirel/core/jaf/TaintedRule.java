/*
 * Base for rules that act on tainted data. At construction it reads the TAINT_SOURCE list from the
 * rule parameter, maps each name to one or more taint sources and stores their union. When no
 * names are given it falls back to the default sources. Subclasses add their own parameter checks
 * on top.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.util.EnumSet;
import java.util.List;

import valvirel.core.jaf.TaintedRuleParameterParser.MalformedDataException;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.logging.Metadata;
import valvirel.core.tainting.TaintData.Source;

@Inaccessible
public abstract class TaintedRule extends Rule {
    private final TaintSources taintSources;

    public TaintedRule(RuleType type, String parameter, Action action, ArmrActionableRule armrTaintedRule)
            throws InvalidRuleException {
        super(type, parameter, action, armrTaintedRule);
        this.taintSources = makeSourcesFromParameter(this.parameter);
    }

    public TaintSources getTaintSources() {
        return this.taintSources;
    }

    private static TaintSources makeSourcesFromParameter(String ruleParameter)
            throws InvalidRuleException {

        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(ruleParameter);
        List<String> taintSources = null;
        try {
            taintSources = parser.getList(ParameterType.TAINT_SOURCE);
        }
        catch (MalformedDataException e) {
            // A TAINT_SOURCE entry that does not split into exactly two parts on '=' ends up here.
            throw new InvalidRuleParameterException(ruleParameter, e);
        }

        EnumSet<Source> sources = EnumSet.noneOf(Source.class);     
        for (String source : taintSources) {
            EnumSet<Source> currentSources = createTaintSources(source);
            // Rejects a name whose sources are all already present; e.g. httprequest then
            // httpresponse map to the same three sources, so the second one throws.
            if (sources.containsAll(currentSources)) {
                throw new InvalidRuleException("invalid rule parameter: taint source " + source + " was defined more than once");
            }
            sources.addAll(currentSources);
        }
        
        // A parameter with no TAINT_SOURCE entry yields an empty list and so gets the default
        // sources.
        return new TaintSources(sources.isEmpty()
                ? Source.DEFAULT_SOURCES
                        : sources);
    }

    /**
     * Names are matched case-sensitively; both HTTP names give the same set, and any other name
     * throws.
     */
    public static EnumSet<Source> createTaintSources(String source) throws InvalidRuleException {      
        if (source.equals("httprequest") || source.equals("httpresponse")) {
            return EnumSet.of(Source.SERVLET, Source.HTTP_SERVLET, Source.HTTP_COOKIE);
        }
        if (source.equals("database")) {
            return EnumSet.of(Source.DATABASE);
        }
        
        // Resolve Java and XML deserialisation taints into a single source
        if (source.equals("deserialization")) {
            return EnumSet.of(Source.JAVA_DESERIALIZATION, Source.XML_DESERIALIZATION);
        }
        
        throw new InvalidRuleException("invalid source: " + source + " specified for rule parameter");
    }

    /**
     * Always passes Metadata.EMPTY, so callers supply only the event text and the CEF extensions.
     */
    public final void logEvent(String event, CefExtensionValue ... cefExtensions) {
        super.logEvent(event, Metadata.EMPTY, cefExtensions);
    }
}
