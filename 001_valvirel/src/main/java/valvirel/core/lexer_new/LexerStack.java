package valvirel.core.lexer_new;

import sylara.misc.VMLog;

import valvirel.core.utils.ArraysUtils;

// stack of loaded lexers; the "preload" feature relies on PreloadLexer
public final class LexerStack {
  private static final int MIN_LEXER_STACK_SIZE = 10;
  private static final PreloadLexer DEFAULT_PRELOAD_LEXER = new PreloadLexer();

  private StreamingLexer[] loadedLexers;
  private int loadedCount;

  public LexerStack() {
    this.loadedLexers = new StreamingLexer[MIN_LEXER_STACK_SIZE];
  }

  /**
   * Pushes two entries: the lexer, then the shared placeholder on top. getLoadedLexer returns the
   * placeholder until it is popped. The lexer's loaded callback is not called here.
   */
  public void preloadLexer(StreamingLexer lexer) {
    StreamingLexer[] stackLexers = this.loadedLexers;
    int loadedLexersCount = this.loadedCount;

    // track by stack
    stackLexers[loadedLexersCount++] = lexer;
    // placeholder pushed on top of the preloaded lexer
    stackLexers[loadedLexersCount++] = DEFAULT_PRELOAD_LEXER;

    this.loadedCount = loadedLexersCount;

    // grow when nearly full
    if (loadedLexersCount + 1 < stackLexers.length) {
      return;
    }

    this.loadedLexers = ArraysUtils.copyOf(stackLexers, stackLexers.length * 2);
  }

  public Result loadLexer(StreamingLexer lexer, DataWrapper dataWrapper){
    // track by stack
    StreamingLexer[] loadedLexers = this.loadedLexers;
    int loadedLexersCount = this.loadedCount;
    loadedLexers[loadedLexersCount++] = lexer;
    this.loadedCount = loadedLexersCount;

    // grow when nearly full
    if (loadedLexersCount + 1 >= loadedLexers.length) {
      this.loadedLexers = ArraysUtils.copyOf(loadedLexers, loadedLexers.length * 2);
    }

    // inform lexer about loading
    return lexer.loaded(this, dataWrapper);
  }

  public StreamingLexer getLoadedLexer() {
    // Returns null when the stack is empty.
    return this.loadedCount == 0 ? null : this.loadedLexers[this.loadedCount - 1];
  }

  public Result unloadLexer(StreamingLexer lexer, DataWrapper dataWrapper) {
    // track by stack
    StreamingLexer loadedLexer = this.loadedLexers[--this.loadedCount];
    if (loadedLexer != lexer) {
      VMLog.__assert(false, "popped unexpected lexer, popped=" + loadedLexer + ", expected=" + lexer);
      return Result.PASS;
    }

    // inform lexer about unloading
    return lexer.unloaded(this, dataWrapper);
  }
}
