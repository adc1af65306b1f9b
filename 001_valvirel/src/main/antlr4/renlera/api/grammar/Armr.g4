/*
 * ARMR rule language.
 *
 *   app("name"):
 *     requires(version: ARMR/2.2)
 *     dns("rule name"):
 *       lookup("bad.example.com")
 *       protect(message: "blocked", severity: High)
 *     enddns
 *   endapp
 *
 * A rule is a start name with its parameters, nested declarations, an optional source code block
 * (code(...): followed by the code text up to "endcode") and an end name. Lines starting with '#'
 * are comments. Lexer rule order fixes the token types: APP = 1, REQUIRES = 2, ENDAPP = 3 (the
 * token that ArmrSingleAppParser accepts without consuming it), so no literal may appear in the
 * parser rules.
 */
grammar Armr;

tokens { SOURCE_TEXT }

@lexer::members {
	/** Set by "code"; the next ')' ends its parameter list, and the ':' after it starts the source code text. */
	private boolean codeHeader;
	private boolean codeColon;
	private boolean sourcePending;

	/**
	 * After the "):" of a code declaration, everything up to the word "endcode" is returned as one
	 * SOURCE_TEXT token, whitespace included.
	 */
	@Override
	public Token nextToken() {
		if (!sourcePending) {
			Token token = super.nextToken();
			// Only a ':' right after the ')' of the code parameters starts the source text.
			if (token.getType() != RPAREN) {
				codeColon = false;
			}
			return token;
		}
		sourcePending = false;
		_token = null;
		_channel = Token.DEFAULT_CHANNEL;
		_tokenStartCharIndex = _input.index();
		_tokenStartLine = getLine();
		_tokenStartCharPositionInLine = getCharPositionInLine();
		_type = ArmrParser.SOURCE_TEXT;
		while (_input.LA(1) != CharStream.EOF && !atEndCode()) {
			getInterpreter().consume(_input);
		}
		return emit();
	}

	private boolean atEndCode() {
		String end = "endcode";
		for (int i = 0; i < end.length(); i++) {
			if (_input.LA(i + 1) != end.charAt(i)) {
				return false;
			}
		}
		return !isWordChar(_input.LA(-1)) && !isWordChar(_input.LA(end.length() + 1));
	}

	private static boolean isWordChar(int c) {
		return c == '_' || c == '$' || Character.isLetterOrDigit(c);
	}
}

apps
	: app* EOF
	;

app
	: APP parameterListDeclaration COLON? requiresDeclaration ruleDeclaration* ENDAPP
	;

parameterListDeclaration
	: LPAREN parameterList? RPAREN
	;

parameterList
	: parameter (COMMA parameter)*
	;

parameter
	: QUOTED_STRING
	| INTEGER
	| FLOAT
	| dictionaryNVP
	| constant
	| dictionary
	| list
	;

requiresDeclaration
	: REQUIRES parameterListDeclaration
	;

ruleDeclaration
	: startName=IDENTIFIER parameterListDeclaration COLON? nestedRuleDeclaration* sourceCodeDeclaration? endName=IDENTIFIER
	;

nestedRuleDeclaration
	: IDENTIFIER parameterListDeclaration
	;

expression
	: value
	| constant
	| list
	| dictionary
	;

list
	: LBRACKET expressionList? RBRACKET
	;

expressionList
	: expression (COMMA expression)*
	;

dictionaryNVP
	: nvpName COLON nvpValue
	;

nvpName
	: IDENTIFIER
	;

nvpValue
	: expression
	;

dictionary
	: LBRACE dictionaryNVPList RBRACE
	;

dictionaryNVPList
	: (dictionaryNVP (COMMA dictionaryNVP)*)?
	;

sourceCodeDeclaration
	: CODE parameterListDeclaration COLON sourceCode ENDCODE
	;

value
	: QUOTED_STRING
	| INTEGER
	| FLOAT
	;

sourceCode
	: SOURCE_TEXT
	;

/** A name, or a name with a slash part such as ARMR/2.1. */
constant
	: IDENTIFIER (SLASH (IDENTIFIER | FLOAT | INTEGER))?
	;

APP : 'app' ;
REQUIRES : 'requires' ;
ENDAPP : 'endapp' ;
CODE : 'code' { codeHeader = true; } ;
ENDCODE : 'endcode' ;
LPAREN : '(' ;
RPAREN : ')' { codeColon = codeHeader; codeHeader = false; } ;
LBRACKET : '[' ;
RBRACKET : ']' ;
LBRACE : '{' ;
RBRACE : '}' ;
COMMA : ',' ;
COLON : ':' { sourcePending = codeColon; codeColon = false; } ;
SLASH : '/' ;
FLOAT : '-'? [0-9]+ '.' [0-9]+ ;
INTEGER : '-'? [0-9]+ ;
QUOTED_STRING : '"' ( '\\' . | ~["\\\r\n] )* '"' ;
IDENTIFIER : [a-zA-Z_] [a-zA-Z0-9_.\-]* ;
COMMENT : '#' ~[\r\n]* -> skip ;
WS : [ \t\r\n\f]+ -> skip ;
