/*
 * Prints help text, version details, the man page or system properties to the configured standard
 * error stream, as command line options request. showAgentInfo acts on the first argument, while
 * showContainerInfo scans options in order and tells its caller whether to terminate. Text
 * resources come from Configuration.loadResource, with a fixed pointer line when a resource is
 * missing, and most messages go through showLine, which ensures a trailing line separator.
 */
package obnonex.safezone;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public final class Help {

	private static final Logger logger = Logger.getInstance();
	
	private static final String HELP_OPTION        = "-help";
	private static final String QUESTION_OPTION    = "-?";
	private static final String MANPAGE_OPTION     = "-manpage";
	private static final String VERSION_OPTION     = "-version";
	private static final String SHOW_PROPERTY_OPTION   = "-property";
	private static final String SHOW_PROPERTIES_OPTION = "-properties";

	public static void main(final String [] args) throws Exception {
		Help.showAgentInfo(args);
	}
	
	/**
	 * Shows the agent help, version, man page or properties requested by the arguments.
	 * 
	 * @param args the command line arguments
	 */
	public static void showAgentInfo(final String [] args) {
		try {
			// Null or empty arguments also show the agent help; only args[0] selects the action,
			// and later arguments are ignored apart from the property name after -property.
			if ((args == null) || (args.length == 0) || HELP_OPTION.equals(args[0]) || QUESTION_OPTION.equals(args[0])) {
				showAgentHelp();
			} else if (MANPAGE_OPTION.equals(args[0])) {
				showManPage();
			} else if (VERSION_OPTION.equals(args[0])) {
				showAgentVersion();
			} else if (SHOW_PROPERTY_OPTION.equals(args[0])) {
				showProperty(args, 1);
			} else if (SHOW_PROPERTIES_OPTION.equals(args[0])) {
				showProperties();
			} else {
				showLine("Unrecognized option: " + args[0]);
				showAgentHelp();
			}
		} catch (Throwable throwable) {
			logger.severe(throwable);
		}
	}
	
	/**
	 * Shows the container information requested by the arguments.
	 * 
	 * @param args the command line arguments
	 * @return true if the process should terminate
	 */
	public static boolean showContainerInfo(final String [] args) {
		try {
			if ((args == null) || (args.length == 0)) {
				// With no arguments the container help is shown only when obnonex.Container is the
				// main class; otherwise the caller continues normally.
				final boolean zeroArguments = Configuration.getMainClass().equals("obnonex.Container");
				if (zeroArguments) {
					showContainerHelp();
				}
				return zeroArguments; // Terminate only when the container itself is the main class
			}
			// Scans until a terminating option, the first non-option argument, or a classpath or
			// jar option. For {"-property","user.home","-cp","x"}: the first pass prints user.home
			// and advances index to 1, the loop moves to 2, -cp breaks, and false is returned.
			for (int index = 0; index < args.length; index++) {
				final String argument = args[index];
				if (argument.equals(VERSION_OPTION)) {
					Help.showHostVersion();
					return true; // Terminate for version request
				}
				if (argument.equals(HELP_OPTION) || argument.equals(QUESTION_OPTION)) {
					Help.showContainerHelp();
					return true; // Terminate for help request
				}
				if (argument.equals(MANPAGE_OPTION)) {
					Help.showManPage();
					return true; // Terminate for man page request
				}
				if (argument.equals(SHOW_PROPERTY_OPTION)) {
					// Pre-increment consumes the property name so the loop skips it; if -property
					// is last, the index equals args.length and nothing is printed.
					showProperty(args, ++index);
				} else if (argument.equals(SHOW_PROPERTIES_OPTION)) {
					showProperties();
				} else if (argument.equals("-classpath") || argument.equals("-cp") || argument.equals("-jar") || ! argument.startsWith("-")) {
					break; // Do not try to understand any more arguments
				}
			}
		} catch (Throwable throwable) {
			logger.severe(throwable); // Log the error and terminate
			return true;
		}
		return false;
	}
	
	private static void showProperties() throws IOException {
		// Copying into a TreeMap sorts the names; each value is reread through System.getProperty
		// with an empty default.
		TreeMap<Object,Object> sortedProperties = new TreeMap<Object,Object>(System.getProperties());
		for (Object key : sortedProperties.keySet()) {
			String name = (String) key;
			String value = System.getProperty(name, "");
			showLine(name + "=" + value);
		}
	}
	
	private static void showProperty(String[] args, int index) {
		if (index < args.length) {
			String name = args[index];
			String value = System.getProperty(name);
			// Unlike showLine, this writes to System.err directly and prints null for an unset
			// property.
			System.err.println(name+ "=" + value);
		}
	}
	
	private static void showContainerHelp() {
		String containerhelp = Configuration.loadResource("containerhelp.resource");
		if (containerhelp == null)
			containerhelp = "See https://www.obnonex.com/ for more details.";
		showLine(containerhelp);
	}

	private static void showHostVersion() throws Exception {
		// For java.version 17.0.2 this gives 17.0.2-obnonex.
		final String specificationVersion = System.getProperty("java.version") + "-obnonex";
		final String implementationVersion = '-' + Configuration.getValvirelJarManifestValues().get("Implementation-Version");
		final String containerName = System.getProperty("java.runtime.name");
		final String javaHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
		Configuration.verifyContainerHome(javaHome);	// Throws if the path is invalid
		
		// Build-level is read from the manifest of the archive at JRE_RT_JAR_PATH under the
		// verified container home.
		final Map<?, ?> obnonexConfig = Configuration.getManifest(new File(javaHome,Configuration.JRE_RT_JAR_PATH));
		final String buildLevel = (String) obnonexConfig.get("Build-level");
		
		// Builds output in the shape of java -version: a quoted version line, a runtime line with
		// build details or unknown, and a VM line.
		final StringBuilder sb = new StringBuilder();
		sb.append("java version \""+specificationVersion+"\"\n");
		if ( containerName != null ) {
			sb.append(containerName).append(" (build ").append(specificationVersion).append(implementationVersion);
			if ( buildLevel != null ) {
				sb.append(", ").append(buildLevel);
			}
			sb.append(")");
		} else {
			sb.append("unknown");
		}
		sb.append("\n");
		sb.append(System.getProperty("java.vm.name")).append(" (build ").append(System.getProperty("java.vm.version"));
		final String vmInfo = System.getProperty("java.vm.info");
		if ( vmInfo != null ) {
			sb.append(", ").append(vmInfo);
		}
		sb.append(")\n");
		
		showLine(sb.toString());
	}

	private static void showAgentHelp() {
		String agenthelp = Configuration.loadResource("agenthelp.resource");
		if (agenthelp == null)
			agenthelp = "See https://www.obnonex.com/ for more details.";
		showLine(agenthelp);
	}
	
	private static void showManPage() {
		String manpage = Configuration.loadResource("manpage.resource");
		if (manpage == null)
			manpage = "See https://www.obnonex.com/ for more details.";
		showLine(manpage);
	}
	
	private static void showAgentVersion() {
		// Version data comes from the manifest attributes of the package containing Loader; a
		// missing version omits the version clause, and a missing title prints as null.
		final Package pkgInfo = Loader.class.getPackage();
		
		final String specificationVersion = pkgInfo.getSpecificationVersion();
		final String specificationVersionString = (specificationVersion!=null) ? " version \"" + specificationVersion + '"' : "";
		showLine(pkgInfo.getSpecificationTitle() + specificationVersionString);
		
		final String implementationVersion = pkgInfo.getImplementationVersion();
		final String implementationVersionString = (implementationVersion!=null) ? " version \"" + implementationVersion + '"' : "";
		showLine(pkgInfo.getImplementationTitle() + implementationVersionString);
	}
	
	private static void showLine(final String line) {
		final String lineSeparator = System.getProperty("line.separator");
		// A separator is added only when the text lacks one, so resource text that already ends in
		// a newline is not doubled.
		final String messageToPrint = line.endsWith(lineSeparator) ? line : line + lineSeparator;
		
		Configuration.getSystemErr().print(messageToPrint);
		Configuration.getSystemErr().flush();
	}
}
