// Compile-only stand-in: the container host VM's class library (members its java.lang.ThreadGroup
// adds to the JDK's), merged into the opened JDK by build/opened-jdk for compiling the host layer;
// never run, never shipped. Only the members the layer calls.
package java.lang;

public class ThreadGroup {

    public void addIdleThreadCount() {
        throw new UnsupportedOperationException();
    }

    public void removeIdleThreadCount(Thread t) {
        throw new UnsupportedOperationException();
    }

    public void removeFailedStart(Thread t) {
        throw new UnsupportedOperationException();
    }
}
