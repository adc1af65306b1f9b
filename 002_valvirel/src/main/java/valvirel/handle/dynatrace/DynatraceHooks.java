/*
 * Connects the monitoring agent's Java classes to the host backend by hooking their methods. The
 * MethodHookFor hooks stand in for methods of AgentNative, BufferManager, EventBuffer,
 * EventSenderNative and CICSIntrospection. Most pass their arguments to the DynatraceBackend
 * method of the same name, and a few first turn class loaders, threads, ByteBuffers or BitSet
 * internals into host-side values. The enter hooks on BootstrapAgent's status methods and the exit
 * hook on its static initializer all lead into one synchronized startup routine, which a volatile
 * flag limits to a single run. That routine calls private agent methods by reflection in a fixed
 * order, then registers a guest handler, and reports any failure through the built-in self test.
 */
package valvirel.handle.dynatrace;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.BitSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.nio.BufferHooks;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.dynatrace.DynatraceBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.nio.ByteBufferBackend;

/**
 * Valvirel hooks for Dynatrace agent.
 */
public final class DynatraceHooks {
    /**
     * Read once when the class initializes; it picks the BitSet field names below and decides
     * whether sizeIsSticky is read and written at all.
     */
    private static final boolean IS_JAVA6_PLUS = BootInfo.getJRE().isJava6Plus();
    /**
     * Direct access to the long[] that holds a BitSet's bits, 64 per word; the field is named
     * words on Java 6 and later and bits before that.
     */
    private static final FieldAccess<long[]> BIT_SET_WORDS;
    /**
     * Number of leading words of that array in use (wordsInUse or unitsInUse), read and written as
     * an int.
     */
    private static final FieldAccess BIT_SET_WORDS_IN_USE;
    /**
     * BitSet's sizeIsSticky flag; setProcessPerformanceSubscriptions reads or writes it only when
     * IS_JAVA6_PLUS is true, and passes false otherwise.
     */
    private static final FieldAccess BIT_SET_SIZE_IS_STICKY;
    static {
        // field names of java.util.BitSet differ between JRE versions
        BIT_SET_WORDS = new FieldAccess<long[]>(IS_JAVA6_PLUS ? "java/util/BitSet.words" : "java/util/BitSet.bits");
        BIT_SET_WORDS_IN_USE = new FieldAccess(IS_JAVA6_PLUS ? "java/util/BitSet.wordsInUse" : "java/util/BitSet.unitsInUse");
        BIT_SET_SIZE_IS_STICKY = new FieldAccess("java/util/BitSet.sizeIsSticky");
    }

    /**
     * Set to true inside the synchronized BootstrapAgent_clinit before any startup step runs. It
     * is volatile so the unlocked checks in the three enter hooks see the change made by another
     * thread. Nothing resets it, so a failed startup is not retried.
     */
    private static volatile boolean bootstrapAgentClinitCalled = false;

    /**
     * A status call triggers the one-time startup, which covers a call that arrives before the
     * exit hook of BootstrapAgent's static initializer has run. The unlocked flag test is only a
     * fast path, and BootstrapAgent_clinit tests the flag again under the lock. The hook returns
     * Action.NOP in every case.
     */
    @EnterHookFor(method = "com/dynatrace/diagnostics/agent/BootstrapAgent.getStatus()I")
    public static Action BootstrapAgent_getStatus(Tag t, Class cl) {
        if(!bootstrapAgentClinitCalled)
            BootstrapAgent_clinit(t, cl);
        return Action.NOP;
    }

    /**
     * Same one-time startup trigger as the getStatus hook, and likewise for checkStatus below; the
     * status argument is not used.
     */
    @EnterHookFor(method = "com/dynatrace/diagnostics/agent/BootstrapAgent.setStatus(I)V")
    public static Action BootstrapAgent_setStatus(Tag t, Class cl, int status) {
        if(!bootstrapAgentClinitCalled)
            BootstrapAgent_clinit(t, cl);
        return Action.NOP;
    }

