/*
 * Base for launchers that look up a class's public static main and run it after an optional
 * runtime hook. invokeGlobalMain calls the method stored by setGlobalMain, so that must run first
 * unless the JNI mode flag is set. hasMainBeenInvoked is a static flag shared by all instances.
 * LAUNCHER_LOCK lets another thread wake one waiter through notifyLauncherToComplete.
 */
package valvirel.host.jvc;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import valvirel.core.config.Flag;
import valvirel.host.HostInit;
import valvirel.host.lang.CatchBackend;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public abstract class BootHelper
{
    protected final Object LAUNCHER_LOCK = new Object();
    
    private Method globalMain = null;
    private static boolean hasMainBeenInvoked = false;

    public static boolean hasMainBeenInvoked()
    {
        return hasMainBeenInvoked;
    }

    public abstract void launch(String args[]) throws Throwable;

    protected static final void doPostInit() throws Throwable
    {
        HostInit.post_init();
    }

    protected final void setGlobalMain(Class<?> globalMainClass,
            Class<?> parameterTypes[]) throws NoSuchMethodException
    {
        try {
            // getMethod finds only public methods, so a non-public main also ends in the rewritten
            // error below.
            globalMain = globalMainClass.getMethod("main",
                    new String[0].getClass());
            globalMain.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodException("Main method not found in class "
                    + NSLRManager.getName(globalMainClass)
                    + ", please define the main method as:"
                    + "\n\tpublic static void main(String[] args)");
        }
    }

    protected final void invokeGlobalMain(Object[] args)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException
    {
        try {
            // Loaded through the bootstrap loader (null) without initializing it. Any failure,
            // including a missing class, is only logged, so main still runs.
            Class<?> containerClass = Class.forName("obnonex.Container", false,
                    null);
            Method liveMethod = containerClass.getDeclaredMethod("live");
            liveMethod.setAccessible(true);
            liveMethod.invoke(null);
        } catch (Throwable t) {
            VMLog.warn(t);
        }

        try {
            // Set before the call, and even when JNI mode skips main, so the flag records that
            // launch reached this point.
            hasMainBeenInvoked = true;
            // main doesn't have to be invoked, if application runs in JNI mode
            if (!Flag.getBoolean("com.obnonex.jnimode")) {
                globalMain.invoke(null, args);
            }
        } catch (InvocationTargetException e) {
            throw CatchBackend.decodeInvocationTargetException(e,
                    BootHelper.class);
        }
    }
    
    public final void notifyLauncherToComplete(){
        // notify wakes a single waiting thread, and if none is waiting yet the signal is lost.
        synchronized (LAUNCHER_LOCK) {
            LAUNCHER_LOCK.notify();
        }
    }


    public static String getHostCharsetDescription()
    {
        Charset charset = Charset.defaultCharset();
        // Returns the default charset's canonical name, or the text "null" when there is none.
        if (charset != null) {
            return charset.name();
        } else {
            return "null";
        }
    }
}
