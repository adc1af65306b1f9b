package valvirel.core.servlet;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.TaintSources;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.csrf.CSRFBackend;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.jaf.xss.XssException;
import valvirel.core.jaf.xss.XssTokenVerifier;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlDocumentLexer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.StreamUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
public final class HtmlLexerHandle {
    private static final boolean DEBUG = BuildInfo.isDebugBuild();
    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

    static final boolean BUFFERLESS_LEXING = Flag.getBoolean("com.obnonex.BufferlessLexing");

    public static final boolean DISABLE_BYTE_LEXING = Flag.getBoolean("com.obnonex.DisableByteLexing");
    public static final boolean DISABLE_NON_ASCII_LEXING = Flag.getBoolean("com.obnonex.DisableNonAsciiLexing");
    public static final String LOGFILE_NON_ASCII_LEXING = Flag.getValue("com.obnonex.LogFileNonAsciiLexing") ;

    public static PrintWriter WRITER_NON_ASCII_LEXING;

    public static final Charset BYTE_ENCODING_CHARSET;
    static {
        BYTE_ENCODING_CHARSET = Flag.isSpecifiedByUser("com.obnonex.HtmlLexerByteEncoding")
                ? Charset.forName(Flag.getValue("com.obnonex.HtmlLexerByteEncoding"))
                : Charset.defaultCharset();

        try {
            if (LOGFILE_NON_ASCII_LEXING != null) {
                WRITER_NON_ASCII_LEXING = new PrintWriter(new FileWriter(LOGFILE_NON_ASCII_LEXING));
            } else {
                WRITER_NON_ASCII_LEXING = null;
            }
        } catch (IOException e) {
            WRITER_NON_ASCII_LEXING = null;
            VMLog.debug(LogCategory.XSS, "Failed to create WRITER_NON_ASCII_LEXING");
        }
    }

    private static final CSRFBackend CSRF_BACKEND = new CSRFBackend();

    private static final String HTML_IDENTIFIER = "<HTML";

    private static final String DOCTYPE_IDENTIFIER = "<!DOCTYPE";
    private static final String DOCTYPE_HTML_IDENTIFIER = "HTML";

    private static final String COMMENT_START = "<!--";
    private static final String COMMENT_END = "-->";

    private static final int MAX_IDENTIFIER_BUFFER_SIZE = 1024;

    private static final ConstructorAccess<String> NEW_STRING_WITH_ENCODING = new ConstructorAccess<String>(BuiltInSelfTest.REFLECTION, "java/lang/String.<init>([BIILjava/nio/charset/Charset;)V");
    private static final boolean NEW_STRING_WITH_ENCODING_SUPPORTED = NEW_STRING_WITH_ENCODING.isSupported();

    static HtmlLexerHandle createVerifier(String contentType) {
        HtmlLexerHandle handle = new HtmlLexerHandle();
        if (CSRFBackend.isRuleEnabled()) {
            handle.setupCSRFInjector();
        }
        final boolean forceEnable = !StringUtils.isNullOrEmpty(contentType);
        if (forceEnable) {
            handle.forceEnableVerification();
        }
        return handle;
    }

    /************
     * VARIABLES
     ************/

    // If false then all verification has been disabled
    private boolean isHtmlLexingEnabled;
    private TaintSources taintSources;
    private boolean isXssSafeInjectionEnabled;
    // the HtmlLexer used to verify this HttpResponse
    private HtmlDocumentLexer htmlLexer;

    // initializes false and is set to true once the content type of the response has been decided
    private boolean isHtmlContentIdentified;

    // String representing the leading bytes in the response that may contain a <HTML> entity
    // This buffer is needed so as not attempt htmlLexing on a binary stream
    private StringBuilder identifierBuffer;

    // The URI that identifies this resource
    private String httpRequestURI;

    // This variable is set to the Result of the first syntax mutation
    // detected for this response and can be used for general flagging purposes of a single response
    private Result syntaxMutation;

    private CSRFInjector csrfInjector;

    // Set once the first byte buffer has been checked for a GZIP header
    private boolean headerSent;

    /***********
     * INTERNAL
     ***********/

    // private constructor for forced creation by utility creator method
    private HtmlLexerHandle() {
        init();
    }

    final void init() {
        htmlLexer = null;

        identifierBuffer = null;

        httpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI();

        isHtmlLexingEnabled = true;
        taintSources = TaintSources.DEFAULT_TAINT_SOURCES;
        XSSHTMLRule xssRule = XssBackend.getXSSRuleForURIorDefault(httpRequestURI);

        if(xssRule != null) {
            taintSources = xssRule.getTaintSources();
            isXssSafeInjectionEnabled = xssRule.isSafeInjectionEnabled();
        } else {
            taintSources = TaintSources.DEFAULT_TAINT_SOURCES;
            isXssSafeInjectionEnabled = false;
        }

        // Once the content has been classified, isHtmlContentIdentified = true
        isHtmlContentIdentified = false;

        syntaxMutation = null;
    }

