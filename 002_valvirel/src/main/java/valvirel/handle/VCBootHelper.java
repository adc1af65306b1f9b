package valvirel.handle;

import com.sap.jvm.impl.monitor.vm.ClassLoaderInfoAccess;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.io.ConsoleFileInputStream;
import java.io.ConsolePrintStreamJava4;
import java.io.ConsolePrintStreamJava5Plus;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.lang.SystemHooks;
import valvirel.handle.lang.ThrowableHooks;
import valvirel.handle.security.AccessControllerHooks;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ProxyCallbackClassLoader;
import valvirel.host.io.ConsoleBackend;
import valvirel.host.io.ConsoleBackendType;
import valvirel.host.io.FileBackend;
import valvirel.host.jvc.BootHelper;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.Container;
import valvirel.host.lang.SystemBackend;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.zones.JNIEnvHooks;
import valvirel.host.zones.KernelClassVerifier;

import sun.management.Agent;
import sun.misc.Launcher;

/**
 * VCBootHelper initializes a JVC guest bundle after all primordial classes have been initialized
 * and the program is ready to start running.  This allows to do any final configuration of the
 * resources, and most importantly, the call to the Main entrypoint of the guest bundle, which
 * leaves the code to run for an indeterminate period of time.
 */
@Inaccessible
public final class VCBootHelper extends BootHelper implements Runnable
{
	private static final MethodAccess PARSE_JAVA_AGENT_COMMANDS_METHOD =
		new MethodAccess(ProGuardNames.valvirel_handle_lang_JavaAgentImplJava5Plus.replace('.', '/') +
			".parseJavaAgentCommands([Ljava/lang/String;)V");

	private static final MethodAccess LOAD_AND_START_AGENTS_METHOD =
		new MethodAccess(ProGuardNames.valvirel_handle_lang_JavaAgentImplJava5Plus.replace('.', '/') +
			".loadAndStartAgents()V");

	private static final MethodAccess<Charset> DEFAULT_CHARSET_METHOD =
		new MethodAccess<Charset>("java/nio/charset/Charset.defaultCharset()Ljava/nio/charset/Charset;");

	// The guest library's static ClassLoader.addEndorsedDirs; the host's BootstrapClassLoader has an
	// instance method of that signature, so the two don't compile against one class library.
	private static final MethodAccess ADD_ENDORSED_DIRS_METHOD =
		new MethodAccess("java/lang/ClassLoader.addEndorsedDirs(Ljava/lang/String;Ljava/lang/String;)V");

	private static String sunJvmArgs;
	private static String sunJvmFlags;
	private static String sunJavaCommand;

	private VCBootHelper(){}

	@KeepClassMember
	static public void __init_class()
	{
		// Forces the eager loading of InvocationTargetException.
		new InvocationTargetException(new Interrupt());
	}

	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		static void bootAccessControllerHooks()
		{
			AccessControllerHooks.boot();
		}

		static ThreadBackend getAttachedBackend(Thread t)
		{
			return t.getAttachedBackend();
		}

		private static Thread newMainThread()
		{
			return new Thread(true, true, "main");
		}

		private static void setTarget(Thread t, VCBootHelper instance)
		{
			t.target = instance;
		}

		private static void startNoTracking(Thread t)
		{
			t.startNoTracking();
		}

		private static void setSystemClassLoader(ClassLoader classLoader)
		{
			ClassLoader.systemClassLoader = classLoader;
		}

		private static void addEndorsedDirs(String p, String u)
		{
			ADD_ENDORSED_DIRS_METHOD.invoke(null, p, u);
		}

		private static ClassLoader getSystemClassLoader()
		{
			return ClassLoader.systemClassLoader;
		}

		static ClassLoaderBackend getBackend(ClassLoader classLoader)
		{
			return classLoader.attachedBackend;
		}

		private static InputStream consoleFileInputStreamNewInstance(ConsoleBackend backend)
		{
			return ConsoleFileInputStream.newInstance(backend);
		}

