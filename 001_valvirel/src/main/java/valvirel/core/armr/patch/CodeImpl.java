/*
 * Base class for compiled patch code. Subclasses override load, one of the patch overloads, and
 * unload, which CodeBlockTrampoline calls when a patch is installed, run and removed. The
 * package-visible fields patchRule and logger link an instance to its rule and its log.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;
import renlera.java.JavaFrame;
import renlera.patch.Frame;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.env.KeepClassMember;

@Inaccessible
public abstract class CodeImpl {
    private Class<?> patchedClass;
    ArmrPatch patchRule;
    ArmrLogger logger;


    @KeepClassMember
	public void load() throws Throwable
	{
	}

    @KeepClassMember
	public void patch(JavaFrame f) throws Throwable
	{
		// Lets callers holding a JavaFrame reach a subclass that overrides only patch(Frame).
		patch((Frame)f); // invoke alternate
	}

    @KeepClassMember
	public void patch(Frame f) throws Throwable
	{
	}

    @KeepClassMember
    public void unload() throws Throwable
    {
    }

    @KeepClassMember 
    public final Class<?> getPatchedClass() {
        // Cached after the first successful lookup. The name is the part of the rule's function
        // name before the first dot, with slashes turned to dots, so "a/b/C.m" gives "a.b.C",
        // loaded through the patch class's loader.
        if (patchedClass == null) {
            try {
                ClassLoader loader = getClass().getClassLoader();
                String name = patchRule.getFunction().getFunctionName().toString();
                name = name.substring(0,name.indexOf('.')).replace('/','.');
                patchedClass = loader.loadClass(name);
            } catch (Exception e) {
                // Any failure, including a function name with no dot, becomes a
                // NoClassDefFoundError with the original exception as cause.
                NoClassDefFoundError nce=new NoClassDefFoundError(e.toString());
                nce.initCause(e);
                throw nce;
            }
        }
        return patchedClass;
    }

    @KeepClassMember
    public void saveValue(String key, Object value) {
        // Values are kept by the rule's app, not by this instance.
        patchRule.getApp().saveValue(key, value);
    }

    @KeepClassMember
    public Object restoreValue(String key) {
        return patchRule.getApp().restoreValue(key);
    }
}
