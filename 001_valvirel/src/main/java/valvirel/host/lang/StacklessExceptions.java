/*
 * Builds `ClassNotFoundException`, `NoSuchFieldException` and `NoSuchMethodException` instances
 * without running their constructors, so no real stack is walked. The object is allocated raw,
 * then given a two-frame synthetic stack trace naming the calling class and method. Because no
 * constructor has run, callers fill in the detail message and cause afterwards through the `init*`
 * methods, which write `Throwable` fields directly by offset. When the feature is off or
 * allocation fails, the factories fall back to ordinary construction.
 */
package valvirel.host.lang;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.UnsafeUtils;

public final class StacklessExceptions {
  
  /**
   * True only if the flag list contains the exact token "true".
   */
  public final static boolean ENABLED;
  /**
   * Class names in slash form, or null when none are listed.
   */
  private final static String[] STACKLESS_USER_TYPES;
  private static final long STACKTRACE_FIELD_OFFSET;
  private static final long DETAILMESSAGE_FIELD_OFFSET;
  private static final long CAUSE_FIELD_OFFSET;
  private static final long CNFE_EX_FIELD_OFFSET;
  private static final StackTraceElement STACKLESS_ELEMENT;
  
  static {
    List<String> stacklessUser = new ArrayList<String>();
    boolean enabled = false;
    
    String flagValue = Flag.getValue("com.obnonex.StacklessExceptions");
    if (flagValue != null){
      // For example "true,com.foo.MyEx" sets `enabled` and records "com/foo/MyEx"; a list without
      // "true" records types but leaves the feature off.
      for (String option : flagValue.split(",")) {
        if (option.equals("true")) {
          enabled = true;
        } else {
          stacklessUser.add(option.replace('.', '/'));
        }
      }
    }
    
    ENABLED = enabled;
    STACKLESS_USER_TYPES = (stacklessUser.size() == 0) ? null : stacklessUser.toArray(new String[stacklessUser.size()]);
    
    STACKTRACE_FIELD_OFFSET = UnsafeUtils.getFieldOffset(Throwable.class, "stackTrace");
    DETAILMESSAGE_FIELD_OFFSET = UnsafeUtils.getFieldOffset(Throwable.class, "detailMessage");
    CAUSE_FIELD_OFFSET = UnsafeUtils.getFieldOffset(Throwable.class, "cause");
    CNFE_EX_FIELD_OFFSET = UnsafeUtils.getFieldOffset(ClassNotFoundException.class, "ex");
    // Second frame of every synthetic trace: method "." of class ".", with "Stackless Exception"
    // as the file name and -1 as an unknown line number.
    STACKLESS_ELEMENT= new StackTraceElement(".", ".", "Stackless Exception", -1);
  }
  
  /**
   * `klass` must be in slash form, such as "com/foo/MyEx", because listed names were converted
   * from dots when read.
   */
  public static boolean isUserStacklessException(String klass) {
    if (STACKLESS_USER_TYPES != null) {
      for (String cls : STACKLESS_USER_TYPES) {
        if (klass.equals(cls)) {
          return true;
        }
      }
    }
    
    return false;
  }
    
  public static ClassNotFoundException newClassNotFoundException(String klass, String method) {
    ClassNotFoundException rc = (ClassNotFoundException) newStacklessException(ClassNotFoundException.class, klass, method);
    // Disabled or failed allocation yields a normally constructed exception, which carries a full
    // stack trace.
    return rc != null ? rc : new ClassNotFoundException();
  }

  public static NoSuchFieldException newNoSuchFieldException(String klass, String method) {
    NoSuchFieldException rc = (NoSuchFieldException) newStacklessException(NoSuchFieldException.class, klass, method);
    return rc != null ? rc : new NoSuchFieldException();
  }

  public static NoSuchMethodException newNoSuchMethodException(String klass, String method) {
    NoSuchMethodException rc = (NoSuchMethodException) newStacklessException(NoSuchMethodException.class, klass, method);
    return rc != null ? rc : new NoSuchMethodException();
  }

  /**
   * Returns null when disabled or when allocation or the field write throws; in that case the
   * failure is reported to the reflection self-test if it is on.
   */
  public static Object newStacklessException(Class<?> type, String callingClass, String callingMethod) {
    if (ENABLED) {
      try {
        Object rc = UnsafeUtils.allocateInstanceThrowsException(type);
        StackTraceElement[] stackTrace = new StackTraceElement[2];
        stackTrace[0] = new StackTraceElement(callingClass, callingMethod, null, -1);
        stackTrace[1] = STACKLESS_ELEMENT;
        
        UnsafeUtils.putObject(rc, STACKTRACE_FIELD_OFFSET, stackTrace);
        
        return rc;
      }
      
      catch (Throwable t) {
        if (BuiltInSelfTest.REFLECTION.isEnabled()) {
          BuiltInSelfTest.REFLECTION.fail(t);
        }
        return null;
      }
    }
    
    return null;
  }

  /**
   * Never returns normally, since it always throws; the declared return type lets callers write
   * `throw failedUserException(...)`.
   */
  public static InternalError failedUserException(Class<?> type, String callingClass, String callingMethod) {
    String msg = "Failed generating stackless exception for " + type.getName() + " from " + callingClass + "." + callingMethod;
    if (BuiltInSelfTest.REFLECTION.isEnabled()) {
      BuiltInSelfTest.REFLECTION.fail(msg);
    }
    
    throw new InternalError(msg);
  }

  /**
   * Writes the raw field at `fieldOffset`, which must be an offset taken from `ex`'s class or a
   * superclass.
   */
  public static void initField(Throwable ex, long fieldOffset, Object value) {
    UnsafeUtils.putObject(ex, fieldOffset, value);
  }

  public static void initDetailMessage(Throwable ex, String msg) {
    initField(ex, DETAILMESSAGE_FIELD_OFFSET, msg);
  }

  public static void initCause(Throwable ex, Throwable thr) {
    initField(ex, CAUSE_FIELD_OFFSET, thr);
  }

  /**
   * Matches the no-argument constructor: fields keep the null defaults left by raw allocation, so
   * there is nothing to set.
   */
  public static void initClassNotFoundException(ClassNotFoundException ex) {
    // Do nothing.
  }

  public static void initClassNotFoundException(ClassNotFoundException ex, String msg) {
    initDetailMessage(ex, msg);
  }

  /**
   * Sets the message before the cause, matching the constructor that takes both.
   */
  public static void initClassNotFoundException(ClassNotFoundException ex, String msg, Throwable thr) {
    initDetailMessage(ex, msg);
    initCause(ex, thr);
  }

  public static void initNoSuchMethodException(NoSuchMethodException ex) {
    // Do nothing.
  }

  public static void initNoSuchMethodException(NoSuchMethodException ex, String msg) {
    initDetailMessage(ex, msg);
  }

  public static void initNoSuchFieldException(NoSuchFieldException ex) {
    // Do nothing.
  }

  public static void initNoSuchFieldException(NoSuchFieldException ex, String msg) {
    initDetailMessage(ex, msg);
  }

}