    @EnterHookFor(method = "com/dynatrace/diagnostics/agent/BootstrapAgent.checkStatus(I)Z")
    public static Action BootstrapAgent_checkStatus(Tag t, Class cl, int status) {
        if(!bootstrapAgentClinitCalled)
            BootstrapAgent_clinit(t, cl);
        return Action.NOP;
    }

    /**
     * Runs after BootstrapAgent's static initializer and is also called directly from the three
     * enter hooks, so it is synchronized on the DynatraceHooks class. Java monitors are reentrant,
     * so if a startup step calls a hooked status method on the same thread, the nested call comes
     * back here. It finds the flag already true and returns at once, instead of deadlocking or
     * recursing.
     */
    @ExitHookFor(method = "com/dynatrace/diagnostics/agent/BootstrapAgent.<clinit>()V")
    public static synchronized void BootstrapAgent_clinit(Tag t, Class clz) {
        // Second check under the lock: of several threads that passed the unlocked test, only the
        // first to take the lock runs the startup. The flag is set before the work so that
        // reentrant calls stop here.
        if(bootstrapAgentClinitCalled)
            return;
        else
            bootstrapAgentClinitCalled = true;

        // The steps run strictly in this order. An exception from any step jumps to the catch
        // block and skips every later step: a missing class or method, or an exception thrown
        // inside an invoked agent method and wrapped in InvocationTargetException. Guest support
        // is therefore activated only after all agent setup has succeeded.
        try {
            // The backend receives BootstrapAgent's Class object, the one passed in by whichever
            // hook triggered the startup.
            DynatraceBackend.BootstrapAgent_clinit(clz);
            AgentOptions_initAgentOptionsWithDeprecatedSystemProperties();
            Introspection_startAgent();
            Agent_setCurrentThreadIntrospecting();
            // The instance is kept because controlChannelConnected is an instance method. If
            // getInstance returned null, that later invoke would throw NullPointerException and
            // land in the catch block.
            Object agent = Agent_getInstance();
            JMXIntrospection_setAgentControlStreamThread();
            Agent_controlChannelConnected(agent);
            DynatraceBackend.activateGuestSupport(new GuestHandlerImpl());
        } catch(Throwable e) {
            BuiltInSelfTest st = BuiltInSelfTest.DYNATRACE;
            st.fail(e);
        }
    }

    /**
     * Handler registered at the end of startup; the backend calls newGuestBuffer to get a Java
     * ByteBuffer over a byte array. ByteBuffer.wrap does not copy, so writes through the buffer
     * change the given array and the other way round. For a 16-byte array the buffer has position
     * 0 and limit and capacity 16.
     */
    static final class GuestHandlerImpl extends DynatraceBackend.GuestHandler {
        @Override
        public Object newGuestBuffer(byte[] data) {
            Object sink = null;

            // ByteBuffer.wrap would throw NullPointerException on a null array, so null data
            // yields a null buffer instead.
            if(data != null)
                sink = ByteBuffer.wrap(data);
             return sink;
        }
    }

    /**
     * Each reflective helper looks up its class with a null loader, which means the bootstrap
     * loader, and with initialize set to false, so the lookup itself does not run the class's
     * static initializer. getDeclaredMethod also finds private methods, and setAccessible lifts
     * the access check. invoke with a null receiver calls a static method, and every exception
     * propagates to BootstrapAgent_clinit.
     */
    private static void Agent_setCurrentThreadIntrospecting() throws Exception {
        Class agent = Class.forName("com.dynatrace.diagnostics.agent.Agent", false, null);
        Method m = agent.getDeclaredMethod("setCurrentThreadIntrospecting");
        m.setAccessible(true);
        m.invoke(null);
    }

    private static Object Agent_getInstance() throws Exception {
        Class agent = Class.forName("com.dynatrace.diagnostics.agent.Agent", false, null);
        Method m = agent.getDeclaredMethod("getInstance");
        m.setAccessible(true);
        return m.invoke(null);
    }

