/*
 * Top-level HTML lexer that classifies what starts at the cursor and hands text to sub-lexers
 * sharing one LexerStack: comments, doctypes and bogus comments run until their closer and unload,
 * and tags go to one tag lexer. Start and end tags are also offered to tag consumers, shared with
 * the tag lexer, and the first non-passing consumer result is returned. The constructor loads this
 * lexer onto the stack first, and each lex call asks the stack which lexer is loaded and delegates
 * to it until a result does not pass or the chunk is used up.
 */
package valvirel.core.lexer_new.html;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.HashMap;

import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.xss.XssTokenVerifier;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.LexerStack;
import valvirel.core.lexer_new.LexerUtils;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.StreamingLexer;
import valvirel.core.lexer_new.html.consumer.CsrfConsumer;
import valvirel.core.lexer_new.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer_new.html.consumer.SafeTagXssConsumer;
import valvirel.core.lexer_new.html.consumer.StrictXssConsumer;
import valvirel.core.lexer_new.html.token.HtmlDocumentSyntaxToken;
import valvirel.core.lexer_new.html.token.HtmlTagToken;
import valvirel.core.lexer_new.html.token.HtmlTagTokenMap;

@Inaccessible
public final class HtmlDocumentLexer extends StreamingLexer {

    private final LexerStack lexerStack;

    /**
     * Keyed by wrapper ranges, so lookups rely on the wrapper's case-insensitive equals and
     * hashCode; getLexer skips the lookup while the map is empty.
     */
    private final HashMap<DataWrapper, StreamingLexer> contentLexerMap = new HashMap<DataWrapper, StreamingLexer>(0);

    private final HtmlTagLexer defaultTagLexer;

    private final HtmlDocTypeLexer docTypeLexer;

    private final HtmlCommentLexer commentLexer;

    private final ArrayList<HtmlTagConsumer> consumers;

    private final HtmlBogusCommentLexer bogusCommentLexer;

    public HtmlDocumentLexer() {
        this.lexerStack = new LexerStack();
        // Loaded before any sub-lexer, and lex() tokenises the input itself only while the stack
        // reports this lexer as loaded.
        this.lexerStack.loadLexer(this, null);

        this.defaultTagLexer = new HtmlTagLexer(this.lexerStack);

        this.consumers = new ArrayList<HtmlTagConsumer>(2);
        this.defaultTagLexer.setHtmlTagConsumers(this.consumers);

        this.docTypeLexer = new HtmlDocTypeLexer(this.lexerStack);
        this.commentLexer = new HtmlCommentLexer(this.lexerStack);
        this.bogusCommentLexer = new HtmlBogusCommentLexer(this.lexerStack);
    }

    @Override
    public final Result loaded(LexerStack stack, DataWrapper wrapper) {
        return Result.PASS;
    }

    @Override
    public final Result unloaded(LexerStack stack, DataWrapper wrapper) {
        return Result.PASS;
    }

    private StreamingLexer getContentLexer(DataWrapper dataWrapper, int start, int end) {
        return getLexer(this.contentLexerMap, dataWrapper, start, end);
    }

    @Override
    public Result lex(DataWrapper dataWrapper) {
        Result r;

        do {
            StreamingLexer currentLexer = this.lexerStack.getLoadedLexer();

            if (currentLexer == this) {
                r = parseNextToken(identifyNextToken(dataWrapper), dataWrapper);
            }
            else {
                r = currentLexer.lex(dataWrapper);
            }
        }
        while (r.pass && dataWrapper.available() > 0);

        return r;
    }

    /*
     * <letter - start tag
     * </letter - end tag
     * <! - comment, doc type or bogus comment
     * <? and </ followed by anything else - bogus comment
     * anything else - content
     */
    private HtmlDocumentSyntaxToken identifyNextToken(DataWrapper dataWrapper) {
        int offset = dataWrapper.offset;
        char firstCharacter = dataWrapper.charAt(offset);

        if (firstCharacter != '<') {
            return HtmlDocumentSyntaxToken.CONTENT;
        }

        // A '<' needs two more characters before it can be classified, so with fewer left the tail
        // is buffered; e.g. "<a" at the chunk end is INCOMPLETE although it starts a tag.
        if ((offset + 2) >= dataWrapper.end) {
            return HtmlDocumentSyntaxToken.INCOMPLETE;
        }
        char secondCharacter = dataWrapper.charAt(offset + 1);

        if (LexerUtils.isAsciiLetter(secondCharacter)) {
            return HtmlDocumentSyntaxToken.START_TAG;
        }
        else if (secondCharacter == '/') {
            char thirdCharacter = dataWrapper.charAt(offset + 2);

            if (LexerUtils.isAsciiLetter(thirdCharacter)) {
                return HtmlDocumentSyntaxToken.END_TAG;
            }

            // "</" not followed by a letter, e.g. "</ " or "</3", is treated as a bogus comment.
            return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
        }
        else if (secondCharacter == '!') {
            return identifyMarkupDeclarationToken(dataWrapper);
        }
        else if (secondCharacter == '?') {
            return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
        }

        return HtmlDocumentSyntaxToken.CONTENT;
    }

