package renlera.impl.interpreter;

import renlera.api.core.ArmrApp;
import renlera.api.grammar.ArmrLexer;
import renlera.impl.core.InvalidArmrAppException;

import java.io.IOException;
import java.io.LineNumberReader;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * Reads one ARMR app at a time from a rules file: the lines from "app(...)" up to the line
 * "endapp". The "endapp" line itself is not parsed; ArmrSingleAppParser accepts its absence.
 */
public class ArmrAppReader {

    private static final String END_APP = "endapp";

    private final LineNumberReader reader;
    private final int fileLength;

    public ArmrAppReader(LineNumberReader reader, int fileLength) {
        this.reader = reader;
        this.fileLength = fileLength;
    }

    /**
     * Reads and interprets the app that starts at the reader's position. The start is marked, so
     * skipUntilEndApp can go back to it after a failure.
     *
     * @throws InvalidArmrAppException on a syntax error or an invalid app or rule
     */
    public ArmrApp readApp() throws IOException {
        reader.mark(fileLength);
        final int firstLine = reader.getLineNumber() + 1;
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null && !isEndApp(line)) {
            text.append(line).append('\n');
        }

        BaseErrorListener errorListener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                    int charPositionInLine, String msg, RecognitionException e) {
                throw new InvalidArmrAppException("syntax error at line " + (firstLine + line - 1)
                        + ":" + charPositionInLine + " " + msg);
            }
        };
        ArmrLexer lexer = new ArmrLexer(CharStreams.fromString(text.toString()));
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        ArmrSingleAppParser parser = new ArmrSingleAppParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);
        parser.setErrorHandler(new BailErrorStrategy());
        try {
            return new ArmrSingleAppVisitor().visitApp(parser.app());
        } catch (ParseCancellationException e) {
            Throwable cause = e.getCause();
            String where = cause instanceof RecognitionException && ((RecognitionException) cause).getOffendingToken() != null
                    ? " at line " + (firstLine + ((RecognitionException) cause).getOffendingToken().getLine() - 1)
                            + ": unexpected \"" + ((RecognitionException) cause).getOffendingToken().getText() + "\""
                    : "";
            throw new InvalidArmrAppException("syntax error" + where, e);
        }
    }

    /**
     * Moves the reader past the "endapp" line of the app that readApp last started on.
     */
    public void skipUntilEndApp() throws IOException {
        reader.reset();
        String line;
        while ((line = reader.readLine()) != null && !isEndApp(line)) {
            // skip
        }
    }

    private static boolean isEndApp(String line) {
        String trimmed = line.trim();
        return trimmed.startsWith(END_APP)
                && (trimmed.length() == END_APP.length() || !Character.isJavaIdentifierPart(trimmed.charAt(END_APP.length())));
    }
}
