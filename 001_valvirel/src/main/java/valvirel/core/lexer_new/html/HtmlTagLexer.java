/*
 * Tokenizes the inside of an HTML start tag after its name: attribute names, '=', quoted or
 * unquoted values, and the closing '>' or "/>". The field lastToken drives a small state machine
 * in identifyNextToken. Each parse method advances input.offset and reports the token's index
 * range to every registered HtmlTagConsumer in list order, stopping at the first non-passing
 * result. loaded either skips a whole untainted tag with no active tag token through
 * rapidParseToEnd, or primes the state to TAG_NAME. Parsing the tag end unloads the lexer, and
 * unloaded then resets the consumers.
 */
package valvirel.core.lexer_new.html;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.Collections;
import java.util.List;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.LexerUtils;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;
import valvirel.core.lexer_new.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer_new.html.token.HtmlTagAttributeSyntaxToken;
import valvirel.core.lexer_new.html.token.HtmlTagToken;

@Inaccessible
public final class HtmlTagLexer extends StreamingLexer {

    /**
     * Stack this lexer unloads itself from once parseEndOfTag has consumed the tag end; the public
     * constructor creates its own.
     */
    private final LexerStack lexerStack;
    /**
     * Tag of the element being lexed, set through setActiveTagToken and read by consumers through
     * getActiveTagToken; loaded only takes its fast path when it is null, and unloaded clears it
     * after "/>".
     */
    private HtmlTagToken activeTagToken;
    /**
     * Starts empty, so every parse step passes with no callbacks until consumers are set; the
     * given list is stored by reference.
     */
    private List<HtmlTagConsumer> htmlTagConsumers = Collections.emptyList();
    /**
     * Kind of the last token that parsed with a passing result; identifyNextToken picks the next
     * kind from it.
     */
    private HtmlTagAttributeSyntaxToken lastToken;

    public HtmlTagLexer() {
        this.lexerStack = new LexerStack();
    }

    /**
     * Shares the caller's stack, so parseEndOfTag unloads from that stack.
     */
    HtmlTagLexer(LexerStack lexerStack) {
        this.lexerStack = lexerStack;
    }

    public void setHtmlTagConsumers(List<HtmlTagConsumer> htmlTagConsumers) {
        this.htmlTagConsumers = htmlTagConsumers;
    }

    /**
     * Handles at most one token per call: whitespace is skipped, stray '/' characters are stepped
     * over by the loop, then exactly one token is identified and parsed. With no data, or only
     * whitespace left, it returns PASS with offset at end.
     */
    @Override
    public Result lex(DataWrapper input) {
        Result result = Result.PASS;

        if (input.available() > 0) {
            while (true) {
                input.offset = LexerUtils.skipWhitespace(input, input.offset);
                if (input.offset == input.end) {
                    break;
                }

                // a lone '/' inside the tag is skipped, but not where it starts an unquoted value
                if (input.charAt(input.offset) == '/' && lastToken != HtmlTagAttributeSyntaxToken.ATTRIBUTE_EQUALS
                        && !(input.offset + 1 >= input.end || input.startsWith("/>", input.offset))) {
                    // Example: in "a / b" the '/' is skipped and the loop goes on to "b"; a '/'
                    // that is the last available char is not skipped, so identifyEndOfTagToken can
                    // report INCOMPLETE for it.
                    ++input.offset;
                    continue;
                }

                HtmlTagAttributeSyntaxToken nextToken = identifyNextToken(input);
                result = parseNextToken(nextToken, input);
                // A failed or incomplete token leaves lastToken as it was, so the next call picks
                // the same token kind again.
                if (result.pass) {
                    lastToken = nextToken;
                }
                break;
            }
        }

        return result;
    }

    /**
     * With no taint data and no active tag, rapidParseToEnd jumps past the closing '>' and the
     * lexer unloads at once, so no consumer attribute callback runs for that tag. Otherwise
     * lastToken becomes TAG_NAME, so the first token is read as an attribute name or a tag end.
     */
    @Override
    public Result loaded(LexerStack lexerStack, DataWrapper input) {
        if (input.getTaintData() == null && activeTagToken == null && rapidParseToEnd(input, input.offset)) {
            return lexerStack.unloadLexer(this, input);
        }
        else {
            lastToken = HtmlTagAttributeSyntaxToken.TAG_NAME;
            return Result.PASS;
        }
    }

    /**
     * Example: if parseEndOfTag consumed "/>" and left offset at 10, chars 8 and 9 are "/>", so
     * the active tag is cleared; after a plain '>' it is kept. The >= 0 check covers offsets below
     * 2. Consumers are reset on every unload.
     */
    @Override
    public Result unloaded(LexerStack stack, DataWrapper input) {
        int endTagIndex = input.offset - 2;
        if (endTagIndex >= 0 && input.startsWith("/>", endTagIndex)) {
            activeTagToken = null;
        }

        for (HtmlTagConsumer consumer : htmlTagConsumers) {
            consumer.reset();
        }
        return Result.PASS;
    }

