package valvirel.core.servlet;

import java.io.PrintWriter;
import java.io.Writer;

import valvirel.core.lexer_new.Result;

/**
 * PrintWriter handed to the application in place of the response writer. Every print, println,
 * append and write ends in one of the three write methods below, which pass the text through the
 * HTML verifier first: passed text is written as is, modified text (CSRF tokens, safe injection)
 * is written in its modified form, and a syntax mutation is dropped.
 */
final class ServletPrintWriterProxy extends PrintWriter implements ServletOutputVerifier {

  private final HtmlLexerHandle verifier;

  ServletPrintWriterProxy(String application, Object out) {
    super((Writer) out);
    this.verifier = HtmlLexerHandle.createVerifier(application);
  }

  public Object getVerifiedOutput() {
    return this;
  }

  /**
   * Writes the original text when the result passes, the lexed data when the verifier modified it,
   * and nothing for a syntax mutation or while the lexer holds the text for more input (it hands
   * the held text back with the next write).
   */
  private void writeResult(Result result, String original) {
    if (result.isSyntaxMutation() || result.incomplete) {
      return;
    }
    if (result.isModified()) {
      super.write(result.getLexedData(), 0, result.getLexedData().length());
    } else {
      super.write(original, 0, original.length());
    }
  }

  // PrintWriter writes the line separator straight to the wrapped writer; this keeps it in order
  @Override
  public void println() {
    write(System.lineSeparator());
  }

  @Override
  public void write(int c) {
    writeResult(verifier.verify((char) c), String.valueOf((char) c));
  }

  @Override
  public void write(char[] buf, int off, int len) {
    writeResult(verifier.verify(buf, off, len), new String(buf, off, len));
  }

  @Override
  public void write(String s, int off, int len) {
    writeResult(verifier.verify(s, off, len), s.substring(off, off + len));
  }
}
