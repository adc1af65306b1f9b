/*
 * Serves java.lang.management queries through static hook methods that the annotations bind to JDK
 * implementation methods named by JVM descriptors; each hook receives the receiver's Tag plus the
 * receiver or its class. Singleton bean state lives in the lazily initialized Backends holder. Its
 * static block builds one memory manager or collector bean per backend and keys them in a map.
 * Memory pool beans and ThreadInfo objects are made by allocation, then bound to a backend through
 * Tag.reference, which later pool and ThreadInfo hooks read back. Permission checks run only when
 * a SecurityManager is installed.
 */
package valvirel.handle.lang.management;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementPermission;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.management.ClassLoadingMXBeanBackend;
import valvirel.host.lang.management.CompilationMXBeanBackend;
import valvirel.host.lang.management.GarbageCollectorMXBeanBackend;
import valvirel.host.lang.management.GcInfoBackend;
import valvirel.host.lang.management.LockInfoBackend;
import valvirel.host.lang.management.MemoryMXBeanBackend;
import valvirel.host.lang.management.MemoryManagerMXBeanBackend;
import valvirel.host.lang.management.MemoryPoolMXBeanBackend;
import valvirel.host.lang.management.MemoryUsageBackend;
import valvirel.host.lang.management.MonitorInfoBackend;
import valvirel.host.lang.management.OperatingSystemMXBeanBackend;
import valvirel.host.lang.management.RuntimeMXBeanBackend;
import valvirel.host.lang.management.ThreadInfoBackend;
import valvirel.host.lang.management.ThreadMXBeanBackend;

import sun.security.action.GetPropertyAction;

/**
 * Answers the java.lang.management platform beans from the backends in
 * valvirel.host.lang.management. Pool beans and ThreadInfo objects find their backend through the
 * Tag passed as self. Memory manager and collector beans find theirs through
 * Backends.managersToBackends. All other beans share the single backend instances held in
 * Backends.
 */
@Inaccessible
public final class ManagementHooks {

    /**
     * Created on the first monitor check made while a SecurityManager is installed, then reused
     * for every later check; it stays null as long as no SecurityManager is present.
     */
    private static ManagementPermission monitorPermission;
    /**
     * Same lazy pattern as monitorPermission, for the "control" permission that the setters and
     * resetPeakUsage demand before changing backend state.
     */
    private static ManagementPermission controlPermission;

    // Created on first access, after the bean accessors of the outer class are ready.
    static final class Backends {
        /**
         * These static finals are built together the first time any hook or public getter touches
         * Backends. Every ClassLoadingImpl instance therefore reads from this one object, so all
         * of them report the same counts and verbose flag.
         */
        static final ClassLoadingMXBeanBackend classLoadingBackend = new ClassLoadingMXBeanBackend();
        /**
         * Compilation hooks answer from this single instance regardless of which CompilationImpl
         * receives the call.
         */
        static final CompilationMXBeanBackend compilationBackend = new CompilationMXBeanBackend();
        /**
         * Serves the Memory bean hooks, including the verbose flag, so a setVerbose through any
         * MemoryImpl changes what every MemoryImpl reports.
         */
        static final MemoryMXBeanBackend memoryBackend = new MemoryMXBeanBackend();
        /**
         * Answers the OperatingSystemImpl, OperatingSystem and UnixOperatingSystem hooks alike;
         * getOperatingSystemMXBeanBackend hands out this same object.
         */
        static final OperatingSystemMXBeanBackend operatingSystemBackend = new OperatingSystemMXBeanBackend();
        /**
         * Source of the runtime name, input arguments, start time and uptime; the
         * VMManagementImpl.getStartupTime hook reads its start time too.
         */
        static final RuntimeMXBeanBackend runtimeBackend = new RuntimeMXBeanBackend();
        /**
         * Serves every ThreadImpl hook, so all ThreadMXBean instances share its enable flags,
         * counters and peak thread count.
         */
        static final ThreadMXBeanBackend threadBackend = new ThreadMXBeanBackend();
        /**
         * Maps each manager bean built in the static block below to its backend. Hooks that
         * receive a MemoryManagerMXBean or GarbageCollectorMXBean look it up here, so a bean not
         * created by newMemoryManager finds no backend. Lookups use the bean's equals and hashCode
         * as HashMap keys.
         */
        static final Map<MemoryManagerMXBean, MemoryManagerMXBeanBackend> managersToBackends;

        static {
            // The map is filled once here and never modified afterwards, so
            // getMemoryManagerMXBeans0 hands out the same bean instances on every call. Presizing
            // with backends.length only avoids rehashing; a zero-length array gives an empty map
            // and empty manager lists.
            MemoryManagerMXBeanBackend[] backends = MemoryManagerMXBeanBackend.getBackends();
            managersToBackends = new HashMap<MemoryManagerMXBean, MemoryManagerMXBeanBackend>(backends.length);
            for (int i = 0; i < backends.length; i++) {
                // newMemoryManager picks a collector or plain manager bean by the backend's
                // runtime type and can throw UnsupportedOperationException. An exception here
                // fails the class initialization of Backends, and every later access to Backends
                // then fails as well.
                managersToBackends.put(ManagementHooks.newMemoryManager(backends[i]), backends[i]);
            }
        }

        /**
         * Returns null for any bean that is not a key of managersToBackends; callers treat null as
         * having no backend and each picks its own fallback, such as false, an empty array or an
         * exception.
         */
        static MemoryManagerMXBeanBackend getBackend(MemoryManagerMXBean bean) {
            return managersToBackends.get(bean);
        }
    }

    /**
     * The body is empty, so this hook does no initialization work of its own for VMManagementImpl.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/VMManagementImpl.<clinit>()V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void VMManagementImpl_clinit(Tag self, Class _class) {
    }

    /**
     * Answers getVersion0 with the same string as the getManagementSpecVersion hook; both
     * arguments passed on are null because getManagementVersion reads neither.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/VMManagementImpl.getVersion0()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String VMManagementImpl_getVersion0(Tag self, Class _class) {
        return getManagementVersion(null, null);
    }

    /**
     * Reports the start time held by the shared runtime backend, the same value the
     * RuntimeImpl.getStartTime hook returns.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/VMManagementImpl.getStartupTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long VMManagementImpl_getStartTime(Tag self, Object _this) {
        return getStartTime(self, null);
    }

    /**
     * Builds the string type + ",name=" + name, so type "java.lang:type=MemoryPool" and name
     * "Eden" give "java.lang:type=MemoryPool,name=Eden". A name containing ObjectName syntax
     * characters, such as a comma or an equals sign, makes the string malformed and ends in
     * IllegalArgumentException.
     */
    public static ObjectName newObjectName(String type, String name) {
        String objectNameString = type + ",name=" + name;
        return newObjectName(objectNameString);
    }

