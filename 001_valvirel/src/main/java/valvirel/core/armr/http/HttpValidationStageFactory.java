/*
 * Turns one HTTP rule's input validation settings into an ordered array of pipeline stages for a
 * given key. A single action, built from the rule's validation type, is shared by every stage it
 * creates, so each failing stage triggers the same response. Built-in pattern matchers map
 * one-to-one onto stage classes by reference comparison, but when the first matcher is an HTTP
 * method matcher, the whole list collapses into one stage that accepts any of the named methods. A
 * regex stage, if the rule has a pattern, is appended after the built-in ones, and an unrecognised
 * matcher throws IllegalArgumentException to the caller.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.http.ArmrHttp;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.armr.pipeline.actions.ActionFactory;
import valvirel.core.armr.pipeline.stages.AlphanumericStage;
import valvirel.core.armr.pipeline.stages.AsciiIntegerStage;
import valvirel.core.armr.pipeline.stages.AsciiPositiveIntegerStage;
import valvirel.core.armr.pipeline.stages.AsciiUnsignedIntegerStage;
import valvirel.core.armr.pipeline.stages.HtmlNoDoubleQuotesStage;
import valvirel.core.armr.pipeline.stages.HtmlNoSingleQuotesStage;
import valvirel.core.armr.pipeline.stages.HtmlTextStage;
import valvirel.core.armr.pipeline.stages.HtmlUnquotedAttributeStage;
import valvirel.core.armr.pipeline.stages.OneOfStringsStage;
import valvirel.core.armr.pipeline.stages.RegexStage;
import valvirel.core.armr.pipeline.stages.SqlNoDoubleQuotesStage;
import valvirel.core.armr.pipeline.stages.SqlNoSingleQuotesStage;

@Inaccessible
public final class HttpValidationStageFactory
{
    /**
     * Read once; when true, stage creation logs the rule and the resulting stage count.
     */
    private static final boolean DEBUG = BuildInfo.isDebugBuild();

    @SuppressWarnings("unchecked")
    public static PipelineStage[] createValidationStages(ArmrHttp rule, String key, ArmrLogger logger)
    {
        if (DEBUG) {
            VMLog.debug(LogCategory.HTTP_INPUT, "about to create validation stage for " + rule);
        }
        // Created once and passed to every stage below, so all stages for this rule and key report
        // or act through the same action object.
        final PipelineAction<String> action = ActionFactory.create(
                HttpArmrRuleReader.getValidationType(rule),
                rule,
                key,
                logger);
        // Built-in matcher stages come first, in the order the rule lists them, and the regex
        // stage follows, so the pipeline runs them in that sequence.
        final List<PipelineStage> stages = createFromBuiltInMatchers(
                rule.getInputValidation().getBuiltInMatchers().getArmrObjects(),
                key,
                action);
        // hasRegexPattern returns an ArmrBoolean rather than a Java boolean, so it is compared
        // against TRUE.
        if (rule.getInputValidation().hasRegexPattern() == ArmrBoolean.TRUE) {
            stages.add(new RegexStage(key, action, rule.getInputValidation().getRegexPattern().toString()));
        }
        if (DEBUG) {
            VMLog.debug(LogCategory.HTTP_INPUT, "created validation stages with " + stages.size() + " elements");
        }
        // Sizing the target array to the list size lets toArray fill it directly instead of
        // allocating a new one.
        return stages.toArray(new PipelineStage[stages.size()]);
    }

    @SuppressWarnings("unchecked")
    private static List<PipelineStage> createFromBuiltInMatchers(ArmrObject[] matchers,
                                                                 String input,
                                                                 PipelineAction<String> action)
    {
        // Special case: a non-primitive pipeline stage (works only for HTTP!)
        if (matchers.length > 0 && (matchers[0] instanceof ArmrHttpMethodMatcher)) {
            VMLog.debug(LogCategory.HTTP_INPUT, "creating 'one of' pipeline stage from http method matchers");
            // Only the first matcher decides this branch, and each matcher is then cast to
            // ArmrHttpMethodMatcher, so here every matcher must be a method matcher. For example,
            // matchers named GET and POST become one OneOfStringsStage accepting "GET" or "POST".
            ArrayList<String> httpMethods = new ArrayList<String>();

            for (ArmrObject o : matchers) {
                httpMethods.add(((ArmrHttpMethodMatcher) o).getName().toString());
            }
            return Arrays.<PipelineStage>asList(new OneOfStringsStage(input,
                                                                      action,
                                                                      httpMethods.toArray(new String[httpMethods.size()])));
        }

        // An empty matchers array reaches this point and yields an empty list, leaving a regex
        // stage, if any, as the only stage.
        final ArrayList<PipelineStage> stages = new ArrayList<PipelineStage>();
        for (ArmrObject o : matchers) {
            // Since builtin objects are singletons, use Java built in reference comparison between objects
            if (o == ArmrPatternMatcher.ALPHANUMERIC) {
                stages.add(new AlphanumericStage(input, action));
            } else if (o == ArmrPatternMatcher.INTEGER) {
                stages.add(new AsciiIntegerStage(input, action));
            } else if (o == ArmrPatternMatcher.INTEGER_POSITIVE) {
                stages.add(new AsciiPositiveIntegerStage(input, action));
            } else if (o == ArmrPatternMatcher.INTEGER_UNSIGNED) {
                stages.add(new AsciiUnsignedIntegerStage(input, action));
            } else if (o == ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED) {
                stages.add(new HtmlUnquotedAttributeStage(input, action));
            } else if (o == ArmrPatternMatcher.HTML_TEXT) {
                stages.add(new HtmlTextStage(input, action));
            } else if (o == ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES) {
                stages.add(new HtmlNoSingleQuotesStage(input, action));
            } else if (o == ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES) {
                stages.add(new HtmlNoDoubleQuotesStage(input, action));
            } else if (o == ArmrPatternMatcher.SQL_NO_SINGLE_QUOTES) {
                stages.add(new SqlNoSingleQuotesStage(input, action));
            } else if (o == ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES) {
                stages.add(new SqlNoDoubleQuotesStage(input, action));
            } else {
                // The exception is not caught here, so one unknown matcher stops stage creation
                // for the whole rule.
                throw new IllegalArgumentException("Unknown matcher: " + o);
            }
        }
        return stages;
    }
}
