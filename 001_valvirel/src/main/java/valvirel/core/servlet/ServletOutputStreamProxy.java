package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.lexer_new.Result;

/**
 * OutputStream handed to the application in place of the response stream. Bytes pass the HTML
 * verifier first: passed bytes are written as is, modified text is written in the verifier's byte
 * encoding, and a syntax mutation is dropped.
 */
final class ServletOutputStreamProxy extends OutputStream implements ServletOutputVerifier {

  private final OutputStream out;
  private final HtmlLexerHandle verifier;

  ServletOutputStreamProxy(String application, OutputStream out) {
    this.out = out;
    this.verifier = HtmlLexerHandle.createVerifier(application);
  }

  public Object getVerifiedOutput() {
    return this;
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] buf, int off, int len) throws IOException {
    Result result = verifier.verify(buf, off, len);
    if (result.isSyntaxMutation() || result.incomplete) {
      return;
    }
    if (result.isModified()) {
      out.write(result.getLexedData().getBytes(HtmlLexerHandle.BYTE_ENCODING_CHARSET));
    } else {
      out.write(buf, off, len);
    }
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
