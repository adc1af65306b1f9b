/*
 * Lexer loaded on the shared stack after "<!DOCTYPE", which the document lexer detects
 * case-insensitively: it scans for the next '>' and, on finding one, moves the cursor past it and
 * unloads itself.
 */
package valvirel.core.lexer_new.html;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;

public final class HtmlDocTypeLexer extends StreamingLexer {

    private LexerStack lexerStack;

    public static final String START_OF_DOCTYPE = "<!DOCTYPE";
    public static final int START_OF_DOCTYPE_LENGTH = START_OF_DOCTYPE.length();
    public static final String END_OF_DOCTYPE = ">";

    public HtmlDocTypeLexer() {
        this.lexerStack = new LexerStack();
    }

    HtmlDocTypeLexer(LexerStack lexerStack) {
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
            // indexOf locates candidates; the single-character delimiter matches at any '>' found
            // inside the range.
            index = dataWrapper.indexOf(END_OF_DOCTYPE.charAt(0), index);
            if (index < 0) {
                break;
            }

            String s = matchDelimiter(END_OF_DOCTYPE, dataWrapper, index);

            if (s != null) {
                if (end - index < s.length()) {
                    dataWrapper.offset = index;
                    return Result.INCOMPLETE;
                }

                dataWrapper.offset = index + s.length();
                return this.lexerStack.unloadLexer(this, dataWrapper);
            }
        }

        // A doctype with no '>' in this chunk is consumed whole and the lexer stays loaded, so the
        // search goes on in the next chunk.
        dataWrapper.offset = end;
        return Result.PASS;
    }

}
