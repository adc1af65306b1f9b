/*
 * Boots a virtual container on the host JVM in two phases that share the static state counter, the
 * instrumentation handle and the command line. main records the handle and arguments, then runs
 * host_init: this checks the host Java version, VM, JRE and OS, links kernel classes from the boot
 * loader and runs __init_class on backend classes, moving state through STARTED, HOST_INIT,
 * POST_INIT and VM_READY. start then boots one container. local_init sets up its properties,
 * reflection backend and bootstrap class loader, and loads and initialises its boot classes.
 * global_init attaches the guest bootstrap loader, runs the boot classes' __init_class, installs
 * the boot helper and switches the container live, after which the helper launches it. Host-phase
 * failures end in fatalError's InternalError, and container failures halt the container and
 * surface as ContainerInitException.
 */
package valvirel.host;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.ThrowableUtils;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.config.CommandLineParser;
import valvirel.host.dynatrace.DynatraceBackend;
import valvirel.host.jvc.BootHelper;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.JNIEnvHooks;
import valvirel.host.zones.MagicAccessorTransformer;
import valvirel.host.zones.utils.AttributeUtils;
import valvirel.host.zones.utils.ClassUtils;

import static sylara.misc.VMLog.START_TIME;
import static sylara.misc.VMLog.__assert;
import static sylara.misc.VMLog.debug;
import static sylara.misc.VMLog.error;
import static sylara.misc.VMLog.errorWithTrace;
import static sylara.misc.VMLog.info;
import static sylara.misc.VMLog.infoWithTrace;
import static sylara.misc.VMLog.isDebugBuild;
import static sylara.misc.VMLog.warn;

/**
 * Static-only holder: the constructor asserts, and every member is static, so one set of boot
 * state serves the whole host process.
 */
@Inaccessible
public final class HostInit
{
    /**
     * Set once by main from its args; stays null until main has run, so getContainerInputArguments
     * must not be called before then.
     */
    private static String[] containerCommandLine;

    /**
     * @return input arguments of the container being booted.
     */
    public static String[] getContainerInputArguments()
    {
        // i ends as the length of the leading option prefix. For
        // {"-Xmx1g","-cp","a.jar","Main","x"}: index 0 is an option, "-cp" makes i skip its value
        // at 2, then "Main" at 3 breaks, giving 3.
        int i; // 0..n
        for(i=0; i<containerCommandLine.length; i++)
        {
            String s = containerCommandLine[i];

            // "-jar" stops the scan at its own index, so it is excluded too:
            // {"-v","-jar","app.jar"} yields {"-v"}.
            if(s.equals("-jar"))
            {
                // The first following string is the jar and shall be ignored
                break;
            }
            else if(s.equals("-cp") || s.equals("-classpath"))
            {
                // Ignore the "-cp"/"-classpath" key and the associated following string. It is a classpath.
                i++;
            }
            else if(s.startsWith("-"))
            {
                // This argument is a "header", ignore
            }
            else
            {
                break;
            }
        }

        // Returns a new array holding the first i entries; when every entry is an option the whole
        // line is copied.
        return Arrays.copyOf(containerCommandLine, i);
    }

    /**
     * Set by main before any other work, so a second call to main returns at once even if the
     * first boot failed.
     */
    private static boolean started = false;

    public static boolean isStarted()
    {
        return started;
    }


    private static final LogCategory LOG_CATEGORY = LogCategory.HOSTINIT;

    /**
     * Boot phases in ascending order; checkState logs and stores them, and only VM_READY_STATE
     * marks a finished host boot.
     */
    static final int VOID_STATE               =  0;
    static final int STARTED_STATE            =  1;
    static final int HOST_INIT_STATE          =  2;
    static final int CONTAINER_INIT_STATE     =  3;
    static final int POST_INIT_STATE          =  4;
    static final int VM_READY_STATE           =  5;

    /**
     * Negative codes passed to fatalError; because fatalError only overwrites a non-negative
     * state, the first error code recorded stays in state.
     */
    static final int INDETERMINATE_RAISINIT_ERROR = -1;
    static final int RAISINIT_CHECK_VM_ERROR      = -2;

    /**
     * Package-visible and written only by checkState and fatalError; a negative value means the
     * boot has already failed.
     */
    static int state = VOID_STATE;

    private static Instrumentation instrumentAPI;


    /**
     * Reports a missing handle through the built-in self test before returning the field; the
     * handle is only present once main has stored it.
     */
    public static Instrumentation getInstrumentationAPI()
    {
        if(instrumentAPI == null)
        {
            BuiltInSelfTest.ENVIRONMENT.fail("Instrumentation API is missing");
        }

        return instrumentAPI;
    }

    /**
     * Instances are never wanted; creating one trips the assertion.
     */
    private HostInit()
    {
        __assert(false, "Attempting to create an instance of HostInit class is not allowed.");
    }