    private static void Introspection_startAgent() throws Exception {
        Class cl = Class.forName("com.dynatrace.diagnostics.agent.introspection.Introspection", false, null);
        Method m = cl.getDeclaredMethod("startAgent");
        m.setAccessible(true);
        m.invoke(null);
    }

    private static void JMXIntrospection_setAgentControlStreamThread() throws Exception {
        Class cl = Class.forName("com.dynatrace.diagnostics.agent.introspection.jmx.JMXIntrospection", false, null);
        Method m = cl.getDeclaredMethod("setAgentControlStreamThread");
        m.setAccessible(true);
        m.invoke(null);
    }

    /**
     * The parameter type must be the primitive boolean.class to match the declared method; the
     * argument true is boxed to Boolean for invoke.
     */
    private static void Agent_controlChannelConnected(Object agent) throws Exception {
        Class cl = Class.forName("com.dynatrace.diagnostics.agent.Agent", false, null);
        Method m = cl.getDeclaredMethod("controlChannelConnected", boolean.class);
        m.setAccessible(true);
        m.invoke(agent, true);
    }

    private static void AgentOptions_initAgentOptionsWithDeprecatedSystemProperties() throws Exception {
        Class cl = Class.forName("com.dynatrace.diagnostics.agent.AgentOptions", false, null);
        Method m = cl.getDeclaredMethod("initAgentOptionsWithDeprecatedSystemProperties");
        m.setAccessible(true);
        m.invoke(null);
    }

//<editor-fold defaultstate="collapsed" desc="regular methods">
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getCurrentThreadCount()I")
    public static int getCurrentThreadCount(Tag t, Object self) {
        // From here on, hooks ignore the Tag and the receiver (an instance or a Class) and mostly
        // pass the remaining arguments unchanged to the DynatraceBackend method of the same name,
        // returning its result. The exceptions are defineAdditionalAgentClass,
        // setProcessPerformanceSubscriptions, sendMetricBrowseData and setThreadName, which
        // convert an argument first. getDynaTraceThreadGroup answers without the backend, and
        // publishGcNames does nothing.
        return DynatraceBackend.getCurrentThreadCount();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getCurrentThreadCpuTime()J")
    public static long getCurrentThreadCpuTime(Tag t, Object self) {
        return DynatraceBackend.getCurrentThreadCpuTime();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.isGettingThreadCpuTimeExpensive()Z")
    public static boolean isGettingThreadCpuTimeExpensive(Tag t, Object self) {
        return DynatraceBackend.isGettingThreadCpuTimeExpensive();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getTickFrequency()J")
    public static long getTickFrequency(Tag t, Object self) {
        return DynatraceBackend.getTickFrequency();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getUnloadedClassesJVMPI()J")
    public static long getUnloadedClassesJVMPI(Tag t, Object self) {
        return DynatraceBackend.getUnloadedClassesJVMPI();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getTotalLoadedClassesJVMPI()J")
    public static long getTotalLoadedClassesJVMPI(Tag t, Object self) {
        return DynatraceBackend.getTotalLoadedClassesJVMPI();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getLoadedClassesJVMPI()I")
    public static int getLoadedClassesJVMPI(Tag t, Object self) {
        return DynatraceBackend.getLoadedClassesJVMPI();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getGCCollectionTimeJVMPI()J")
    public static long getGCCollectionTimeJVMPI(Tag t, Object self) {
        return DynatraceBackend.getGCCollectionTimeJVMPI();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.tickCount()J")
    public static long tickCount(Tag t, Object self) {
        return DynatraceBackend.tickCount();
    }

    /**
     * The backend takes a host-side loader, not a java.lang.ClassLoader. A null loader, meaning
     * the bootstrap loader, maps to BootstrapClassLoader's instance; any other loader maps to the
     * backend attached to it, read through PrivilegedAccessor.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.defineAdditionalAgentClass(Ljava/lang/ClassLoader;Ljava/lang/String;)V")
    public static void defineAdditionalAgentClass(Tag t, Object self, ClassLoader classLoader, String className) {
        DynatraceBackend.defineAdditionalAgentClass(
                classLoader != null ? PrivilegedAccessor.getBackend(classLoader) :
                        BootstrapClassLoader.getBootstrapClassLoader(),
                className);
    }

    /**
     * Only the raw class bytes are passed on; the Class argument is ignored.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.fakeLoadClass([B)V")
    public static void fakeLoadClass(Tag t, Class clz, byte[] rawData) {
        DynatraceBackend.fakeLoadClass(rawData);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getConnectTickCount()J")
    public static long getConnectTickCount(Tag t, Object self) {
        return DynatraceBackend.getConnectTickCount();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getConnectTimeStamp()J")
    public static long getConnectTimeStamp(Tag t, Object self) {
        return DynatraceBackend.getConnectTimeStamp();
    }

    /**
     * Passes the BitSet's internal state rather than the object: its word array, the number of
     * words in use, and the sticky-size flag (false before Java 6). For a set with bits 0 and 65,
     * words[0] has bit 0 set, words[1] has bit 1 set, and wordsInUse is 2. A null BitSet is
     * ignored.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.setProcessPerformanceSubscriptions(Ljava/util/BitSet;)V")
    public static void setProcessPerformanceSubscriptions(Tag t, Object self, BitSet process) {
        if(process != null) {
            Object ps = DynatraceBackend.setProcessPerformanceSubscriptions(
                    (long[]) BIT_SET_WORDS.getObject(process),
                    BIT_SET_WORDS_IN_USE.getInt(process),
                    IS_JAVA6_PLUS ? BIT_SET_SIZE_IS_STICKY.getBoolean(process) : false);
            // A non-null result carries new state, which is written back into the same BitSet so
            // the caller sees it in place: first the word array, then the in-use count, then, on
            // Java 6 and later, the sticky flag. A null result leaves the BitSet unchanged.
            if (ps != null) {
                BIT_SET_WORDS.setObject(process, DynatraceBackend.getBitSetWords(ps));
                BIT_SET_WORDS_IN_USE.setInt(process, DynatraceBackend.getBitSetWordsInUse(ps));
                if (IS_JAVA6_PLUS)
                    BIT_SET_SIZE_IS_STICKY.setBoolean(process, DynatraceBackend.getBitSetSizeIsSticky(ps));
            }
        }
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getGCActivationsJVMPI()J")
    public static long getGCActivationsJVMPI(Tag t, Object self) {
        return DynatraceBackend.getGCActivationsJVMPI();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getLibraryStatus()I")
    public static int getLibraryStatus(Tag t, Class clz) {
        return DynatraceBackend.getLibraryStatus();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.setNativeLoglevels(II)V")
    public static void setNativeLoglevels(Tag t, Object self, int log, int jvmpi) {
        DynatraceBackend.setNativeLoglevels(log, jvmpi);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getAbiBits()I")
    public static int getAbiBits(Tag t, Object self) {
        return DynatraceBackend.getAbiBits();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getOperatingSystem()Ljava/lang/String;")
    public static String getOperatingSystem(Tag t, Object self) {
        return DynatraceBackend.getOperatingSystem();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getArchitecture()Ljava/lang/String;")
    public static String getArchitecture(Tag t, Object self) {
        return DynatraceBackend.getArchitecture();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getNativeProperty(Ljava/lang/String;)Ljava/lang/String;")
    public static String getNativeProperty(Tag t, Object self, String property) {
        return DynatraceBackend.getNativeProperty(property);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.startWeakRefDump()Z")
    public static boolean startWeakRefDump(Tag t, Object self) {
        return DynatraceBackend.startWeakRefDump();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.writeWeakRefDump([BJ)V")
    public static void writeWeakRefDump(Tag t, Object self, byte[] buffer, long bufferId) {
        DynatraceBackend.writeWeakRefDump(buffer, bufferId);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.finishWeakRefDump()V")
    public static void finishWeakRefDump(Tag t, Object self) {
        DynatraceBackend.finishWeakRefDump();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getSudStackTraceElement(I)[Ljava/lang/String;")
    public static String[] getSudStackTraceElement(Tag t, Object self, int index) {
        return DynatraceBackend.getSudStackTraceElement(index);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.isInstrumentorConnected()Z")
    public static boolean isInstrumentorConnected(Tag t, Object self) {
        return DynatraceBackend.isInstrumentorConnected();
    }

    /**
     * The backend works on buffer backends rather than ByteBuffer objects, so the buffer is mapped
     * through BufferHooks and cast to ByteBufferBackend. A null buffer is passed as null, and
     * bufferLen is forwarded unchanged either way.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.sendMetricBrowseData(Ljava/nio/ByteBuffer;I)V")
    public static void sendMetricBrowseData(Tag t, Object self, ByteBuffer buffer, int bufferLen) {
        DynatraceBackend.sendMetricBrowseData(buffer != null ?
                (ByteBufferBackend) BufferHooks.getBufferBackend(buffer) :
                null,
                bufferLen);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.sendStartMetricBrowse(II)V")
    public static void sendStartMetricBrowse(Tag t, Object self, int interval, int maxMetricCount) {
        DynatraceBackend.sendStartMetricBrowse(interval, maxMetricCount);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.sendAbortMetricBrowse(B)V")
    public static void sendAbortMetricBrowse(Tag t, Object self, byte errorCode) {
        DynatraceBackend.sendAbortMetricBrowse(errorCode);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.sendEndMetricBrowse()V")
    public static void sendEndMetricBrowse(Tag t, Object self) {
        DynatraceBackend.sendEndMetricBrowse();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.logNative(ILjava/lang/String;)V")
    public static void logNative(Tag t, Object self, int loglevel, String message) {
        DynatraceBackend.logNative(loglevel, message);
    }

    /**
     * CICSIntrospection hooks receive a Class as receiver; the linked path bytes are passed as
     * given and the int result is returned.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/introspection/CICSIntrospection.startLinkedPath([B)I")
    public static int startLinkedPath(Tag t, Class clz, byte[] linkedPath) {
        return DynatraceBackend.startLinkedPath(linkedPath);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/introspection/CICSIntrospection.endPath()I")
    public static int endPath(Tag t, Class clz) {
        return DynatraceBackend.endPath();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.logOff()V")
    public static void logOff(Tag t, Object self) {
        DynatraceBackend.logOff();
    }

    /**
     * Returns the JVM's system thread group, read from Thread through PrivilegedAccessor, with no
     * backend call.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getDynaTraceThreadGroup()Ljava/lang/ThreadGroup;")
    public static ThreadGroup getDynaTraceThreadGroup(Tag t, Object self) {
        return PrivilegedAccessor.getSystemThreadGroup();
    }

    /**
     * Reads host-specific fields of ClassLoader and Thread directly through its superclass
     * sylara.unsafe.PrivilegedAccessor; both methods return the field values as they are.
     */
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static ClassLoaderBackend getBackend(ClassLoader cl) {
            return cl.attachedBackend;
        }

        static ThreadGroup getSystemThreadGroup() {
            return Thread.systemThreadGroup;
        }
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.setNativePropertiesNative([Ljava/lang/String;[Ljava/lang/String;)V")
    public static void setNativePropertiesNative(Tag t, Object self, String[] ids, String[] values) {
        DynatraceBackend.setNativePropertiesNative(ids, values);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.startThreadSampling(I)V")
    public static void startThreadSampling(Tag t, Object self, int interval) {
        DynatraceBackend.startThreadSampling(interval);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.stopThreadSampling(I)V")
    public static void stopThreadSampling(Tag t, Object self, int processId) {
        DynatraceBackend.stopThreadSampling(processId);
    }

    /**
     * The backend takes a thread's attached backend rather than the Thread itself. A null thread
     * passes a null backend, and the name is forwarded as given.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.setThreadName(Ljava/lang/Thread;Ljava/lang/String;)V")
    public static void setThreadName(Tag t, Object self, Thread target, String name) {
        DynatraceBackend.setThreadName(target != null ? target.getAttachedBackend() : null, name);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.publishGcNames(Ljava/lang/String;)V")
    public static void publishGcNames(Tag t, Object self, String gcName) {
        // intentionally ignored
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.updateTransactionStacks(IJJ)V")
    public static void updateTransactionStacks(Tag t, Class cls, int threadId, long globalTransactionId, long entryPointAnnotationValue) {
        DynatraceBackend.updateTransactionStacks(threadId, globalTransactionId, entryPointAnnotationValue);
    }

    /**
     * BufferManager and EventBuffer hooks refer to buffers by long values rather than objects.
     * requestBuffer returns the backend's value, and releaseBuffer and revertBuffer pass such a
     * value back.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/BufferManager.requestBuffer(I)J")
    public static long requestBuffer(Tag t, Class id, int minimumBufferLength) {
        return DynatraceBackend.requestBuffer(minimumBufferLength);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/BufferManager.releaseBuffer(J)V")
    public static void releaseBuffer(Tag t, Class id, long buffer) {
        DynatraceBackend.releaseBuffer(buffer);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/BufferManager.revertBuffer(J)V")
    public static void revertBuffer(Tag t, Class id, long buffer) {
        DynatraceBackend.revertBuffer(buffer);
    }

    /**
     * Each EventBuffer put hook passes the long position and its values straight to the backend
     * overload of the same name and shape.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.put(JB)V")
    public static void put(Tag t, Class id, long pos, byte b) {
        DynatraceBackend.put(pos, b);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.put2(JBB)V")
    public static void put2(Tag t, Class id, long pos, byte b1, byte b2) {
        DynatraceBackend.put2(pos, b1, b2);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.put3(JBBB)V")
    public static void put3(Tag t, Class id, long pos, byte b1, byte b2, byte b3) {
        DynatraceBackend.put3(pos, b1, b2, b3);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putShort(JS)V")
    public static void putShort(Tag t, Class id, long pos, short s) {
        DynatraceBackend.putShort(pos, s);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putChar(JC)V")
    public static void putChar(Tag t, Class id, long pos, char c) {
        DynatraceBackend.putChar(pos, c);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putInt(JI)V")
    public static void putInt(Tag t, Class id, long pos, int i) {
        DynatraceBackend.putInt(pos, i);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putVarInt(JI)V")
    public static void putVarInt(Tag t, Class id, long pos, int i) {
        DynatraceBackend.putVarInt(pos, i);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putVarInt2(JII)V")
    public static void putVarInt2(Tag t, Class id, long pos, int i1, int i2) {
        DynatraceBackend.putVarInt2(pos, i1, i2);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putVarUInt(JI)V")
    public static void putVarUInt(Tag t, Class id, long pos, int i) {
        DynatraceBackend.putVarUInt(pos, i);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putInt2(JII)V")
    public static void putInt2(Tag t, Class id, long pos, int i1, int i2) {
        DynatraceBackend.putInt2(pos, i1, i2);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putInt3(JIII)V")
    public static void putInt3(Tag t, Class id, long pos, int i1, int i2, int i3) {
        DynatraceBackend.putInt3(pos, i1, i2, i3);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putLong(JJ)V")
    public static void putLong(Tag t, Class id, long pos, long l) {
        DynatraceBackend.putLong(pos, l);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putLong2(JJJ)V")
    public static void putLong2(Tag t, Class id, long pos, long l1, long l2) {
        DynatraceBackend.putLong2(pos, l1, l2);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putFloat(JF)V")
    public static void putFloat(Tag t, Class id, long pos, float f) {
        DynatraceBackend.putFloat(pos, f);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putDouble(JD)V")
    public static void putDouble(Tag t, Class id, long pos, double d) {
        DynatraceBackend.putDouble(pos, d);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.skip(JI)V")
    public static void skip(Tag t, Class id, long pos, int size) {
        DynatraceBackend.skip(pos, size);
    }

    /**
     * Unlike the other EventBuffer hooks, this one returns a long, taken unchanged from the
     * backend.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.skipInt(J)J")
    public static long skipInt(Tag t, Class id, long pos) {
        return DynatraceBackend.skipInt(pos);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.fixupInt(JI)V")
    public static void fixupInt(Tag t, Class id, long pos, int i) {
        DynatraceBackend.fixupInt(pos, i);
    }

    /**
     * Here the long parameter is named buffer rather than pos; it and the frame-skip count are
     * forwarded unchanged.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putStackTrace(JI)V")
    public static void putStackTrace(Tag t, Class id, long buffer, int numberOfFramesToSkip) {
        DynatraceBackend.putStackTrace(buffer, numberOfFramesToSkip);
    }

    /**
     * EventSenderNative hooks also receive a Class; each forwards its arguments in order and
     * returns the backend's result.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.nextSerialNo()I")
    public static int nextSerialNo(Tag t, Class id) {
        return DynatraceBackend.nextSerialNo();
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.incrementSkippedEvents(I)V")
    public static void incrementSkippedEvents(Tag t, Class id, int incrementValue) {
        DynatraceBackend.incrementSkippedEvents(incrementValue);
    }

    /**
     * The two addInsertLinkEvent hooks are overloads told apart by descriptor, (IIB) here and
     * (IIIB) below. Each maps to the backend overload with the same argument list, and
     * addInsertAsyncLinkEvent follows the same pattern.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertLinkEvent(IIB)Z")
    public static boolean addInsertLinkEvent(Tag t, Class id, int linkId, int className, byte channel) {
        return DynatraceBackend.addInsertLinkEvent(linkId, className, channel);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertLinkEvent(IIIB)Z")
    public static boolean addInsertLinkEvent(Tag t, Class id, int linkId, int className, int annotationValue, byte channel) {
        return DynatraceBackend.addInsertLinkEvent(linkId, className, annotationValue, channel);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertAsyncLinkEvent(IIB)Z")
    public static boolean addInsertAsyncLinkEvent(Tag t, Class id, int childId, int parentId, byte channel) {
        return DynatraceBackend.addInsertAsyncLinkEvent(childId, parentId, channel);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertAsyncLinkEvent(IIIB)Z")
    public static boolean addInsertAsyncLinkEvent(Tag t, Class id, int childId, int parentId, int className, byte channel) {
        return DynatraceBackend.addInsertAsyncLinkEvent(childId, parentId, className, channel);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertCustomLinkEvent(IIBZ[B)Z")
    public static boolean addInsertCustomLinkEvent(Tag t, Class id, int channelId, int linkId, byte type, boolean isAsyncLink, byte[] data) {
        return DynatraceBackend.addInsertCustomLinkEvent(channelId, linkId, type, isAsyncLink, data);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addEndPathEventNative(III)Z")
    public static boolean addEndPathEventNative(Tag t, Class id, int pathCacheId, int path, int pathOverwriteReason) {
        return DynatraceBackend.addEndPathEventNative(pathCacheId, path, pathOverwriteReason);
    }

    /**
     * Six values are forwarded in the descriptor's order (timestamp, threadId, serialNumber,
     * methodId, className, startPathWithTag), and the backend's boolean is returned.
     */
    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addMethodEntryEventNative(JIJJII)Z")
    public static boolean addMethodEntryEventNative(Tag t, Class id, long timestamp, int threadId, long serialNumber, long methodId, int className, int startPathWithTag) {
        return DynatraceBackend.addMethodEntryEventNative(timestamp, threadId, serialNumber, methodId, className, startPathWithTag);
    }

    @MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addMethodExitNative(IJJI)Z")
    public static boolean addMethodExitNative(Tag t, Class id, int threadId, long serialNumber, long methodId, int managedExitReason) {
        return DynatraceBackend.addMethodExitNative(threadId, serialNumber, methodId, managedExitReason);
    }
//</editor-fold>
}
