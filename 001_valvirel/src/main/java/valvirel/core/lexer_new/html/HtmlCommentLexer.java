/*
 * Lexer loaded on the shared stack inside an HTML comment: it looks for "--" and ends the comment
 * at "-->" or "--!>", moving the cursor past the closer and unloading itself. A closer cut off by
 * the end of the chunk gives INCOMPLETE with the cursor on its first '-', so the tail is buffered
 * and retried.
 */
package valvirel.core.lexer_new.html;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;

public final class HtmlCommentLexer extends StreamingLexer {

    private LexerStack lexerStack;

    public static final String START_OF_COMMENT = "<!--";
    public static final int START_OF_COMMENT_LENGTH = START_OF_COMMENT.length();
    public static final String END_OF_COMMENT = "-->";
    public static final String END_OF_BANG_COMMENT = "--!>";
    public static final String DELIMITER = "--";

    public HtmlCommentLexer() {
        this.lexerStack = new LexerStack();
    }

    HtmlCommentLexer(LexerStack lexerStack) {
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
            index = dataWrapper.indexOf(DELIMITER.charAt(0), index);
            if (index < 0) {
                break;
            }

            String s = matchCommentDelimiter(DELIMITER, dataWrapper, index);

            if (s != null) {
                // This only fires on the short-tail path; e.g. a chunk ending in "--" matches 2 of
                // "-->" and is buffered from the first '-'.
                if (end - index < s.length()) {
                    dataWrapper.offset = index;
                    return Result.INCOMPLETE;
                }

                dataWrapper.offset = index + s.length();
                return this.lexerStack.unloadLexer(this, dataWrapper);
            }
        }

        dataWrapper.offset = end;
        return Result.PASS;
    }

    protected String matchCommentDelimiter(String delimiter, DataWrapper dataWrapper, int start) {
        // With four or more characters left the closers are checked directly, so "--" followed by
        // anything else yields no match and the scan moves on.
        if ((start + END_OF_BANG_COMMENT.length()) <= dataWrapper.end) {
            if (dataWrapper.charAt(start + 1) == '-') {
                char post0 = dataWrapper.charAt(start + 2);
                if (post0 == '>') {
                    return END_OF_COMMENT;
                }
                if (post0 == '!') {
                    if (dataWrapper.charAt(start + 3) == '>') {
                        return END_OF_BANG_COMMENT;
                    }
                }
            }

            return null;
        }

        // With fewer than four characters left, matchDelimiter's prefix counts let a closer split
        // across chunks be caught, while "-->" exactly at the end matches fully and ends the
        // comment.
        String comment = matchDelimiter(END_OF_COMMENT, dataWrapper, start);
        return comment != null ? comment: matchDelimiter(END_OF_BANG_COMMENT, dataWrapper, start);
    }

}