    /**
     * Never returns normally: it always throws an InternalError whose cause is e, which may be
     * null, so callers can treat it as the end of their path.
     */
    private static void fatalError(int state, Throwable e)
    {
        if(HostInit.state >= 0)
        {
            HostInit.state = state;
        }

        // Logging is wrapped so that a failure while logging cannot replace the startup error
        // thrown below.
        try
        {
            String s = "Fatal error code " + state + " - exception message = ";
            s += (e == null ? "null" : e.getMessage());
            errorWithTrace(LOG_CATEGORY, s, e);
        }
        catch(Throwable _e)
        {
        }

        InternalError ie = new InternalError("Obnonex startup error");
        ie.initCause(e);
        throw ie;
    }

    /**
     * Reports to both the log and stderr and then ends through fatalError, so code after a call to
     * it in checkVM is reached only when the check passed.
     */
    private static void invalidVM(String errorMessage, String errorMessage2)
    {
        error(LOG_CATEGORY, errorMessage);
        System.err.println(errorMessage);

        if(errorMessage2 != null)
        {
            System.err.println(errorMessage2);
        }

        fatalError(RAISINIT_CHECK_VM_ERROR, new UnsupportedOperationException(errorMessage));
    }

    /**
     * Checks run in a fixed order (version, VM name, runtime name, flags, zone support), and the
     * required properties are set only after every check has passed.
     */
    private static void checkVM() throws Throwable
    {
        // java.specification.version
        info(LOG_CATEGORY, "Checking Host Java Version...");

        String jvmSpecificationVersion = System.getProperty("java.specification.version");
        info(LOG_CATEGORY, "\tjava.specification.version=" + jvmSpecificationVersion);

        String jvmVersion = System.getProperty("java.version");
        info(LOG_CATEGORY, "\tjava.version=" + jvmVersion);

        if((jvmVersion == null) || (jvmSpecificationVersion == null))
        {
            invalidVM("Error: Could not identify host Java version from 'java.specification.version' and 'java.version'",
                    "This version of Obnonex requires Java SE 7, 8, 11 or later");
        }

        // The full version must begin with the specification version, e.g. "1.8" against
        // "1.8.0_292" or "11" against "11.0.2"; the null case has already ended in invalidVM.
        if(!jvmVersion.startsWith(jvmSpecificationVersion))
        {
            invalidVM("Error: 'java.specification.version' (" + jvmSpecificationVersion + ") doesn't match 'java.version' (" + jvmVersion + ")",
                    "This version of Obnonex requires Java SE 7, 8, 11 or later");
        }
        // Rejects hosts reported as Java 6 or older, 9 or 10, leaving 7, 8 and 11 onward.
        if(JREInfo.getHostInfo().isJava6Minus() || JREInfo.getHostInfo().isJava9() || JREInfo.getHostInfo().isJava10())
        {
            invalidVM("Error: Unsupported host Java version '" + jvmSpecificationVersion + "'",
                    "This version of Obnonex supports Java SE 7, 8, 11 and later");
        }

        // java.vm.name
        info(LOG_CATEGORY, "Checking Host JVM...");

        String vmName = System.getProperty("java.vm.name");
        info(LOG_CATEGORY, "\t" + vmName + " (build " + System.getProperty("java.vm.version", "unknown") + ", " + System.getProperty("java.vm.info", "") + ")");
        
        // Accepts a VM whose name contains any one of the four listed substrings; a null name is
        // rejected with the "requires" wording.
        if((vmName == null) || (!(vmName.contains("HotSpot(TM)") || vmName.contains("Obnonex Cloud VM") || (vmName.contains("OpenJDK") || (vmName.contains("IBM J9 VM"))))))
        {
            invalidVM("Error: Unsupported host JVM '" + vmName + "'",
                    "This version of Obnonex " + (vmName == null ? "requires" : "supports") + " Java HotSpot(TM) VM");
        }

        // java.runtime.name
        info(LOG_CATEGORY, "Checking Host JRE...");

        String runtimeName = System.getProperty("java.runtime.name");
        info(LOG_CATEGORY, "\t'java.runtime.name' " + runtimeName);

        if(runtimeName == null)
        {
            invalidVM("Error: Could not identify host JRE from 'java.runtime.name'",
                    "This version of Obnonex requires Java(TM) SE Runtime Environment");
        }

        // The runtime name is matched by prefix, unlike the VM name, which is matched by
        // substring.
        if(!(runtimeName.startsWith("Java(TM) SE Runtime Environment") || (runtimeName.startsWith("OpenJDK Runtime Environment"))))
        {
            invalidVM("Error: Unsupported host JRE '" + runtimeName + "'",
                    "This version of Obnonex supports Java(TM) SE Runtime Environment");
        }

        // An invalid flag is only logged as an error; the boot carries on.
        if (Flag.checkFlags()) {
            info(LOG_CATEGORY,"Flags OK");
        } else {
            error(LOG_CATEGORY,"One or more invalid flags");
        }

        // Any throwable from the zone check, not only exceptions, becomes a fatal error; the
        // original text reaches stderr only, and the thrown error carries a fixed message.
        try
        {
            info(LOG_CATEGORY, "Checking JVM support for Zones API...");
            checkZones();
        }
        catch(Throwable e)
        {
            System.err.println("ZONE SUPPORT ERROR: " + e.toString());

            fatalError(RAISINIT_CHECK_VM_ERROR, new InternalError("Could not resolve Zones API support."));
        }

        setRequiredJVMProperties();
        info(LOG_CATEGORY, "VM OK");
    }


