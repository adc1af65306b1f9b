/*
 * Holds the allow policy checked against lexer output. A fixed set of tag tokens counts as safe,
 * and two name lists, ordinary attributes and JavaScript event handlers, count as unsafe. Tag
 * checks are set lookups, while attribute and handler checks compare a span of the lexed text
 * against every list entry without regard to case. Nothing is stored per instance; all lists are
 * fixed when the class loads.
 */
package valvirel.core.jaf.xss;

import java.util.EnumSet;

import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.html.token.HtmlTagToken;

/**
 * This class defines the "allow policies".
 * 
 * The policies are defined as token enums from the lexer that are "OK" to have in a HTML page, plus blacklists of
 * attribute and event handler names.
 */
public class XssTokenVerifier {
    /**
     * EnumSet membership is a constant-time bit test; a tag token must appear here to be treated
     * as safe, so adding a tag widens what passes.
     */
    private static final EnumSet<HtmlTagToken> WHITELIST_OF_TAG_NAMES = EnumSet.of(
            // sections
            HtmlTagToken.ADDRESS,
            HtmlTagToken.P, HtmlTagToken.HR, HtmlTagToken.PRE, HtmlTagToken.BLOCKQUOTE,
            // lists
            HtmlTagToken.OL, HtmlTagToken.UL, HtmlTagToken.LI, HtmlTagToken.DL, HtmlTagToken.DT, HtmlTagToken.DD,

            // diagrams
            HtmlTagToken.FIGURE, HtmlTagToken.FIGCAPTION,
            // group-level
            HtmlTagToken.DIV,

            // main content
            HtmlTagToken.MAIN,
            // links
            HtmlTagToken.A,
            // text-level content
            HtmlTagToken.EM, HtmlTagToken.STRONG, HtmlTagToken.SMALL, HtmlTagToken.S, HtmlTagToken.CITE, HtmlTagToken.Q, HtmlTagToken.DFN, HtmlTagToken.ABBR, HtmlTagToken.DATA, HtmlTagToken.TIME,
            HtmlTagToken.CODE, HtmlTagToken.VAR, HtmlTagToken.SAMP, HtmlTagToken.KBD, HtmlTagToken.SUB, HtmlTagToken.SUP, HtmlTagToken.I, HtmlTagToken.B, HtmlTagToken.U, HtmlTagToken.MARK,
            HtmlTagToken.RUBY, HtmlTagToken.RB, HtmlTagToken.RT, HtmlTagToken.RTC, HtmlTagToken.RP, HtmlTagToken.BDI, HtmlTagToken.BDO, HtmlTagToken.SPAN, HtmlTagToken.BR, HtmlTagToken.WBR,

            // tables
            HtmlTagToken.TABLE, HtmlTagToken.CAPTION, HtmlTagToken.COLGROUP, HtmlTagToken.COL, HtmlTagToken.TBODY, HtmlTagToken.THEAD, HtmlTagToken.TFOOT, HtmlTagToken.TR, HtmlTagToken.TD,
            HtmlTagToken.TH,

            // headers
            HtmlTagToken.H1, HtmlTagToken.H2, HtmlTagToken.H3, HtmlTagToken.H4, HtmlTagToken.H5, HtmlTagToken.H6
            );

    /**
     * WARNING: these attributes are BLACKLISTED, instead of whitelisted.
     */
    private static final String[] ATTRIBUTE_BLACKLIST_NAMES = new String[] { "async", "autocomplete", "autoplay", "crossorigin", "href", "integrity", "src", "srcset", "target", "text", "type" };

    // @off: turn formatting off for these lines
    private static final String[] JAVASCRIPT_EVENT_BLACKLIST_NAMES = new String[] { "onabort", "onauxclick", "onblur", "oncancel", "oncanplay", "oncanplaythrough", "onchange", "onclick", "onclose",
            "oncontextmenu", "oncuechange", "ondblclick", "ondrag", "ondragend", "ondragenter", "ondragexit", "ondragleave", "ondragover", "ondragstart", "ondrop", "ondurationchange", "onemptied",
            "onended", "onerror", "onfocus", "oninput", "oninvalid", "onkeydown", "onkeypress", "onkeyup", "onload", "onloadeddata", "onloadedmetadata", "onloadend", "onloadstart", "onmousedown",
            "onmouseenter", "onmouseleave", "onmousemove", "onmouseout", "onmouseover", "onmouseup", "onwheel", "onpause", "onplay", "onplaying", "onprogress", "onratechange", "onreset", "onresize",
            "onscroll", "onseeked", "onseeking", "onselect", "onshow", "onstalled", "onsubmit", "onsuspend", "ontimeupdate", "ontoggle", "onvolumechange", "onwaiting", "onafterprint",
            "onbeforeprint", "onbeforeunload", "onhashchange", "onlanguagechange", "onmessage", "onoffline", "ononline", "onpagehide", "onpageshow", "onrejectionhandled", "onpopstate", "onstorage",
            "onunhandledrejection", "onunload", "oncut", "oncopy", "onpaste", "onreadystatechange", "onmousewheel" };
    // @on

    public boolean isTagSafe(HtmlTagToken token) {
        // A null token or any token not listed returns false.
        return WHITELIST_OF_TAG_NAMES.contains(token);
    }

    /**
     * The span from start to end of text is the candidate name; for example, "HREF" at start 4 and
     * end 8 matches the entry "href".
     */
    public boolean isUnsafeAttribute(DataWrapper text, int start, int end) {
        return containsIgnoreCase(ATTRIBUTE_BLACKLIST_NAMES, text, start, end);
    }

    /**
     * Matching is exact on length, so a longer name such as "onclickx" or a prefix such as
     * "onclic" is not flagged by this list.
     */
    public boolean isUnsafeEventHandler(DataWrapper text, int start, int end) {
        return containsIgnoreCase(JAVASCRIPT_EVENT_BLACKLIST_NAMES, text, start, end);
    }

    /**
     * Linear scan over the list; the order of entries does not change the answer.
     */
    private boolean containsIgnoreCase(String[] strings, DataWrapper string, int start, int end) {
        for (String entry : strings) {
            // The length check runs first, so matchIgnoreCase is only called for entries as long
            // as the span, and its returned count must equal that length for a match. Example:
            // span "OnClick" with start 10 and end 17 has length 7, like "onclick", and seven
            // matching characters give true. An empty span, where start equals end, matches no
            // entry.
            if (entry.length() == (end - start) && string.matchIgnoreCase(start, entry) == entry.length()) {
                return true;
            }
        }
        // No entry matched the span.
        return false;
    }
}