    // Disable verification for this handle (to allow GC to reclaim some memory early)
    final void disableVerification() {
        isHtmlLexingEnabled = false;
        isXssSafeInjectionEnabled = false;
        isHtmlContentIdentified = true;
        htmlLexer = null;
        identifierBuffer = null;
        if (DEBUG) {
            VMLog.debugWithTrace(LOG_CATEGORY, "Disabled the HTML verifier");
        }
    }

    // If the htmlLexer has not yet been decided on, check to see if the beginning of
    // the buffer contains a GZIP header. If so, then disable verification for this
    // response
    private void disableVerificationIfCompressed(byte[] buffer) {
        if (!headerSent) {
            headerSent = true;
            if (StreamUtils.isGZIPCompressed(buffer)) {
                if (DEBUG) {
                    VMLog.debug(LogCategory.HTTP, "Disabled the HTML verifier. GZIP output was found.");
                }
                disableVerification();
            }
        }
    }

    private HtmlDocumentLexer createHtmlLexer() {
        HtmlDocumentLexer lexer = new HtmlDocumentLexer();

        if (csrfInjector != null) {
            lexer.registerCsrfInjector(csrfInjector);
        }

        if (isXssSafeInjectionEnabled) {
            lexer.registerSafeTagVerifier(new XssTokenVerifier());
        } else {
            lexer.registerTagVerifier();
        }

        return lexer;
    }

    private final void forceEnableVerification() {
        if ((!isHtmlLexingEnabled) || isHtmlContentIdentified) {
            if (DEBUG) {
                VMLog.debugWithTrace(LogCategory.XSS, "Verification has been disabled but there was an attempt to re-enable it which was denied");
            }
            return;
        }

        if (identifierBuffer != null) {
            // We've buffered some text that might be HTML, so leave it alone
            // and resolve it when we have enough information
            return;
        }

        isHtmlContentIdentified = true;
        htmlLexer = createHtmlLexer();
        identifierBuffer = null;
    }

    boolean isVerificationEnabled() {
        if (!isHtmlLexingEnabled) {
            // Explicitly disabled
            return false;
        }

        // If content identified as compressed/binary, it'll be disabled

        if (htmlLexer != null) {
            // HTML identified
            return true;
        }

        // Not yet resolved - might be HTML, so perform verification to be
        // sure of no mutations then we'll know eventually
        return !isHtmlContentIdentified;
    }

    private synchronized boolean isLexerEnabled(String str, int pos, int length) {

        if (isHtmlContentIdentified) {
            // HTML has been identified for this stream so a htmlLexer has either been
            // instantiated (Content-Type was declared to be HTML) or it was not (Content-Type
            // not HTML or a gzip header was found)
            return htmlLexer != null;
        }

        // Only identifierBuffer or str (but never both) will be checked for an HTML identifier
        int currentLength = 0;
        int end;
        int start;
        String text;
        if (identifierBuffer == null) {
            // Nothing buffered yet - check the string itself
            end = pos + length;
            start = skipWhitespace(str, pos, end);
            if (start == end) {
                // This string is entirely whitespace - we can't resolve what might follow
                return false;
            }
            text = str;
        } else {
            currentLength = identifierBuffer.length();
            if (currentLength + length > MAX_IDENTIFIER_BUFFER_SIZE) {
                length = MAX_IDENTIFIER_BUFFER_SIZE - currentLength;
            }
            // We're already buffering some text that might be HTML - add to the buffer and check it
            identifierBuffer.append(str, pos, pos + length);
            text = identifierBuffer.toString();
            start = 0;
            end = text.length();
        }

        final boolean startsWithIdentifier = isHtmlContent(text, start, end) ;

        if (isHtmlContentIdentified) {
            if (!startsWithIdentifier) {
                // This doesn't start with an HTML identifier
                disableVerification();
                return false;
            }
            // OK, we found the HTML identifier so verification is enabled
            htmlLexer = createHtmlLexer();

            if (identifierBuffer != null) {
                // Lex the text that was buffered before the identifier was found
                String content = identifierBuffer.substring(0, currentLength);
                verifyString(content, 0, content.length());
                identifierBuffer = null;
            }
            return true;
        }

        if (identifierBuffer == null) {
            // This string didn't start with whitespace+HTML and it seems we don't
            // have enough to resolve yet. If the new string is too big to buffer,
            // give up on it and resolve the verification here. Otherwise start
            // buffering, in case the use just has whitespace after this string,
            // but then HTML following it

            if (length >= MAX_IDENTIFIER_BUFFER_SIZE) {
                // This str is too big to fit in the identifierBuffer with possible HTML
                disableVerification();
                return false;
            }
            identifierBuffer = new StringBuilder(MAX_IDENTIFIER_BUFFER_SIZE);
            identifierBuffer.append(str, pos, pos + length);
        } else if (identifierBuffer.length() >= MAX_IDENTIFIER_BUFFER_SIZE) {
            // The identifierBuffer is full without an HTML identifier - disable lexing
            disableVerification();
        }
        return false;
    }