    /**
     * Set some required properties.
     */
    private static void setRequiredJVMProperties() throws Throwable
    {
        // Headless mode is set before the toolkit check so that any AWT use after this point runs
        // headless.
        System.setProperty("java.awt.headless", "true");

        // Check java.awt.Toolkit
        Field f;

        // Loaded through the boot loader with initialize=false so that the check itself does not
        // run Toolkit's static setup; the private static field is then read directly.
        f = Class.forName("java.awt.Toolkit", false, null).getDeclaredField("toolkit");

        f.setAccessible(true);
        Object o = f.get(null);

        // A non-null field means a toolkit instance was already created before this point, which
        // is treated as fatal.
        if(o != null)
        {
            System.err.println("Error: java.awt.Toolkit prematurely loaded");
            fatalError(RAISINIT_CHECK_VM_ERROR, new IllegalStateException("java.awt.Toolkit prematurely loaded"));
        }
    }

    /**
     * Delegates to AttributeUtils.init; whatever it throws is what checkVM turns into the zone
     * support error.
     */
    private static void checkZones() throws Throwable {
        AttributeUtils.init();
    }

    private static void checkOS()
    {
        info(LOG_CATEGORY, "Checking OS...");

        info (LOG_CATEGORY, System.getProperty("os.name") + "/" + System.getProperty("os.arch") + " (" + System.getProperty("os.version") + "), reported network interfaces:");

        // Listing interfaces is informational only: a SocketException is printed and the OS check
        // still passes.
        try
        {
            for(Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces(); nets.hasMoreElements();)
            {
                info(LOG_CATEGORY, nets.nextElement().toString());
            }
        }
        catch(SocketException e)
        {
            e.printStackTrace();
        }

        // call in order to detect OS
        BootInfo.getOS();

        info(LOG_CATEGORY, "OS OK");
    }

    /**
     * Synchronized so the log line and the stored state stay paired. It does not compare against
     * the previous state; it simply records the new one. The elapsed time uses integer division,
     * so 2500 ms logs as 2 seconds.
     */
    private static synchronized void checkState(int expectedState)
    {
        String expected = null;

        switch(expectedState)
        {
            case STARTED_STATE:
                expected = "STARTED_STATE";
                break;
            case HOST_INIT_STATE:
                expected = "HOST_INIT_STATE";
                break;
            case CONTAINER_INIT_STATE:
                expected = "CONTAINER_INIT_STATE";
                break;
            case POST_INIT_STATE:
                expected = "POST_INIT_STATE";
                break;
            case VM_READY_STATE:
                expected = "VM_READY_STATE";
                break;
            // Code 6 has no named constant in this class but is still accepted and logged under
            // its own name.
            case 6:
                expected = "EXEC_MAIN_STATE";
                break;
            default:
                // fatalError always throws, so an unknown code never reaches the log line or the
                // assignment below.
                fatalError(INDETERMINATE_RAISINIT_ERROR, null);
        }

        info(LOG_CATEGORY, expected + " (@" + ((System.currentTimeMillis() - START_TIME) / 1000) + " seconds)");
        state = expectedState;
    }


    /**
     * For Java API entry point that brings up VC.
     */
    public static void main(Instrumentation instrumentAPI, String[] args)
    {
        // Only the first call boots the host; the flag is set before any check can fail.
        if(started)
        {
            return;
        }

        started = true;
        checkState(STARTED_STATE);

        // Stored before init runs because host_init hands instrumentAPI to
        // MagicAccessorTransformer and later container steps read both fields.
        HostInit.instrumentAPI = instrumentAPI;
        HostInit.containerCommandLine = args;

        info(LOG_CATEGORY, new Date() + ", HostInit started");
        // Looks up this class's own resource only to log where it was loaded from and that file's
        // timestamp.
        URL url = ClassLoader.getSystemResource("valvirel/host/HostInit.class");

        if(url != null)
        {
            String urlStr = url.toString();

            if(urlStr.startsWith("jar:file:"))
            {
                // Turns "jar:file:/x/h.jar!/valvirel/host/HostInit.class" into "file:/x/h.jar",
                // so the jar's own timestamp is reported.
                urlStr = urlStr.substring("jar:".length(), urlStr.indexOf("!/"));
            }

            if(urlStr.startsWith("file:"))
            {
                // The path is the URL text after "file:", taken without decoding;
                // File.lastModified returns 0 for a missing file, so such a file logs the epoch.
                info(LOG_CATEGORY, "(" + urlStr + ", last modified " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(new File(urlStr.substring("file:".length())).lastModified())) + ")");
            }
            else
            {
                info(LOG_CATEGORY, "(" + urlStr + ", last modified unknown)");
            }
        }
        else
        {
            info(LOG_CATEGORY, "(path unknown, last modified unknown)");
        }

