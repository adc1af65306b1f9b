// Compile-only stand-in: the container host VM's class library, which lets the layer call
// AbstractRepository.getTree() and getReifier() (protected in the JDK); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the layer
// calls.
package sun.reflect.generics.repository;

import sun.reflect.generics.tree.Tree;
import sun.reflect.generics.visitor.Reifier;

public abstract class AbstractRepository<T extends Tree> {

    public T getTree() {
        throw new UnsupportedOperationException();
    }

    public Reifier getReifier() {
        throw new UnsupportedOperationException();
    }
}
