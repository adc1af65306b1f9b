/*
 * Method hooks replace sun.misc.Signal so that every Signal behaves as one indistinct signal:
 * number 1, an empty name and string form, equality with any other Signal, and a constructor that
 * keeps nothing. handle returns the handler it was given and raise does nothing, so neither method
 * touches any state.
 */
package valvirel.handle.sun.misc;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class SignalHooks {
  
  @MethodHookFor(method = "sun/misc/Signal.getNumber()I")
  public static int getNumber(Tag thiz, Signal sig) {
    // the same for all signals
    return 1;
  }

  @MethodHookFor(method = "sun/misc/Signal.getName()Ljava/lang/String;")
  public static String getName(Tag thiz, Signal sig) {
    // The constructor hook discards its name argument, so no name is available here to return.
    return "";
  }
  
  @MethodHookFor(method = "sun/misc/Signal.equals(Ljava/lang/Object;)Z")
  public static boolean equals(Tag thiz, Signal sig, Object o) {
    if (o instanceof Signal) {
      // all are equal
      return true;
      
    } else {
      return false;
      
    }
  }
  
  @MethodHookFor(method = "sun/misc/Signal.hashCode()I")
  public static int hashCode(Tag thiz, Signal sig) {
    // must be consistent with equals()
    return 1;
  }
  
  @MethodHookFor(method = "sun/misc/Signal.toString()Ljava/lang/String;")
  public static String toString(Tag thiz, Signal sig) {
    return "";
  }

  @MethodHookFor(method = "sun/misc/Signal.<init>(Ljava/lang/String;)V")
  public static void Signal(Tag thiz, Signal sig, String name) { }

  @MethodHookFor(method = "sun/misc/Signal.handle(Lsun/misc/Signal;Lsun/misc/SignalHandler;)Lsun/misc/SignalHandler;")
  public static synchronized SignalHandler handle(Tag thiz, Class staticClass, Signal sig, SignalHandler handler)
      throws IllegalArgumentException {
    // Returns the handler passed in rather than a previous one, since no handler is ever stored.
    return handler;
  }

  @MethodHookFor(method = "sun/misc/Signal.raise(Lsun/misc/Signal;)V")
  public static void raise(Tag thiz, Class staticClass, Signal sig) throws IllegalArgumentException {
  }
}