    /**
     * After TAG_NAME comes a name or tag end. After ATTRIBUTE_NAME comes '=', else a tag end or
     * another name. After ATTRIBUTE_EQUALS, a quote starts a quoted value, else a tag end or
     * unquoted value. After any other state except END_OF_TAG comes a tag end or name. A '/' that
     * is the last available char yields INCOMPLETE. No kind is defined after END_OF_TAG, which
     * triggers the assertion. TAG_NAME is never produced here.
     */
    private HtmlTagAttributeSyntaxToken identifyNextToken(DataWrapper input) {
        HtmlTagAttributeSyntaxToken nextToken = null;
        if (lastToken == HtmlTagAttributeSyntaxToken.TAG_NAME) {
            nextToken = identifyEndOfTagToken(input);
            if (nextToken == null) {
                nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
            }
        } else if (lastToken == HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME) {
            if (isAttributeEquals(input, input.offset)) {
                nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_EQUALS;
            } else {
                nextToken = identifyEndOfTagToken(input);
                if (nextToken == null) {
                    nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
                }
            }
        } else if (lastToken == HtmlTagAttributeSyntaxToken.ATTRIBUTE_EQUALS) {
            if (isQuotedAttributeValue(input, input.offset)) {
                nextToken = HtmlTagAttributeSyntaxToken.QUOTED_ATTRIBUTE_VALUE;
            } else {
                nextToken = identifyEndOfTagToken(input);
                if (nextToken == null) {
                    nextToken = HtmlTagAttributeSyntaxToken.UNQUOTED_ATTRIBUTE_VALUE;
                }
            }
        } else if (lastToken == HtmlTagAttributeSyntaxToken.END_OF_TAG) {
        } else {
            nextToken = identifyEndOfTagToken(input);
            if (nextToken == null) {
                nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
            }
        }

        if (nextToken == null) {
            VMLog.__assert(false, "invalid next token state");
        }
        return nextToken;
    }

    /**
     * The INCOMPLETE kind has no case, so it reaches the default and returns Result.INCOMPLETE
     * without moving offset.
     */
    private Result parseNextToken(HtmlTagAttributeSyntaxToken nextToken, DataWrapper input) {
        switch (nextToken) {
            case TAG_NAME:
                VMLog.__assert(false, "not done yet");
                return Result.PASS;
            case ATTRIBUTE_NAME:
                return parseAttributeName(input);
            case ATTRIBUTE_EQUALS:
                return parseAttributeEquals(input);
            case UNQUOTED_ATTRIBUTE_VALUE:
                return parseUnquotedAttributeValue(input);
            case QUOTED_ATTRIBUTE_VALUE:
                return parseQuotedAttributeValue(input);
            case END_OF_TAG:
                return parseEndOfTag(input);
            default:
                return Result.INCOMPLETE;
        }
    }

    /**
     * Returns the index just past "/>" or ">" starting at offset, -1 when '/' is the last
     * available char so the tag end can't be decided yet, and offset itself otherwise. Examples:
     * at "/>" it gives offset+2, at ">" offset+1, at "/a" offset unchanged. Callers compare the
     * result with offset to detect a tag end.
     */
    static int skipEndOfTag(DataWrapper input, int offset) {
        int eatLength = 0;
        char c = input.charAt(offset);
        if (c == '/') {
            int tempOffset = offset + 1;
            if (tempOffset >= input.end) {
                return -1;
            } else {
                c = input.charAt(tempOffset);
                ++eatLength;
            }
        }

        if (c == '>') {
            ++eatLength;
            offset += eatLength;
        }
        return offset;
    }

    /**
     * Scans to the first whitespace, '=', '/' or tag end and reports [start, offset) to consumers,
     * leaving offset on the stopping char. In "id=x", the name is [0,2) and offset stops at '='. A
     * '=' right at start gives an empty range. Running out of data, or a trailing '/', returns
     * INCOMPLETE with input.offset unchanged.
     */
    private Result parseAttributeName(DataWrapper input) {
        int start = input.offset;
        int offset = start;
        int end = input.end;

        while (offset < end) {
            int tagEndIndex = skipEndOfTag(input, offset);
            if (tagEndIndex < 0) {
                return Result.INCOMPLETE;
            }

            char c = input.charAt(offset);

            if (tagEndIndex > offset || c == '=' || c == '/' || LexerUtils.isWhitespace(input, offset)) {
                input.offset = offset;
                for (HtmlTagConsumer consumer : htmlTagConsumers) {
                    Result consumeResult = consumer.consumeAttributeName(input, start, input.offset);
                    if (!consumeResult.pass) {
                        return consumeResult;
                    }
                }
                return Result.PASS;
            } else {
                ++offset;
            }
        }

        return Result.INCOMPLETE;
    }

    private Result parseAttributeEquals(DataWrapper input) {
        input.moveOffset(1);
        return Result.PASS;
    }