    private Result parseNextToken(HtmlDocumentSyntaxToken token, DataWrapper dataWrapper) {
        Result r;

        switch (token) {
            case COMMENT:
                r = loadCommentLexer(dataWrapper);
                break;
            case BOGUS_COMMENT:
                r = loadBogusCommentLexer(dataWrapper);
                break;
            case CONTENT:
                r = parseContent(dataWrapper);
                break;
            case DOCTYPE:
                r = loadDocTypeLexer(dataWrapper);
                break;
            case START_TAG:
                r = loadStartTagLexer(dataWrapper);
                break;
            case END_TAG:
                r = loadEndTagLexer(dataWrapper);
                break;
            case INCOMPLETE:
            default:
                r = Result.INCOMPLETE;
        }

        return r;
    }

    private Result loadBogusCommentLexer(DataWrapper dataWrapper) {
        return this.lexerStack.loadLexer(this.bogusCommentLexer, dataWrapper);
    }

    private Result loadCommentLexer(DataWrapper dataWrapper) {
        return this.lexerStack.loadLexer(this.commentLexer, dataWrapper);
    }

    private Result loadDocTypeLexer(DataWrapper dataWrapper) {
        return this.lexerStack.loadLexer(this.docTypeLexer, dataWrapper);
    }

    private Result parseContent(DataWrapper dataWrapper) {
        int offset = dataWrapper.offset;

        // Searching from offset + 1 skips a '<' already classified as content; searching from
        // offset would find it again and the loop would make no progress.
        int contentEnd = dataWrapper.indexOf('<', offset + 1);

        dataWrapper.offset = contentEnd >= 0 ? contentEnd: dataWrapper.end;

        return Result.PASS;
    }

    private Result loadEndTagLexer(DataWrapper dataWrapper) {
        int start = dataWrapper.offset;
        int index = parseTagName(dataWrapper, 2);

        if (index == -1) {
            return Result.INCOMPLETE;
        }

        int end = HtmlTagLexer.skipEndOfTag(dataWrapper, index);

        if (end == -1) {
            return Result.INCOMPLETE;
        }

        // Consumers see the whole close tag [start, end); the first non-passing result is returned
        // with the cursor still on '<'.
        for (HtmlTagConsumer hc: this.consumers) {
            Result r = hc.consumeCloseTag(dataWrapper, start, end);

            if (!r.pass) {
                return r;
            }
        }

        // The cursor moves only to the end of the tag name, leaving the rest of the tag to the tag
        // lexer.
        dataWrapper.offset = index;

        return this.lexerStack.loadLexer(this.defaultTagLexer, dataWrapper);
    }

    private Result loadStartTagLexer(DataWrapper dataWrapper) {
        // This runs before the tag name is known to be complete, so if the name is cut off and the
        // tail is re-lexed later, consumeStartTag may run again for the same '<'.
        for (HtmlTagConsumer hc: this.consumers) {
            Result r = hc.consumeStartTag(dataWrapper, dataWrapper.offset);

            if (!r.pass) {
                return r;
            }
        }

        int end = parseTagName(dataWrapper, 1);

        if (end == -1) {
            return Result.INCOMPLETE;
        }

        int start = dataWrapper.offset + 1;
        // Set before consumeTagName runs, so during that call the tag lexer, which each consumer
        // is built with, already reports this tag.
        this.defaultTagLexer.setActiveTagToken(HtmlTagTokenMap.getHtmlTagToken(dataWrapper, start, end));

        for (HtmlTagConsumer hc: this.consumers) {
            Result r = hc.consumeTagName(dataWrapper, start, end);

            if (!r.pass) {
                return r;
            }
        }

        // The key range starts at the '<', so it covers "<" plus the tag name; a lexer found for
        // it is preloaded before the tag lexer is loaded.
        StreamingLexer contentLexer = this.getContentLexer(dataWrapper, dataWrapper.offset, end);

        if (contentLexer != null) {
            this.lexerStack.preloadLexer(contentLexer);
        }

        dataWrapper.offset = end;

        return this.lexerStack.loadLexer(this.defaultTagLexer, dataWrapper);
    }