    // Checks the input stream until it finds enough to make a determination based on
    // whether the stream contains HTML. If it finds
    // whitespace up front, continue looking for more. If it finds the HTML identifier
    // the stream is assumed to be HTML. If it finds anything else, it is assumed to not be HTML
    private boolean isHtmlContent(String str, int offset, int end) {

        int startIndex = skipWhitespace(str, offset, end);
        if (startIndex == end) {
            // There's only whitespace - not enough information to decide
            return false;
        }

        if (str.charAt(startIndex) != '<') {
            // First non-whitespace character isn't a '<' - this isn't html
            disableVerification();
            return false;
        }

        // Ignore leading comments
        while (str.regionMatches(true, startIndex, COMMENT_START, 0, COMMENT_START.length())) {
            final int commentEnd = str.indexOf(COMMENT_END, startIndex + COMMENT_START.length());
            if (commentEnd < 0) {
                // Unfinished comment - not enough information
                return false;
            }
            startIndex = skipWhitespace(str, commentEnd + COMMENT_END.length(), end);
            if (startIndex == end) {
                return false;
            }
        }

        if (str.regionMatches(true, startIndex, HTML_IDENTIFIER, 0, HTML_IDENTIFIER.length())) {
            // First non-whitespace identifier was HTML
            isHtmlContentIdentified = true;
            return true;
        }

        if (str.regionMatches(true, startIndex, DOCTYPE_IDENTIFIER, 0, DOCTYPE_IDENTIFIER.length())) {
            // Found the beginning of a DOCTYPE entity (<!DOCTYPE) - stop looking for <HTML> but continue looking for <!DOCTYPE HTML>
            startIndex = startIndex + DOCTYPE_IDENTIFIER.length();
            startIndex = skipWhitespace(str, startIndex, end);
            if (startIndex == end) {
                // There's only whitespace - not enough information
                return false;
            }
            if (str.regionMatches(true, startIndex, DOCTYPE_HTML_IDENTIFIER, 0, DOCTYPE_HTML_IDENTIFIER.length())) {
                // First non-whitespace identifier was <!DOCTYPE HTML
                isHtmlContentIdentified = true;
                return true;
            }
            if (startIndex + DOCTYPE_HTML_IDENTIFIER.length() <= end) {
                // Something other than the <!DOCTYPE HTML> pattern was found - not HTML data
                disableVerification();
            }
            return false;
        }

        if (startIndex + DOCTYPE_IDENTIFIER.length() <= end) {
            disableVerification();
        }
        return false;
    }

