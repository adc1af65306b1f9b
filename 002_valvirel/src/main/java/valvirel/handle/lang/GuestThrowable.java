/*
 * Declares Throwable's three printStackTrace overloads (default output, a PrintStream and a
 * PrintWriter), each marked KeepClassMember.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.PrintStream;
import java.io.PrintWriter;

import valvirel.core.env.KeepClassMember;

@Inaccessible
public interface GuestThrowable {

  @KeepClassMember
  void printStackTrace();

  @KeepClassMember
  void printStackTrace(PrintStream s);

  @KeepClassMember
  void printStackTrace(PrintWriter s);
}