    // Looks up the map with the wrapper temporarily narrowed to [start, end), then restores its bounds.
    private static StreamingLexer getLexer(HashMap<DataWrapper, StreamingLexer> m, DataWrapper dataWrapper, int start, int end) {
        if (m.size() == 0) {
            return null;
        }

        int initialStart = dataWrapper.start;
        int initialOffset = dataWrapper.offset;
        int initialEnd = dataWrapper.end;

        dataWrapper.start = dataWrapper.offset = start;
        dataWrapper.end = end;

        // HashMap calls hashCode and equals on the narrowed wrapper, and the StringDataWrapper
        // versions read from offset to end, so the bounds must be set before get and restored
        // after.
        StreamingLexer lexer = m.get(dataWrapper);

        dataWrapper.start = initialStart;
        dataWrapper.offset = initialOffset;
        dataWrapper.end = initialEnd;

        return lexer;
    }

    private HtmlDocumentSyntaxToken identifyMarkupDeclarationToken(DataWrapper dataWrapper) {
        int offset = dataWrapper.offset;
        int match = dataWrapper.matchIgnoreCase(offset, HtmlCommentLexer.START_OF_COMMENT);

        if (match > 0) {
            // A full "<!--" is a comment, while a shorter non-zero count means the chunk ended
            // inside it, e.g. "<!-" gives 3 and INCOMPLETE.
            return (match == HtmlCommentLexer.START_OF_COMMENT_LENGTH) ? HtmlDocumentSyntaxToken.COMMENT : HtmlDocumentSyntaxToken.INCOMPLETE;
        }

        match = dataWrapper.matchIgnoreCase(offset, HtmlDocTypeLexer.START_OF_DOCTYPE);

        if (match > 0) {
            // Likewise "<!doctype" in any case is DOCTYPE, while a chunk ending in "<!DOC" gives 5
            // and INCOMPLETE.
            return (match == HtmlDocTypeLexer.START_OF_DOCTYPE_LENGTH) ? HtmlDocumentSyntaxToken.DOCTYPE : HtmlDocumentSyntaxToken.INCOMPLETE;
        }

        return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
    }

    private static int parseTagName(DataWrapper dataWrapper, int offset) {
        // offset is relative to the cursor; e.g. for "<div class" with the cursor at 0, scanning
        // starts at 1 and stops at the space, returning 4, and -1 means the range ended first.
        int index = offset + dataWrapper.offset;
        int end = dataWrapper.end;

        while (index < end) {
            char character = dataWrapper.charAt(index);

            if (character > '>') {
                ++index;
                continue;
            }

            if ((character == '>') || (character == ' ') || (character == '/') || (character == '\t')
                    || (character == '\n') || (character == '\r') || (character == '\f')) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    public void registerSafeTagVerifier(XssTokenVerifier safeTagVerifier) {
        // Verifiers from this method and registerTagVerifier go in at index 0, so the one
        // registered last runs first.
        this.consumers.add(0, new SafeTagXssConsumer(this.defaultTagLexer, safeTagVerifier));
    }

    public void registerTagVerifier() {
        this.consumers.add(0, new StrictXssConsumer(this.defaultTagLexer));
    }

    /**
     * With consumers present, the injector goes just before the last one, e.g. [Safe, Strict]
     * becomes [Safe, Csrf, Strict], so the final order depends on the order of registration.
     */
    public void registerCsrfInjector(CSRFInjector csrfInjector) {
        HtmlTagConsumer injector = new CsrfConsumer(this.defaultTagLexer, csrfInjector);

        if (this.consumers.isEmpty()) {
            this.consumers.add(injector);
        }
        else {
            this.consumers.add(this.consumers.size() - 1, injector);
        }
    }

    public HtmlTagToken getActiveTagToken() {
        return this.defaultTagLexer.getActiveTagToken();
    }

}