    private int skipWhitespace(String str, int pos, int end) {
        while ((pos < end) && Character.isWhitespace(str.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    // Verifies a String
    private Result verifyString(String str, int pos, int length) {
        // Lexing and verification enabled? and does the string contain an HTML identifier?
        if (isVerificationEnabled() && isLexerEnabled(str, pos, length)) {
            if (DISABLE_NON_ASCII_LEXING && !StringUtils.isAllASCII(str)) {
                // Disable verification for anything containing a code points outside the ASCII range [>127]
                if (WRITER_NON_ASCII_LEXING != null) {
                    WRITER_NON_ASCII_LEXING.write("\n" + new Date().toGMTString() + "\n");
                    new Throwable("Skipped lexing of non-ascii string").printStackTrace(WRITER_NON_ASCII_LEXING);
                    WRITER_NON_ASCII_LEXING.write("\n" + str);
                    WRITER_NON_ASCII_LEXING.flush();
                }
                disableVerification();
                return Result.PASS;
            }

            try {
                Result result;
                if (syntaxMutation == null) {
                    result = htmlLexer.lex(str, pos, length, TaintBackend.getTaintData(str), taintSources);
                    result = XssBackend.verify(this.httpRequestURI, result, str, pos, length);
                } else {
                    result = syntaxMutation;
                }
                return result;
            } catch (XssException e) {
                syntaxMutation = e.getResult();
                // a syntax mutation was found - disable further verification for this request
                disableVerification();
                return syntaxMutation;
            } catch (Throwable t) {
                if(BuiltInSelfTest.SERVLET.isEnabled()) {
                    BuiltInSelfTest.SERVLET.fail(t);
                }
                disableVerification();
                return Result.PASS;
            }
        }

        return Result.PASS;
    }

    // Verifies a character array
    private Result verifyChars(char[] chars, int offset, int length) {
        String str = new String(chars, offset, length);
        return verifyString(str, 0, str.length());
    }

    // Verifies a byte array
    private Result verifyBytes(byte[] bytes, int offset, int length) {
        // Will disable htmlLexing if the bytes contain a GZIP header
        if (!headerSent) {
            disableVerificationIfCompressed(Arrays.copyOfRange(bytes, offset, offset + length));
        }

        if(DISABLE_BYTE_LEXING) {
            return Result.PASS;
        }

        String str = null;
        if (NEW_STRING_WITH_ENCODING_SUPPORTED) {
            str = NEW_STRING_WITH_ENCODING.newInstance(bytes, offset, length, BYTE_ENCODING_CHARSET);
        } else {
            // If newstring_with_encoding is not supported, get the defaultcharset of the jvm
            str = new String(bytes, offset, length);
        }

        if(DEBUG) VMLog.debug(LogCategory.XSS, "Verifying byte[] (" + BYTE_ENCODING_CHARSET + "): " + str);
        return verifyString(str, 0, str.length());
    }

    // Verifies a char sequence
    private Result verifySequence(CharSequence charSequence, int offset, int end) {
        String str = charSequence.toString();
        return verifyString(str, offset, end - offset);
    }

    // all characters are converted to a String so they can be verified at once by the htmlLexer
    public Result verify(char c) {
        return verifyChars(new char[]{c}, 0, 1);
    }

    public Result verify(char[] chars) {
        // Return 'PASS' if properties prevent verification
        return (chars != null)
                ? verifyChars(chars, 0, chars.length)
                : Result.PASS
                ;
    }

    public Result verify(char[] chars, int offset, int length) {
        // Return 'PASS' if properties prevent verification
        return (chars != null)
                ? verifyChars(chars, offset, length)
                : Result.PASS
                ;
    }

    public Result verify(String str) {
        // Return 'PASS' if properties prevent verification
        return (str != null)
                ? verifyString(str, 0, str.length())
                : Result.PASS
                ;
    }

    public Result verify(String str, int offset, int length) {
        // Return 'PASS' if properties prevent verification
        return (str != null)
                ? verifyString(str, offset, length)
                : Result.PASS
                ;
    }

    public Result verify(byte b) {
        if(DISABLE_BYTE_LEXING) {
            return Result.PASS;
        }
        return verifyBytes(new byte[]{b}, 0, 1);
    }

    public Result verify(byte[] bytes) {
        // Return 'PASS' if properties prevent verification
        return (!DISABLE_BYTE_LEXING && (bytes != null))
                ? verifyBytes(bytes, 0, bytes.length)
                : Result.PASS
                ;
    }

    public Result verify(byte[] bytes, int offset, int length) {
        // Return 'PASS' if properties prevent verification
        return (!DISABLE_BYTE_LEXING && (bytes != null))
                ? verifyBytes(bytes, offset, length)
                : Result.PASS
                ;
    }

    public Result verify(CharSequence charSequence) {
        // Return 'PASS' if properties prevent verification
        return (charSequence != null)
                ? verifySequence(charSequence, 0, charSequence.length())
                : Result.PASS
                ;
    }

    public Result verify(CharSequence charSequence, int start, int end) {
        // Return 'PASS' if properties prevent verification
        return (charSequence != null)
                ? verifySequence(charSequence, start, end)
                : Result.PASS
                ;
    }


    /************
     * CSRF CODE
     ***********/

    private void setupCSRFInjector() {
        // Get tokens from state
        String[] tokens = new String[CSRFHttpMethod.TOKEN_KEYS.length];
        int index = 0;
        for(String token : CSRFHttpMethod.TOKEN_KEYS) {
            tokens[index] = (String) ServletServiceEvent.getCurrentStateValue(token);
            index++;
        }

        // Get the request URL stored under the response header key
        String responseHeader = (String) ServletServiceEvent.getCurrentStateValue(CSRF_BACKEND.getResponseHeaderRequestURL());

        csrfInjector = new CSRFInjector(
                CSRF_BACKEND,
                tokens,
                responseHeader);
    }

}
