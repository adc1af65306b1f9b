// Compile-only stand-in: the guest Java 8 JRE's java.lang.CharacterData.isOtherLowercase(int) and
// isOtherUppercase(int), which JDK 17 lacks; merged into the opened JDK by build/opened-jdk for
// compiling the host layer; never run, never shipped. Only the members the layer calls.
package java.lang;

abstract class CharacterData {

    public boolean isOtherLowercase(int ch) {
        throw new UnsupportedOperationException();
    }

    public boolean isOtherUppercase(int ch) {
        throw new UnsupportedOperationException();
    }
}
