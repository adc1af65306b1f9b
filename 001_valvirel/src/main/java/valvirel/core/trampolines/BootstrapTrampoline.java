package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class BootstrapTrampoline {
  /**
   * Read once, when the class is initialised. When true, NullPointerExceptions keep the frames of
   * this class.
   */
  private static final boolean VERBOSE_STACK_TRACE = Boolean.getBoolean("com.obnonex.VerboseStackTrace");

  BootstrapTrampoline() {
    Class<?> klass =getClass();
    do {
      // Walks up to the direct subclass of BootstrapTrampoline. A null class loader means that
      // class came from the bootstrap loader.
      if(klass.getSuperclass() == BootstrapTrampoline.class && klass.getClassLoader() == null) {
        return;
      }
      klass = klass.getSuperclass();
    } while (klass != Object.class);

    // The direct subclass of BootstrapTrampoline in the hierarchy must be loaded by the bootstrap class loader
    throw new InternalError();
  }

  /**
  * Throws a NullPointerException if the object parameter is null.
  */
  @KeepClassMember
  public static void nullCheck(final Object object) {
    if(object == null) {
      throwNullPointerException();
    }
  }

  /**
  * Throws a NullPointerException whose stack trace omits the frames of this class,
  * unless verbose stack traces are enabled.
  */
  private static void throwNullPointerException() {
    NullPointerException exception = new NullPointerException();
    if(!VERBOSE_STACK_TRACE) {
      StackTraceElement[] trace = exception.getStackTrace();
      for(int i=0;i<trace.length;i++) {
        // Drops the leading frames of this class, so the trace starts at the code that called
        // nullCheck.
        if(!trace[i].getClassName().equals(BootstrapTrampoline.class.getName())) {
          StackTraceElement[] newTrace = new StackTraceElement[trace.length-i];
          System.arraycopy(trace, i, newTrace, 0, newTrace.length);
          exception.setStackTrace(newTrace);
          throw exception;
        }
      }
    }
    // Reached when verbose traces are on, or when every frame belongs to this class.
    throw exception;
  }
}