		private static PrintStream consolePrintStreamNewInstance(
			ConsoleBackend b, ConsoleBackendType type)
		{
			if (BootInfo.getJRE().isJava5Plus())
			{
				return ConsolePrintStreamJava5Plus.newInstance(b, type);
			}
			else
			{
				return ConsolePrintStreamJava4.newInstance(b, type);
			}
		}
	}

	private static final LogCategory LOG_CATEGORY = LogCategory.VC_BOOT_HELPER;

	private static Throwable LAUNCHER_ERROR;

	private static int state;
	private static String mainClassName;
	private static String[] userArgs;
	private static String[] originalUserArgs;

	/**
	 * Mark how far we got.
	 * A single check will detect unclean invocation sequences.
	 */
	public final void launch(String[] args) throws Throwable 
	{	
		// launch may run only once; state is 0 before any call, this method sets it to 1 and
		// primordialInitialization moves it to 2, so any second call is rejected here.
		if (state > 0)
		{
			VMLog.__assert(false, "duplicate call");
			throw new InternalError("Launcher error");
		}

		state = 1;
		try 
		{
			/**
			 * userArgs is reduced to the main arguments later on, originalUserArgs
			 * keeps the full argument list.
			 */
			userArgs = args;
			originalUserArgs = args;
			/**
			 * Create an untracked main thread that runs this instance.
			 */
			final Thread mainThread = PrivilegedAccessor.newMainThread();
			PrivilegedAccessor.setTarget(mainThread, this);

			synchronized (LAUNCHER_LOCK)
			{
				// Starting the thread while holding LAUNCHER_LOCK means a signal sent under that
				// lock can only arrive after wait() has released it, so the signal cannot be lost.
				PrivilegedAccessor.startNoTracking(mainThread);
				/** waits until the run() method signals the end of
				 * preMainInitialization() with notifyLauncherToComplete().
				 */
				LAUNCHER_LOCK.wait();
				// A failure recorded by the main thread during preMainInitialization is rethrown
				// to the caller of launch.
				if (LAUNCHER_ERROR != null)
				{
					VMLog.error(LAUNCHER_ERROR);
					throw LAUNCHER_ERROR;
				}
			}
		} 
		catch (Throwable t) 
		{
			// This should never happen, just report it
			VMLog.__assert(false, t);
			throw t;
		}
	}

	/**
	 * OS environment properties handled by VC, if present.
	 */
	private enum Property
	{
		LANG,
		PWD,
		HOME,
		USERNAME,
		LD_LIBRARY_PATH,
		LIBPATH,
		PATH
	}

	/**
	 * Converts some OS environment variables to Java properties.
	 */
	private static void setupOsEnvProps() {
		for (Map.Entry<String, String> envEntry : SystemHooks.getenv().entrySet()) {
			String env = envEntry.getKey();
			String envVal = envEntry.getValue();

			try {
				// On Windows PATH is matched in any case. With PATH "C:\bin", user.dir "C:\app"
				// and java.library.path "X", the result is "C:\bin;C:\app;X".
				if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS) && env.equalsIgnoreCase(Property.PATH.name())) {
					VMLog.debug(LOG_CATEGORY, "PATH = " + envVal);
					String libPath = envVal + FileBackend.pathSeparator() + System.getProperty("user.dir", ".");
					System.setProperty("java.library.path", libPath + FileBackend.pathSeparator() + System.getProperty("java.library.path"));
					VMLog.debug(LOG_CATEGORY, "Setting java.library.path to: " + System.getProperty("java.library.path"));
				} else {
					// valueOf is case-sensitive and throws IllegalArgumentException for any name
					// outside Property; the catch below skips such variables. LANG and PWD, and
					// PATH when the host is not Windows, fall through to default and change
					// nothing.
					switch (Property.valueOf(env)) {
						case HOME:
							System.setProperty("user.home", envVal);
							break;
						case USERNAME:
							System.setProperty("user.name", envVal);
							break;
						case LD_LIBRARY_PATH:
							if (!OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
								VMLog.debug(LOG_CATEGORY, "LD_LIBRARY_PATH = " + envVal);
								System.setProperty("java.library.path", envVal + FileBackend.pathSeparator() + System.getProperty("java.library.path"));
								VMLog.debug(LOG_CATEGORY, "Setting java.library.path to: " + System.getProperty("java.library.path"));
							}
							break;
						case LIBPATH:
							if (JREInfo.getHostInfo().isIBM() && OSInfo.getHostInfo().isCompatible(OSInfo.AIX)) {
								VMLog.debug(LOG_CATEGORY, "LIBPATH = " + envVal);
								System.setProperty("java.library.path",
										envVal + FileBackend.pathSeparator() + System.getProperty("java.library.path"));
								VMLog.debug(LOG_CATEGORY,
										"Setting java.library.path to: " + System.getProperty("java.library.path"));
							}
							break;
						default:
							break;
						}
					}
			} catch (IllegalArgumentException e) {
				// not a handled environment variable
			}
		}
	}

	private boolean setSystemPropertiesAndFindMainClassName() 
	{
		String[] args = userArgs;

		if (Flag.getBoolean("com.obnonex.jnimode"))
		{
			VMLog.info("***** JNI setSystemPropertiesAndFindMainClassName: args = " + ArraysUtils.toString(args));
		}

		int consumed = 0;

		// Options before the main class are handled in order. Example: {"-Dx=1", "-cp", "lib",
		// "a/B", "p", "q"} sets x to "1", skips "lib", sets mainClassName to "a.B" and userArgs to
		// {"p", "q"}. Returns false and leaves userArgs untouched when no main class is found.
		for(int i = 0; i < args.length; i++)
		{
			String arg = args[i].trim();

			if(arg.startsWith("-"))
			{
				if (arg.equals("-classpath") || arg.equals("-cp"))
				{
					// A trailing "-cp" with no path moves i past the end, so the loop ends with no
					// main class.
					i++;
					// skip path too.
					continue;
				}
				else if(arg.equals("-version"))
				{
					// "-version" is not skipped: it falls through and makes this class the main
					// class, with the remaining arguments as its arguments.
					arg = VCBootHelper.class.getName();
				}
				else
				{
					// A bare "-D" is ignored. "-Dfoo" and "-Dfoo=" both set foo to "". The split
					// is at the first '=', so "-Da=b=c" sets a to "b=c".
					if (arg.startsWith("-D") && arg.length() > 2)
					{
						int index = arg.indexOf('=');

						if (index == -1)
						{
							String key = arg.substring(2, arg.length());

							initSystemProperty(key, "");
						}
						else
						{
							String key = arg.substring(2, index);

							String value = "";

							if (index != arg.length()-1)
							{
								value = arg.substring(index+1, arg.length());
							}

							initSystemProperty(key, value);
						}

						consumed += 2;
					}
					continue;
				}
			}
			else if (Flag.getBoolean("com.obnonex.jnimode"))
			{
				// In jnimode arguments without a dash never name a main class.
				continue;
			}

			mainClassName = arg.replace('/', '.');

			userArgs = new String[args.length - i - 1];

			for(int argCounter = 0; argCounter < userArgs.length; argCounter++)
			{
				// Only the main class name is trimmed; the arguments after it are passed through
				// expandMainArgument untrimmed.
				String nextArg = args[argCounter + i + 1];

				userArgs[argCounter] = SystemBackend.expandMainArgument(nextArg);
			}

			return true;
		}

		return false;
	}

	private static void initSystemProperty(String key, String value)
	{
		System.setProperty(key, value);
	}

	/**
	 * Finishes a good portion of the VC's system initialization after the
	 * primordial initialization.
	 */
	private final static void postPrimordialInit()
	{
		try 
		{
			// Boot the AccessControllerHooks system before BootHelper.doPostInit().
			PrivilegedAccessor.bootAccessControllerHooks();

			initSystemClassLoader();

			BootHelper.doPostInit();
		} 
		catch (Throwable t) 
		{
			VMLog.__assert(false, t);
			InternalError y = new InternalError();
			y.initCause(t);
			throw y;
		}

		// Thread.interrupted() also clears the flag. An interrupt that arrives during
		// initialization aborts startup.
		if (Thread.interrupted())
		{
			InternalError y = new InternalError("JVC startup interrupted");
			VMLog.warn(y);
			throw y;
		}
	}

	/**
	 * Builds the system classloader that will be used to start the Main of the
	 * guest bundle.
	 */
	private static synchronized void initSystemClassLoader() throws IOException
	{
		if (BootInfo.getJRE().isSAP())
		{
			ClassLoaderInfoAccess.setJavaLangClassLoaderAccess(new JavaLangClassLoaderAccessImpl());
		}

		// Start with Launcher's standard ClassLoader.
		ClassLoader cl = Launcher.getLauncher().getClassLoader();
		String s = System.getProperty("java.system.class.loader");

		// If java.system.class.loader is specified, use that instead as the System classloader.
		if (s != null)
		{
			try 
			{
				// The class named by java.system.class.loader is loaded and initialized through
				// the Launcher loader and needs a constructor that takes its parent ClassLoader.
				// Any failure prints the unwrapped cause and halts with status 0, which skips
				// shutdown hooks.
				cl = (ClassLoader)Class.forName(
					s, true, cl).getDeclaredConstructor(ClassLoader.class).newInstance(cl);
				Thread.currentThread().setContextClassLoader(cl);
			} 
			catch (Throwable t) 
			{
				// Print the error and halt.
				Throwable y = t;
				if (y instanceof InvocationTargetException) 
				{
					y = y.getCause();
				}

				System.err.println("Exception in thread \"main\" " + y.toString());
				y.printStackTrace();
				Runtime.getRuntime().halt(0);
			}
		}

		// Tell all JVCL classes which System classloader to use now.
		PrivilegedAccessor.setSystemClassLoader(cl);
		// The same loader is handed to ProxyCallbackClassLoader and, in jnimode, to JNIEnvHooks,
		// so all of them agree on one system class loader.
		ProxyCallbackClassLoader.setSystemClassLoader(
			PrivilegedAccessor.getBackend(cl));

		if (Flag.getBoolean("com.obnonex.jnimode"))
		{
			JNIEnvHooks.setGuestSystemClassLoaderBackend(PrivilegedAccessor.getBackend(cl));
		}
	}

	/**
	 * Runs on the main thread created in launch(): finishes the initialization,
	 * releases the launcher and then invokes the main method of the guest bundle.
	 */
	@Override
	public void run() 
	{
		preMainInitialization();
		// The launcher is released even when initialization failed, so launch() always wakes. It
		// then throws LAUNCHER_ERROR while this thread returns without running main.
		notifyLauncherToComplete();

		/* Indicates that the initialization has gone wrong. */
		if(LAUNCHER_ERROR != null) 
		{
			return;
		}

		try
		{
			if (Flag.getBoolean("com.obnonex.jnimode"))
			{
				sunJavaCommand = "";
			}
			else
			{
				initializeSunJavaCommand(mainClassName, userArgs);
			}

			initializeManagementAgent();

			/**
			 * Now resolve the main method of the main class.
			 */
			initializeMainMethod();

			/**
			 * This will invoke the main entry method.
			 */
			invokeMain();
		} 
		catch (Throwable t) 
		{
			Throwable y = t;

			// may have been interrupted/destroyed, and it's safe to quietly exit.
			if (hideMainError(y))
			{
				return;
			}

			if(y instanceof InvocationTargetException)
			{
				// An InvocationTargetException with no target is rethrown as it is.
				Throwable x = ((InvocationTargetException)y).getTargetException();
				if(x != null)
				{
					y = x; // unwrap the InvocationTargetException
				}
			}
			
			ThrowableHooks.rethrowAsUncheckedException(y);
		}
	}

	protected void verifyKernelClasses()
	{
		/** 
		 * Verify all kernel classes and the classes reachable from them.
		 */
		final HashSet checked = new HashSet();
		final Enumeration e = KernelClassVerifier.getKernelClassEnumeration();

		while (e.hasMoreElements())
		{
			final Class c = (Class)e.nextElement();
			verifyReflectedClasses(checked, c);
		}
	}

	/**
	 * Recurse down reflected classes verifying them.
	 * 
	 * @param checked classes that have already been verified
	 * @param c class to verify
	 */
	private static void verifyReflectedClasses(HashSet checked, Class c)
	{
		// The superclass chain is walked in a loop. A class is added to checked before its
		// interfaces and nested classes are visited, so repeated or cyclic references end here. An
		// interface's null superclass ends the walk.
		while (c != null && !checked.contains(c))
		{			
			KernelClassVerifier.verifyKernelClass(c);
			checked.add(c);

			verifyReflectedClasses(checked, c.getInterfaces());
			verifyReflectedClasses(checked, c.getClasses());
			verifyReflectedClasses(checked, c.getDeclaredClasses());

			c = c.getSuperclass();
		}
	}

	/**
	 * Recurse down reflected class arrays verifying them.
	 * 
	 * @param checked classes that have already been verified
	 * @param classes classes to verify
	 */
	private static void verifyReflectedClasses(HashSet checked,  Class[] classes)
	{
		for (Class cls : classes)
		{
			verifyReflectedClasses(checked, cls);
		}
	}

	/**
	 * Returns true if the throwable should be quietly supressed due to the VM being
	 * interrupted, or it's an Interrupt.
	 */
	private boolean hideMainError(Throwable t)
	{
		// may have been interrupted/destroyed, and it's safe to quietly exit.
		if ((PrivilegedAccessor.getAttachedBackend(Thread.currentThread())).isVmInterrupted())
		{
			return true;
		}

		if (t instanceof InvocationTargetException)
		{
			t = ((InvocationTargetException)t).getTargetException();
		}

		if (t instanceof Interrupt)
		{
			return true;
		}
		return false;
	}

	/**
	 * Records the first error as LAUNCHER_ERROR if the initialization fails.
	 */
	private void preMainInitialization()
	{
		try 
		{
			primordialInitialization();
			postPrimordialInit();
			verifyKernelClasses();
		} 
		catch (Throwable t) 
		{
			VMLog.error(t);
			// Only the first failure is kept. primordialInitialization may already have stored the
			// same throwable before throwing it.
			if (LAUNCHER_ERROR == null) 
			{
				LAUNCHER_ERROR = t;
			}
		}
	}

	private void primordialInitialization() throws InternalError, Throwable 
	{
		VMLog.debug(LOG_CATEGORY, "VCBootHelper running...");
		// Only valid after launch has set state to 1; a repeated run is rejected.
		if (state > 1) 
		{
			VMLog.__assert(false, "wrong state");
			throw new InternalError("Launcher error");
		}
		state = 2;

		setupOsEnvProps();

		boolean found = setSystemPropertiesAndFindMainClassName();

		// Only requires a MainClass in non JNI mode
		if (!found && !Flag.getBoolean("com.obnonex.jnimode"))
		{
			LAUNCHER_ERROR = 
				new Error("Could not find or load main class");
			throw LAUNCHER_ERROR;
		}

		String v;

		v = System.getProperty("java.endorsed.dirs");

		if(v != null)
		{
			PrivilegedAccessor.addEndorsedDirs(v, System.getProperty("user.dir"));
		}

		try {
			// Fallback order is the JVM default charset, then the host charset, then UTF-8. If all
			// three fail, the cause reported is the first failure.
			loadDefaultCharset();
		} catch(Throwable t) {
			VMLog.error(t);

			try 
			{
				forceDefaultCharset(BootHelper.getHostCharsetDescription());
			}

			catch (Throwable u) 
			{
				VMLog.error(u);
				try 
				{
					forceDefaultCharset("UTF-8");
				}

				catch (Throwable s) 
				{
					ConsoleLogger.severe(s);
					LAUNCHER_ERROR = new Error("Could not initialize default Charset");
					LAUNCHER_ERROR.initCause(t);
					throw LAUNCHER_ERROR;
				}
			}
		}

		try {
			initStdio();
		} catch(Throwable t) {
			VMLog.error(t);
			ConsoleLogger.severe(t);
			LAUNCHER_ERROR = new Error("Could not initialize STDIO streams");
			LAUNCHER_ERROR.initCause(t);
			throw LAUNCHER_ERROR;
		}

		initializeSunJvmArgs(originalUserArgs);

		// parseJavaAgentCommands(originalUserArgs)
		if (BootInfo.getJRE().isJava5Plus())
		{	
			// The full argument list is used because userArgs may already have been reduced to the
			// arguments after the main class.
			PARSE_JAVA_AGENT_COMMANDS_METHOD.invoke(null, new Object[] { originalUserArgs });
		}
	}

	private static void forceDefaultCharset(String charset)
	{
		ConsoleLogger.warning("error initializing default charset with file.encoding=" 
			+ System.getProperty("file.encoding") + "\nJVM charset is: "
			+ BootHelper.getHostCharsetDescription()
			+ "\nForcing container charset to '" + charset +"' and retrying...");

		// file.encoding is overwritten before the retry; a failure of the retry propagates to the
		// caller.
		System.setProperty("file.encoding", charset); 
		loadDefaultCharset();
	}

	private static void loadDefaultCharset()
	{
		Charset cs = null;

		// Before Java 5, or when defaultCharset is not supported, nothing is checked and no error
		// is raised.
		if (BootInfo.getJRE().isJava5Plus())
		{
			if (DEFAULT_CHARSET_METHOD.isSupported())
			{
				cs = DEFAULT_CHARSET_METHOD.invoke((Object)null);

				if (cs == null)
				{
					throw new NullPointerException("No default Charset");
				}
			}
		}
	}

	private void initializeSunJvmArgs(String[] args)
	{
		// Computed once. Example: {"-javaagent:a.jar", "x", "-javaagent:b.jar=o"} gives
		// "-javaagent:a.jar -javaagent:b.jar=o". sunJvmFlags is always empty.
		if (sunJvmArgs != null) return;

		StringBuilder sb = new StringBuilder();
		for (String arg : args)
		{
			if (arg.startsWith("-javaagent:"))
			{
				if (sb.length() > 0)
				{
					sb.append(" ");
				}

				sb.append(arg);
			}
		}

		sunJvmArgs = sb.toString();
		sunJvmFlags = "";
	}
	
	private void initializeSunJavaCommand(String main, String[] args)
	{
		if (sunJavaCommand != null) return;

		// Computed once. Main "a.B" with {"p", "q"} gives "a.B p q".
		StringBuilder sb = new StringBuilder(main);
		for (String arg : args)
		{
			sb.append(" ").append(arg);
		}

		sunJavaCommand = sb.toString();
	}

	private void initializeManagementAgent() throws Throwable
	{
		Enumeration p = System.getProperties().propertyNames();

		while (p.hasMoreElements()) 
		{
			// Any property name starting with com.sun.management starts the agent, and it is
			// started only once.
			if (p.nextElement().toString().startsWith("com.sun.management"))
			{
				Agent.startAgent();
				break;
			}
		}
	}

	private void initializeMainMethod() throws Throwable
	{
		// The container must be marked booted before the agents are started.
		Container.instance().setBooted();

		/**
		 * The agents are started after the container has been marked as booted.
		 */
		if (BootInfo.getJRE().isJava5Plus())
		{
			LOAD_AND_START_AGENTS_METHOD.invoke(null);
		}

		/*
		 * Load the main class with the system classloader set up in
		 * initSystemClassLoader().
		 */
		ClassLoader sysloader = PrivilegedAccessor.getSystemClassLoader();

		Class mainClass = null;

		// No main class for JNI mode
		if (!Flag.getBoolean("com.obnonex.jnimode"))
		{
			mainClass = sysloader.loadClass(mainClassName);
			// The signature is String[].class, taken from userArgs, to match main(String[]).
			Class[] sig = {userArgs.getClass()};
			setGlobalMain(mainClass, sig);
		}
	}

	private void invokeMain() throws Throwable
	{
		Object[] mainArgs = {userArgs};
		invokeGlobalMain(mainArgs);
		VMLog.debug(LOG_CATEGORY, "Main method for class " + mainClassName + " has returned.");
	}

	private static void initStdio()
	{
		// Throws only when all three streams are already set; if any of them is null, all three
		// are replaced.
		if (System.in != null && System.out != null && System.err != null) 
		{
			throw new InternalError("System initialization error");
		}

		ConsoleBackend cb = ConsoleBackend.attachToPrime(VC.getAttachedBackend());

		SystemBackend.setSTDIO(System.class, "in",  PrivilegedAccessor.consoleFileInputStreamNewInstance(cb));
		SystemBackend.setSTDIO(System.class, "out", PrivilegedAccessor.consolePrintStreamNewInstance(cb, ConsoleBackendType.STDOUT));
		SystemBackend.setSTDIO(System.class, "err", PrivilegedAccessor.consolePrintStreamNewInstance(cb, ConsoleBackendType.STDERR));
	}

	public static String getSunJvmArgs()
	{
		return sunJvmArgs;
	}

	public static String getSunJvmFlags()
	{
		return sunJvmFlags;
	}

	public static String getSunJavaCommand()
	{
		return sunJavaCommand;
	}

}
