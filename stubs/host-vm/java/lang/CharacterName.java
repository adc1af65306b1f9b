// Compile-only stand-in: the guest Java 8 JRE's static java.lang.CharacterName.get(int) (JDK 17 has
// an instance getName(int)); merged into the opened JDK by build/opened-jdk for compiling the host
// layer; never run, never shipped. Only the members the layer calls.
package java.lang;

class CharacterName {

    public static String get(int cp) {
        throw new UnsupportedOperationException();
    }
}
