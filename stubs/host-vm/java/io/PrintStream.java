// Compile-only stand-in: the host VM's java.io.PrintStream.clearError(), which the host layer calls
// from outside a subclass; merged into the opened JDK by build/opened-jdk for compiling the host
// layer; never run, never shipped. Only the members the layer calls.
package java.io;

public class PrintStream {

    public void clearError() {
        throw new UnsupportedOperationException();
    }
}
