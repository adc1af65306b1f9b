/*
 * Reports a syntax mutation whenever tainted input forms HTML syntax. That covers any tainted char
 * in the start '<', tag name, attribute name, tag end or close tag. It also covers taint at the
 * quotes of a quoted value, and taint that carries an unquoted value past its end into a following
 * token.
 */
package valvirel.core.lexer_new.html.consumer;

import sylara.unsafe.Inaccessible;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerUtils;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlTagLexer;

@Inaccessible
public class StrictXssConsumer extends HtmlTagConsumer {
    /**
     * Set when a tag closes by "/>" or a close tag; this class never clears it and its reset does
     * nothing, so subclasses own clearing it.
     */
    protected boolean isTagClosed;

    public StrictXssConsumer(HtmlTagLexer lexer) {
        super(lexer);
    }

    @Override
    public void reset() {

    }

    @Override
    public Result consumeStartTag(DataWrapper input, int location) {
        if (input.isTainted(location)) {
            return Result.syntaxMutation(input, location);
        } else {
            return Result.PASS;
        }
    }

    @Override
    public Result consumeTagName(DataWrapper input, int start, int end) {
        if (input.checkAtLeastOneTainted(start, end)) {
            return Result.syntaxMutation(input, start);
        } else {
            return Result.PASS;
        }
    }

    @Override
    public Result consumeAttributeName(DataWrapper input, int start, int end) {
        if (input.checkAtLeastOneTainted(start, end)) {
            return Result.syntaxMutation(input, start);
        } else {
            return Result.PASS;
        }
    }

    /**
     * end is the index just after the value. A mutation is reported only if the char at end is
     * tainted whitespace and the next non-whitespace char is tainted too, as when a tainted " c=1"
     * follows a=b and starts a new attribute.
     */
    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper input, int start, int end) {

        if (!(LexerUtils.isWhitespace(input, end) && input.isTainted(end) &&
                input.isTainted(LexerUtils.skipWhitespace(input, end + 1)))) {
            return Result.PASS;
        } else {
            return Result.syntaxMutation(input, start);
        }
    }

    /**
     * start and end-1 are the opening and closing quote indices, since the lexer's range includes
     * both quotes.
     */
    @Override
    public Result consumeQuotedAttributeValue(DataWrapper input, int start, int end) {
        if (input.checkTaintedBounds(start, end - 1)) {
            return Result.syntaxMutation(input, start);
        } else {
            return Result.PASS;
        }
    }

    /**
     * The flag is set before the taint check, so a rejected "/>" still marks the tag closed.
     */
    @Override
    public Result consumeTagEnd(DataWrapper input, int start, int end) {
        if (end - start == 2) { //"/>" closes the tag
            isTagClosed = true;
        }

        if (input.checkAtLeastOneTainted(start, end)){
            return Result.syntaxMutation(input, start);
        } else {
            return Result.PASS;
        }
    }

    @Override
    public Result consumeCloseTag(DataWrapper input, int start, int end) {
        isTagClosed = true;
        if (input.checkAtLeastOneTainted(start, end)) {
            return Result.syntaxMutation(input, start);
        } else {
            return Result.PASS;
        }
    }
}
