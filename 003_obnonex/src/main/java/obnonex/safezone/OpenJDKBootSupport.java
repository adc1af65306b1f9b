/*
 * Boot support for OpenJDK hosts: decides which properties stay with the host in legacy launch,
 * finds the extension-directories class loader by reflection, and replaces the JVM's system class
 * loader with a Container after checking the current loader and the agent order. The swap writes
 * ClassLoader's private scl field and reads getSystemClassLoader back to confirm.
 */
package obnonex.safezone;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLClassLoader;

import obnonex.Container;
import obnonex.utils.FilePathUtils;
import obnonex.utils.ReflectUtils;

class
OpenJDKBootSupport extends UpgradeVMBootSupport
{
    static final String JAVA_AGENT_FLAG = "-javaagent:";
    /**
     * Picked once from the host version and compared by exact name in
     * attemptResetSystemClassLoader.
     */
    static final String SUN_SYSTEM_CLASS_LOADER_CLASS_NAME = Configuration.IS_HOST_JAVA_8_MINUS ? "sun.misc.Launcher$AppClassLoader" : 
                                                                                                  "jdk.internal.loader.ClassLoaders$AppClassLoader";
    //
    private static ClassLoader EXT_DIRS_CLASSLOADER;
   
    /**
     * Assigns fields declared further down; their declarations have no initializer, so the values
     * set here are kept.
     */
    static
    {
   
        REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH = new String []
        {
            "user.language", 
            "user.country",
            "user.region",
            "user.timezone",
            "file.encoding",
            "user.name",                 
            "user.home",                 
            "user.dir",                 
            "java.io.tmpdir", 
            "java.net.preferIPv4Stack",
            "java.net.preferIPv6Addresses",            
            "java.util.prefs.flushDelay",
            "java.util.prefs.syncInterval",
            "java.util.prefs.systemRoot",
            "java.util.prefs.userRoot",
            "sun.java.command",
            "sun.java.launcher",
            "sun.java.launcher.pid"
        };
            
        DENIED_HOST_PROPS_FOR_LEGACY_LAUNCH = new String []
        {
            "java.util.logging.*"
        };
    }
    
    // Property names taken from the host when legacy (normal) launch has been selected
    private static String [] REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH;
    
    // Property names not supported on the host side for legacy launch
    private static String [] DENIED_HOST_PROPS_FOR_LEGACY_LAUNCH;   
 
    private static void configureExtDirsClassLoader()
    {
        ClassLoader extDirsClassLoader = null;
        
        // Java 9+ exposes the loader through jdk.internal.loader.ClassLoaders; older hosts
        // fall back to the parent of sun.misc.Launcher's application class loader.
        
        try
        {
            // Java 9+ hosts provide platformClassLoader(). Older hosts fall back to the parent of the
            // launcher's loader. If both fail, null is stored, so the next getExtDirsClassLoader
            // call tries again.
            extDirsClassLoader = (ClassLoader) ReflectUtils.invokeStaticMethod("jdk.internal.loader.ClassLoaders", "platformClassLoader", ReflectUtils.NO_ARGUMENT_TYPES); 
        }
        catch (Exception e)
        {
            try
            {
                Object launcher = ReflectUtils.invokeStaticMethod("sun.misc.Launcher", "getLauncher", ReflectUtils.NO_ARGUMENT_TYPES);
                ClassLoader appClassLoader = (ClassLoader) ReflectUtils.invokeMethod(launcher.getClass(), launcher, "getClassLoader", ReflectUtils.NO_ARGUMENT_TYPES);
                extDirsClassLoader = (ClassLoader) ReflectUtils.invokeMethod(ClassLoader.class, appClassLoader, "getParent", ReflectUtils.NO_ARGUMENT_TYPES);
            }
            catch (Exception e1)
            {
                // Reports the message of the first lookup's failure, not the fallback's.
                logger.severe("Failure while initializing UpgradeVMBootSupport " + e.getMessage());
            }
        }
        
        EXT_DIRS_CLASSLOADER = extDirsClassLoader;
    }
    
   /**
    * Inverse of the required list: user.home stays with the host, while any property absent from
    * the list goes to the guest.
    */
   @Override
   boolean
   isGuestOnlyPropertyForLegacyLaunch(String propertyName)
   {
       return !matchProperty(propertyName, REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH);
   }
   
   /**
    * No property is host-only on this VM.
    */
   @Override
   boolean
   isHostOnlyPropertyForLegacyLaunch(String propertyName)
   {
       return false;
   }
   
   @Override
   boolean
   isUnsupportedHostPropertyForLegacyLaunch(String propertyName)
   {
       return matchProperty(propertyName, DENIED_HOST_PROPS_FOR_LEGACY_LAUNCH);
   }

   @Override
   boolean 
   isSupported()
   {  
       String runtime = System.getProperty("java.runtime.name");
       String vm = System.getProperty("java.vm.name");
       return (runtime.equals("OpenJDK Runtime Environment") && vm.startsWith("OpenJDK"));
   }
    
   @Override
   void 
   resetHostPropertiesForLegacyLaunch()
   {      
       super.resetHostPropertiesForLegacyLaunch();

       // Point java.ext.dirs at lib/ext under java.home when that directory exists.

       String javaHome = System.getProperty("java.home");
       String javaExtDirs = FilePathUtils.normalize(javaHome + File.separator + "lib" + File.separator + "ext");

       File javaExtDirsFile = new File(javaExtDirs);
       // When the directory is absent, the property keeps whatever value the superclass reset
       // left.
       if (javaExtDirsFile.exists() && javaExtDirsFile.isDirectory())
       {
           System.setProperty("java.ext.dirs", javaExtDirs);
       }
   }
   
   /**
    * The reflective lookup runs on the first call and again on every call while it has produced
    * null.
    */
   @Override
   ClassLoader 
   getExtDirsClassLoader()
   {   
       if (EXT_DIRS_CLASSLOADER == null)
       {
           configureExtDirsClassLoader();
       }
       
       return EXT_DIRS_CLASSLOADER;
   }
   
   /**
    * Called from bootContainer while the stage is BOOTING. After the checks it creates a Container
    * with the old system loader as parent, which runs the Loader constructor and records
    * INITIALIZE, then installs it as the system loader.
    */
   @Override
   void 
   attemptResetSystemClassLoader() throws Exception
   {
        ClassLoader initialSystemClassLoader = ClassLoader.getSystemClassLoader();
        
        if (initialSystemClassLoader != null)
        {
            Class<?> initialCls = initialSystemClassLoader.getClass();            
                       
            // The loader class checks apply only on Java 8 and earlier; the
            // java.system.class.loader property check below applies on every version.
            if ((!(initialSystemClassLoader instanceof URLClassLoader) ||
                 !initialCls.getName().equals(SUN_SYSTEM_CLASS_LOADER_CLASS_NAME) ||
                 initialCls.getClassLoader() != null) && Configuration.IS_HOST_JAVA_8_MINUS)                 
            {
                // On Java 8 and earlier the system class loader must be the bootstrap-loaded JDK application class loader.
                throw new UnsupportedOperationException("Incompatible system class loader '" + initialCls.getName() + "'");
            }
    
            String name = System.getProperty("java.system.class.loader");
            
            if (!SUN_SYSTEM_CLASS_LOADER_CLASS_NAME.equals(name))
            {
                throw new UnsupportedOperationException("Incompatible system class loader property '" + name + "'");
            }  
        }
                
        // Only the first -javaagent option is compared: for -javaagent:/a/agent.jar=opt the text
        // between the prefix and '=' gives /a/agent.jar, and any other file there fails the boot.
        // Without any -javaagent option the loop passes.
        for (String v : Configuration.getVmArguments())
        {
            if (v == null || !v.startsWith(JAVA_AGENT_FLAG))
            {
                continue;
            }
            
            int equalsIndex = v.indexOf('=');
            String path = FilePathUtils.normalize(
                    v.substring(JAVA_AGENT_FLAG.length(), equalsIndex < 0 ? v.length() : equalsIndex));
            
            if (!new File(path).equals(new File(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexAgent"))))
            {
                throw new IllegalArgumentException("obnonex.jar must be the first Java Agent in the JVM command line");
            }
            
            break;
        }
    
        Container container = new Container(initialSystemClassLoader);
        // Static field, hence the null receiver; the read-back below confirms the swap took
        // effect.
        getSystemClassLoaderField().set(null, container);
        
        if (ClassLoader.getSystemClassLoader() != container)
        {
            throw new IllegalStateException("system class loader initialization failed");
        }
    }
   
    Field 
    getSystemClassLoaderField() throws NoSuchFieldException
    {
        // Relies on the private field name scl in java.lang.ClassLoader.
        final Field result = ClassLoader.class.getDeclaredField("scl");
               
        result.setAccessible(true);
        return result;
    }
}