    /**
     * The first char always belongs to the value, so scanning starts one past it. The value ends
     * only at whitespace or a '>' or "/>"; '=' and a '/' not followed by '>' stay in it, so "a/b>"
     * gives "a/b". With no terminator in the data, or a trailing '/', it returns INCOMPLETE and
     * offset stays at the start.
     */
    private Result parseUnquotedAttributeValue(DataWrapper input) {
        int start = input.offset;
        int offset = start + 1;
        int end = input.end;

        while (offset < end) {
            int tagEndIndex = skipEndOfTag(input, offset);
            if (tagEndIndex < 0) {
                break;
            }

            if (tagEndIndex > offset || LexerUtils.isWhitespace(input, offset)) {
                input.offset = offset;
                for (HtmlTagConsumer consumer : htmlTagConsumers) {
                    Result consumeResult = consumer.consumeUnquotedAttributeValue(input, start, input.offset);
                    if (!consumeResult.pass) {
                        return consumeResult;
                    }
                }
                return Result.PASS;
            } else {
                ++offset;
            }
        }

        return Result.INCOMPLETE;
    }

    /**
     * The char at offset is the opening quote, and the value ends at the next identical quote,
     * with no escape handling; offset moves past it. Consumers get the range including both
     * quotes, so "ab" in double quotes at 5 gives [5,9). Without a closing quote it returns
     * INCOMPLETE.
     */
    private Result parseQuotedAttributeValue(DataWrapper input) {
        int start = input.offset;
        char quoteChar = input.charAt(start);
        int offset = start + 1;
        int end = input.end;
        while (offset < end) {
            if (input.charAt(offset) == quoteChar) {
                input.offset = offset + 1;
                for (HtmlTagConsumer consumer : htmlTagConsumers) {
                    Result consumeResult = consumer.consumeQuotedAttributeValue(input, start, input.offset);
                    if (!consumeResult.pass) {
                        return consumeResult;
                    }
                }
                return Result.PASS;
            }

            ++offset;
        }

        return Result.INCOMPLETE;
    }

    /**
     * Consumers see a range of length 1 for '>' or 2 for "/>". A failing consumer returns before
     * the unload, so the lexer stays loaded with offset already past the tag end.
     */
    private Result parseEndOfTag(DataWrapper input) {
        int start = input.offset;
        int tagEndIndex = skipEndOfTag(input, start);
        if (tagEndIndex < 0) {
            return Result.INCOMPLETE;
        }

        input.offset = tagEndIndex;
        for (HtmlTagConsumer consumer : htmlTagConsumers) {
            Result consumeResult = consumer.consumeTagEnd(input, start, input.offset);
            if (!consumeResult.pass) {
                return consumeResult;
            }
        }

        return lexerStack.unloadLexer(this, input);
    }

    /**
     * END_OF_TAG when skipEndOfTag moves forward, INCOMPLETE when it returns -1, and null when no
     * tag end starts here, so the caller falls back to a name or value.
     */
    private HtmlTagAttributeSyntaxToken identifyEndOfTagToken(DataWrapper input) {
        HtmlTagAttributeSyntaxToken result = null;
        int offset = input.offset;
        int tagEndIndex = skipEndOfTag(input, offset);
        if (tagEndIndex > offset) {
            result = HtmlTagAttributeSyntaxToken.END_OF_TAG;
        } else if (tagEndIndex < 0) {
            result = HtmlTagAttributeSyntaxToken.INCOMPLETE;
        }
        return result;
    }

    private boolean isAttributeEquals(DataWrapper input, int offset) {
        return input.charAt(offset) == '=';
    }

    private boolean isQuotedAttributeValue(DataWrapper input, int offset) {
        return (input.charAt(offset) == '\'' || input.charAt(offset) == '"');
    }

    /**
     * Finds the tag's closing '>' without tokenizing. After an '=' it skips chars up to and
     * including space, and if a quote follows it jumps to the matching quote, so a '>' inside a
     * quoted value is not taken as the end. Example: a="x>y"> jumps to the second quote and stops
     * at the final '>'. On success offset is set past '>' and it returns true; otherwise offset is
     * untouched and it returns false.
     */
    private static boolean rapidParseToEnd(DataWrapper input, int offset) {
        char c;

        while (offset < input.end) {
            c = input.charAt(offset);
            if (c == '=') {
                ++offset;
                while (offset < input.end) {
                    c = input.charAt(offset);
                    if (c > ' ') {
                        break;
                    } else {
                        ++offset;
                    }
                }

                if (c == '"' || c == '\'') {
                    offset = input.indexOf(c, ++offset);
                    if (offset < 0) {
                        offset = input.end;
                    }
                } else if (c == '>') {
                    input.offset = offset + 1;
                    return true;
                } else {
                    ++offset;
                }
            } else if (c == '>') {
                input.offset = offset + 1;
                return true;
            } else {
                ++offset;
            }
        }

        return false;
    }

    public void setActiveTagToken(HtmlTagToken activeTagToken) {
        this.activeTagToken = activeTagToken;
    }

    public HtmlTagToken getActiveTagToken() {
        return activeTagToken;
    }
}
