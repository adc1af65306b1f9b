/*
 * Loads the classes that javac produced for one patch, and resolves every other name through the
 * guest loader it wraps. In loadClass, a name is looked up first among the in-memory generated
 * classes, each of which is recompiled and defined here once. Names under "renlera.", plus the two
 * shared types CodeImpl and Inaccessible, go to the environment. Any other name goes to the
 * backend after NSLRSupport.decodeName. Resources are never visible through this loader.
 */
package valvirel.core.armr.patch;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

public class ARMRClassLoader extends ClassLoader implements ClassLoaderReference {
    /**
     * Guest loader that also serves as the parent ClassLoader; every name that is neither
     * generated nor shared is passed to it.
     */
    protected final ClassLoaderReference backend;
    /**
     * Generated class files keyed by class name; entries are removed as they are defined, and the
     * field is set to null once the map is empty.
     */
    protected Map<String,JavacFileManager.GeneratedClassBuffer> generatedClasses;

    public ARMRClassLoader(ClassLoaderReference backend, Map<String,JavacFileManager.GeneratedClassBuffer> generatedClasses) {
        super(ClassLoaderSupport.asClassLoader(backend));

        this.backend = backend;
        this.generatedClasses = generatedClasses;
    }

    public final Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    public Class<?> loadClass(String name, boolean link) throws ClassNotFoundException{
        Class<?> clazz=loadGeneratedClass(name);
        if (clazz != null)
            return clazz;

        // These names are loaded by the environment, so generated code links against the
        // environment's CodeImpl and Inaccessible, the same classes the trampoline casts to, not
        // copies from the guest loader.
        if (name.startsWith("renlera.") ||
            CodeImpl.class.getName().equals(name) ||
            Inaccessible.class.getName().equals(name))
            return Environment.getEnvironment().loadObnonexClass(name);

        // Decoding is done only on this last path; generated and shared names are matched as
        // given.
        name= NSLRSupport.decodeName(name);
        return loadGuestClass(name, link);
    }



    protected Class<?> loadGeneratedClass(String name){
        Class<?> clazz = super.findLoadedClass(name);
        // Only a class this loader defined counts here, not one it merely recorded as initiating
        // loader for a parent.
        if (clazz != null && clazz.getClassLoader() == this)
            return clazz;

        if (generatedClasses == null || generatedClasses.size() == 0)
            return null;

        // The entry is removed, not just read, so a buffer becomes a class at most once; later
        // requests for the name are answered by findLoadedClass above.
        JavacFileManager.GeneratedClassBuffer codeClass = generatedClasses.remove(name);
        if (codeClass == null)
            return null;
        if (generatedClasses.size() == 0) // simplifies further calls
            generatedClasses = null;

        try {
            ClassFileInfo cfi = new ClassFileInfo(codeClass.getBytes());
            // The recompiler defines the class with this loader as its defining loader; any
            // failure yields null after the self-test hook, so loadClass falls through to the
            // shared and guest paths.
            return getRecompiler().recompileAndDefineClass(this, codeClass.getName(), cfi, true);
        } catch (Exception e) {
            BuiltInSelfTest.RULES2.failIfEnabled(e);
            return null;
        }
    }

    /**
     * Resource lookups always miss and, unlike ClassLoader's default, do not consult the parent.
     */
    public URL getResource(String name) {
        return null;
    }

    public Enumeration<URL> getResources(String name) throws IOException{
        return new Vector<URL>(0).elements();
    }

    public InputStream getResourceAsStream(String name) {
        return null;
    }

    public Class loadGuestClass(String name, boolean resolve) throws ClassNotFoundException{
        return backend.loadGuestClass(name, resolve);
    }

    public Recompiler getRecompiler() {
        return Recompiler.getRecompiler();
    }

    /**
     * Generated classes arrive only through loadGeneratedClass; defining a guest class through
     * this loader always ends in UnsupportedOperationException.
     */
    public Class<?> defineProcessedGuestClass(String name, byte[] b, int off, int len, MemberInfo linkedMembers) throws ClassFormatError{
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Invalid operation");
        throw new UnsupportedOperationException();
    }

    public String isDisallowedClass(String name) {
        return null;
    }

    /**
     * CodeBlock uses this to find a patch class already defined here and reuse it without
     * recompiling.
     */
    public Class findLoadedGuestClass(String className) {
        return super.findLoadedClass(className);
    }
}
