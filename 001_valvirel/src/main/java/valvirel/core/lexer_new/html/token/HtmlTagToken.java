package valvirel.core.lexer_new.html.token;

import sylara.unsafe.Inaccessible;

/**
 * The HTML element names the lexer recognises. HtmlTagTokenMap looks them up by their lower-case
 * constant names, so each constant is spelled as its tag.
 */
@Inaccessible
public enum HtmlTagToken {
	// document and metadata
	HTML, HEAD, TITLE, BASE, LINK, META, STYLE, SCRIPT, NOSCRIPT, TEMPLATE, BODY,
	// sections
	ARTICLE, SECTION, NAV, ASIDE, H1, H2, H3, H4, H5, H6, HGROUP, HEADER, FOOTER, ADDRESS, MAIN,
	// grouping content
	P, HR, PRE, BLOCKQUOTE, OL, UL, LI, DL, DT, DD, FIGURE, FIGCAPTION, DIV, MENU,
	// text-level content
	A, EM, STRONG, SMALL, S, CITE, Q, DFN, ABBR, DATA, TIME, CODE, VAR, SAMP, KBD, SUB, SUP, I, B,
	U, MARK, RUBY, RB, RT, RTC, RP, BDI, BDO, SPAN, BR, WBR, INS, DEL,
	// embedded content
	PICTURE, SOURCE, IMG, IFRAME, EMBED, OBJECT, PARAM, VIDEO, AUDIO, TRACK, MAP, AREA, SVG, MATH,
	CANVAS,
	// tables
	TABLE, CAPTION, COLGROUP, COL, TBODY, THEAD, TFOOT, TR, TD, TH,
	// forms
	FORM, LABEL, INPUT, BUTTON, SELECT, DATALIST, OPTGROUP, OPTION, TEXTAREA, OUTPUT, PROGRESS,
	METER, FIELDSET, LEGEND, DETAILS, SUMMARY, DIALOG,
	// obsolete elements that browsers still run
	FRAME, FRAMESET, NOFRAMES, APPLET, BASEFONT, FONT, CENTER, MARQUEE, BLINK, XMP, LISTING,
	PLAINTEXT, ISINDEX, KEYGEN
}