    /**
     * Wraps the checked MalformedObjectNameException in an unchecked IllegalArgumentException that
     * keeps it as the cause, so the getObjectName hooks need no throws clause.
     */
    public static ObjectName newObjectName(String objectNameString) {
        try {
            return ObjectName.getInstance(objectNameString);
        }
        catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Does nothing when no SecurityManager is installed; otherwise checkPermission throws
     * SecurityException if the calling context lacks the permission.
     */
    private static void checkAccess(ManagementPermission permission) throws SecurityException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkPermission(permission);
        }
    }

    /**
     * The early return keeps monitorPermission unallocated while no SecurityManager exists. Once
     * one is present, the permission object is created on first need and reused afterwards.
     */
    private static void checkMonitorAccess() throws SecurityException {
        if (System.getSecurityManager() == null) {
            return;
        }
        if (monitorPermission == null) {
            monitorPermission = new ManagementPermission("monitor");
        }
        checkAccess(monitorPermission);
    }

    /**
     * Same shape as checkMonitorAccess, but it guards state-changing calls with the "control"
     * permission instead of "monitor".
     */
    private static void checkControlAccess() throws SecurityException {
        if (System.getSecurityManager() == null) {
            return;
        }
        if (controlPermission == null) {
            controlPermission = new ManagementPermission("control");
        }
        checkAccess(controlPermission);
    }

    /**
     * Builds a fresh bean for every pool backend on each call, in the backend array's order, so
     * two calls return distinct bean objects bound to the same backends. A null entry in the
     * backend array yields a null element. Arrays.asList returns a fixed-size list, so callers
     * cannot add or remove entries.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ManagementFactory.getMemoryPoolMXBeans()Ljava/util/List;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List<MemoryPoolMXBean> getMemoryPoolMXBeans0(Tag self, Class _class) {
        MemoryPoolMXBeanBackend[] memoryPoolMXBeanBackends = MemoryPoolMXBeanBackend.getBackends();
        MemoryPoolMXBean[] memoryPoolMXBeans = new MemoryPoolMXBean[memoryPoolMXBeanBackends.length];
        for (int i = 0; i < memoryPoolMXBeanBackends.length; i++) {
            memoryPoolMXBeans[i] = newMemoryPoolMXBean(memoryPoolMXBeanBackends[i]);
        }
        return Arrays.asList(memoryPoolMXBeans);
    }

    /**
     * Unlike the pool beans, manager beans are the ones made once in Backends, so repeated calls
     * return the same instances. The list follows the HashMap's key iteration order rather than
     * the backend order, and Arrays.asList makes it fixed-size.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ManagementFactory.getMemoryManagerMXBeans()Ljava/util/List;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List<MemoryManagerMXBean> getMemoryManagerMXBeans0(Tag self, Class _class) {
        // The array is sized to the map, so toArray fills this array in place rather than
        // allocating another.
        MemoryManagerMXBean[] array = new MemoryManagerMXBean[Backends.managersToBackends.size()];
        return Arrays.asList(Backends.managersToBackends.keySet().toArray(array));
    }

    /**
     * Keeps only the manager beans that implement GarbageCollectorMXBean, which are exactly those
     * newMemoryManager built for GarbageCollectorMXBeanBackend instances. The result is a new
     * modifiable ArrayList on every call; with no collector backends it is empty.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ManagementFactory.getGarbageCollectorMXBeans()Ljava/util/List;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List<GarbageCollectorMXBean> getGarbageCollectorMXBeans0(Tag self, Class _class) {
        MemoryManagerMXBean[] array = new MemoryManagerMXBean[Backends.managersToBackends.size()];
        MemoryManagerMXBean[] managerBeans = Backends.managersToBackends.keySet().toArray(array);
        List<GarbageCollectorMXBean> garbageCollectorMXBeans = new ArrayList<GarbageCollectorMXBean>(managerBeans.length);
        for (MemoryManagerMXBean memoryManagerMXBean : managerBeans) {
            if (memoryManagerMXBean instanceof GarbageCollectorMXBean) {
                garbageCollectorMXBeans.add((GarbageCollectorMXBean) memoryManagerMXBean);
            }
        }
        return garbageCollectorMXBeans;
    }

    /**
     * Bound for JRE 7 and 8 to ManagementFactoryHelper. It forwards to getMemoryPoolMXBeans0, so
     * both JRE ranges build pool beans the same way, with new beans on each call.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ManagementFactoryHelper.getMemoryPoolMXBeans()Ljava/util/List;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List<MemoryPoolMXBean> getMemoryPoolMXBeansJava7Plus(Tag self, Class _class) {
        return getMemoryPoolMXBeans0(self, _class);
    }

    /**
     * Forwards to getMemoryManagerMXBeans0, returning the shared manager beans from Backends in
     * map iteration order.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ManagementFactoryHelper.getMemoryManagerMXBeans()Ljava/util/List;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List<MemoryManagerMXBean> getMemoryManagerMXBeansJava7Plus(Tag self, Class _class) {
        return getMemoryManagerMXBeans0(self, _class);
    }

    /**
     * Forwards to getGarbageCollectorMXBeans0; the result is a new modifiable list on each call.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ManagementFactoryHelper.getGarbageCollectorMXBeans()Ljava/util/List;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List<GarbageCollectorMXBean> getGarbageCollectorMXBeansJava7Plus(Tag self, Class _class) {
        return getGarbageCollectorMXBeans0(self, _class);
    }

    /**
     * Converts the pool list to an array. Each call allocates new pool beans, as
     * getMemoryPoolMXBeans0 does.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryImpl.getMemoryPools()[Ljava/lang/management/MemoryPoolMXBean;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static MemoryPoolMXBean[] getMemoryPools(Tag self, Class _class) {
        // Passing a correctly sized array makes toArray fill and return that same array.
        List<MemoryPoolMXBean> beans = getMemoryPoolMXBeans0(self, _class);
        return beans.toArray(new MemoryPoolMXBean[beans.size()]);
    }

    /**
     * Converts the shared manager bean list to an array; the array is new, but the beans in it are
     * the Backends instances.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryImpl.getMemoryManagers()[Ljava/lang/management/MemoryManagerMXBean;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static MemoryManagerMXBean[] getMemoryManagers(Tag self, Class _class) {
        List<MemoryManagerMXBean> beans = getMemoryManagerMXBeans0(self, _class);
        return beans.toArray(new MemoryManagerMXBean[beans.size()]);
    }

    /**
     * The fixed name string goes through newObjectName, which turns a malformed name into
     * IllegalArgumentException. The Compilation, Memory, Runtime, Threading and OperatingSystem
     * name hooks below follow the same pattern.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/ClassLoadingImpl.getObjectName()Ljavax/management/ObjectName;"
    )
    public static ObjectName getObjectName(Tag self, ClassLoadingMXBean _this) {
        return newObjectName("java.lang:type=ClassLoading");
    }

    /**
     * The control permission is checked before the backend changes, so a caller lacking it gets
     * SecurityException and the verbose flag stays as it was.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ClassLoadingImpl.setVerbose(Z)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void setVerbose(Tag self, ClassLoadingMXBean _this, boolean value) {
        checkControlAccess();
        Backends.classLoadingBackend.setVerbose(value);
    }

    /**
     * This getter and the class-loading getters below read the shared classLoadingBackend with no
     * permission check, so any caller sees the same counts.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ClassLoadingImpl.getLoadedClassCount()I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static int getLoadedClassCount(Tag self, ClassLoadingMXBean _this) {
        return Backends.classLoadingBackend.getLoadedClassCount();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ClassLoadingImpl.getTotalLoadedClassCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getTotalLoadedClassCount(Tag self, ClassLoadingMXBean _this) {
        return Backends.classLoadingBackend.getTotalLoadedClassCount();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ClassLoadingImpl.getUnloadedClassCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getUnloadedClassCount(Tag self, ClassLoadingMXBean _this) {
        return Backends.classLoadingBackend.getUnloadedClassCount();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ClassLoadingImpl.isVerbose()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isVerbose(Tag self, ClassLoadingMXBean _this) {
        return Backends.classLoadingBackend.isVerbose();
    }

    /**
     * Fixed object name for the compilation bean, built through newObjectName.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/CompilationImpl.getObjectName()Ljavax/management/ObjectName;"
    )
    public static ObjectName getObjectName(Tag self, CompilationMXBean _this) {
        return newObjectName("java.lang:type=Compilation");
    }

    /**
     * The constructor body is empty and keeps no VMManagement reference, since every
     * CompilationImpl hook here reads compilationBackend instead.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/CompilationImpl.<init>(Lsun/management/VMManagement;)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void init(Tag self, CompilationMXBean _this, Object vmManagement) {
    }

    /**
     * The compiler name and the timing data below come from the shared compilationBackend, so all
     * CompilationImpl instances answer alike.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/CompilationImpl.getName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getName(Tag self, CompilationMXBean _this) {
        return Backends.compilationBackend.getName();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/CompilationImpl.isCompilationTimeMonitoringSupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isCompilationTimeMonitoringSupported(Tag self, CompilationMXBean _this) {
        return Backends.compilationBackend.isCompilationTimeMonitoringSupported();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/CompilationImpl.getTotalCompilationTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getTotalCompilationTime(Tag self, CompilationMXBean _this) {
        return Backends.compilationBackend.getTotalCompilationTime();
    }

    /**
     * The name part comes from _this.getName(), which the GarbageCollectorImpl.getName enter hook
     * answers from the backend. A collector backend named "Copy" gives
     * "java.lang:type=GarbageCollector,name=Copy".
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/GarbageCollectorImpl.getObjectName()Ljavax/management/ObjectName;"
    )
    public static ObjectName getObjectName(Tag self, GarbageCollectorMXBean _this) {
        return newObjectName("java.lang:type=GarbageCollector", _this.getName());
    }

    /**
     * The allocation branches of newGarbageCollectorMXBean pass no name, so this lookup is where a
     * collector bean's name comes from. The cast holds because GarbageCollectorMXBean keys come
     * only from newGarbageCollectorMXBean, paired with a GarbageCollectorMXBeanBackend. An unknown
     * bean gets Action.NOP instead of a ReturnAction.
     */
    @EnterHookFor(
            override = true,
            method = "sun/management/GarbageCollectorImpl.getName()Ljava/lang/String;"
    )
    public static Action getName(Tag self, GarbageCollectorMXBean _this) {
        GarbageCollectorMXBeanBackend backend = (GarbageCollectorMXBeanBackend) Backends.managersToBackends.get(_this);
        if (backend != null) {
            return new ReturnAction(backend.getName());
        }
        return Action.NOP;
    }

    /**
     * Reports false for a collector bean that has no backend; otherwise the answer is whatever the
     * backend reports for validity.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/GarbageCollectorImpl.isValid()Z"
    )
    public static boolean isValid(Tag self, GarbageCollectorMXBean _this) {
        MemoryManagerMXBeanBackend backend = Backends.getBackend(_this);
        if (backend != null) {
            return backend.isValid();
        }
        return false;
    }

    /**
     * Precondition: _this must be a collector bean created in Backends, because the lookup result
     * is cast and used directly without a null test.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/GarbageCollectorImpl.getCollectionCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getCollectionCount(Tag self, GarbageCollectorMXBean _this) {
        return ((GarbageCollectorMXBeanBackend) Backends.managersToBackends.get(_this)).getCollectionCount();
    }

    /**
     * Same lookup and precondition as getCollectionCount, returning the backend's collection time.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/GarbageCollectorImpl.getCollectionTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getCollectionTime(Tag self, GarbageCollectorMXBean _this) {
        return ((GarbageCollectorMXBeanBackend) Backends.managersToBackends.get(_this)).getCollectionTime();
    }

    /**
     * The body is empty, so enabling or disabling notifications through this java.lang
     * GarbageCollectorMXBean signature does nothing here.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/GarbageCollectorImpl.setNotificationEnabled(Ljava/lang/management/GarbageCollectorMXBean;Z)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void setNotificationEnabled1(Tag self, GarbageCollectorMXBean bean, GarbageCollectorMXBean gcMBean, boolean enabled) {
    }

    /**
     * Second overload, told apart by the com/sun/management parameter type in its descriptor; its
     * body is empty as well.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/GarbageCollectorImpl.setNotificationEnabled(Lcom/sun/management/GarbageCollectorMXBean;Z)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void setNotificationEnabled2(Tag self, GarbageCollectorMXBean bean, GarbageCollectorMXBean gcMBean, boolean enabled) {
    }

    /**
     * For a known collector bean, returns the backend's count of extended GC attributes. For an
     * unknown bean it calls BuiltInSelfTest.JMX.failIfEnabled and then throws
     * UnsupportedOperationException in either case.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/GcInfoBuilder.getNumGcExtAttributes(Ljava/lang/management/GarbageCollectorMXBean;)I",
            jre = {JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static int getNumGcExtAttributes(Tag self, Object _this, GarbageCollectorMXBean mbean) {
        MemoryManagerMXBeanBackend backend = Backends.getBackend(mbean);
        if (backend != null) {
            return ((GarbageCollectorMXBeanBackend) backend).getNumGcExtAttributes();
        }
        BuiltInSelfTest.JMX.failIfEnabled("Unexpected state");
        throw new UnsupportedOperationException();
    }

    /**
     * The backend writes into the caller-supplied names, types and descriptions arrays for num
     * attributes. Unknown beans take the same failIfEnabled and UnsupportedOperationException path
     * as getNumGcExtAttributes.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/GcInfoBuilder.fillGcAttributeInfo(Ljava/lang/management/GarbageCollectorMXBean;I[Ljava/lang/String;[C[Ljava/lang/String;)V",
            jre = {JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void fillGcAttributeInfo(Tag self, Object _this, GarbageCollectorMXBean mbean, int num, String[] names, char[] types, String[] descriptions) {
        MemoryManagerMXBeanBackend backend = Backends.getBackend(mbean);
        if (backend != null) {
            ((GarbageCollectorMXBeanBackend) backend).fillGcAttributeInfo(num, names, types, descriptions);
            return;
        }
        BuiltInSelfTest.JMX.failIfEnabled("Unexpected state");
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches the backend's latest GC record and wraps it with newGcInfo, passing _this, the
     * GcInfoBuilder receiver, as the builder argument of the GcInfo constructor. A backend with no
     * record yet yields null; unknown beans fail as in the hooks above.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/GcInfoBuilder.getLastGcInfo0(Ljava/lang/management/GarbageCollectorMXBean;I[Ljava/lang/Object;[C[Ljava/lang/management/MemoryUsage;[Ljava/lang/management/MemoryUsage;)Lcom/sun/management/GcInfo;",
            jre = {JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Object getLastGcInfo(Tag self, Object _this, GarbageCollectorMXBean mbean, int extAttributeCount, Object[] extAttributeValues, char[] extAttributeTypes, MemoryUsage[] usageBeforeGc, MemoryUsage[] usageAfterGc) {
        MemoryManagerMXBeanBackend backend = Backends.getBackend(mbean);
        if (backend != null) {
            Object backendGcInfo = ((GarbageCollectorMXBeanBackend) backend).getLastGcInfo();
            return newGcInfo(_this, backendGcInfo);
        }
        BuiltInSelfTest.JMX.failIfEnabled("Unexpected state");
        throw new UnsupportedOperationException();
    }

    /**
     * Resolved on the first non-null GC record and reused afterwards. The descriptor names
     * GcInfo's seven-argument constructor: builder, id, start time, end time, usage before, usage
     * after, and extended attribute values.
     */
    private static ConstructorAccess gcInfo;
    private static Object newGcInfo(Object gcInfoBuilder, Object backendGcInfo) {
        // No record means no GcInfo; returning early also means the constructor is not resolved
        // until a record exists.
        if (backendGcInfo == null) {
            return null;
        }
        if (gcInfo == null) {
            gcInfo = new ConstructorAccess(BuiltInSelfTest.JMX, "com/sun/management/GcInfo.<init>(Lsun/management/GcInfoBuilder;JJJ[Ljava/lang/management/MemoryUsage;[Ljava/lang/management/MemoryUsage;[Ljava/lang/Object;)V");
        }
        // Id, start and end times are read as longs and passed in the constructor's order index,
        // startTime, endTime.
        long index = GcInfoBackend.getId(backendGcInfo);
        long startTime = GcInfoBackend.getStartTime(backendGcInfo);
        long endTime = GcInfoBackend.getEndTime(backendGcInfo);
        // Usage arrays are converted element by element through getMemoryUsage, where a null array
        // stays null and a null entry stays a null slot.
        MemoryUsage[] memoryUsageBeforeGc = getMemoryUsage(GcInfoBackend.getMemoryUsageBeforeGc(backendGcInfo));
        MemoryUsage[] memoryUsageAfterGc = getMemoryUsage(GcInfoBackend.getMemoryUsageAfterGc(backendGcInfo));
        Object[] extAttributes = GcInfoBackend.extAttributes(backendGcInfo);
        return gcInfo.newInstance(gcInfoBuilder, index, startTime, endTime, memoryUsageBeforeGc, memoryUsageAfterGc, extAttributes);
    }

    /**
     * Converts each backend usage into a java.lang.management.MemoryUsage. That constructor
     * validates its arguments: for example init 0, used 10, committed 8, max 100 throws
     * IllegalArgumentException because committed is below used.
     */
    private static MemoryUsage[] getMemoryUsage(MemoryUsageBackend[] backends) {
        if (backends == null) {
            return null;
        }
        MemoryUsage[] memoryUsages = new MemoryUsage[backends.length];
        for (int i = 0; i < backends.length; i++) {
            MemoryUsageBackend memoryUsageBackend = backends[i];
            if (memoryUsageBackend != null) {
                memoryUsages[i] = new MemoryUsage(memoryUsageBackend.getInit(), memoryUsageBackend.getUsed(), memoryUsageBackend.getCommitted(), memoryUsageBackend.getMax());
            }
        }
        return memoryUsages;
    }

    /**
     * The name part comes from _this.getName(), which the MemoryManagerImpl.getName enter hook
     * answers from the backend.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/MemoryManagerImpl.getObjectName()Ljavax/management/ObjectName;"
    )
    public static ObjectName getObjectName(Tag self, MemoryManagerMXBean _this) {
        return newObjectName("java.lang:type=MemoryManager", _this.getName());
    }

    /**
     * Supplies the backend name as a ReturnAction for beans known to managersToBackends and
     * Action.NOP for any other MemoryManagerImpl.
     */
    @EnterHookFor(
            override = true,
            method = "sun/management/MemoryManagerImpl.getName()Ljava/lang/String;"
    )
    public static Action getName(Tag self, MemoryManagerMXBean _this) {
        MemoryManagerMXBeanBackend backend = Backends.getBackend(_this);
        if (backend != null) {
            return new ReturnAction(backend.getName());
        }
        return Action.NOP;
    }

    /**
     * False for beans without a backend; otherwise the backend's own validity flag.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/MemoryManagerImpl.isValid()Z"
    )
    public static boolean isValid(Tag self, MemoryManagerMXBean _this) {
        MemoryManagerMXBeanBackend backend = Backends.getBackend(_this);
        if (backend != null) {
            return backend.isValid();
        }
        return false;
    }

    /**
     * An unknown bean gets an empty array rather than an exception, unlike the collector attribute
     * hooks above.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryManagerImpl.getMemoryPoolNames()[Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String[] getMemoryPoolNames(Tag self, MemoryManagerMXBean _this) {
        MemoryManagerMXBeanBackend backend = Backends.getBackend(_this);
        if (backend == null) {
            return new String[0];
        }
        return backend.getMemoryPoolNames();
    }

    /**
     * Fixed object name for the memory bean.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/MemoryImpl.getObjectName()Ljavax/management/ObjectName;"
    )
    public static ObjectName getObjectName(Tag self, MemoryMXBean _this) {
        return newObjectName("java.lang:type=Memory");
    }

    /**
     * Reads the verbose flag from the shared memoryBackend; the setVerbose hook below writes the
     * same backend.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryImpl.isVerbose()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isVerbose(Tag self, MemoryMXBean _this) {
        return Backends.memoryBackend.isVerbose();
    }

    /**
     * A null from the backend is passed through as null. Otherwise its four figures are copied
     * into a new MemoryUsage, which rejects inconsistent values as described at getMemoryUsage.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryImpl.getHeapMemoryUsage()Ljava/lang/management/MemoryUsage;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static MemoryUsage getHeapMemoryUsage(Tag self, MemoryMXBean _this) {
        MemoryUsageBackend backend = Backends.memoryBackend.getHeapMemoryUsage();
        if (backend == null) {
            return null;
        }
        return new MemoryUsage(backend.getInit(), backend.getUsed(), backend.getCommitted(), backend.getMax());
    }

    /**
     * Same null pass-through and conversion as getHeapMemoryUsage, for the non-heap figures.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryImpl.getNonHeapMemoryUsage()Ljava/lang/management/MemoryUsage;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static MemoryUsage getNonHeapMemoryUsage(Tag self, MemoryMXBean _this) {
        MemoryUsageBackend backend = Backends.memoryBackend.getNonHeapMemoryUsage();
        if (backend == null) {
            return null;
        }
        return new MemoryUsage(backend.getInit(), backend.getUsed(), backend.getCommitted(), backend.getMax());
    }

    /**
     * The permission check comes first and the write second, so a denied caller leaves the flag
     * unchanged.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryImpl.setVerbose(Z)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void setVerbose(Tag self, MemoryMXBean _this, boolean value) {
        checkControlAccess();
        Backends.memoryBackend.setVerbose(value);
    }

    /**
     * Forwards straight to memoryBackend without a permission check.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryImpl.getObjectPendingFinalizationCount()I"
    )
    public static int getObjectPendingFinalizationCount(Tag self, MemoryMXBean _this) {
        return Backends.memoryBackend.getObjectPendingFinalizationCount();
    }

    /**
     * The name part comes from _this.getName(), which the pool getName hook below answers from the
     * Tag-bound backend.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/MemoryPoolImpl.getObjectName()Ljavax/management/ObjectName;"
    )
    public static ObjectName getObjectName(Tag self, MemoryPoolMXBean _this) {
        return newObjectName("java.lang:type=MemoryPool", _this.getName());
    }

    /**
     * Pool hooks find their backend in self.reference, set by newMemoryPoolMXBean. A pool bean
     * with no bound backend makes this throw UnsupportedOperationException rather than return a
     * name.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getName(Tag self, MemoryPoolMXBean _this) {
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.getName();
    }

    /**
     * Same Tag lookup; validity comes from the bound backend, and an unbound bean throws.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.isValid()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isValid(Tag self, MemoryPoolMXBean _this) {
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.isValid();
    }

    /**
     * The backend describes its type as a string. Only a string equal to
     * MemoryType.HEAP.toString() maps to HEAP; every other string maps to NON_HEAP.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getType()Ljava/lang/management/MemoryType;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static MemoryType getType(Tag self, MemoryPoolMXBean _this) {
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        if (reference.getType().equals(MemoryType.HEAP.toString())) {
            return MemoryType.HEAP;
        } else {
            return MemoryType.NON_HEAP;
        }
    }

    /**
     * Throws for an unbound bean. The collection-threshold hooks below call this first, so its
     * exception is what they raise for an unbound bean.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.isCollectionUsageThresholdSupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isCollectionUsageThresholdSupported(Tag self, MemoryPoolMXBean _this) {
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.isCollectionUsageThresholdSupported();
    }

    /**
     * The control check runs before the backend lookup, so a caller without permission gets
     * SecurityException even for an unbound bean; the value itself is handed to the backend
     * unchanged.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.setUsageThreshold(J)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void setUsageThreshold(Tag self, MemoryPoolMXBean _this, long value) {
        checkControlAccess();
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        reference.setUsageThreshold(value);
    }

    /**
     * Unlike most pool getters, an unbound bean yields an empty array here instead of an
     * exception.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getMemoryManagerNames()[Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String[] getMemoryManagerNames(Tag self, MemoryPoolMXBean _this) {
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            return new String[0];
        }
        return reference.getMemoryManagerNames();
    }

    /**
     * Used as a guard by the three usage-threshold getters below; throws for an unbound bean.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.isUsageThresholdSupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isUsageThresholdSupported(Tag self, MemoryPoolMXBean _this) {
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.isUsageThresholdSupported();
    }

    /**
     * Support is checked before the flag is read. A bound pool whose backend lacks usage-threshold
     * support gets UnsupportedOperationException with a message, and an unbound pool fails inside
     * the support check.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.isUsageThresholdExceeded()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isUsageThresholdExceeded(Tag self, MemoryPoolMXBean _this) {
        if (!isUsageThresholdSupported(self, _this)) {
            throw new UnsupportedOperationException("VM does not support usage threshold.");
        }
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.isUsageThresholdExceeded();
    }

    /**
     * Same support guard as isUsageThresholdExceeded before returning the backend's threshold.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getUsageThreshold()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getUsageThreshold(Tag self, MemoryPoolMXBean _this) {
        if (!isUsageThresholdSupported(self, _this)) {
            throw new UnsupportedOperationException("VM does not support usage threshold.");
        }
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.getUsageThreshold();
    }

    /**
     * Same support guard, then the backend's threshold count.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getUsageThresholdCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getUsageThresholdCount(Tag self, MemoryPoolMXBean _this) {
        if (!isUsageThresholdSupported(self, _this)) {
            throw new UnsupportedOperationException("VM does not support usage threshold.");
        }
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.getUsageThresholdCount();
    }

    /**
     * The order here differs from setUsageThreshold: support is tested before the control
     * permission. An unsupported pool therefore reports UnsupportedOperationException even to a
     * caller that lacks the permission.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.setCollectionUsageThreshold(J)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void setCollectionUsageThreshold(Tag self, MemoryPoolMXBean _this, long value) {
        if (!isCollectionUsageThresholdSupported(self, _this)) {
            throw new UnsupportedOperationException("VM does not support collection usage threshold.");
        }
        checkControlAccess();
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        reference.setCollectionUsageThreshold(value);
    }

    /**
     * Guard for collection-threshold support, then the backend's exceeded flag.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.isCollectionUsageThresholdExceeded()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isCollectionUsageThresholdExceeded(Tag self, MemoryPoolMXBean _this) {
        if (!isCollectionUsageThresholdSupported(self, _this)) {
            throw new UnsupportedOperationException("VM does not support collection usage threshold.");
        }
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.isCollectionUsageThresholdExceeded();
    }

    /**
     * Guard for collection-threshold support, then the backend's collection threshold.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getCollectionUsageThreshold()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getCollectionUsageThreshold(Tag self, MemoryPoolMXBean _this) {
        if (!isCollectionUsageThresholdSupported(self, _this)) {
            throw new UnsupportedOperationException("VM does not support collection usage threshold.");
        }
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.getCollectionUsageThreshold();
    }

    /**
     * Guard for collection-threshold support, then the backend's collection threshold count.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getCollectionUsageThresholdCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getCollectionUsageThresholdCount(Tag self, MemoryPoolMXBean _this) {
        if (!isCollectionUsageThresholdSupported(self, _this)) {
            throw new UnsupportedOperationException("VM does not support collection usage threshold.");
        }
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            throw new UnsupportedOperationException();
        }
        return reference.getCollectionUsageThresholdCount();
    }

    /**
     * Returns null both for an unbound bean and for a backend with no usage. Otherwise it returns
     * a new MemoryUsage copied from the backend and validated by the MemoryUsage constructor.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getUsage()Ljava/lang/management/MemoryUsage;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static MemoryUsage getUsage(Tag self, MemoryPoolMXBean _this) {
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            return null;
        }
        MemoryUsageBackend backend = reference.getUsage();
        if (backend == null) {
            return null;
        }
        return new MemoryUsage(backend.getInit(), backend.getUsed(), backend.getCommitted(), backend.getMax());
    }

    /**
     * Same null handling and copying as getUsage, for the peak figures.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getPeakUsage()Ljava/lang/management/MemoryUsage;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static MemoryUsage getPeakUsage(Tag self, MemoryPoolMXBean _this) {
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            return null;
        }
        MemoryUsageBackend backend = reference.getPeakUsage();
        if (backend == null) {
            return null;
        }
        return new MemoryUsage(backend.getInit(), backend.getUsed(), backend.getCommitted(), backend.getMax());
    }

    /**
     * Same null handling and copying as getUsage, for the backend's collection usage.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.getCollectionUsage()Ljava/lang/management/MemoryUsage;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static MemoryUsage getCollectionUsage(Tag self, MemoryPoolMXBean _this) {
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            return null;
        }
        MemoryUsageBackend backend = reference.getCollectionUsage();
        if (backend == null) {
            return null;
        }
        return new MemoryUsage(backend.getInit(), backend.getUsed(), backend.getCommitted(), backend.getMax());
    }

    /**
     * The permission check comes first. An unbound bean then returns silently instead of throwing,
     * so resetting it has no effect.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/MemoryPoolImpl.resetPeakUsage()V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void resetPeakUsage(Tag self, MemoryPoolMXBean _this) {
        checkControlAccess();
        MemoryPoolMXBeanBackend reference = (MemoryPoolMXBeanBackend) self.reference;
        if (reference == null) {
            return;
        }
        reference.resetPeakUsage();
    }

    /**
     * Fixed object name for the runtime bean.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/RuntimeImpl.getObjectName()Ljavax/management/ObjectName;"
    )
    public static ObjectName getObjectName(Tag self, RuntimeMXBean _this) {
        return newObjectName("java.lang:type=Runtime");
    }

    /**
     * Reports boot class path support as available, so getBootClassPath goes straight on to its
     * permission check.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.isBootClassPathSupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isBootClassPathSupported(Tag self, RuntimeMXBean _this) {
        return true;
    }

    /**
     * Picks the spec version from the running JRE, tested in order: a JRE compatible with
     * JREInfo.ANY_5 gets "1.0", and one compatible with ANY_6, ANY_7 or ANY_8 gets "1.2". Any
     * other JRE triggers VMLog.__assert and then UnsupportedOperationException. Neither parameter
     * is read, which is why VMManagementImpl_getVersion0 can pass nulls.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getManagementSpecVersion()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getManagementVersion(Tag self, RuntimeMXBean _this) {
        final String _1_0 = "1.0";
        final String _1_2 = "1.2";
        JREInfo jreInfo = BootInfo.getJRE();
        if (jreInfo.isCompatible(JREInfo.ANY_5)) {
            return _1_0;
        } else if (jreInfo.isCompatible(JREInfo.ANY_6) || jreInfo.isCompatible(JREInfo.ANY_7) || jreInfo.isCompatible(JREInfo.ANY_8)) {
            return _1_2;
        }
        VMLog.__assert(false, "RuntimeMXBean.getManagementSpecVersion() is unknown");
        throw new UnsupportedOperationException("RuntimeMXBean.getManagementSpecVersion() is unknown");
    }

    /**
     * The runtime name comes from the shared runtimeBackend.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getName(Tag self, RuntimeMXBean _this) {
        return Backends.runtimeBackend.getName();
    }

    /**
     * Cache shared by every RuntimeImpl. It is filled on the first permitted call and never reset,
     * so later changes in the backend's arguments are not seen.
     */
    private static List<String> inputArguments;
    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getInputArguments()Ljava/util/List;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List<String> getInputArguments(Tag self, RuntimeMXBean _this) {
        // The monitor check runs on every call, before the cache is consulted, so a cached list is
        // not handed to a caller who lacks permission.
        checkMonitorAccess();
        if (inputArguments == null) {
            String[] arg = Backends.runtimeBackend.getInputArguments();
            List<String> result;
            // A null or zero-length argument array becomes an empty list. In either case the
            // cached list is wrapped as unmodifiable, so callers cannot change the shared copy.
            if (arg != null && arg.length > 0) {
                result = Arrays.asList(arg);
            } else {
                result = Collections.emptyList();
            }
            inputArguments = Collections.unmodifiableList(result);
        }
        return inputArguments;
    }

    /**
     * Backend start time; the VMManagementImpl.getStartupTime hook returns the same value.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getStartTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getStartTime(Tag self, RuntimeMXBean _this) {
        return Backends.runtimeBackend.getStartTime();
    }

    /**
     * Uptime is computed by runtimeBackend, not from getStartTime here.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getUptime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getUptime(Tag self, RuntimeMXBean _this) {
        return Backends.runtimeBackend.getUptime();
    }

    /**
     * This getter and the property getters that follow read live system properties on each call.
     * They therefore follow any System.setProperty change and return null for an unset key.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getVmName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getVmName(Tag self, RuntimeMXBean _this) {
        return System.getProperty("java.vm.name");
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getVmVendor()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getVmVendor(Tag self, RuntimeMXBean _this) {
        return System.getProperty("java.vm.vendor");
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getVmVersion()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getVmVersion(Tag self, RuntimeMXBean _this) {
        return System.getProperty("java.vm.version");
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getSpecName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getSpecName(Tag self, RuntimeMXBean _this) {
        return System.getProperty("java.vm.specification.name");
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getSpecVendor()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getSpecVendor(Tag self, RuntimeMXBean _this) {
        return System.getProperty("java.vm.specification.vendor");
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getSpecVersion()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getSpecVersion(Tag self, RuntimeMXBean _this) {
        return System.getProperty("java.vm.specification.version");
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getClassPath()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getClassPath(Tag self, RuntimeMXBean _this) {
        return System.getProperty("java.class.path");
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getLibraryPath()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getLibraryPath(Tag self, RuntimeMXBean _this) {
        return System.getProperty("java.library.path");
    }

    /**
     * After the support test, the monitor permission is checked. The property is then read inside
     * AccessController.doPrivileged, so the read runs with this class's privileges rather than the
     * caller's.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getBootClassPath()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getBootClassPath(Tag self, RuntimeMXBean _this) {
        if (!isBootClassPathSupported(self, _this)) {
            throw new UnsupportedOperationException("Boot class path mechanism is not supported");
        }
        checkMonitorAccess();
        return AccessController.doPrivileged(new GetPropertyAction("sun.boot.class.path"));
    }

    /**
     * Copies every property into a new HashMap on each call, so the map is a snapshot that callers
     * may change without touching the system properties. propertyNames also lists keys present
     * only in the Properties defaults, and getProperty resolves those as well.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/RuntimeImpl.getSystemProperties()Ljava/util/Map;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Map<String, String> getSystemProperties(Tag self, RuntimeMXBean _this) {
        Properties props = System.getProperties();
        Map<String, String> result = new HashMap<String, String>();
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            result.put(name, props.getProperty(name));
        }
        return result;
    }

    /**
     * Fixed object name for the threading bean.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/ThreadImpl.getObjectName()Ljavax/management/ObjectName;"
    )
    public static ObjectName getObjectName(Tag self, ThreadMXBean _this) {
        return newObjectName("java.lang:type=Threading");
    }

    /**
     * The constructor body is empty and keeps no VMManagement reference, since the thread hooks
     * consult threadBackend.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.<init>(Lsun/management/VMManagement;)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void init(Tag self, ThreadMXBean _this, Object vmManagement) {
    }

    /**
     * This group of capability and enable flags comes from the shared threadBackend, with no
     * permission check.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.isThreadContentionMonitoringSupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isThreadContentionMonitoringSupported(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.isThreadContentionMonitoringSupported();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.isCurrentThreadCpuTimeSupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isCurrentThreadCpuTimeSupported(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.isCurrentThreadCpuTimeSupported();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.isThreadCpuTimeSupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isThreadCpuTimeSupported(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.isThreadCpuTimeSupported();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.isObjectMonitorUsageSupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isObjectMonitorUsageSupported(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.isObjectMonitorUsageSupported();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.isSynchronizerUsageSupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isSynchronizerUsageSupported(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.isSynchronizerUsageSupported();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.isThreadContentionMonitoringEnabled()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isThreadContentionMonitoringEnabled(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.isThreadContentionMonitoringEnabled();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.isThreadCpuTimeEnabled()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isThreadCpuTimeEnabled(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.isThreadCpuTimeEnabled();
    }

    /**
     * The thread counters below are read from threadBackend with no permission check.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getTotalStartedThreadCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getTotalStartedThreadCount(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.getTotalStartedThreadCount();
    }

    /**
     * Bound to the JDK's getThreadCount, so the live count comes from
     * threadBackend.getThreadCount.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadCount()I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static int getLiveThreadCount(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.getThreadCount();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getPeakThreadCount()I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static int getPeakThreadCount(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.getPeakThreadCount();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getDaemonThreadCount()I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static int getDaemonThreadCount(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.getDaemonThreadCount();
    }

    /**
     * Thread ids require the monitor permission when a SecurityManager is installed.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getAllThreadIds()[J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long[] getAllThreadIds(Tag self, ThreadMXBean _this) {
        checkMonitorAccess();
        return Backends.threadBackend.getAllThreadIds();
    }

    /**
     * The control permission is required before contention monitoring is switched on or off.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.setThreadContentionMonitoringEnabled(Z)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void setThreadContentionMonitoringEnabled(Tag self, ThreadMXBean _this, boolean enabled) {
        checkControlAccess();
        Backends.threadBackend.setThreadContentionMonitoringEnabled(enabled);
    }

    /**
     * CPU time and user time queries go straight to threadBackend without a permission check.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getCurrentThreadCpuTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getCurrentThreadCpuTime(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.getCurrentThreadCpuTime();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadCpuTime(J)J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getThreadCpuTime(Tag self, ThreadMXBean _this, long threadId) {
        return Backends.threadBackend.getThreadCpuTime(threadId);
    }

    /**
     * The array form passes the ids array through unchanged; the result length and order are
     * whatever threadBackend returns.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadCpuTime([J)[J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long[] getThreadCpuTime(Tag self, ThreadMXBean _this, long[] ids) {
        return Backends.threadBackend.getThreadCpuTime(ids);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getCurrentThreadUserTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getCurrentThreadUserTimeImpl(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.getCurrentThreadUserTime();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadUserTime(J)J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getThreadUserTime(Tag self, ThreadMXBean _this, long id) {
        return Backends.threadBackend.getThreadUserTime(id);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadUserTime([J)[J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long[] getThreadUserTime(Tag self, ThreadMXBean _this, long[] ids) {
        return Backends.threadBackend.getThreadUserTime(ids);
    }

    /**
     * The control permission is checked before CPU time measurement is enabled or disabled.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.setThreadCpuTimeEnabled(Z)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void setThreadCpuTimeEnabled(Tag self, ThreadMXBean _this, boolean enabled) {
        checkControlAccess();
        Backends.threadBackend.setThreadCpuTimeEnabled(enabled);
    }

    /**
     * Deadlock detection is left to threadBackend; this hook and findDeadlockedThreadsImpl only
     * forward its answer.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.findMonitorDeadlockedThreads()[J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long[] findMonitorDeadlockedThreads(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.findMonitorDeadlockedThreads();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.findDeadlockedThreads()[J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long[] findDeadlockedThreadsImpl(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.findDeadlockedThreads();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.resetPeakThreadCount()V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void resetPeakThreadCount(Tag self, ThreadMXBean _this) {
        Backends.threadBackend.resetPeakThreadCount();
    }

    /**
     * Wraps the single id in a one-element array, asks for depth 0 and returns the only element; a
     * null entry from the backend comes back as null.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadInfo(J)Ljava/lang/management/ThreadInfo;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static ThreadInfo getThreadInfo(Tag self, ThreadMXBean _this, long id) {
        long[] ids = new long[1];
        ids[0] = id;
        return getThreadInfo(self, _this, ids, 0)[0];
    }

    /**
     * Same one-element wrapping, passing the caller's maxDepth through to the backend.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadInfo(JI)Ljava/lang/management/ThreadInfo;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static ThreadInfo getThreadInfo(Tag self, ThreadMXBean _this, long id, int maxDepth) {
        long[] ids = new long[1];
        ids[0] = id;
        return getThreadInfo(self, _this, ids, maxDepth)[0];
    }

    /**
     * Array form with depth 0, routed through the four-argument overload so the monitor check
     * applies.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadInfo([J)[Ljava/lang/management/ThreadInfo;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static ThreadInfo[] getThreadInfo(Tag self, ThreadMXBean _this, long[] ids) {
        return getThreadInfo(self, _this, ids, 0);
    }

    /**
     * Checks the monitor permission, then converts each backend entry with newThreadInfo. A null
     * entry stays null, and the result has the backend array's length.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadInfo([JI)[Ljava/lang/management/ThreadInfo;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static ThreadInfo[] getThreadInfo(Tag self, ThreadMXBean _this, long[] ids, int maxDepth) {
        checkMonitorAccess();
        ThreadInfoBackend[] backends = Backends.threadBackend.getThreadInfo(ids, maxDepth);
        ThreadInfo[] result = new ThreadInfo[backends.length];
        for (int i = 0; i < backends.length; i++) {
            result[i] = newThreadInfo(backends[i]);
        }
        return result;
    }

    /**
     * Same conversion as the depth-based overload, but the backend is told whether to include
     * locked monitors and locked synchronizers.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadInfo([JZZ)[Ljava/lang/management/ThreadInfo;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static ThreadInfo[] getThreadInfoImpl(Tag self, ThreadMXBean _this, long[] ids, boolean lockedMonitors, boolean lockedSynchronizers) {
        checkMonitorAccess();
        ThreadInfoBackend[] backends = Backends.threadBackend.getThreadInfo(ids, lockedMonitors, lockedSynchronizers);
        ThreadInfo[] result = new ThreadInfo[backends.length];
        for (int i = 0; i < backends.length; i++) {
            result[i] = newThreadInfo(backends[i]);
        }
        return result;
    }

    /**
     * Unlike the getThreadInfo forms, a null backend array gives a null result, and null entries
     * are skipped explicitly. Every returned ThreadInfo is bound to its backend through its Tag.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.dumpAllThreads(ZZ)[Ljava/lang/management/ThreadInfo;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static ThreadInfo[] dumpAllThreadsImpl(Tag self, ThreadMXBean _this, boolean lockedMonitors, boolean lockedSynchronizers) {
        checkMonitorAccess();
        ThreadInfoBackend[] backends = Backends.threadBackend.dumpAllThreads(lockedMonitors, lockedSynchronizers);
        ThreadInfo[] result = null;
        if (backends != null) {
            result = new ThreadInfo[backends.length];
            for (int i = 0; i < backends.length; i++) {
                if (backends[i] != null) {
                    result[i] = newThreadInfo(backends[i]);
                }
            }
        }
        return result;
    }

    /**
     * Allocated-memory flags and byte counts come from threadBackend.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.isThreadAllocatedMemoryEnabled()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isThreadAllocatedMemoryEnabled(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.isThreadAllocatedMemoryEnabled();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.isThreadAllocatedMemorySupported()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isThreadAllocatedMemorySupported(Tag self, ThreadMXBean _this) {
        return Backends.threadBackend.isThreadAllocatedMemorySupported();
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadAllocatedBytes(J)J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getThreadAllocatedBytes(Tag self, ThreadMXBean _this, long id) {
        return Backends.threadBackend.getThreadAllocatedBytes(id);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.getThreadAllocatedBytes([J)[J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long[] getThreadAllocatedBytes(Tag self, ThreadMXBean _this, long[] ids) {
        return Backends.threadBackend.getThreadAllocatedBytes(ids);
    }

    /**
     * Forwards the flag to threadBackend without a permission check.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ThreadImpl.setThreadAllocatedMemoryEnabled(Z)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void setThreadAllocatedMemoryEnabled(Tag self, ThreadMXBean _this, boolean enabled) {
        Backends.threadBackend.setThreadAllocatedMemoryEnabled(enabled);
    }

    /**
     * The body is empty, so no VMManagementImpl fields are set by this hook.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/VMManagementImpl.initOptionalSupportFields()V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void initOptionalSupportFields(Tag self, Object _this) {
    }

    /**
     * Bound only for OSInfo.WINDOWS on JRE 4 to 7. It forwards to the OperatingSystemImpl hook, so
     * both classes read the same backend value.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/management/OperatingSystem.getCommittedVirtualMemorySize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS}
    )
    public static long getCommittedVirtualMemorySizeWindows(Tag self, OperatingSystemMXBean _this) {
        return getCommittedVirtualMemorySize0(self, _this);
    }

    /**
     * The OSInfo.WINDOWS hooks from here to getProcessCpuLoadWindows call operatingSystemBackend
     * directly. Their answers match the Unix and OperatingSystemImpl forms because all of them
     * share one backend.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/management/OperatingSystem.getTotalSwapSpaceSize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS}
    )
    public static long getTotalSwapSpaceSizeWindows(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getTotalSwapSpaceSize();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/OperatingSystem.getFreeSwapSpaceSize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS}
    )
    public static long getFreeSwapSpaceSizeWindows(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getFreeSwapSpaceSize();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/OperatingSystem.getProcessCpuTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS}
    )
    public static long getProcessCpuTimeWindows(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getProcessCpuTime();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/OperatingSystem.getFreePhysicalMemorySize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS}
    )
    public static long getFreePhysicalMemorySizeWindows(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getFreePhysicalMemorySize();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/OperatingSystem.getTotalPhysicalMemorySize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS}
    )
    public static long getTotalPhysicalMemorySizeWindows(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getTotalPhysicalMemorySize();
    }

    /**
     * Bound only for JRE 7 on OSInfo.WINDOWS, as is the process CPU load hook below.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/management/OperatingSystem.getSystemCpuLoad()D",
            jre = {JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS}
    )
    public static double getSystemCpuLoadWindows(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getSystemCpuLoad();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/OperatingSystem.getProcessCpuLoad()D",
            jre = {JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS}
    )
    public static double getProcessCpuLoadWindows(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getProcessCpuLoad();
    }

    /**
     * Fixed object name for the operating system bean.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/OperatingSystemImpl.getObjectName()Ljavax/management/ObjectName;"
    )
    public static ObjectName getObjectName(Tag self, OperatingSystemMXBean _this) {
        return newObjectName("java.lang:type=OperatingSystem");
    }

    /**
     * The OS name, architecture and version come from the os.* system properties at call time.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/OperatingSystemImpl.getName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getName(Tag self, OperatingSystemMXBean _this) {
        return System.getProperty("os.name");
    }

    @MethodHookFor(
            override = true,
            method = "sun/management/OperatingSystemImpl.getArch()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getArch(Tag self, OperatingSystemMXBean _this) {
        return System.getProperty("os.arch");
    }

    @MethodHookFor(
            override = true,
            method = "sun/management/OperatingSystemImpl.getVersion()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static String getVersion(Tag self, OperatingSystemMXBean _this) {
        return System.getProperty("os.version");
    }

    /**
     * The load average is the backend's figure, while the processor count below comes from the
     * JVM's own Runtime instead.
     */
    @MethodHookFor(
            override = true,
            method = "sun/management/OperatingSystemImpl.getSystemLoadAverage()D",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static double getSystemLoadAverage(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getSystemLoadAverage();
    }

    @MethodHookFor(
            override = true,
            method = "sun/management/OperatingSystemImpl.getAvailableProcessors()I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static int getAvailableProcessors(Tag self, OperatingSystemMXBean _this) {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Each UnixOperatingSystem hook forwards to the OperatingSystemImpl hook of the same name plus
     * 0, so every metric has one implementation reached from both classes.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getCommittedVirtualMemorySize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static long getCommittedVirtualMemorySize(Tag self, OperatingSystemMXBean _this) {
        return getCommittedVirtualMemorySize0(self, _this);
    }

    /**
     * The OperatingSystemImpl form is bound for OSInfo.WINDOWS as well as Linux and Solaris.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getCommittedVirtualMemorySize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getCommittedVirtualMemorySize0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getCommittedVirtualMemorySize();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getTotalSwapSpaceSize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static long getTotalSwapSpaceSize(Tag self, OperatingSystemMXBean _this) {
        return getTotalSwapSpaceSize0(self, _this);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getTotalSwapSpaceSize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getTotalSwapSpaceSize0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getTotalSwapSpaceSize();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getFreeSwapSpaceSize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static long getFreeSwapSpaceSize(Tag self, OperatingSystemMXBean _this) {
        return getFreeSwapSpaceSize0(self, _this);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getFreeSwapSpaceSize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getFreeSwapSpaceSize0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getFreeSwapSpaceSize();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getProcessCpuTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static long getProcessCpuTime(Tag self, OperatingSystemMXBean _this) {
        return getProcessCpuTime0(self, _this);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getProcessCpuTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getProcessCpuTime0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getProcessCpuTime();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getFreePhysicalMemorySize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static long getFreePhysicalMemorySize(Tag self, OperatingSystemMXBean _this) {
        return getFreePhysicalMemorySize0(self, _this);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getFreePhysicalMemorySize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getFreePhysicalMemorySize0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getFreePhysicalMemorySize();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getTotalPhysicalMemorySize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static long getTotalPhysicalMemorySize(Tag self, OperatingSystemMXBean _this) {
        return getTotalPhysicalMemorySize0(self, _this);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getTotalPhysicalMemorySize()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getTotalPhysicalMemorySize0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getTotalPhysicalMemorySize();
    }

    /**
     * File descriptor counts are also bound for OSInfo.WINDOWS in their OperatingSystemImpl form;
     * on every platform the values come from the backend.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getOpenFileDescriptorCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static long getOpenFileDescriptorCount(Tag self, OperatingSystemMXBean _this) {
        return getOpenFileDescriptorCount0(self, _this);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getOpenFileDescriptorCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getOpenFileDescriptorCount0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getOpenFileDescriptorCount();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getMaxFileDescriptorCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static long getMaxFileDescriptorCount(Tag self, OperatingSystemMXBean _this) {
        return getMaxFileDescriptorCount0(self, _this);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getMaxFileDescriptorCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static long getMaxFileDescriptorCount0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getMaxFileDescriptorCount();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getSystemCpuLoad()D",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static double getSystemCpuLoad(Tag self, OperatingSystemMXBean _this) {
        return getSystemCpuLoad0(self, _this);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getSystemCpuLoad()D",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static double getSystemCpuLoad0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getSystemCpuLoad();
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.getProcessCpuLoad()D",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static double getProcessCpuLoad(Tag self, OperatingSystemMXBean _this) {
        return getProcessCpuLoad0(self, _this);
    }

    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.getProcessCpuLoad()D",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static double getProcessCpuLoad0(Tag self, OperatingSystemMXBean _this) {
        return Backends.operatingSystemBackend.getProcessCpuLoad();
    }

    /**
     * The body is empty; the metric hooks above read the backend and rely on no state set up here.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/management/OperatingSystem.initialize()V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS}
    )
    public static void windowsInit(Tag self, Class<?> _this) {
    }

    /**
     * Counterpart of windowsInit for Linux and Solaris, also empty.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/management/UnixOperatingSystem.initialize()V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS}
    )
    public static void unixInit(Tag self, Class _class) {
    }

    /**
     * Empty initialize hook for OperatingSystemImpl.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/OperatingSystemImpl.initialize()V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void osInit(Tag self, Class _class) {
    }

    /**
     * Empty hook for the static initializer of sun/management/Flag.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/Flag.<clinit>()V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static void initializeFlag(Tag self, Class _class) {
    }

    /**
     * Reports no extended platform beans; Collections.emptyList returns the shared immutable empty
     * list.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ExtendedPlatformComponent.getMXBeans()Ljava/util/List;",
            jre = {JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static List getMXBeans(Tag self, Class _class) {
        return Collections.emptyList();
    }

    /**
     * Answers null for every interface asked for, consistent with the empty getMXBeans list.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/ExtendedPlatformComponent.getMXBean(Ljava/lang/Class;)Ljava/lang/management/PlatformManagedObject;",
            jre = {JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Object getMXBean(Tag self, Class _class, Class clazz) {
        return null;
    }

    /**
     * ThreadInfo objects built by newThreadInfo carry their backend in self.reference. An instance
     * without one returns Action.NOP instead of a ReturnAction, as the other ThreadInfo hooks
     * below do.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getThreadId()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getThreadId(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getThreadId());
    }

    /**
     * Same Tag lookup, returning the backend's thread name.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getThreadName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getThreadName(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getThreadName());
    }

    /**
     * The backend reports the state as a string that must equal a Thread.State constant name
     * exactly, such as "BLOCKED". Enum.valueOf throws IllegalArgumentException for any other
     * string and NullPointerException for null.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getThreadState()Ljava/lang/Thread$State;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getThreadState(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        String threadState = backend.getThreadState();
        return new ReturnAction(Enum.valueOf(Thread.State.class, threadState));
    }

    /**
     * Blocked time, blocked count, waited time and waited count all come from the bound backend
     * unchanged.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getBlockedTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getBlockedTime(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getBlockedTime());
    }

    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getBlockedCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getBlockedCount(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getBlockedCount());
    }

    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getWaitedTime()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getWaitedTime(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getWaitedTime());
    }
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getWaitedCount()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getWaitedCount(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getWaitedCount());
    }

    /**
     * newLockInfo turns the backend lock record into a java.lang.management.LockInfo. It yields
     * null when there is no lock or the constructor cannot be resolved, and that null is still
     * returned as the value.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getLockInfo()Ljava/lang/management/LockInfo;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getLockInfo(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        LockInfoBackend lockInfo = backend.getLockInfo();
        return new ReturnAction(newLockInfo(lockInfo));
    }

    /**
     * Lock name, lock owner id and lock owner name come from the backend as they are.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getLockName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getLockName(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getLockName());
    }

    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getLockOwnerId()J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getLockOwnerId(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getLockOwnerId());
    }

    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getLockOwnerName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getLockOwnerName(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getLockOwnerName());
    }

    /**
     * Returns the backend's guest-side stack trace array as the hook's value.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getStackTrace()[Ljava/lang/StackTraceElement;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getStackTrace(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        StackTraceElement[] stackTraceForGuest = backend.getStackTraceForGuest();
        return new ReturnAction(stackTraceForGuest);
    }

    /**
     * The suspended flag and the in-native flag below come from the backend.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.isSuspended()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action isSuspended(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.isSuspended());
    }

    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.isInNative()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action isInNative(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.isInNative());
    }

    /**
     * newMonitorInfos turns the backend monitor records into MonitorInfo objects. It returns null
     * when the records are null or MonitorInfo's constructor cannot be resolved.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getLockedMonitors()[Ljava/lang/management/MonitorInfo;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getLockedMonitors(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        MonitorInfoBackend[] lockedMonitors = backend.getLockedMonitors();
        return new ReturnAction(newMonitorInfos(lockedMonitors));
    }

    /**
     * newLockInfos turns the locked synchronizers into a LockInfo array, with the same null cases.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.getLockedSynchronizers()[Ljava/lang/management/LockInfo;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action getLockedSynchronizers(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }
        LockInfoBackend[] lockedSynchronizers = backend.getLockedSynchronizers();
        return new ReturnAction(newLockInfos(lockedSynchronizers));
    }

    /**
     * Builds the thread text by reading every field through _this's accessors, which the enter
     * hooks above answer from the backend. An instance without a backend gets Action.NOP.
     */
    @EnterHookFor(
            override = false,
            method = "java/lang/management/ThreadInfo.toString()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static Action toString(Tag self, ThreadInfo _this) {
        ThreadInfoBackend backend = (ThreadInfoBackend) self.reference;
        if (backend == null) {
            return Action.NOP;
        }

        // The accessors are called on _this so that values pass through the hooks.
        // getLockedMonitors(_this) is the private reflective helper, which returns null where
        // ThreadInfo.getLockedMonitors cannot be resolved.
        StackTraceElement[] stackTrace = _this.getStackTrace();
        Object[] lockedMonitors = getLockedMonitors(_this);

        // Header example: a backend for thread main with id 1 in state RUNNABLE gives "main" Id=1
        // RUNNABLE. Lock, owner, suspended and native notes are appended only when present.
        StringBuilder sb = new StringBuilder("\"" + _this.getThreadName() + "\"" +
                " Id=" + _this.getThreadId() + " " +
                _this.getThreadState());
        if (_this.getLockName() != null) {
            sb.append(" on " + _this.getLockName());
        }
        if (_this.getLockOwnerName() != null) {
            sb.append(" owned by \"" + _this.getLockOwnerName() +
                    "\" Id=" + _this.getLockOwnerId());
        }
        if (_this.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (_this.isInNative()) {
            sb.append(" (in native)");
        }
        sb.append('\n');
        int i = 0;
        // At most MAX_FRAMES frames are printed. With a 10-frame stack the loop stops at i == 8,
        // and the check after the loop appends an ellipsis line.
        for (; i < stackTrace.length && i < MAX_FRAMES; i++) {
            StackTraceElement ste = stackTrace[i];
            sb.append("\tat " + ste.toString());
            sb.append('\n');
            // Lock details follow only the top frame, and only for BLOCKED, WAITING or
            // TIMED_WAITING; other states print nothing extra even when lock info exists.
            // getLockInfo is the reflective helper and is called a second time to build the text.
            if (i == 0 && getLockInfo(_this) != null) {
                Thread.State ts = _this.getThreadState();
                switch (ts) {
                    case BLOCKED:
                        sb.append("\t-  blocked on " + getLockInfo(_this));
                        sb.append('\n');
                        break;
                    case WAITING:
                        sb.append("\t-  waiting on " + getLockInfo(_this));
                        sb.append('\n');
                        break;
                    case TIMED_WAITING:
                        sb.append("\t-  waiting on " + getLockInfo(_this));
                        sb.append('\n');
                        break;
                    default:
                }
            }

            // Each monitor is printed under the frame whose index equals its locked stack depth.
            // getLockedStackDepth gives -1 when it cannot be resolved, which matches no frame, and
            // monitors deeper than the printed frames are omitted.
            if (lockedMonitors != null) {
                for (Object mi : lockedMonitors) {
                    if (getLockedStackDepth(mi) == i) {
                        sb.append("\t-  locked " + mi);
                        sb.append('\n');
                    }
                }
            }
        }
        if (i < stackTrace.length) {
            sb.append("\t...");
            sb.append('\n');
        }

        // When the synchronizer array is available, a count line and one line per lock are added
        // only if it is non-empty, and a closing blank line is appended in both cases. If the
        // accessor cannot be resolved, the text has no such section.
        Object[] locks = getLockedSynchronizers(_this);
        if (locks != null) {
            if (locks.length > 0) {
                sb.append("\n\tNumber of locked synchronizers = " + locks.length);
                sb.append('\n');
                for (Object li : locks) {
                    sb.append("\t- " + li);
                    sb.append('\n');
                }
            }
            sb.append('\n');
        }
        return new ReturnAction(sb.toString());
    }

    /**
     * Limit on the stack frames the toString hook prints before it writes the ellipsis line.
     */
    private static final int MAX_FRAMES = 8;

    /**
     * Chooses the bean kind by the backend's runtime type. Collector backends therefore get beans
     * that implement GarbageCollectorMXBean, which getGarbageCollectorMXBeans0 filters on.
     */
    private static MemoryManagerMXBean newMemoryManager(MemoryManagerMXBeanBackend backend) {
        if (backend instanceof GarbageCollectorMXBeanBackend) {
            return newGarbageCollectorMXBean((GarbageCollectorMXBeanBackend) backend);
        } else {
            return newMemoryManagerMXBean(backend);
        }
    }

    /**
     * Candidate collector bean classes, each asked isSupported before newGarbageCollectorMXBean
     * uses it.
     */
    private static ObjectAccess<GarbageCollectorMXBean> oracleGarbageCollectorBeanAccess = new ObjectAccess<GarbageCollectorMXBean>(BuiltInSelfTest.JMX, "sun/management/GarbageCollectorImpl");
    private static ConstructorAccess<GarbageCollectorMXBean> oracleGarbageCollectorBeanAccessConstructor = new ConstructorAccess<GarbageCollectorMXBean>(BuiltInSelfTest.JMX, "sun/management/GarbageCollectorImpl.<init>(Ljava/lang/String;)V");
    private static ObjectAccess<GarbageCollectorMXBean> ibmGarbageCollectorBeanAccess = new ObjectAccess<GarbageCollectorMXBean>(BuiltInSelfTest.JMX, "com/ibm/lang/management/GarbageCollectorMXBeanImpl");
    private static ObjectAccess<GarbageCollectorMXBean> ibmGarbageCollectorBeanAccess_internal = new ObjectAccess<GarbageCollectorMXBean>(BuiltInSelfTest.JMX, "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl");

    /**
     * Tries the candidates in order and uses the first whose JRE test and accessor both pass. The
     * allocateInstance branches follow up with initNotificationEmittedSupport or
     * initDynamicBeanInfo, and only the constructor branch for Java 5 and earlier passes the
     * backend's name. With no candidate, it calls failIfEnabled and throws
     * UnsupportedOperationException, which aborts Backends initialization.
     */
    private static GarbageCollectorMXBean newGarbageCollectorMXBean(GarbageCollectorMXBeanBackend backend) {
        if (BootInfo.getJRE().isJava6Plus() && oracleGarbageCollectorBeanAccess.isSupported()) {
            GarbageCollectorMXBean bean = oracleGarbageCollectorBeanAccess.allocateInstance();
            initNotificationEmittedSupport(bean);
            return bean;
        } else if (BootInfo.getJRE().isJava5Minus() && oracleGarbageCollectorBeanAccessConstructor.isSupported()) {
            return oracleGarbageCollectorBeanAccessConstructor.newInstance(backend.getName());
        } else if (ibmGarbageCollectorBeanAccess.isSupported()) {
            GarbageCollectorMXBean bean = ibmGarbageCollectorBeanAccess.allocateInstance();
            initDynamicBeanInfo(bean, GarbageCollectorMXBean.class);
            return bean;
        } else if (BootInfo.getJRE().isIBM() && BootInfo.getJRE().isJava8Plus() && ibmGarbageCollectorBeanAccess_internal.isSupported()) {
            GarbageCollectorMXBean bean = ibmGarbageCollectorBeanAccess_internal.allocateInstance();
            initDynamicBeanInfo(bean, GarbageCollectorMXBean.class);
            return bean;
        } else {
            BuiltInSelfTest.JMX.failIfEnabled("Unsupported bean type for '" + backend + "'");
            throw new UnsupportedOperationException("Unsupported GarbageCollectorMXBean");
        }
    }

    /**
     * Candidate classes for plain manager beans, tried in the same order as the collector ones.
     */
    private static ObjectAccess<MemoryManagerMXBean> oracleMemoryManagerBeanAccess = new ObjectAccess<MemoryManagerMXBean>(BuiltInSelfTest.JMX, "sun/management/MemoryManagerImpl");
    private static ConstructorAccess<MemoryManagerMXBean> oracleMemoryManagerBeanAccessConstructor = new ConstructorAccess<MemoryManagerMXBean>(BuiltInSelfTest.JMX, "sun/management/MemoryManagerImpl.<init>(Ljava/lang/String;)V");
    private static ObjectAccess<MemoryManagerMXBean> ibmMemoryManagerBeanAccess = new ObjectAccess<MemoryManagerMXBean>(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryManagerMXBeanImpl");
    private static ObjectAccess<MemoryManagerMXBean> ibmMemoryManagerBeanAccess_internal = new ObjectAccess<MemoryManagerMXBean>(BuiltInSelfTest.JMX, "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl");

    /**
     * Mirror of newGarbageCollectorMXBean for non-collector backends, with the same branch order,
     * follow-up calls and failure path.
     */
    private static MemoryManagerMXBean newMemoryManagerMXBean(MemoryManagerMXBeanBackend backend) {
        if (BootInfo.getJRE().isJava6Plus() && oracleMemoryManagerBeanAccess.isSupported()) {
            MemoryManagerMXBean bean = oracleMemoryManagerBeanAccess.allocateInstance();
            initNotificationEmittedSupport(bean);
            return bean;
        } else if (BootInfo.getJRE().isJava5Minus() && oracleMemoryManagerBeanAccessConstructor.isSupported()) {
            return oracleMemoryManagerBeanAccessConstructor.newInstance(backend.getName());
        } else if (ibmMemoryManagerBeanAccess.isSupported()) {
            MemoryManagerMXBean bean = ibmMemoryManagerBeanAccess.allocateInstance();
            initDynamicBeanInfo(bean, MemoryManagerMXBean.class);
            return bean;
        } else if (BootInfo.getJRE().isIBM() && BootInfo.getJRE().isJava8Plus() && ibmMemoryManagerBeanAccess_internal.isSupported()) {
            MemoryManagerMXBean bean = ibmMemoryManagerBeanAccess_internal.allocateInstance();
            initDynamicBeanInfo(bean, MemoryManagerMXBean.class);
            return bean;
        } else {
            BuiltInSelfTest.JMX.failIfEnabled("Unsupported bean type for '" + backend + "'");
            throw new UnsupportedOperationException("Unsupported MemoryManagerMXBean");
        }
    }

    /**
     * A null backend gives a null bean. Otherwise the bean class is chosen as for the manager
     * beans. The constructor branch for Java 5 and earlier passes the name, a heap flag that is
     * true only when the backend type is exactly "HEAP", and -1L for both trailing long arguments.
     */
    private static MemoryPoolMXBean newMemoryPoolMXBean(MemoryPoolMXBeanBackend backend) {
        if (backend == null) {
            return null;
        }

        MemoryPoolMXBean bean;
        if (BootInfo.getJRE().isJava6Plus() && oracleMemoryPoolClassAccess.isSupported()) {
            bean = oracleMemoryPoolClassAccess.allocateInstance();
            initNotificationEmittedSupport(bean);
        } else if (BootInfo.getJRE().isJava5Minus() && oracleMemoryPoolClassAccessConstructor.isSupported()) {
            bean = oracleMemoryPoolClassAccessConstructor.newInstance(backend.getName(), "HEAP".equals(backend.getType()), -1L, -1L);
        } else if (ibmMemoryPoolClassAccess.isSupported()) {
            bean = ibmMemoryPoolClassAccess.allocateInstance();
            initDynamicBeanInfo(bean, MemoryPoolMXBean.class);
        } else if (BootInfo.getJRE().isIBM() && BootInfo.getJRE().isJava8Plus() && ibmMemoryPoolClassAccess_internal.isSupported()) {
            bean = ibmMemoryPoolClassAccess_internal.allocateInstance();
            initDynamicBeanInfo(bean, MemoryPoolMXBean.class);
        } else {
            // Unlike the manager builders, this checks isEnabled and calls fail directly, then
            // throws an UnsupportedOperationException without a message.
            if (BuiltInSelfTest.JMX.isEnabled()) {
                BuiltInSelfTest.JMX.fail("Unsupported MemoryPoolMXBean type");
            }
            throw new UnsupportedOperationException();
        }

        // Every MemoryPoolImpl hook reads back, through self.reference, the backend bound into the
        // bean's Tag here. A bean without a Tag cannot be bound, so VMLog.__assert is invoked and
        // InternalError thrown instead of returning an unbound bean.
        Tag tag = TagAccessor.getTag(bean);
        if (tag == null) {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("MemoryPoolMXBean error");
        }
        tag.reference = backend;
        return bean;
    }

    /**
     * Pool bean accessors; the two ibm ones are resolved through the bootstrap class loader,
     * unlike the others.
     */
    private static ObjectAccess<MemoryPoolMXBean> oracleMemoryPoolClassAccess = new ObjectAccess<MemoryPoolMXBean>(BuiltInSelfTest.JMX, "sun.management.MemoryPoolImpl");
    private static ConstructorAccess<MemoryPoolMXBean> oracleMemoryPoolClassAccessConstructor = new ConstructorAccess<MemoryPoolMXBean>(BuiltInSelfTest.JMX, "sun/management/MemoryPoolImpl.<init>(Ljava/lang/String;ZJJ)V");
    private static ObjectAccess<MemoryPoolMXBean> ibmMemoryPoolClassAccess = new ObjectAccess<MemoryPoolMXBean>(BuiltInSelfTest.JMX, BootstrapClassLoader.getBootstrapClassLoader(), "com.ibm.lang.management.MemoryPoolMXBeanImpl");
    private static ObjectAccess<MemoryPoolMXBean> ibmMemoryPoolClassAccess_internal = new ObjectAccess<MemoryPoolMXBean>(BuiltInSelfTest.JMX, BootstrapClassLoader.getBootstrapClassLoader(), "com.ibm.lang.management.internal.MemoryPoolMXBeanImpl");

    /**
     * Reflective handles used only by initDynamicBeanInfo: a setter on the dynamic bean base class
     * and two lookups of MBean info by interface name.
     */
    private static MethodAccess setMBeanInfo = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/DynamicMXBeanImpl.setMBeanInfo(Ljavax/management/MBeanInfo;)V");
    private static MethodAccess getMBeanInfo = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ManagementUtils.getMBeanInfo(Ljava/lang/String;)Ljavax/management/MBeanInfo;");
    private static MethodAccess getMBeanInfo_internal = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/java/lang/management/internal/ManagementUtils.getMBeanInfo(Ljava/lang/String;)Ljavax/management/MBeanInfo;");

    // Sets the MBeanInfo on IBM beans that were allocated without running their constructor.
    private static void initDynamicBeanInfo(Object bean, Class clazz) {
        // Returns without change unless BootInfo.getJRE() is the JREInfo.ANY_IBM value itself.
        if (BootInfo.getJRE() != JREInfo.ANY_IBM) {
            return;
        }
        // The bean must be an instance of the class declaring setMBeanInfo, and the info is looked
        // up by the interface's binary name, for example "java.lang.management.MemoryPoolMXBean".
        // The second branch uses the internal ManagementUtils lookup when the first is unavailable
        // and the JRE reports Java 8 or later.
        if (setMBeanInfo.isInstanceOf(bean) && getMBeanInfo.isSupported()) {
            setMBeanInfo.invoke(bean, getMBeanInfo.invoke(null, clazz.getName()));
        } else if (setMBeanInfo.isInstanceOf(bean) && BootInfo.getJRE().isIBM() && BootInfo.getJRE().isJava8Plus() && getMBeanInfo_internal.isSupported()) { //ibm8
            setMBeanInfo.invoke(bean, getMBeanInfo_internal.invoke(null, clazz.getName()));
        }
    }

    /**
     * Field handles on NotificationEmitterSupport, used to fill in listener state on beans that
     * were allocated rather than constructed.
     */
    private static FieldAccess listenerLock = new FieldAccess(BuiltInSelfTest.JMX, "sun/management/NotificationEmitterSupport.listenerLock");
    private static FieldAccess listenerList = new FieldAccess(BuiltInSelfTest.JMX, "sun/management/NotificationEmitterSupport.listenerList");

    /**
     * Each field is set only when the object is an instance of its declaring class, so beans of
     * other classes pass through untouched. The lock gets a fresh Object and the list starts as
     * Collections.emptyList().
     */
    private static void initNotificationEmittedSupport(Object object) {
        if (listenerLock.isInstanceOf(object)) {
            listenerLock.setObject(object, new Object());
        }

        if (listenerList.isInstanceOf(object)) {
            listenerList.setObject(object, Collections.emptyList());
        }
    }

    /**
     * A null backend gives null, which the getThreadInfo hooks pass through. The ThreadInfo comes
     * from UnsafeUtils.allocateInstance and is bound through its Tag, so its accessors depend on
     * the enter hooks reading self.reference. Without a Tag it asserts and throws InternalError.
     */
    private static ThreadInfo newThreadInfo(ThreadInfoBackend backend) {
        if (backend == null) {
            return null;
        }
        ThreadInfo bean = (ThreadInfo) UnsafeUtils.allocateInstance(ThreadInfo.class);
        Tag tag = TagAccessor.getTag(bean);
        if (tag == null) {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("MemoryPoolMXBean error");
        }
        tag.reference = backend;
        return bean;
    }

    /**
     * Reflective handles for building LockInfo and MonitorInfo and for calling ThreadInfo
     * accessors. Each is checked with isSupported before use, and the helpers return null or -1
     * when that check fails.
     */
    private static ConstructorAccess lockInfoConstructor = new ConstructorAccess(BuiltInSelfTest.JMX, "java/lang/management/LockInfo.<init>(Ljava/lang/String;I)V");
    private static ObjectAccess lockInfoObject = new ObjectAccess(BuiltInSelfTest.JMX, "java/lang/management/LockInfo");
    private static ConstructorAccess monitorInfoConstructor = new ConstructorAccess(BuiltInSelfTest.JMX, "java/lang/management/MonitorInfo.<init>(Ljava/lang/String;IILjava/lang/StackTraceElement;)V");
    private static ObjectAccess monitorInfoObject = new ObjectAccess(BuiltInSelfTest.JMX, "java/lang/management/MonitorInfo");
    private static MethodAccess monitorInfoGetLockedStackDepth = new MethodAccess(BuiltInSelfTest.JMX, "java/lang/management/MonitorInfo.getLockedStackDepth()I");
    private static MethodAccess threadInfoGetLockedMonitors = new MethodAccess(BuiltInSelfTest.JMX, "java/lang/management/ThreadInfo.getLockedMonitors()[Ljava/lang/management/MonitorInfo;");
    private static MethodAccess threadInfoGetLockedSynchronizers = new MethodAccess(BuiltInSelfTest.JMX, "java/lang/management/ThreadInfo.getLockedSynchronizers()[Ljava/lang/management/LockInfo;");
    private static MethodAccess threadInfoGetLockInfo = new MethodAccess(BuiltInSelfTest.JMX, "java/lang/management/ThreadInfo.getLockInfo()Ljava/lang/management/LockInfo;");

    /**
     * Builds an array typed by monitorInfoObject, the same length as the input, with one
     * MonitorInfo per backend from its class name, identity hash code, locked depth and locked
     * frame. Returns null for a null input or when the constructor is not supported.
     */
    public static Object[] newMonitorInfos(MonitorInfoBackend[] backends) {
        if (backends != null && monitorInfoConstructor.isSupported()) {
            Object[] monitorInfos = monitorInfoObject.allocateArray(backends.length);
            for (int i = 0; i < backends.length; i++) {
                MonitorInfoBackend backend = backends[i];
                monitorInfos[i] = monitorInfoConstructor.newInstance(backend.getClassName(), backend.getIdentityHashCode(), backend.getLockedStackDepth(), backend.getLockedStackFrame());
            }
            return monitorInfos;
        }
        return null;
    }

    /**
     * Returns a LockInfo built from the backend's class name and identity hash code, or null for a
     * null backend or an unsupported constructor.
     */
    private static Object newLockInfo(LockInfoBackend backend) {
        if (backend != null && lockInfoConstructor.isSupported()) {
            return lockInfoConstructor.newInstance(backend.getClassName(), backend.getIdentityHashCode());
        }
        return null;
    }

    /**
     * A null input or an unsupported constructor gives null. Otherwise the result is a
     * LockInfo-typed array of the same length, in which null backend entries become null elements.
     */
    public static Object[] newLockInfos(LockInfoBackend[] backends) {
        if (backends != null && lockInfoConstructor.isSupported()) {
            Object[] lockInfos = lockInfoObject.allocateArray(backends.length);
            for (int i = 0; i < backends.length; i++) {
                lockInfos[i] = newLockInfo(backends[i]);
            }
            return lockInfos;
        }
        return null;
    }

    /**
     * Calls ThreadInfo.getLockedMonitors reflectively; on an instance built here, that call goes
     * through the getLockedMonitors enter hook. Returns null when the method cannot be resolved.
     */
    private static Object[] getLockedMonitors(ThreadInfo info) {
        if (!threadInfoGetLockedMonitors.isSupported()) {
            return null;
        }
        return (Object[]) threadInfoGetLockedMonitors.invoke(info);
    }

    /**
     * Returns -1 when the accessor is unsupported, a depth that no printed frame index can equal.
     */
    private static int getLockedStackDepth(Object monitorInfo) {
        if (!monitorInfoGetLockedStackDepth.isSupported()) {
            return -1;
        }
        return monitorInfoGetLockedStackDepth.invokeInt(monitorInfo, new Object[0]);
    }

    /**
     * Reflective ThreadInfo.getLockedSynchronizers, routed through its enter hook; null when
     * unsupported.
     */
    private static Object[] getLockedSynchronizers(ThreadInfo info) {
        if (!threadInfoGetLockedSynchronizers.isSupported()) {
            return null;
        }
        return (Object[]) threadInfoGetLockedSynchronizers.invoke(info);
    }

    /**
     * Reflective ThreadInfo.getLockInfo, null when unsupported; toString calls it up to twice for
     * a waiting or blocked thread.
     */
    private static Object getLockInfo(ThreadInfo info) {
        if (!threadInfoGetLockInfo.isSupported()) {
            return null;
        }
        return threadInfoGetLockInfo.invoke(info);
    }

    /**
     * The public accessors from here on hand the shared backends to other code. The first such
     * call can trigger Backends initialization, including building the manager beans.
     */
    public static OperatingSystemMXBeanBackend getOperatingSystemMXBeanBackend() {
        return Backends.operatingSystemBackend;
    }

    /**
     * Returns null for a bean absent from managersToBackends. The cast assumes that collector keys
     * map to collector backends, which newMemoryManager ensures.
     */
    public static GarbageCollectorMXBeanBackend getGarbageCollectorMXBeanBackend(GarbageCollectorMXBean bean) {
        return (GarbageCollectorMXBeanBackend) Backends.managersToBackends.get(bean);
    }

    public static RuntimeMXBeanBackend getRuntimeMXBeanBackend() {
        return Backends.runtimeBackend;
    }

    public static MemoryMXBeanBackend getMemoryMXBeanBackend() {
        return Backends.memoryBackend;
    }

    public static ThreadMXBeanBackend getThreadMXBeanBackend() {
        return Backends.threadBackend;
    }
}
