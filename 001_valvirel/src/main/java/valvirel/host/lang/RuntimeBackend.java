/*
 * Holds the host-side runtime operations a guest runtime is mapped onto. Static state, read once
 * from flags, decides which JRE native libraries are emulated rather than loaded. Exit, halt and
 * shutdown hooks go to the shared `Container` instance, while processor count, memory figures, gc
 * and finalization are passed straight to the host `Runtime` or `System`. Library loading goes
 * through one lazily created `RuntimeSystemEnv` per backend instance.
 */
package valvirel.host.lang;

import com.obnonex.jvi.RuntimeSystemEnv;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.utils.MethodAccess;
import valvirel.host.jvc.Container;

@Inaccessible
public final class RuntimeBackend {
  private final static boolean TRACE_JNI = Flag.getBoolean("com.obnonex.TraceJNI");

  private final static String[] emulateJreNativeLibs;

  static {
    // The flag value is a comma-separated list of raw library file names.
    String emulateJreNativeLibraries = Flag.getValue("com.obnonex.EmulateJRENativeLibraries");

    // Splitting keeps spaces, so "a, b" yields "a" and " b", and "b" would then not match.
    emulateJreNativeLibs = emulateJreNativeLibraries.split(",");
  }

  private static final MethodAccess TRACE_INSTRUCTIONS = new MethodAccess("java/lang/Runtime.traceInstructions(Z)V");
  private static final MethodAccess TRACE_METHOD_CALLS = new MethodAccess("java/lang/Runtime.traceMethodCalls(Z)V");

  /**
   * Matching is exact and case-sensitive against each configured name; the first hit returns true,
   * logging the library and requesting class only when JNI tracing is on.
   */
  public static boolean emulateJreNativeLibrary(final String aRawFileName, final Class aVc){
    for(String emulLib : emulateJreNativeLibs){
      if(aRawFileName.equals(emulLib)){
        if(TRACE_JNI){
          ConsoleLogger.debug("com.obnonex.TraceJNI", "emulating JRE native library '" + aRawFileName + "' from class '" + aVc + "'");
        }

        return true;
      }
    }

    return false;
  }

  private final HashSet<Thread> cacheShutdownHook = new HashSet<Thread>();
  private RuntimeSystemEnv runtimeSystemEnv;

  public void exit(int status) throws SecurityException{
    Container.instance().doExit(status);
  }

  public void addShutdownHook(ThreadBackend hook){
    Container.instance().addShutdownHook(hook.getLocalThread());
  }

  /**
   * Returns true if either the container or the local cache removed the hook's thread, and false
   * only when neither held it.
   */
  public boolean removeShutdownHook(ThreadBackend hook){
    boolean ret =
        Container.instance().removeShutdownHook(hook.getLocalThread());

    if(ret == false){
      // Fall back to the locally cached hooks.
      if(cacheShutdownHook.remove(hook.getLocalThread()) == true){
        ret = true;
      }
    }

    return ret;
  }

  public void halt(int status){
    Container.instance().doHalt(status);
  }

  public int availableProcessors(){
    return Runtime.getRuntime().availableProcessors();
  }

  public long freeMemory(){
    return Runtime.getRuntime().freeMemory();
  }

  public long totalMemory(){
    return Runtime.getRuntime().totalMemory();
  }

  public long maxMemory(){
    return Runtime.getRuntime().maxMemory();
  }

  public void gc(){
    System.gc();
  }

  
  public static void systemGC(){
    System.gc();
  }

  public void runFinalization(){
    System.runFinalization();
  }
  
  /**
   * When the host `Runtime` has no reflectively reachable `traceInstructions(boolean)`, the call
   * does nothing.
   */
  public void traceInstructions(boolean on){
    if(TRACE_INSTRUCTIONS.isSupported())
      TRACE_INSTRUCTIONS.invoke(Runtime.getRuntime(), on);
  }

  public void traceMethodCalls(boolean on){
    if(TRACE_METHOD_CALLS.isSupported())
      TRACE_METHOD_CALLS.invoke(Runtime.getRuntime(), on);
  }

  /**
   * Creates the environment on first use and reuses it afterwards; the only caller here is the
   * synchronized `load`, so creation happens under that lock.
   */
  private RuntimeSystemEnv getRuntimeSystemEnv(){
    if(runtimeSystemEnv == null)
      runtimeSystemEnv = new RuntimeSystemEnv();

    return runtimeSystemEnv;
  }

  public synchronized boolean load(String rawFileName, Class vcClass){
    VMLog.info("Attempting loading library with rawfilename=" + rawFileName + ", vcClass=" + vcClass);
    return getRuntimeSystemEnv().load0(rawFileName, vcClass);
  }

  /**
   * A null `dir` becomes a null `File`, so the child starts in the current working directory, and
   * a null `envp` makes it inherit this process's environment.
   */
  public Process exec(String[] cmdarray, String[] envp, String dir) throws IOException{
    return Runtime.getRuntime().exec(cmdarray, envp, dir != null ? new File(dir) : null);
  }
}
