package valvirel.core.servlet;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.lexer_new.Result;

/**
 * Writer handed to the JSP page in place of its JspWriter. All output passes the HTML verifier
 * first: passed text is written as is, modified text in its modified form, and a syntax mutation
 * is dropped.
 */
final class JspWriterProxy extends Writer implements ServletOutputVerifier {

  private final Writer out;
  private final HtmlLexerHandle verifier;

  JspWriterProxy(String application, Object out) {
    this.out = (Writer) out;
    this.verifier = HtmlLexerHandle.createVerifier(application);
  }

  public Object getVerifiedOutput() {
    return this;
  }

  @Override
  public void write(char[] buf, int off, int len) throws IOException {
    Result result = verifier.verify(buf, off, len);
    if (result.isSyntaxMutation() || result.incomplete) {
      return;
    }
    if (result.isModified()) {
      out.write(result.getLexedData());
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
