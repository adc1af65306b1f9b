/*
 * Stands in for the methods of sun.misc.JavaLangAccess. Each invoke hook takes the receiver as an
 * unused first argument and forwards to the host's backends, to per-class ClassData found through
 * ReflectHandle, or to reflective accessors. Annotation types and constant pools are kept on
 * ClassData. Shutdown hooks sit in a fixed ten-slot array guarded by LOCK. The accessors for
 * Thread.setAccessControlContext and for the executable backend are created on first use, and
 * blocking on an Interruptible is handed to the thread's attached backend as a callback.
 */
package valvirel.handle.sun.misc;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;

import java.security.AccessControlContext;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.lang.ReflectHandle;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.InterruptibleCallBack;
import valvirel.host.lang.StringBackend;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.lang.reflect.ExecutableBackend;
import valvirel.host.lang.reflect.JavaLangAccessBackend;

import sun.nio.ch.Interruptible;
import sun.reflect.ConstantPool;
import sun.reflect.annotation.AnnotationType;

public class JavaLangAccessHooks {
  
  /**
   * Read once when the class loads; it gates the assertions and log messages on the paths where
   * ClassData is missing.
   */
  private static final boolean DEBUG = BuildInfo.isDebugBuild();

  private static final int MAX_SYSTEM_HOOKS = 10;

  /**
   * Slot i holds the Runnable registered with index i; slots start null, and a filled slot is
   * never replaced or cleared by this class.
   */
  private static final Runnable[] HOOKS = new Runnable[MAX_SYSTEM_HOOKS];

  private static final Object LOCK = new Object();

