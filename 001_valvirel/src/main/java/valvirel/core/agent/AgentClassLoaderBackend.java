/*
 * Connects a plain ClassLoader to the ClassLoaderReference interface for the agent. Class lookups
 * are delegated to that loader, and defining processed guest classes always throws. The
 * one-argument constructor takes the globally installed Recompiler, which must already be an
 * AgentRecompiler or the cast fails.
 */
package valvirel.core.agent;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.utils.MethodAccess;

public final class AgentClassLoaderBackend implements ClassLoaderReference {

    AgentRecompiler recompiler;
    ClassLoader loader;
    private static MethodAccess findLoadedClass;

    public AgentClassLoaderBackend(ClassLoader loader) {
        this((AgentRecompiler) Recompiler.getRecompiler(), loader);
    }

    public AgentClassLoaderBackend(AgentRecompiler recompiler, ClassLoader loader) {
        this.recompiler = recompiler;
        this.loader = loader;
    }

    ClassLoader getClassLoader() {
        return loader;
    }

    @Override
    public Recompiler getRecompiler() {
        return recompiler;
    }

    @Override
    public String isDisallowedClass(String name) {
        // Returns null for every name, so no class is ever reported as disallowed.
        return null;
    }

    @Override
    public Class<?> defineProcessedGuestClass(String debugInfoName, byte[] b, int offset, int len, MemberInfo memberInfo) throws ClassFormatError {
        BuiltInSelfTest.RECOMPILER.failIfEnabled("not done yet");
        throw new UnsupportedOperationException();
    }

    @Override
    public Class loadClass(String name) throws ClassNotFoundException {
        // Delegates with initialization requested, so the class's static initializers run when it
        // is first loaded this way.
        return loadGuestClass(name, true);
    }

    @Override
    public Class<?> loadGuestClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, loader);
    }

    @Override
    public Class findLoadedGuestClass(String name) {
        // ClassLoader.findLoadedClass is protected, so it is reached reflectively
        if (findLoadedClass == null) {
            // The reflective handle is cached in a static field that all instances share. It is
            // built lazily on first use, without any locking.
            findLoadedClass = new MethodAccess<Class>("java/lang/ClassLoader.findLoadedClass(Ljava/lang/String;)Ljava/lang/Class;");
        }
        return (Class) findLoadedClass.invoke(loader, name);
    }

}
