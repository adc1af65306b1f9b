package valvirel.core.lexer_new;

// placeholder lexer that LexerStack pushes on top of a preloaded lexer; every callback returns null
class PreloadLexer extends StreamingLexer {
  @Override
  public Result lex(DataWrapper data_wrapper) {
    // Callers get null here instead of PASS or INCOMPLETE.
    return null;
  }

  @Override
  public Result loaded(LexerStack lexer_stack, DataWrapper data_wrapper) {
    return null;
  }

  @Override
  public Result unloaded(LexerStack lexer_stack, DataWrapper data_wrapper) {
    return null;
  }
}
