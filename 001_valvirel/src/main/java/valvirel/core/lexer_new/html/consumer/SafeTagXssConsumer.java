/*
 * Relaxes StrictXssConsumer for tags the XssTokenVerifier deems safe, and falls back to the strict
 * checks for other tags and for unsafe attribute names or event handlers. For safe tags, tainted
 * names may pass, but taint must be consistent across the tag: the '<' and tag-name taint flags
 * are compared with attribute names and tag ends. The flags survive the reset calls between tags
 * until a close tag or "/>" sets isTagClosed, so a start tag's state is kept until the element
 * closes.
 */
package valvirel.core.lexer_new.html.consumer;

import valvirel.core.jaf.xss.XssTokenVerifier;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlTagLexer;
import valvirel.core.lexer_new.html.token.HtmlTagToken;
import valvirel.core.lexer_new.html.token.HtmlTagTokenMap;

public class SafeTagXssConsumer extends StrictXssConsumer {

    private final XssTokenVerifier safeTokenVerifier;
    /**
     * Whether the '<' of the current start tag was tainted; it stays set until the tag has closed.
     */
    private boolean isStartTagTainted;
    private boolean isTagNameTainted;

    public SafeTagXssConsumer(HtmlTagLexer lexer, XssTokenVerifier safeTokenVerifier) {
        super(lexer);
        this.safeTokenVerifier = safeTokenVerifier;
        isStartTagTainted = false;
        isTagClosed = false;
    }

    /**
     * Clears the flags only once isTagClosed is set, so a start tag ending in '>' keeps its flags
     * through the lexer's unload.
     */
    @Override
    public void reset() {
        if (isTagClosed) {
            isStartTagTainted = false;
            isTagNameTainted = false;
            isTagClosed = false;
        }
    }

    @Override
    public Result consumeStartTag(DataWrapper input, int location) {
        isStartTagTainted = input.isTainted(location);
        return Result.PASS;
    }

    @Override
    public Result consumeTagName(DataWrapper input, int start, int end) {
        isTagNameTainted = input.checkAtLeastOneTainted(start, end);
        HtmlTagToken htmlTagToken = lexer.getActiveTagToken();

        if (safeTokenVerifier.isTagSafe(htmlTagToken)) {
            return Result.PASS;
        } else {
            return super.consumeTagName(input, start, end);
        }
    }

    /**
     * Strict rules apply unless the tag is safe and the name is neither an unsafe attribute nor an
     * event handler. A fully tainted attribute name is a mutation only when the tag name was
     * tainted but its '<' was not.
     */
    @Override
    public Result consumeAttributeName(DataWrapper input, int start, int end) {
        HtmlTagToken htmlTagToken = lexer.getActiveTagToken();

        if (!safeTokenVerifier.isTagSafe(htmlTagToken) ||
                safeTokenVerifier.isUnsafeAttribute(input, start, end) ||
                safeTokenVerifier.isUnsafeEventHandler(input, start, end)) {
            return super.consumeAttributeName(input, start, end);
        }

        if (!isStartTagTainted && isTagNameTainted && input.checkFullyTainted(start, end)) {
            return Result.syntaxMutation(input, start);
        }

        return Result.PASS;
    }

    /**
     * On a start tag, a one-char '>' must be tainted exactly when the '<' was. On a close tag, the
     * text from the last "</" through '>' must be fully tainted or not tainted at all. A two-char
     * "/>" closes the tag and must be fully tainted if '<' was, and untainted otherwise.
     */
    @Override
    public Result consumeTagEnd(DataWrapper input, int start, int end) {
        HtmlTagToken htmlTagToken = lexer.getActiveTagToken();

        if (safeTokenVerifier.isTagSafe(htmlTagToken)) {

            if (end - start == 1) { //tag end is consisted of one character.
                if (!isTagClosed) { //starting tag.
                    if ((isStartTagTainted && !input.isTainted(start)) || (!isStartTagTainted && input.isTainted(start))) {
                        return Result.syntaxMutation(input, start);
                    }
                } else { //close tag.
                    int startIndex = input.lastIndexOf("</", start);
                    if (startIndex != -1 && input.checkAtLeastOneTainted(startIndex, end) &&
                            !input.checkFullyTainted(startIndex, end)) {
                        return Result.syntaxMutation(input, start);
                    }
                }

            } else if (end - start == 2){ //tag end is consisted of two characters.
                isTagClosed = true;
                if ((isStartTagTainted && !input.checkFullyTainted(start, end)) ||
                        (!isStartTagTainted && input.checkAtLeastOneTainted(start, end))) {
                    return Result.syntaxMutation(input, start);
                }
            }

            return Result.PASS;
        } else {
            return super.consumeTagEnd(input, start, end);
        }
    }

    @Override
    public Result consumeCloseTag(DataWrapper input, int start, int end) {
        // Set before the safety check, so both paths record the close.
        isTagClosed = true;
        // The range drops "</" and ">", so "</b>" at [0,4) gives the name at [2,3).
        HtmlTagToken htmlTagToken = HtmlTagTokenMap.getHtmlTagToken(input, start + 2, end - 1);
        if (safeTokenVerifier.isTagSafe(htmlTagToken)) {
            return Result.PASS;
        } else {
            return super.consumeCloseTag(input, start, end);
        }
    }
}
