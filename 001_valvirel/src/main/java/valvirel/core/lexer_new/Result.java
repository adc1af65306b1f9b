/*
 * Outcome of a lexing step: either one of the shared constants PASS and INCOMPLETE, or a result
 * that carries a DataWrapper. A data-carrying result is either a syntax mutation, built by
 * syntaxMutation, or modified data, built by the other factories. getLexedData and getTaintData
 * read through to that wrapper and return null when there is none.
 */
package valvirel.core.lexer_new;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.core.tainting.TaintData;

@Inaccessible
public class Result {
  private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

  public static final Result PASS = new Result(true, false) {
    @Override
    public String toString() {
      return "PASS";
    }
  };

  public static final Result INCOMPLETE = new Result(false, true) {
    @Override
    public String toString() {
      return "INCOMPLETE";
    }
  };

  public final boolean pass;
  public final boolean incomplete;
  private final boolean syntaxMutation;

  private final DataWrapper data;

  private Result(boolean pass, boolean incomplete) {
    // This constructor is meant only for PASS and INCOMPLETE: during static init INCOMPLETE is
    // still null, so both get built, and any later call finds both set and throws.
    if ((PASS != null) && (INCOMPLETE != null)) {
      throw new IllegalStateException("Already initialized!");
    }

    if (((pass) && (incomplete)) || ((!pass) && (!incomplete))) {
      throw new IllegalArgumentException("Should be either pass or incomplete!");
    }

    this.pass = pass;
    this.incomplete = incomplete;
    this.syntaxMutation = false;
    this.data = null;
  }

  private Result(boolean syntaxMutation, DataWrapper data) {
    this.pass = false;
    this.incomplete = false;
    this.syntaxMutation = syntaxMutation;
    this.data = data;
  }

  public final boolean isSyntaxMutation() {
    return this.syntaxMutation;
  }

  /**
   * True for every data-carrying result not built by syntaxMutation.
   */
  public final boolean isModified() {
    return (this.data != null) && (!this.syntaxMutation);
  }

  public String getLexedData() {
    return this.data != null ? data.getLexedData() : null;
  }

  public TaintData[] getTaintData() {
    return this.data == null ? null : this.data.getTaintData();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb
      .append(this.isModified() ? "MODIFIED[" : "SYNTAX_MUTATION[")
      .append(this.data == null ? "null" : this.data.toString(this.data.offset, this.data.end)).append(']');

    if (this.data != null) {
      sb.append(" ").append(this.data.debugString());
    }

    return sb.toString();
  }

  /**
   * @param data_wrapper    to clone and fill
   * @return SYNTAX_MUTATION result
   */
  public static Result syntaxMutation(DataWrapper data_wrapper, int cur_offset) {
    // The clone gets the new offset, so the caller's wrapper keeps its own position.
    DataWrapper clone = data_wrapper.clone();
    clone.offset = cur_offset;

    if (DEBUG_BUILD) {
      VMLog.debug(LogCategory.XSS, "Syntax mutation found");
      VMLog.debugWithTrace(LogCategory.XSS, new Throwable(data_wrapper.debugString()));
    }

    return new Result(true, clone);
  }

  static Result getPartialCompleted(DataWrapper orig_data_wrapper, int new_start, int new_end) {
    DataWrapper clone = orig_data_wrapper.clone();
    clone.setBounds(new_start, new_end, new_start);
    return new Result(false, clone);
  }

  static Result makeModified(DataWrapper data_wrapper) {
    // Unlike the other factories this changes the wrapper it is given: the lexed range becomes
    // start up to the old offset. Example: start 5, offset 12, end 20 becomes start 5, end 12,
    // offset 5.
    data_wrapper.setBounds(data_wrapper.start, data_wrapper.offset, data_wrapper.start);
    return new Result(false, data_wrapper);
  }

  public static Result makeNotMutationWithClonedData(Result result) {
    // Keeps the same data but clears the syntax mutation flag, so isModified becomes true whenever
    // data is present.
    return new Result(false, result.data);
  }

}
