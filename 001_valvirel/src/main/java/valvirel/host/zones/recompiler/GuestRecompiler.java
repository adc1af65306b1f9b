/*
 * Agent-side recompiler that sorts a fixed set of consumers by kind, keeps hook registries keyed
 * by class name, and passes define and recompile requests to ReentrantQueue. init loads the
 * consumers once, and the getters hand each list out as a fresh array. Hook setters store entries
 * under a target class name, and the getters look them up by the name that NSLRManager yields.
 * reloadAll reads each class's current bytecode, recompiles it through the same queue, and submits
 * all resulting definitions to Instrumentation in one batch.
 */
package valvirel.host.zones.recompiler;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.armr.patch.PatchRuleConsumer;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.CallerHookInfo;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.FieldInjector;
import valvirel.core.recompiler.InvokeHookConsumer;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodHookConsumer;
import valvirel.core.recompiler.MethodHookInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.core.recompiler.TagInfo;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostInit;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.lang.ClassBackend;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;

/**
 * The recompiler used by the agent to instrument valvirel and guest classes.
 */
@Inaccessible
public class GuestRecompiler
    extends Recompiler
{
    /**
     * Caller hooks keyed by target class
     */
    private final ConcurrentHashMap<String, CallerHookInfo> callerHooks
            = new ConcurrentHashMap<String, CallerHookInfo>();

    /**
     * Each list holds consumers in the order loadConsumer added them, since ArrayList only appends
     * here.
     */
    private final ArrayList<ClassConsumer> classConsumers
            = new ArrayList<ClassConsumer>();

    private final ArrayList<FieldConsumer> fieldConsumers
            = new ArrayList<FieldConsumer>();

    private final ArrayList<MethodConsumer> methodConsumers
            = new ArrayList<MethodConsumer>();


    /**
     * Only passes the Instrumentation to the superclass; the consumer lists stay empty until init
     * runs.
     */
    public GuestRecompiler(Instrumentation inst) {
        super(inst);
    }

    /**
     * The shared instance is cast, so this throws ClassCastException if the registered recompiler
     * is some other Recompiler subclass.
     */
    public static GuestRecompiler getRecompiler() {
        return (GuestRecompiler)Recompiler.getRecompiler();
    }


    /**
     * Loads all predefined consumers
     */
    @Override
    protected void init() {
        loadPredefinedConsumers();
    }

    /**
     * Within each kind, the order of these calls is the order that the matching getter returns.
     */
    private void loadPredefinedConsumers()
    {
        loadConsumer(ValvirelClassAbstractModifierConsumer.class);
        loadConsumer(AnnotationClassLoaderConsumer.class);
        loadConsumer(LunicoreInnerClassConsumer.class);
        loadConsumer(LunicoreInterfaceConsumer.class);
        loadConsumer(MethodHookConsumer.class);
        loadConsumer(PatchRuleConsumer.class);
        loadConsumer(CallerHookConsumer.class);
        loadConsumer(StacklessExceptionConsumer.class);
        loadConsumer(ThrowableHookConsumer.class);
        loadConsumer(LunicoreHookConsumer.class);
        loadConsumer(IntrinsicImplConsumer.class);
        loadConsumer(InvokeHookConsumer.class);
        loadConsumer(CaseInsensitiveOrderConsumer.class);
        loadConsumer(LunicoreDefaultInterfaceMethodConsumer.class);
        loadConsumer(HookForAnnotationConsumer.class);
    }

    /**
     * Loads a consumer and registers it by its kind
     */
    private synchronized void loadConsumer(Class consumerClass) {
        // A class that is not a Consumer subtype is rejected before Consumer.load is called.
        if (!Consumer.class.isAssignableFrom(consumerClass)) {
            throw RecompilerError.unsupportedOperation();
        }
        Consumer consumer = Consumer.load(consumerClass);
        // The else-if chain puts a consumer in at most one list, checking ClassConsumer first; a
        // consumer of none of the three kinds is loaded but not stored.
        if (consumer instanceof ClassConsumer) {
            classConsumers.add((ClassConsumer)consumer);
        } else if (consumer instanceof FieldConsumer) {
            fieldConsumers.add((FieldConsumer)consumer);
        } else if (consumer instanceof MethodConsumer) {
            methodConsumers.add((MethodConsumer)consumer);
        }
    }

    @Override
    public ClassConsumer[] getClassConsumers() {
        // toArray with a sized array returns a new array on every call, so callers cannot change
        // the list through the result.
        return classConsumers.toArray(new ClassConsumer[classConsumers.size()]);
    }

    @Override
    public MethodConsumer[] getMethodConsumers() {
        return methodConsumers.toArray(new MethodConsumer[methodConsumers.size()]);
    }

    @Override
    public FieldConsumer[] getFieldConsumers() {
        return fieldConsumers.toArray(new FieldConsumer[fieldConsumers.size()]);
    }


    /*-------------------------------------------------------------------------*
     * Public Inrospection                                                     *
     *-------------------------------------------------------------------------*/

    /**
     * Recompiles and defines a class for a ClassLoader back-end.
     */
    public Class recompileAndDefineClass(ClassLoaderBackend classLoader,
                                         String className,
                                         byte[] classBytes,
                                         int offset,
                                         int length,
                                         boolean isBootstrap) {
        // offset and length pick the class file out of a possibly larger byte array.
        ClassFileInfo classFileInfo = new ClassFileInfo(classBytes, offset, length);
        // The back-end is cast to ClassLoader, which throws ClassCastException if it is not also a
        // ClassLoader.
        return recompileAndDefineClass((ClassLoader)classLoader, className, classFileInfo, isBootstrap);
    }

    /**
     * A utility method to recompile and define from a ClassLoader
     */
    public Class recompileAndDefineClassCL(ClassLoader classLoader,
                                           String className,
                                           byte[] classBytes,
                                           int offset,
                                           int length,
                                           boolean isBootstrap)
            throws Exception {
        // If the self-test fail call returns, the cast below throws ClassCastException for a
        // loader that is not a back-end.
        if (!(classLoader instanceof ClassLoaderBackend)) {
            BuiltInSelfTest.RECOMPILER.fail("invalid state");
        }
        return recompileAndDefineClass((ClassLoaderBackend)classLoader,
                                       className, classBytes, offset, length,
                                       isBootstrap);
    }

    public byte[] recompileClass(Class clazz,
                                 byte[] classBytes,
                                 int offset,
                                 int length)
            throws Exception {
        // A null class, or one whose loader is not a back-end, is rejected before any bytes are
        // parsed.
        if (clazz == null || !(clazz.getClassLoader() instanceof ClassLoaderBackend)) {
            throw RecompilerError.invalidState();
        }

        ClassFileInfo classFileInfo = new ClassFileInfo(classBytes, offset, length);

        // The class's own loader and its dotted getName are passed together with the Class itself,
        // so the queued work knows it is handling an already defined class.
        return recompileClass(clazz.getClassLoader(),
                              clazz.getName(),
                              clazz,
                              classFileInfo);
    }

    public byte[] recompileClass(ClassLoaderBackend classLoader,
                                 String className,
                                 byte[] classBytes,
                                 int offset,
                                 int length)
            throws Exception {
        ClassFileInfo classFileInfo = new ClassFileInfo(classBytes, offset, length);
        // The name is converted to dotted form, e.g. a/b/C becomes a.b.C, and no Class is passed
        // because none exists for these bytes yet.
        return recompileClass((ClassLoader)classLoader,
                              className.replace('/', '.'),
                              null,
                              classFileInfo);
    }

    /*-------------------------------------------------------------------------*
     * Hook Setters                                                            *
     *-------------------------------------------------------------------------*/

    @Override
    public synchronized MethodHookInfo setMethodHook(MethodHookInfo mhi) {
        // Replaces any hook for the same target and returns the entry held before, or null if
        // there was none.
        return methodHooks.put(mhi.getTargetClass(), mhi);
    }

    @Override
    public synchronized void addMethodHook(MethodHookInfo mhi) {
        // A second method hook for the same target class is refused with invalidState, and the
        // first one is kept.
        if (methodHooks.putIfAbsent(mhi.getTargetClass(), mhi) != null) {
            throw RecompilerError.invalidState();
        }
    }

    @Override
    public synchronized InvokeHookInfo setInvokeHook(InvokeHookInfo mhi) {
        // Invoke hooks are stored under the target name as given and also under its dotted form,
        // so lookups with either spelling succeed; e.g. a/b/C goes in under a/b/C and a.b.C.
        String name = mhi.getTargetClass().replace('/', '.');
        InvokeHookInfo prev;
        prev = invokeHooks.put(mhi.getTargetClass(), mhi);
        // The second put runs only when the two spellings differ, and if it replaced a different
        // entry than the first put, the two keys were out of step and invalidState is thrown after
        // both writes.
        if (!name.equals(mhi.getTargetClass()) && prev != invokeHooks.put(name, mhi)) {
            throw RecompilerError.invalidState();
        }
        return prev;
    }

    @Override
    public synchronized void addInvokeHook(InvokeHookInfo mhi) {
        String name = mhi.getTargetClass().replace('/', '.');
        InvokeHookInfo prev;
        // Trace for a/b/C: the first add finds both keys empty and succeeds; a second add gets the
        // same earlier entry back from both keys, so it passes the consistency check and then
        // fails on prev != null.
        prev = invokeHooks.putIfAbsent(mhi.getTargetClass(), mhi);
        if (!name.equals(mhi.getTargetClass()) && prev != invokeHooks.putIfAbsent(name, mhi)) {
            throw RecompilerError.invalidState();
        }
        if (prev != null) {
            throw RecompilerError.invalidState();
        }
    }

    @Override
    public synchronized void addCallerHook(CallerHookInfo info) {
        // At most one caller hook per target class; a duplicate throws, and the existing hook is
        // kept.
        if (callerHooks.putIfAbsent(info.getTargetClass(), info) != null) {
            throw RecompilerError.invalidState();
        }
    }


    /*-------------------------------------------------------------------------*
     * Hook Getters                                                            *
     *-------------------------------------------------------------------------*/

    @Override
    public CallerHookInfo getCallerHook(String name) {
        // The map is keyed by the result of NSLRManager.decodeName, not by the raw name passed in.
        return callerHooks.get(NSLRManager.decodeName(name));
    }


    @Override
    public MethodHookInfo getMethodHook(String name) {
        return methodHooks.get(NSLRManager.decodeName(name));
    }

    @Override
    public InvokeHookInfo getInvokeHook(String name) {
        return invokeHooks.get(NSLRManager.decodeName(name));
    }

    @Override
    public InvokeHookInfo getInvokeHook(Class clazz) {
        // Class lookups go through NSLRManager.getName, so they hit the same keys as the String
        // overload only when both helpers yield the same spelling.
        return invokeHooks.get(NSLRManager.getName(clazz));
    }


    /*-------------------------------------------------------------------------*
     * Hook Action                                                             *
     *-------------------------------------------------------------------------*/

    @Override
    public void setTagHook(TagInfo tagInfo) {
        // Holding the same monitor that the synchronized setters use makes the check and the
        // install one step, so two tag hooks for one class cannot both add a fresh MethodHookInfo;
        // an existing hook is left untouched.
        synchronized (this) {
            if (getMethodHook(tagInfo.getTargetClass()) == null) {
                setMethodHook(new MethodHookInfo(tagInfo.getTargetClass()));
            }
        }
    }


    /*-------------------------------------------------------------------------*
     * Class Actions                                                           *
     *-------------------------------------------------------------------------*/

    /**
     * Returns the bytecode of the given class, or null if it is unavailable.
     */
    @Override
    public ClassFileInfo getBytecodeForClass(Class clazz)
    {
        // Any Throwable from the accessor, errors included, turns into a null result, and it is
        // reported to the self-test only when that self-test is enabled.
        try {
            AgentGuestAccessor accessor = AgentGuestAccessor.getSingleton();
            return accessor.getBytecodeForClass(clazz);
        } catch (Throwable e) {
            if (BuiltInSelfTest.RECOMPILER.isEnabled()) {
                BuiltInSelfTest.RECOMPILER.fail(e);
            }
            return null;
        }
    }

    @Override
    public boolean useInjectedMembers(String stackTraceClassName) {
        // In agent mode both flags answer true for every input.
        return true;
    }

    @Override
    public boolean useTypedHookSignatures() {
        return true;
    }

    @Override
    public Class recompileAndDefineClass(ClassLoader classLoader,
                                         String className,
                                         ClassFileInfo classFileInfo,
                                         boolean isBootClass)
    {
        // As in recompileAndDefineClassCL, if the fail call returns, the cast below throws
        // ClassCastException for a non-back-end loader.
        if (!(classLoader instanceof ClassLoaderBackend)) {
            BuiltInSelfTest.RECOMPILER.fail("invalid state");
        }

        // This define path passes the caller's boot flag, a true last argument and no Class, and
        // reads the defined Class back; recompileClass passes false and reads the rewritten bytes
        // instead.
        return ReentrantQueue.enqueueClass((ClassLoaderBackend)classLoader,
                                           null,
                                           className,
                                           classFileInfo,
                                           isBootClass,
                                           true).getDefinedClass();
    }

    @Override
    public byte[] recompileClass(ClassLoader classLoader,
                                 String className,
                                 Class clazz,
                                 ClassFileInfo classFileInfo) {
        if (!(classLoader instanceof ClassLoaderBackend)) {
            BuiltInSelfTest.RECOMPILER.fail("invalid state");
        }

        // Here boot status is derived from the loader type rather than supplied by the caller.
        boolean isBootClass = classLoader instanceof BootstrapClassLoader;
        return ReentrantQueue.enqueueClass((ClassLoaderBackend)classLoader,
                                           clazz,
                                           className,
                                           classFileInfo,
                                           isBootClass,
                                           false).getRecompiledClassFile();
    }


    /*-------------------------------------------------------------------------*
     * Agent Actions                                                           *
     *-------------------------------------------------------------------------*/

    @Override
    public void reloadAll(Set<Class> clazzes) {
        // A null or empty set returns without touching Instrumentation or logging.
        if (clazzes == null || clazzes.size() == 0) {
            return;
        }
        if (BuildInfo.isDebugBuild()) {
            VMLog.info(LogCategory.RECOMPILER, "Reloading " + clazzes);
        }
        // The returned set can be smaller than the input, because classes that cannot be
        // transformed or have no bytecode are left out.
        Set<Class> reloaded = redefineAll(clazzes);
        if (BuildInfo.isDebugBuild()) {
            VMLog.info(LogCategory.RECOMPILER, "Reloaded " + reloaded);
        }
    }

    private Set<Class> redefineAll(Set<Class> clazzes) {
        try
        {
            // Both collections are sized to the input, since at most one entry per class is added.
            HashSet<Class> reloaded = new HashSet<Class>(clazzes.size());
            ArrayList<ClassDefinition> cdefs = new ArrayList<ClassDefinition>(clazzes.size());
            for (Class c : clazzes) {
                // Classes that isTransformableClass rejects are skipped without a log line.
                if (!isTransformableClass(c)) {
                    continue;
                }
                ClassDefinition def = redefineOne(c);
                // A null definition means no bytecode was available, so the class is left out of
                // both collections.
                if (def == null) {
                    if (BuildInfo.isDebugBuild()) {
                        VMLog.info(LogCategory.RECOMPILER, "Skipped " + c);
                    }
                } else {
                    reloaded.add(c);
                    cdefs.add(def);
                }
            }
            ClassDefinition[] cdef = cdefs.toArray(new ClassDefinition[cdefs.size()]);
            // All definitions go to the JVM in a single redefineClasses call; a throw from this
            // call or from any recompile above makes the method return an empty set instead of the
            // classes gathered so far.
            HostInit.getInstrumentationAPI().redefineClasses(cdef);
            return reloaded;
        } catch (Throwable t) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
            return Collections.emptySet();
        }
    }

    private ClassDefinition redefineOne(Class clazz)
            throws Exception {
        ClassFileInfo cfi = getBytecodeForClass(clazz);
        if (cfi == null) {
            return null;
        }
        // The trimmed array is passed with offset 0 and its full length, so the whole array is
        // taken as the class file.
        byte[] bytes = cfi.getBytesTrimmed();
        // This overload throws invalidState when the class's loader is not a back-end, and that
        // throw reaches the catch in redefineAll.
        byte[] rebytes = recompileClass(clazz, bytes, 0, bytes.length);
        return new ClassDefinition(clazz, rebytes);
    }

    /*-------------------------------------------------------------------------*
     * Staging Overrides                                                       *
     *-------------------------------------------------------------------------*/

    @Override
    protected ClassWriterVisitor makeClassWriter(ReentrantClassVisitor reentrantClassVisitor) {
        // Every class written through this path is marked modified before its renaming writer is
        // created.
        reentrantClassVisitor.markModified();
        return new ClassWriterRenamer(reentrantClassVisitor);
    }

    @Override
    public Class[] getAllLoadedClasses() {

        //  Returns no classes until the VM has booted
        //
        if (!BootInfo.isBooted()) {
            // Before boot an empty array is returned, so nothing is reported as loaded yet.
            return new Class[0];
        }
        return ClassBackend.getAllLoadedGuestClasses();
    }


    /*-------------------------------------------------------------------------*
     * Misc.                                                                   *
     *-------------------------------------------------------------------------*/


    /**
     * Delegates to the FieldInjector to check whether a field was injected.
     */
    @Override
    public boolean isInjectedField(Field field) {
        // This only delegates, so the answer depends entirely on what FieldInjector records.
        return FieldInjector.isInjectedField(field);
    }

    /**
     * Delegates to the NativeMethodBinder to check whether a method was
     * injected.
     */
    @Override
    public boolean isInjectedMethod(Method method) {
        return NativeMethodBinder.isInjectedNativeMethod(method);
    }

    /**
     * Returns the method's modifiers as reported by the NativeMethodBinder.
     */
    @Override
    public int getModifiers(Method method) {
        return NativeMethodBinder.getModifiers(method);
    }
}
