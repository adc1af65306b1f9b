// Compile-only stand-in: the container host VM's (JDK 8) java.awt.color.ICC_Profile member that
// JDK 17 lacks, merged into the opened JDK by build/opened-jdk for compiling the host layer; never
// run, never shipped. Only the members the layer calls.
package java.awt.color;

public class ICC_Profile {

    private ICC_Profile() {
    }

    public void activateDeferredProfile() throws ProfileDataException {
        throw new UnsupportedOperationException();
    }
}
