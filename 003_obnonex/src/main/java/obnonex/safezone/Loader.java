/*
 * Boots the agent through a forward-only stage machine and serves as the base of the replacement
 * system class loader. bootAgent either prepares container mode, which installs a Container as
 * system loader and keeps the Instrumentation handle, or starts the plain agent from core.jar in
 * an isolated loader. In container mode, startContainer then adds the host jar to the bootstrap
 * search and calls the host launcher. BootSequence is shared static state: each step advances it
 * and checks the stage it expects, and failures go to bootError, which halts the VM.
 */
package obnonex.safezone;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarFile;

import obnonex.Container;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerInitializer;
import obnonex.utils.ReflectUtils;

public abstract class Loader extends URLClassLoader 
{
    /**
     * Boot stages in the order they must be reached; ordinal is the order, so inserting a constant
     * shifts every isBefore/isAfter comparison.
     */
    enum BootSequence
    {
        UNBOOTED, BOOTING, INITIALIZE, PREMAIN, MAIN, BOOTED, ERROR;
        private static BootSequence current = UNBOOTED;

        /**
         * True once the current stage has passed this one; UNBOOTED.isAfter() means booting has
         * started.
         */
        private boolean isAfter()   
        {
            return current.ordinal() > this.ordinal();
        }
        private boolean isBefore()  
        {
            return current.ordinal() < this.ordinal();
        }
        boolean isCurrent()
        {
            return current == this;
        }
        /**
         * Only moves forward: PREMAIN.set() from UNBOOTED jumps straight to PREMAIN and returns
         * true, while a repeat, or a call after BOOTED, returns false and changes nothing; callers
         * use the result to detect repeated or out-of-order steps.
         */
        private boolean set()
        {
            if (this.ordinal() > current.ordinal())
            {
                current = this;
                return true;
            }
            return false;
        }
    }
    //
    private static Instrumentation instrumentAPI;
    /**
     * Resource path over the host jar, created reflectively in startContainer; while null,
     * resource lookups go straight to the extension-directories loader.
     */
    private static Object hostJarResources;
    //
    private Map<String, Class<?>> proxyClasses;

    void appendToClassPathForInstrumentation(String jarfile)
    {
    }

    /**
     * Runs when Container is instantiated: it records INITIALIZE, makes itself the thread's
     * context loader and requires a -javaagent option naming the same file as the ObnonexAgent
     * property. Because BOOTING is set first, any failure inside the try reaches bootError and
     * halts the VM.
     */
    public Loader(ClassLoader parent) throws Exception
    {
        super(new URL[0], parent);
        
        // Exact class comparison, so any other subclass, even one of Container, is refused before
        // the boot state is touched.
        if (getClass() != Container.class)
        {
            throw new UnsupportedOperationException("Illegal subclass");
        }
        
        // Return value ignored: from UNBOOTED this records BOOTING, and when bootContainer already
        // set BOOTING it does nothing.
        BootSequence.BOOTING.set();
        
        // Correctly record its own status
        
        if (!BootSequence.INITIALIZE.set())
        {
            throw new UnsupportedOperationException("Already loaded");
        }
        try
        {
            Thread t = Thread.currentThread();
            t.setContextClassLoader(this);
            // Read back so the boot fails instead of continuing with a different context loader.
            if (t.getContextClassLoader() != this)
            {
                throw new IllegalStateException("Could not initialize context class loader");
            }
            
            final String agent = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexAgent");
            
            if (agent == null)
            {
                throw new UnsupportedOperationException("obnonex.jar file cannot be found. Please load Obnonex with \"-javaagent:obnonex.jar\".");
            }
            
            boolean agentTagged = false;
            
            // Boot requires one -javaagent entry to name the same file as the ObnonexAgent
            // property. File.equals compares path strings, not resolved files, so a relative and
            // an absolute spelling of the same file do not match.
            for (String v : Configuration.getVmArguments())
            {
                if (! v.startsWith("-javaagent:"))
                {
                    continue;
                }
                
                final String path = Configuration.getJavaAgentPath(v);
                if (path != null && new File(path).equals(new File(agent)))
                {
                    agentTagged = true;
                    break;
                }
            }
            
            if (!agentTagged)
            {
               throw new UnsupportedOperationException("Obnonex must load from obnonex.jar using \"-javaagent:\" option");
            }
        } catch (Throwable error)
        {

            bootError(error);
        }
    }