  /**
   * Reflective accessor for the ConstantPool constructor that takes a Class, created with
   * BuiltInSelfTest.REFLECTION.
   */
  private static final ConstructorAccess<ConstantPool> CONSTANT_POOL_INIT =
      new ConstructorAccess<ConstantPool>(BuiltInSelfTest.REFLECTION, "sun/reflect/ConstantPool.<init>(Ljava/lang/Class;)V");

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getConstantPool(Ljava/lang/Class;)Lsun/reflect/ConstantPool;")
  public static ConstantPool getConstantPool(Object thiz, Class clazz) {
      // The pool is built lazily and cached on ClassData, so repeated calls for the same class
      // return the same instance; without ClassData, every call builds a new one.
      ClassData data = ReflectHandle.getClassData(clazz);
      if (data != null) {
          ConstantPool constantPool = (ConstantPool) data.getConstantPool();
          
          if (constantPool == null) {
              constantPool = CONSTANT_POOL_INIT.newInstance(clazz);
              data.setConstantPool(constantPool);
          }
          
          return constantPool;
      } else {
          // no class data: return an uncached constant pool
          return CONSTANT_POOL_INIT.newInstance(clazz);
      }
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.setAnnotationType(Ljava/lang/Class;Lsun/reflect/annotation/AnnotationType;)V")
  public static void setAnnotationType(Object thiz, Class clazz, AnnotationType type) {
    ClassData data = ReflectHandle.getClassData(clazz);
    if (data != null) {
      data.setAnnotationType(type);
      
      
    } else {
      // Without ClassData the type is dropped silently in release builds, while debug builds fail
      // an assertion.
      if (DEBUG) {
        VMLog.__assert(false, "illegal class data");
      }
      
    }
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getAnnotationType(Ljava/lang/Class;)Lsun/reflect/annotation/AnnotationType;")
  public static AnnotationType getAnnotationType(Object thiz, Class clazz) {
    ClassData data = ReflectHandle.getClassData(clazz);
    if (data != null) {
      return (AnnotationType) data.getAnnotationType();
      
    } else {
      // Without ClassData the result is null, after a failed assertion in debug builds.
      if (DEBUG) {
        VMLog.__assert(false, "illegal class data");
      }
      return null;
      
    }
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getEnumConstantsShared(Ljava/lang/Class;)[Ljava/lang/Enum;")
  public static <E extends Enum<E>> E[] getEnumConstantsShared(Object thiz, Class<E> clazz) {
    // The unchecked cast to E[] relies on the backend returning an array of clazz's own constants.
    return (E[]) JavaLangAccessBackend.getEnumConstantsShared(clazz);
  }

  /**
   * Interruptible.interrupt has two signatures across JRE releases. The callback uses this
   * no-argument form when isSupported reports it, and otherwise the form that takes the blocked
   * thread.
   */
  private static final MethodAccess INTERRUPTIBLE_INTERRUPT_J6MINUS =
      new MethodAccess("sun/nio/ch/Interruptible.interrupt()V");

  private static final MethodAccess INTERRUPTIBLE_INTERRUPT_J7PLUS =
      new MethodAccess("sun/nio/ch/Interruptible.interrupt(Ljava/lang/Thread;)V");

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.blockedOn(Ljava/lang/Thread;Lsun/nio/ch/Interruptible;)V")
  public static void blockedOn(Object thiz, final Thread thread, final Interruptible interruptible) {
    // A null interruptible still reaches the backend, as a null callback.
    InterruptibleCallBack callback = null;
    if (interruptible != null) {
      callback = new InterruptibleCallBack() {
        public void callback() {
          if (INTERRUPTIBLE_INTERRUPT_J6MINUS.isSupported()) {
            INTERRUPTIBLE_INTERRUPT_J6MINUS.invoke(interruptible);
          } else {
            INTERRUPTIBLE_INTERRUPT_J7PLUS.invoke(interruptible, thread);
          }
        }
      };
    }
    
    thread.getAttachedBackend().blockedOn(callback);
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.registerShutdownHook(ILjava/lang/Runnable;)V")
  public static void registerShutdownHook(Object thiz, int i, Runnable r) {
    // With MAX_SYSTEM_HOOKS at 10, valid indexes run up to 9; i = 10 throws
    // ArrayIndexOutOfBoundsException before the lock is taken.
    if (i >= MAX_SYSTEM_HOOKS) {
      throw new ArrayIndexOutOfBoundsException("Exit hook index " + i + " exceeds array size");
    }
    
    // The null check and the store both run under LOCK, so of two callers using the same index
    // only the first succeeds and the second gets InternalError.
    synchronized(LOCK) {
      if (HOOKS[i] != null) {
        throw new InternalError("Exit hook index " + i + " already registered");
      }
      
      HOOKS[i] = r;
    }
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.registerShutdownHook(IZLjava/lang/Runnable;)V")
  public static void registerShutdownHook(Object thiz, int i, boolean ordered, Runnable r) {
    // ordering is not implemented yet, so invoke the other hook
    registerShutdownHook(thiz, i, r);
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getStackTraceDepth(Ljava/lang/Throwable;)I")
  public static int getStackTraceDepth(Object thiz, Throwable t) {
    return ThrowableBackend.getStackTraceDepth(t);
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getStackTraceElement(Ljava/lang/Throwable;I)Ljava/lang/StackTraceElement;")
  public static StackTraceElement getStackTraceElement(Object thiz, Throwable t, int i) {
    return ThrowableBackend.getStackTraceElement(t, i);
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getStringHash32(Ljava/lang/String;)I")
  public static int getStringHash32(Object thiz, String str) {
    return StringBackend.getStringHash32(str);
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getRawClassAnnotations(Ljava/lang/Class;)[B")
  public static byte[] getRawClassAnnotations(Object thiz, Class<?> clazz) {
    return JavaLangAccessBackend.getRawClassAnnotations(clazz);
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.casAnnotationType(Ljava/lang/Class;Lsun/reflect/annotation/AnnotationType;Lsun/reflect/annotation/AnnotationType;)Z")
  public static boolean casAnnotationType(Object thiz, Class<?> clazz, AnnotationType oldType, AnnotationType newType) {
    // Without ClassData the call reports success and stores nothing, after a failed assertion in
    // debug builds.
    ClassData data = ReflectHandle.getClassData(clazz);
    if (data != null) {
      return data.casAnnotationType(oldType, newType);
      
    } else {
      if (DEBUG) {
        VMLog.__assert(false, "illegal class data");
      }
      return true;
      
    }
  }

  /**
   * Set on the first newThreadWithAcc call by initThreadSetAccessControlContext, which must run
   * before any use of this field.
   */
  private static MethodAccess<Void> threadSetAccessControlContext = null;
  private static void initThreadSetAccessControlContext() {
    if (threadSetAccessControlContext == null) {
      threadSetAccessControlContext = new MethodAccess<Void>("java/lang/Thread.setAccessControlContext(Ljava/security/AccessControlContext;)V");
    }
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.newThreadWithAcc(Ljava/lang/Runnable;Ljava/security/AccessControlContext;)Ljava/lang/Thread;")
  public static Thread newThreadWithAcc(Object thiz, Runnable target, AccessControlContext acc) {
    // The thread is constructed normally, and its access control context is then set reflectively
    // to acc before the thread is returned unstarted.
    Thread thread = new Thread(target);
    initThreadSetAccessControlContext();
    threadSetAccessControlContext.invoke(thread, acc);
    return thread;
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.invokeFinalize(Ljava/lang/Object;)V")
  public static void invokeFinalize(Object thiz, Object o) throws Throwable {
    // we're not expecting this to get called
    if (DEBUG) {
      VMLog.error("Not expecting JavaLangAccess.invokeFinalize(Object) to be called");
    }
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.newStringUnsafe([C)Ljava/lang/String;")
  public static String newStringUnsafe(Object thiz, char[] chars) {
    // The public String constructor copies chars, so later changes to the array do not affect the
    // returned string.
    return new String(chars);
  }

  /**
   * Built lazily. Its class names come from ProGuardNames with dots turned into slashes, so a name
   * such as a.b.C becomes the internal form a/b/C in the method descriptor.
   */
  private static MethodAccess<ExecutableBackend> executableGetBackend;
  private static void initExecutableGetBackend() {
    if (executableGetBackend == null) {
      executableGetBackend =
          new MethodAccess<ExecutableBackend>(
              ProGuardNames.valvirel_handle_lang_reflect_ExecutableHooks.replace('.', '/')+".getExecutableBackend(Ljava/lang/reflect/Executable;)L"+
                  ProGuardNames.valvirel_host_lang_reflect_ExecutableBackend.replace('.', '/')+";");
    }
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getRawExecutableTypeAnnotations(Ljava/lang/reflect/Executable;)[B")
  public static byte[] getRawExecutableTypeAnnotations(Object thiz, Object o) {
    initExecutableGetBackend();
    // The static getExecutableBackend is invoked with a null receiver to reach the backend behind
    // the Executable o.
    ExecutableBackend eb = executableGetBackend.invoke(null, o);
    return JavaLangAccessBackend.getRawExecutableTypeAnnotations(eb);
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getRawClassTypeAnnotations(Ljava/lang/Class;)[B")
  public static byte[] getRawClassTypeAnnotations(Object thiz, Class clazz) {
    return JavaLangAccessBackend.getRawClassTypeAnnotations(clazz);
  }

  @InvokeHookFor(method = "sun/misc/JavaLangAccess.getDeclaredAnnotationMap(Ljava/lang/Class;)Ljava/util/Map;")
  public static Map getDeclaredAnnotationMap(Object thiz, Class clazz) {
    VMLog.__assert(false, "not done yet");
    throw new AssertionError("not done yet");
  }


}
