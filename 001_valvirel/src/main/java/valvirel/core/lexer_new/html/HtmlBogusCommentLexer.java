/*
 * Lexer loaded on the shared stack for a bogus comment: it scans for the next '>' and, on finding
 * one, moves the cursor past it and unloads itself from the stack.
 */
package valvirel.core.lexer_new.html;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;

public final class HtmlBogusCommentLexer extends StreamingLexer {

    private LexerStack lexerStack;

    public static final String END_OF_BOGUS_COMMENT = ">";

    public HtmlBogusCommentLexer() {
        this.lexerStack = new LexerStack();
    }

    HtmlBogusCommentLexer(LexerStack lexerStack) {
        this.lexerStack = lexerStack;
    }

    @Override
    public final Result loaded(LexerStack stack, DataWrapper wrapper) {
        return Result.PASS;
    }

    @Override
    public final Result unloaded(LexerStack stack, DataWrapper wrapper) {
        return Result.PASS;
    }

    @Override
    public Result lex(DataWrapper dataWrapper) {
        int start = dataWrapper.offset;
        int end = dataWrapper.end;

        for (int index = start; index < end; index++) {
            // indexOf jumps to the next candidate; after a failed match the loop's increment
            // resumes the search just past it.
            index = dataWrapper.indexOf(END_OF_BOGUS_COMMENT.charAt(0), index);
            if (index < 0) {
                break;
            }

            String s = matchDelimiter(END_OF_BOGUS_COMMENT, dataWrapper, index);

            if (s != null) {
                if (end - index < s.length()) {
                    dataWrapper.offset = index;
                    return Result.INCOMPLETE;
                }

                dataWrapper.offset = index + s.length();
                return this.lexerStack.unloadLexer(this, dataWrapper);
            }
        }

        // With no '>' in the chunk, the whole range is consumed and the lexer stays loaded for the
        // next chunk.
        dataWrapper.offset = end;
        return Result.PASS;
    }

}
