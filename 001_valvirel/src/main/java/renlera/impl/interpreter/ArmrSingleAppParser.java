package renlera.impl.interpreter;

import renlera.api.grammar.ArmrParser;

import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;

/**
 * Parser whose only change from ArmrParser is the match override below.
 */
class ArmrSingleAppParser extends ArmrParser {

	ArmrSingleAppParser(TokenStream input) {
		super(input);
	}

	// the ENDAPP token is not consumed; the current token is returned as the match
	@Override
	public Token match(int ttype) throws RecognitionException {
		// Because no token is consumed, the next match call sees this same token.
		if (ttype == ENDAPP) {
			return getCurrentToken();
		}
		return super.match(ttype);
	}
}
