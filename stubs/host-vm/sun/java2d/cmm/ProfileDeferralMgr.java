// Compile-only stand-in: the container host VM's (JDK 8) sun.java2d.cmm.ProfileDeferralMgr, which
// JDK 17 lacks; merged into the opened JDK by build/opened-jdk for compiling the host layer; never
// run, never shipped. Only the members the layer calls.
package sun.java2d.cmm;

public class ProfileDeferralMgr {

    public static void activateProfiles() {
        throw new UnsupportedOperationException();
    }
}
