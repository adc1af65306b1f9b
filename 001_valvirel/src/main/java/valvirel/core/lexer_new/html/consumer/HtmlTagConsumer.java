/*
 * Base callbacks for HTML tag lexing: each method gets the input and the index range, or position,
 * of one tag part and returns a Result. Every default passes, so subclasses override only the
 * parts they check, and each must supply reset. In HtmlTagLexer, a non-passing result stops the
 * remaining consumers.
 */
package valvirel.core.lexer_new.html.consumer;

import sylara.unsafe.Inaccessible;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlTagLexer;

@Inaccessible
public abstract class HtmlTagConsumer {

    /**
     * Shared lexer, read by subclasses for the active tag token.
     */
    protected final HtmlTagLexer lexer;

    public HtmlTagConsumer(HtmlTagLexer lexer) {
        this.lexer = lexer;
    }

    public Result consumeStartTag(DataWrapper input, int location) {
        return Result.PASS;
    }

    public Result consumeTagName(DataWrapper input, int start, int end) {
        return Result.PASS;
    }

    public Result consumeAttributeName(DataWrapper input, int start, int end) {
        return Result.PASS;
    }

    public Result consumeUnquotedAttributeValue(DataWrapper input, int start, int end) {
        return Result.PASS;
    }

    public Result consumeQuotedAttributeValue(DataWrapper input, int start, int end) {
        return Result.PASS;
    }

    public Result consumeTagEnd(DataWrapper input, int start, int end) {
        return Result.PASS;
    }

    public Result consumeCloseTag(DataWrapper input, int start, int end) {
        return Result.PASS;
    }

    public abstract void reset();
}