        // Any throwable from init becomes fatal with the indeterminate code; VM_READY_STATE is
        // recorded only when init returns normally.
        try
        {
            init();
            checkState(VM_READY_STATE);
        }
        catch(Throwable e)
        {
            fatalError(INDETERMINATE_RAISINIT_ERROR, e);
        }
    }

    /**
     * Boots one container and then launches it with its processed arguments through the boot
     * helper that global_init installed; every throwable, including ContainerInitException, is
     * passed to ThrowableUtils.rethrowAsUncheckedException.
     */
    public static void start(final Container jvc)
    {
        try
        {
            container_init(jvc);

            try
            {
                jvc.getBootHelper().launch(jvc.getProcessedArgs());
            }
            catch(Throwable e)
            {
                // Launch failures are logged with their trace before being wrapped, because the
                // outer catch does no logging of its own.
                errorWithTrace(e);
                throw new ContainerInitException(e);
            }
        }
        catch(Throwable e)
        {
            ThrowableUtils.rethrowAsUncheckedException(e);
        }
    }


    /* Order of booting sequence:

        main/init
            state HOST_INIT_STATE
              host_init
            state POST_INIT_STATE
        */

    private static void init() throws Throwable
    {
        // Records STARTED_STATE again after main has; host_init then moves to HOST_INIT_STATE
        // itself.
        checkState(STARTED_STATE);
        host_init();
        checkState(POST_INIT_STATE);
    }

    /**
     * Synchronized, so container boots run one at a time. The container instance and the parser
     * are created before the try, so a failure in either throws straight out without the halt
     * cleanup below.
     */
    private static synchronized void container_init(final Container container) throws ContainerInitException
    {
        @SuppressWarnings("resource")
        ContainerReference ref = container.createJavaContainerInstance();

        final CommandLineParser clp = new CommandLineParser(container.getProcessedArgs());

        info(LOG_CATEGORY, "Starting virtual container ...");
        Throwable t = null;

        try
        {
            local_init(clp, ref);
            global_init(ref);
            info(LOG_CATEGORY, "Virtual container started");
            // The early return on success means everything after the catch blocks runs only when
            // booting failed.
            return;
        }
        catch(Interrupt e)
        {
            // An Interrupt is logged as a warning rather than an error, but it still leads to the
            // same cleanup and the same exception.
            warn(LOG_CATEGORY, "sylara.unsafe.Interrupt caught while booting JVC");
            warn(LOG_CATEGORY, e);
            t = e;
        }
        catch(Throwable e)
        {
            error(LOG_CATEGORY, e.getClass() + " caught while booting JVC");
            error(LOG_CATEGORY, e);
            t = e;
        }

        // Halts with -1 only if the reference still resolves to a container; a failure during that
        // cleanup is logged and does not replace the original cause t.
        try
        {
            if(ref.dereference() != null)
            {
                container.doHalt(-1);
            }
        }
        catch(Throwable e)
        {
            error(LOG_CATEGORY, "***FAILED TO DO CLEANUP OF JVC AFTER BOOTING ERROR***");
            error(LOG_CATEGORY, e);
        }

        throw new ContainerInitException("Internal error while booting container", t);
    }


    /*
        Sets HOST_INIT_STATE, checks the host VM and OS,
        then links the kernel classes and initialises the backend classes.
     */
    private static void host_init() throws Throwable
    {
        // Instrumentation dependencies are set up before the VM checks, so a transformer error
        // surfaces before any version message.
        checkState(HOST_INIT_STATE);

        infoWithTrace(LOG_CATEGORY, "Initializing instrumentation dependencies...");
        MagicAccessorTransformer.initialize(instrumentAPI);
        ProGuardNames.initialize();
        ReflectBackend.initProxyNumberMangling();

        checkVM();
        checkOS();
        HostProperties.init();
        // Called for its side effect only; the result is discarded.
        JNIEnvHooks.isAttachedToJVMTI();


        infoWithTrace(LOG_CATEGORY, "Linking luni core classes...");
        Class<?> cls;

        // A one-element parameter array reused for each stream-method lookup, and the
        // ObjectStreamField[] class used to recognise a serialPersistentFields declaration.
        final Class[] oneStreamFieldClasses1 = new Class[1];
        final Class oneStreamFieldClasses2Class = new ObjectStreamField[0].getClass();

        // Each kernel class is loaded through the boot loader without initialising it; a class
        // that cannot be found is warned about and skipped, not treated as fatal.
        for(String className : HostProperties.getKernelClassList())
        {
            // Load classes without actually initing them
            try
            {
                cls = Class.forName(className, false, null);
                info(LOG_CATEGORY, "\t" + cls.getName() + " loaded");

                URL url = ClassLoader.getSystemResource(className.replace('.', '/') + ".class");

                if(url != null)
                {
                    String urlStr = url.toString();

                    // The extra warning shows when a kernel class resource was found somewhere
                    // other than rt.jar.
                    if(!urlStr.contains("rt.jar!/"))
                    {
                        warn(LOG_CATEGORY, "\t\tfrom " + urlStr);
                    }
                }
            }
            catch(ClassNotFoundException e)
            {
                warn(LOG_CATEGORY, "\tclass " + className + " NOT LOADED");
                continue;
            }

            // A kernel class must come from the bootstrap loader, which getClassLoader reports as
            // null; any other loader fails the assertion.
            if(cls.getClassLoader() != null)
            {
                __assert(false, "LUNIcore " + cls + " loaded by non-BCL " + cls.getClassLoader());
            }

            // The serialization members are probed one by one, and each probe's failure is
            // swallowed, so these lookups only add log lines.
            try
            {
                Field f = ReflectionUtils.getDeclaredFieldUnsafe(cls, "serialVersionUID");

                if(f.getType() == long.class)
                {
                    f.setAccessible(true);

                    @SuppressWarnings("unused")
                    long l = (Long) f.get(null);
                    info(LOG_CATEGORY, "\t\thas " + f);
                }
            }
            catch(Exception e)
            {
                // just ignore
            }

            try
            {
                Field f = ReflectionUtils.getDeclaredFieldUnsafe(cls, "serialPersistentFields");

                if(f.getType() == oneStreamFieldClasses2Class)
                {
                    f.setAccessible(true);

                    @SuppressWarnings("unused")
                    Object o = f.get(null);
                    info(LOG_CATEGORY, "\t\thas " + f);
                }
            }
            catch(Exception e)
            {
                // just ignore
            }

            try
            {
                // The shared array's single slot is overwritten before each lookup, so it holds
                // the right stream type for that call only.
                oneStreamFieldClasses1[0] = ObjectInputStream.class;
                Method m = ReflectionUtils.getDeclaredMethodUnsafe(cls, "readObject", oneStreamFieldClasses1);
                info(LOG_CATEGORY, "\t\thas " + m);
            }
            catch(NoSuchMethodException e)
            {
                // just ignore
            }

            try
            {
                // A null parameter-type array asks for a no-argument method.
                Method m = ReflectionUtils.getDeclaredMethodUnsafe(cls, "readObjectNoData", (Class[]) null);
                info(LOG_CATEGORY, "\t\thas " + m);
            }
            catch(NoSuchMethodException e)
            {
                // just ignore
            }

            try
            {
                oneStreamFieldClasses1[0] = ObjectOutputStream.class;
                Method m = ReflectionUtils.getDeclaredMethodUnsafe(cls, "writeObject", oneStreamFieldClasses1);
                info(LOG_CATEGORY, "\t\thas " + m);
            }
            catch(NoSuchMethodException e)
            {
                // just ignore
            }

            try
            {
                Method m = ReflectionUtils.getDeclaredMethodUnsafe(cls, "readResolve", (Class[]) null);
                info(LOG_CATEGORY, "\t\thas " + m);
            }
            catch(NoSuchMethodException e)
            {
                // just ignore
            }

            try
            {
                Method m = ReflectionUtils.getDeclaredMethodUnsafe(cls, "writeReplace", (Class[]) null);
                info(LOG_CATEGORY, "\t\thas " + m);
            }
            catch(NoSuchMethodException e)
            {
                // just ignore
            }
        }

        infoWithTrace(LOG_CATEGORY, "Registering proxy callback interfaces...");

        // A missing callback interface is only logged, whereas a missing preload class below is
        // not caught and fails the host boot.
        for(String className : HostProperties.getCallbackInterfaceList())
        {
            try
            {
                ClassUtils.loadBootstrapClass(className);
                info(LOG_CATEGORY, className + " registered");
            }
            catch(ClassNotFoundException e)
            {
                info(LOG_CATEGORY, className + " not found");
            }
        }

        infoWithTrace(LOG_CATEGORY, "Loading backend classes...");
        String[] preloadClassNames = HostProperties.getPreloadKernelClassList();
        Class<?>[] preloadClasses = new Class<?>[preloadClassNames.length];

        // All backend classes are loaded before any is initialised, so an __init_class may refer
        // to any other class on the list.
        for(int i=0; i<preloadClassNames.length; i++)
        {
            preloadClasses[i] = ClassUtils.loadBootstrapClass(preloadClassNames[i]);
        }

        infoWithTrace(LOG_CATEGORY, "Initialising backend classes...");
        Class[] parameterTypes = new Class[0];
        Object[] parameters = new Object[0];

        // Each __init_class is called with no arguments in list order; classes without one are
        // skipped, and an exception from one propagates and ends the boot.
        for(Class<?> _cls : preloadClasses)
        {
            try
            {
                Method _m = ReflectionUtils.getDeclaredMethodUnsafe(_cls, "__init_class", parameterTypes);
                _m.invoke(null, parameters);
                info(LOG_CATEGORY, _cls + " initialised");
            }
            catch (NoSuchMethodException e)
            {
                // just ignore
            }
        }
    }

    /**
     * Runs in a fixed order: properties, reflection backend, bootstrap loader, preloads, JRE
     * compatibility, taint classes, boot classes, the container's own __vc_init, boot-class
     * initialisation, kernel classes, then InitHelper.
     */
    private static void local_init(CommandLineParser clp, ContainerReference ref) throws IOException, ClassNotFoundException, InvocationTargetException, ContainerInitException
    {
        // Load up the configuration for this runtime environment
        RuntimeEnvironment env = RuntimeEnvironment.getInstance();

        // An OutOfMemoryError escapes unwrapped; every other throwable from loading the
        // configuration is logged and wrapped in a RuntimeException.
        try
        {
            env.addCommandArguments(clp);
            Properties jvcProperties = env.getProperties();
            // The properties are stored on the container before the reflection backend and class
            // loaders are built from it.
            ref.dereference().setJvcProperties(jvcProperties);

            if(isDebugBuild(null))
            {
                info(LOG_CATEGORY, "Loaded jvc.properties file ...");
                for(Map.Entry<Object, Object> entry : jvcProperties.entrySet())
                {
                    info(LOG_CATEGORY, "    " + entry.getKey() + "=" + entry.getValue());
                }
            }
        }
        catch(OutOfMemoryError e)
        {
            throw e; // rethrown as is, without wrapping
        }
        catch(Throwable e)
        {
            error(e);
            throw new RuntimeException(e);
        }

        infoWithTrace(LOG_CATEGORY, "Initialising reflection...");

        // Each container gets its own reflection backend, bound to the same reference.
        ReflectBackend reflectBackend = new ReflectBackend(ref);
        ref.dereference().setReflectBackend(reflectBackend);

        /*
         * Initialise the bootstrap classloader
         */
        infoWithTrace(LOG_CATEGORY, "Initialising bootstrap class loader...");
        URL[] bootstrapCP = ref.dereference().getBootstrapClassPath();
        URL u;

        info(LOG_CATEGORY, "Bootstrap class path is: ");

        for(int c = 0; c<bootstrapCP.length; c++)
        {
            u = bootstrapCP[c];
            info(LOG_CATEGORY, "\t" + u.toString());
        }

        // The bootstrap loader is built from the class path just logged and is used for every
        // guest class loaded below.
        BootstrapClassLoader bootstrapCL = BootstrapClassLoader.init(ref, bootstrapCP);
        info(LOG_CATEGORY, "(Bootstrap class loader is " + bootstrapCL + ")");

        /*
         * Log the system class path
         */
        infoWithTrace(LOG_CATEGORY, "Initialising system class loader classpath...");
        String classpath = ref.dereference().getClasspath();

        info(LOG_CATEGORY, "System class path is (PWD=" + Environment.USER_DIR + "): ");

        if(classpath != null)
        {
            // The class path is only logged here. An empty entry list arises only from a string
            // made of separators alone, e.g. "::" on a ':' system, because split drops trailing
            // empty strings.
            String[] classpathEntries = classpath.split(File.pathSeparator);

            if(classpathEntries.length == 0)
            {
                info(LOG_CATEGORY, "\tnone");
            }
            else
            {
                for(String s : classpathEntries)
                {
                    info(LOG_CATEGORY, "\t" + s);
                }
            }
        }
        else
        {
            info(LOG_CATEGORY, "\tNULL");
        }

        /*
         * Trial to test the classpath and loading of classes.
         */
        infoWithTrace(LOG_CATEGORY, "Linking backend classes through bootstrap class loader...");
        // A failure to load any of these propagates and aborts the container boot.
        for(String className : HostProperties.getPreloadKernelClassList() /* MUST load some classes first */)
        {
            info(LOG_CATEGORY, "...attempting to load=" + className);
            bootstrapCL.loadGuestClassUnsafe(className, false); /* loading with BCL */
        }

        /*
         * Load up the boot info for this jvc.
         */
        infoWithTrace(LOG_CATEGORY, "Loading BootInfo for JVC runtime environment " + env.getName() + "...");

        final JREInfo stdBootInfo = RuntimeEnvironment.getInstance().getGuestInfo();

        // An incompatible guest JRE throws here, which container_init turns into a halt and a
        // ContainerInitException.
        if(!BootInfo.getJRE().isVersionCompatible(stdBootInfo))
        {
            throw new UnsupportedOperationException("Unsupported container home \"" + stdBootInfo + "\"");
        }

        final String[] taintImplClasses = BootInfo.getBootInfo().getTaintImplClasses();
        final Class<?>[] taintImplImpl = new Class<?>[taintImplClasses.length];

        // Null entries are skipped and leave a null slot; load failures are reported to the self
        // test rather than thrown from here.
        for(int i=0; i<taintImplClasses.length; i++)
        {
            final String taintImplClass = taintImplClasses[i];

            if(taintImplClass != null)
            {
                try
                {
                    taintImplImpl[i] = bootstrapCL.loadGuestClassUnsafe(taintImplClass, false);
                }
                catch(Throwable e)
                {
                    BuiltInSelfTest.ENVIRONMENT.fail(e);
                }
            }
        }

        // Instantiation runs only after every taint class is loaded, using each class's
        // no-argument constructor.
        for(Class<?> _class : taintImplImpl)
        {
            if(_class != null)
            {
                try
                {
                    _class.newInstance();
                }
                catch(Throwable e)
                {
                    BuiltInSelfTest.ENVIRONMENT.fail(e);
                }
            }
        }

        final String[] bootClasses = BootInfo.getBootInfo().getBootClasses();

        if((bootClasses == null) || (bootClasses.length == 0))
        {
            BuiltInSelfTest.ENVIRONMENT.fail("boot class list is empty");
        }

        infoWithTrace(LOG_CATEGORY, "Loading primordial boot classes...");
        // Boot classes are loaded now but initialised only after __vc_init; the array keeps the
        // same Class objects for that later pass.
        final Class<?>[] loadedBootClasses = new Class<?>[bootClasses.length];
        for(int i=0; i<bootClasses.length; i++)
        {
            String bootClass = bootClasses[i];
            Class<?> _class = bootstrapCL.loadGuestClassUnsafe(bootClass, false);
            debug(LOG_CATEGORY, _class + " found");
            loadedBootClasses[i] = _class;
        }

        DynatraceBackend.activateHostSupport(instrumentAPI);


        /*
         * Run the virtual container's own local initialisation
         */
        try
        {
            infoWithTrace(LOG_CATEGORY, "Virtual Container: local_init");
            // The container's handle class is named by a ProGuardNames constant; its static
            // __vc_init(Object) receives the container reference.
            Class<?> c = bootstrapCL.loadGuestClassUnsafe(ProGuardNames.valvirel_handle_VC, false);

            if (c == null)
                __assert(false, "shouldn't happen");

            Method vcInit = ReflectionUtils.getDeclaredMethodUnsafe(c, "__vc_init", new Class[] { Object.class });
            vcInit.invoke(null, ref);
        }
        catch(NoSuchMethodException e)
        {
            __assert(false, e);
        }
        catch(IllegalAccessException e)
        {
            __assert(false, e);
        }
        catch(InvocationTargetException e)
        {
            // A failure inside __vc_init becomes a ContainerInitException carrying the real cause,
            // not the reflection wrapper.
            throw new ContainerInitException(e.getCause());
        }

        infoWithTrace(LOG_CATEGORY, "Initializing primordial prime classes...");
        // Boot classes are initialised strictly in list order, after the container's local
        // initialisation has run.
        for(int i=0; i<bootClasses.length; i++)
        {
            Class<?> bootClass = loadedBootClasses[i];
            debug(LOG_CATEGORY, "Attempting to Initialize " + bootClass);

            UnsafeUtils.ensureClassInitialized(bootClass);
        }

        infoWithTrace(LOG_CATEGORY, "Preloading all LUNICORE classes...");

        // Only the LUNIcore classes allowed for the current Java version are loaded
        for(final String className : HostProperties.getKernelClassList())
        {
            try
            {
                if(BootInfo.getBootInfo().isLunicoreClassAllowedForCurrentJavaVersion(className))
                {
                    bootstrapCL.loadGuestClassUnsafe(className, false);
                    debug(LOG_CATEGORY, "\t\tLoaded " + className);
                }
                else
                {
                    debug(LOG_CATEGORY, "\t\tSkipped " + className);
                }
            }
            catch(final ClassNotFoundException e)
            {
                // A missing allowed kernel class fails the assertion and is also thrown as a
                // ContainerInitException, so the boot stops either way.
                __assert(false, e);
                throw new ContainerInitException(e);
            }
        }

        /*
         * Initialise java.lang.InitHelper
         */
        Class<?> initHelper = bootstrapCL.loadGuestClassUnsafe("java.lang.InitHelper", false);

        infoWithTrace(LOG_CATEGORY, "Initialising java.lang.InitHelper...");

        try
        {
            Method init = ReflectionUtils.getDeclaredMethodUnsafe(initHelper, "init", new Class[] {});
            // Exceptions raised inside InitHelper.init leave as InvocationTargetException, which
            // local_init declares and container_init catches.
            init.invoke(null);
        }
        catch(NoSuchMethodException e)
        {
            __assert(false, e);
        }
        catch(IllegalAccessException e)
        {
            __assert(false, e);
        }
    }

    /**
     * Runs after local_init on the same container: it attaches the guest bootstrap loader,
     * initialises boot classes, installs the boot helper and then switches the container live, in
     * that order.
     */
    private static void global_init(ContainerReference ref) throws ContainerInitException
    {
        infoWithTrace(LOG_CATEGORY, "Initialising prime classloaders... ");
        BootstrapClassLoader clbc = ref.dereference().getBootstrapClassLoader();

        try
        {
            String bsLoaderName = "java.lang.ClassLoader$BootstrapClassLoader";
            Class<?> guestCLBC = clbc.loadGuestClassUnsafe(bsLoaderName, false);

            Class<?>[] paramTypes = new Class[1];
            // The constructor is looked up by the host loader's exact runtime class, so the guest
            // BootstrapClassLoader must declare a matching one-argument constructor.
            paramTypes[0] = clbc.getClass();

            Constructor<?> lunicoreCLNSc = ReflectionUtils.getDeclaredConstructorUnsafe(guestCLBC, paramTypes);
            // The new guest loader object is only logged; the binding to clbc is made through its
            // constructor argument.
            Object lunicoreCLBC = lunicoreCLNSc.newInstance(clbc);
            info(LOG_CATEGORY, "(" + lunicoreCLBC + " attached to " + clbc + ")");
        }
        catch(NoSuchMethodException e)
        {
            __assert(false, e);
        }
        catch(IllegalAccessException e)
        {
            __assert(false, e);
        }
        catch(InstantiationException e)
        {
            __assert(false, e);
        }
        catch(ClassNotFoundException e)
        {
            __assert(false, e);
        }
        catch(InvocationTargetException e)
        {
            throw new ContainerInitException("Error during prime classloader initialization", e.getCause());
        }

        infoWithTrace(LOG_CATEGORY, "Initialising prime classes...");
        // Boot classes whose __init_class is missing are only warned about; an exception thrown by
        // one becomes a ContainerInitException with its real cause.
        for(String bootClass : ref.dereference().getBootInfo().getBootClasses())
        {
            Class<?> __cls = null;

            try
            {
                __cls = clbc.loadGuestClassUnsafe(bootClass, false);
            }
            catch(ClassNotFoundException e)
            {
                __assert(false, "preloadClass is null for class name " + bootClass);
            }

            Method m = null;

            try
            {
                m = ReflectionUtils.getDeclaredMethodUnsafe(__cls, "__init_class", new Class[] {});

                try
                {
                    m.invoke(null);
                }
                catch(IllegalAccessException e)
                {
                    __assert(false, e);
                }
                catch(InvocationTargetException e)
                {
                    throw new ContainerInitException(e.getCause());
                }

                info(LOG_CATEGORY, __cls + " initialised");
            }
            catch(NoSuchMethodException e)
            {
                warn(LOG_CATEGORY, __cls + " not initialised");
            }
        }

        try
        {
            // The boot helper class is loaded from the guest side and cast to the host BootHelper
            // type; start later calls launch on the stored instance.
            Class<?> vcBootHelperClass = clbc.loadGuestClassUnsafe(ProGuardNames.valvirel_handle_VCBootHelper, false);
            BootHelper bootHelper = (BootHelper) ClassUtils.newInstanceUnsafe(vcBootHelperClass);
            ref.dereference().setBootHelper(bootHelper);
        }
        catch(IllegalAccessException e)
        {
            throw new ContainerInitException(e);
        }
        catch(InstantiationException e)
        {
            throw new ContainerInitException(e);
        }
        catch(ClassNotFoundException e)
        {
            throw new ContainerInitException(e);
        }

        infoWithTrace(LOG_CATEGORY, "Going live...");

        try
        {
            // Going live is the last step, so a container whose earlier setup failed never reaches
            // it.
            clbc.getProxy().SET_GLOBAL_LIVE();
            info(LOG_CATEGORY, "\t\tJVC is LIVE!");
        }
        catch(Throwable e)
        {
            __assert(false, e);
            throw new ContainerInitException(e);
        }
    }


    /**
     * Method to call the post-init routines of the boot classes.
     * @throws Throwable if a post-init routine fails
     */
    public static void post_init() throws Throwable
    {
        // Works on Container.instance() rather than a passed reference, reloading each boot class
        // through that container's bootstrap loader in boot-list order.
        infoWithTrace(LOG_CATEGORY, "Invoking __post_init_class() routines...");
        final Container container = Container.instance();

        for(final String bootClass : container.getBootInfo().getBootClasses())
        {
            final Class<?> cls = container.getBootstrapClassLoader().loadGuestClassUnsafe(bootClass, false);

            try
            {
                // Classes without __post_init_class are skipped silently; an exception from one
                // propagates and stops the remaining calls.
                final Method m = ReflectionUtils.getDeclaredMethodUnsafe(cls, "__post_init_class", new Class[] {});
                info("\tpost-initializing class " + cls.getName());
                m.invoke(null);
            }
            catch(NoSuchMethodException e)
            {
            }
        }
    }
}
