// Compile-only stand-in: the guest Java 8 JRE's java.lang.NumberFormatException.forInputString(String) (JDK 17 has
// forInputString(String, int)); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the layer
// calls.
package java.lang;

public class NumberFormatException extends IllegalArgumentException {

    public static NumberFormatException forInputString(String s) {
        throw new UnsupportedOperationException();
    }
}
