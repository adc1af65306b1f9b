// Compile-only stand-in: the container host VM's class library (the access and members its
// java.awt.Toolkit has beyond the JDK's), merged into the opened JDK by build/opened-jdk for
// compiling the host layer; never run, never shipped. Only the members the layer calls.
package java.awt;

public abstract class Toolkit {

    public void loadSystemColors(int[] systemColors) throws HeadlessException {
        throw new UnsupportedOperationException();
    }
}