    @Override
    public final Class<?> loadClass(String name) throws ClassNotFoundException
    {
        return loadClass(name, false);
    }

    /**
     * Never consults the parent: Container maps to the already loaded class, proxy-map names come
     * from the map, and all other names go to the extension-directories loader, so host class-path
     * classes are not found here. The resolve flag is ignored.
     */
    @Override
    public final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // Returning the same Class object keeps one Container type rather than a copy defined by
        // another loader.
        if (name.equals(Container.class.getName()))
        {
            return Container.class;
        }
        Class<?> clazz;

        if (proxyClasses == null)
        {
            proxyClasses = Configuration.loadProxyClasses();
        }

        if ((clazz = proxyClasses.get(name)) != null)
        {
            return clazz;
        }
        return UpgradeVMBootSupport.getVM().getExtDirsClassLoader().loadClass(name);
    }

    /**
     * Host jar first, through reflective findResource(name, false); a null result or a reflection
     * failure, logged only at debug level, falls through to the extension-directories loader.
     */
    @Override
    public URL getResource(String name)
    {
        if (hostJarResources != null)
        {
            try
            {
                URL resource = (URL)ReflectUtils.invokeMethod(hostJarResources.getClass(), hostJarResources, "findResource", new Class[] { String.class, boolean.class }, name, false);
                if (resource != null)
                    return resource;
            }
            catch (Exception e)
            {
                Logger.getInstance().debug("getResource() failure: " + e.getMessage());
            }
        }        
        return UpgradeVMBootSupport.getVM().getExtDirsClassLoader().getResource(name);
    }
    
    /**
     * Returns the URLs to the resources with the specified name, looking in the host jar first.
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException
    {
        if (hostJarResources != null)
        {
            try
            {
                // A non-null enumeration is returned as is, so the fallback runs only when the
                // host lookup returns null or throws; the two sources are never merged.
                Enumeration<URL> resources = (Enumeration<URL>)ReflectUtils.invokeMethod(hostJarResources.getClass(), hostJarResources, "findResources", new Class[] { String.class, boolean.class }, name, false);
                if (resources != null)
                {
                    return resources;
                }
            }
            catch (Exception e)
            {
                Logger.getInstance().debug("getResource() failure: " + e.getMessage());
            }
        }        
        return UpgradeVMBootSupport.getVM().getExtDirsClassLoader().getResources(name);
    }
    
    /**
     * Does nothing unless a container home is configured; a failing VM boot halts the process.
     */
    protected static void bootVM()
    {
        if (Configuration.hasContainerHome())
        {
            try
            {
                Logger.getInstance().config("[OBNONEX_JAR] Loader.bootVM() - about to call UpgradeVMBootSupport.getVM().boot()");
                UpgradeVMBootSupport.getVM().boot();
                Logger.getInstance().config("[OBNONEX_JAR] Loader.bootVM() - successful call to UpgradeVMBootSupport.getVM().boot()");
            }
            catch(Throwable error)
            {
                bootError(error);
            }
        }
    }
    
    /**
     * Synchronized so concurrent entries cannot interleave stage changes. Boot info and property
     * checks run only before PREMAIN; on a repeated call the chosen path's own set() checks also
     * make it do nothing.
     */
    protected static synchronized void bootAgent(String args, Instrumentation inst)
    {
        if (BootSequence.PREMAIN.isBefore())
        {
            try
            {
                Configuration.logBootInfo(Logger.getInstance());
                Configuration.OBNONEX_PROPERTIES.verifyBootProperties();
            }
            catch (Throwable error)
            {
                bootError(error);
            }
        }
        
        if (Configuration.hasContainerHome())
        {
            bootContainer(inst);
        }
        else
        {
            startAgent(args, inst);
        }
    }

    /**
     * Runs BOOTING, INITIALIZE, PREMAIN in order. Installing the Container runs the Loader
     * constructor, which must move the stage from BOOTING to INITIALIZE; any other stage
     * afterwards fails the boot. Each set() succeeds once, so only the first call does work.
     */
    private static void bootContainer(Instrumentation inst)
    {
        if (BootSequence.BOOTING.set())
        {
            try
            {
                UpgradeVMBootSupport.getVM().attemptResetSystemClassLoader();
                
                // Correctly record its own status
                if (!BootSequence.INITIALIZE.isCurrent())
                {
                    bootError("Lazy initialization failed");
                }
            }
            catch (Throwable error)
            {
                bootError(error);
            }
        }
        
        // From INITIALIZE this advances to PREMAIN; a boot already past PREMAIN leaves the stored
        // handle and shield unchanged.
        if (BootSequence.PREMAIN.set())
        {
            // Keep the instrumentation handle for startContainer
            instrumentAPI = inst;
            
            try
            {
                // Verify command-line options validity
                Configuration.verifyCommandLine();
                
                DefineClassShield.init(inst);
            }
            catch (Throwable error)
            {
                bootError(error);
            }
        }
    }

    
    private static void logObnonexActivation()
    {
        Logger.getInstance().info("Activating Obnonex ARMR, please wait.");
    }
    
    /*
     * This will give a path to the java version specific directory in core.jar
     */
    private static URL getJavaVersionSpecificURLInCoreJar(File coreJar) throws Exception
    {
        // Example: on a Java 11 host with core.jar at /opt/x/core.jar this yields
        // jar:file:/opt/x/core.jar!/Java9plus/, a directory inside the jar searched alongside its
        // root.
        String dirName = Configuration.IS_HOST_JAVA_8_MINUS ? "Java8minus" : "Java9plus";
        return new URL("jar:" + coreJar.toURI().toURL().toString() + "!/" + dirName + "/");
    }
    
    /**
     * Plain agent mode: advances straight to PREMAIN, which set() allows, opens communication,
     * loads the entry class from core.jar in a loader cut off from the application class path and
     * invokes its startAgent(Instrumentation, String). A second call returns at once; any failure
     * halts the VM.
     */
    private static void startAgent(String args, Instrumentation inst)
    {
        try
        {
            if (!BootSequence.PREMAIN.set())
            {
                return;
            }

            final String agentProject = Configuration.verifyObnonexHome();
            if (agentProject != null)
            {
                Configuration.logHostInfo();
            }

            logObnonexActivation();

            ControllerInitializer.initializeCommunicationWithMC(agentProject, args);

            final File coreJar = new File(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome"), "core.jar");
            final URL[] coreJarURLs = { coreJar.toURL(), getJavaVersionSpecificURLInCoreJar(coreJar) };

            // The parent is the system loader's parent, so application classes stay invisible to
            // core.jar code while JDK classes still resolve by delegation.
            final URLClassLoader loader = new URLClassLoader(coreJarURLs,
                    ClassLoader.getSystemClassLoader().getParent())
            {
                @Override
                public Class loadClass(String name) throws ClassNotFoundException
                {
                    return this.loadClass(name, false);
                }

                private boolean isClassPresentInCoreJar(String name)
                {
                    return name.startsWith("org.objectweb.") || name.startsWith("org.antlr.");
                }

                private boolean isClassPresentInCompilerJar(String name)
                {
                    return name.startsWith("com.sun.source.") || name.startsWith("com.sun.tools.")
                            || name.startsWith("javax.annotation.processing.") || name.startsWith("javax.lang.model.")
                            || name.startsWith("javax.tools.");
                }
                
                // Per package: already loaded classes are reused; the two bundled library prefixes
                // load only from core.jar, with no fallback; compiler API packages try core.jar
                // first and on a miss fall back to the parent unless UseSystemCompiler is true,
                // which rethrows the miss; all other names use parent-first delegation.
                @Override
                public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
                {
                    Class clazz = super.findLoadedClass(name);
                    
                    if (clazz == null)
                    {
                        if (isClassPresentInCoreJar(name))
                        {
                            clazz = this.findClass(name);
                        }
                        else if (isClassPresentInCompilerJar(name))
                        {
                            try
                            {
                                clazz = this.findClass(name);
                                
                            } catch (ClassNotFoundException e)
                            {
                                if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("UseSystemCompiler")) 
                                    throw e;
                                // Not found in core.jar; fall back to the parent loaders
                                clazz = super.loadClass(name, resolve);
                            }
                        }
                        else
                        {
                            clazz = super.loadClass(name, resolve);
                        }
                    }
                    
                    if (resolve)
                    {
                        resolveClass(clazz);
                    }
                    
                    return clazz;
                }
                
                // loadClass also calls this for the bundled prefixes, so a trampoline name can
                // only ever come from the parent loaders.
                @Override
                public Class findClass(String name) throws ClassNotFoundException
                {
                    // Trampoline classes are never loaded from core.jar
                    if (name.startsWith("valvirel.core.trampolines.")) 
                    {
                        throw new ClassNotFoundException(name);
                    }
                    else
                    {
                        return super.findClass(name);
                    }
                }
                
                // Resources come only from core.jar; unlike the default getResource, the parents
                // are never asked.
                @Override
                public URL getResource(String name)
                {
                    return findResource(name);
                }
                
                /**
                 * Looks up resources only in core.jar, not in the parent loaders.
                 */
                @Override
                public Enumeration<URL> getResources(String name) throws IOException
                {
                    return findResources(name);
                }
            };

            // Export the current Obnonex properties
            Configuration.OBNONEX_PROPERTIES.exportObnonexProperties(new String[] {});
            
            // Load the agent entry point from core.jar
            final Class<?> agentMain = loader.loadClass("valvirel.core.Main");
            // Signature must be exactly (Instrumentation, String) and declared on
            // valvirel.core.Main itself.
            final Method agentStartMethod = agentMain.getDeclaredMethod("startAgent",
                    new Class[] { java.lang.instrument.Instrumentation.class, String.class });

            agentStartMethod.setAccessible(true);

            // BOOTED is recorded before invoking, so code started by the entry method already sees
            // a completed boot; if the stage cannot advance the VM halts.
            if (!BootSequence.BOOTED.set())
            {
                bootError("Failed to set boot status to " + BootSequence.BOOTED);
            }

            agentStartMethod.invoke(null, inst, args);
        }
        catch (Throwable error)
        {
            if (!(error instanceof ControllerException))
            {
               error.printStackTrace(Configuration.getSystemErr());
            }
            bootError(error);
        }
    }
    
    private static URL getJavaVersionSpecificURLInHostJar(File hostJar) throws Exception
    {
        // Java 7 and earlier map to Java7, Java 8 to Java8, every later host to Java11, built the
        // same way as the core.jar URL.
        String javaVersionsDirName = Configuration.IS_HOST_JAVA_7_MINUS ? "Java7" : (Configuration.IS_HOST_JAVA_8 ? "Java8" : "Java11");
        return new URL("jar:" + hostJar.toURI().toURL().toString() + "!/" + javaVersionsDirName + "/");
    }

    /**
     * Second half of container mode, after bootContainer reached PREMAIN: adds the host jar to the
     * bootstrap search and to the resource path read by getResource, exports properties, builds
     * arguments for the chosen launch mode and invokes the host launcher's main with the saved
     * Instrumentation. Does nothing before boot begins or once the stage reaches MAIN.
     */
    protected void startContainer(String[] args)
    {
        if (BootSequence.UNBOOTED.isAfter())
        {
            // Check whether booted already
            if (BootSequence.MAIN.isBefore())
            {
                // instrumentAPI is assigned only on the way to PREMAIN, so this check also ensures
                // it is set before use below.
                if (!BootSequence.PREMAIN.isCurrent())
                {
                    bootError("Premain initialization has not occurred");
                }
                
                try
                {
                    String agentProject = Configuration.verifyObnonexHome();
                    Configuration.logHostInfo();
                    
                    final String containerHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
                    Configuration.verifyContainerHome(containerHome);
                    
                    if (containerHome != null)
                    {
                        Configuration.logGuestInfo(containerHome);
                    }

                    logObnonexActivation();
                    
                    ControllerInitializer.initializeCommunicationWithMC(agentProject, args);

                    // open the hostJar and add it to bootstrap class loader search
                    try
                    {
                        // Tries the Java 9+ URLClassPath constructor first and on failure the
                        // older one-argument class; both start empty and get their URLs below.
                        hostJarResources = ReflectUtils.newInstance("jdk.internal.loader.URLClassPath", new Class[] { URL[].class, AccessControlContext.class }, new URL[0], AccessController.getContext());
                    }
                    catch (Exception e)
                    {
                        hostJarResources = ReflectUtils.newInstance("sun.misc.URLClassPath", new Class[] { URL[].class }, new Object[] { new URL[0] });
                    }
                    
                    File hostJar = new File(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome"), Configuration.HOST_JAR_FILENAME);
                    // Lets Class.forName with a null loader find the launcher class; since
                    // getResource never asks the bootstrap loader, the jar is also added to
                    // hostJarResources.
                    instrumentAPI.appendToBootstrapClassLoaderSearch(new JarFile(hostJar));
                    ReflectUtils.invokeMethod(hostJarResources.getClass(), hostJarResources, "addURL", new Class[] { URL.class }, hostJar.toURL());
                    ReflectUtils.invokeMethod(hostJarResources.getClass(), hostJarResources, "addURL", new Class[] { URL.class }, getJavaVersionSpecificURLInHostJar(hostJar));
                    
                    // Export the current Obnonex properties
                    Configuration.OBNONEX_PROPERTIES.exportObnonexProperties(args);
                    
                    ArrayList<String> jvmArgs = new ArrayList<>();
                    String[] actualArgs;
                    
                    // Each mode fills jvmArgs with VM options and returns the remaining arguments;
                    // JNI mode takes precedence over advanced launch.
                    if (Configuration.isJNIMode())
                    {
                        actualArgs = Configuration.exportJNIModeCommands(jvmArgs, args);
                    }
                    else if (Configuration.isAdvancedLaunchMode())
                    {
                        actualArgs = Configuration.exportAdvancedLaunchModeCommands(jvmArgs, args);
                    }
                    else
                    {
                        actualArgs = Configuration.exportLegacyLaunchModeCommands(jvmArgs, args);
                    }
                    
                    // A null loader means the bootstrap loader, which sees the host jar appended
                    // above; true initializes the class.
                    final Class mainClass = Class.forName("valvirel.host.launcher.Main", true, null);
                    final Method main = mainClass.getDeclaredMethod("main", Instrumentation.class, String[].class);
                    main.setAccessible(true);

                    if (!BootSequence.BOOTED.set())
                    {
                        bootError("Failed to set boot status to " + BootSequence.BOOTED);
                    }
                    
                    // VM options come first, then the remaining arguments: jvmArgs [-Xmx1g] and
                    // actualArgs [App, x] give [-Xmx1g, App, x].
                    String[] largs = new String[jvmArgs.size() + actualArgs.length];
                    System.arraycopy(jvmArgs.toArray(), 0, largs, 0, jvmArgs.size());
                    System.arraycopy(actualArgs, 0, largs, jvmArgs.size(), actualArgs.length);

                    main.invoke(null, instrumentAPI, largs);
                }
                catch (Throwable error)
                {
                    bootError(error);
                }
            }
        }
    }
    
    /**
     * While still UNBOOTED this returns and the caller continues. ERROR is the last stage, so its
     * set() succeeds once and only the first error is logged; every call past that check ends in
     * halt(1), which skips shutdown hooks.
     */
    private static void bootError(Throwable error)
    {
        if (!BootSequence.UNBOOTED.isAfter())
        {
            // Nothing to report before booting has started
            return;
        }
        
        if (BootSequence.ERROR.set())
        {
            Logger.getInstance().severe(error);
        }
        
        Runtime.getRuntime().halt(1);
    }

    /**
     * Same rule as the Throwable variant, for a plain message; public so callers outside Loader
     * can fail the boot.
     */
    public static void bootError(String error)
    {
        if (!BootSequence.UNBOOTED.isAfter())
        {
            // Nothing to report before booting has started
            return;
        }
        
        if (BootSequence.ERROR.set())
        {
            Logger.getInstance().severe(error);
        }

        Runtime.getRuntime().halt(1);
    }
}
