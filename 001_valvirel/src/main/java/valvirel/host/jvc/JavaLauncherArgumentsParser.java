/*
 * Works out the effective classpath, the user boot class path and the final argument array from a
 * java-launcher style argument array. processInitArgs stores the raw arguments and resets
 * processedArgs. The next call to getClasspath or getProcessedArgs then runs
 * checkForAndProcessNewArguments once. With -jar, the classpath becomes the jar path and the
 * arguments are rewritten so the jar's main class stands in its place. Otherwise the classpath
 * comes from -cp/-classpath (or -Djava.class.path when the jnimode flag is set), then from
 * CLASSPATH or the user directory, and entries ending in * are expanded to jars. Either getter
 * throws IllegalStateException if processInitArgs was never called.
 */
package valvirel.host.jvc;

import sylara.misc.VMLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.utils.FileUtils;
import valvirel.core.utils.StringUtils;
import valvirel.host.misc.JarCommandUtils;

class JavaLauncherArgumentsParser {

	private String[] initarg;
    /**
     * Doubles as the "already processed" marker: it stays null until
     * checkForAndProcessNewArguments assigns it, and processInitArgs nulls it again.
     */
    private String[] processedArgs;
    private String classpath;
    /**
     * Cached by the first getUserBootClassPath call; processInitArgs does not reset it, so later
     * argument sets reuse the first result.
     */
    private String bootPath;
    
    private void clearClasspath() {
    	classpath = null;
    }
    
    public String getClasspath() {
        checkForAndProcessNewArguments();
    	return classpath;
    }
    
    /**
     * Orders all /p: values as given, then the last plain -Xbootclasspath: value, then all /a:
     * values. For example "-Xbootclasspath/a:c", "-Xbootclasspath:b", "-Xbootclasspath/p:a" yields
     * "a:b:c" on Unix.
     */
    public String getUserBootClassPath() {
    	if (null != bootPath) 
    		return bootPath;
    	String boot = null;
    	List<String> appendedList = new ArrayList<String>();
    	List<String> prependedList = new ArrayList<String>();
    	for (String arg : initarg) {
    		if (arg.startsWith("-Xbootclasspath/p:")) {
    			// Each prefix ends in its only colon, so indexOf(':') cuts right after the prefix
    			// and any colons inside the value survive.
    			prependedList.add(arg.substring(arg.indexOf(':') + 1));
    		} else if (arg.startsWith("-Xbootclasspath:")) {
    			boot = arg.substring(arg.indexOf(':') + 1);
    		} else if (arg.startsWith("-Xbootclasspath/a:")) {
    			appendedList.add(arg.substring(arg.indexOf(':') + 1));
    		}
    	}
    	List<String> components = new ArrayList<String>();
    	components.addAll(prependedList);
    	if (null != boot)
    		components.add(boot);
    	components.addAll(appendedList);
    	bootPath = StringUtils.join(components, File.pathSeparator);
    	return bootPath;
    }
    
    private void expandWildcardedClasspath() {
    	// processedArgs is already set when this runs, so getClasspath returns the field directly
    	// instead of re-entering processing.
    	String[] cpceres = getClasspath().split(File.pathSeparator);
    	List<String> newcpcers = new ArrayList<String>();
    	for (String cpcer: cpceres) {
    		if (cpcer.endsWith("*")) {
    			File cpceref = new File(cpcer.substring(0, cpcer.length()-1)).getAbsoluteFile();
    			if (cpceref != null) {
    				addAllJarsFromDirToList(newcpcers, cpceref);
    			}
    		} else {
    			newcpcers.add(cpcer);
    		}
    	}
    	classpath = StringUtils.join(newcpcers, File.pathSeparator);
	}
    
    private void addAllJarsFromDirToList(List<String> listToAppend,	File searchdir) {
    	// listFiles gives null for a non-directory or an I/O error, so such a wildcard entry drops
    	// out of the classpath entirely.
    	File[] dirlist = searchdir.listFiles();
    	if (null == dirlist) {
    		return; // silently ignore.
    	}
		for (File file : dirlist) {
			// The match ignores case, so "A.JAR" is included; the order follows listFiles, which
			// is unspecified.
			if (file.getName().toLowerCase().endsWith(".jar")) {
				try {
					listToAppend.add(file.getCanonicalPath());
				} catch (IOException e) {
					VMLog.info("IOException when getting canonical file path when evaluating * in classpath.");
				}
			}
		}
	}
    
    public String[] getProcessedArgs() {
        checkForAndProcessNewArguments();
        return processedArgs;
    }

    /**
     * Nulling processedArgs makes the next getter reprocess these arguments and recompute
     * classpath.
     */
    void processInitArgs(String[] createJavaVMarg) {
        this.initarg = createJavaVMarg;
        processedArgs = null;
    }

    // returns the first position that is really an argument
    static int mainClassNameOrJarArgumentPosition(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].trim();
            if (arg.isEmpty()) {
                continue;
            } else if (!arg.startsWith("-")) {
                // we found a non-option like argument
                return i;
            } else {
                if (arg.equals("-jar")) {
                    return i;
                }
                if (arg.equals("-classpath") || arg.equals("-cp")) {
                    i++; //skip argument
                }
            }
        }
        return -1;
    }

    private boolean hasJarArg() {
        return jarArgIndex() > -1;
    }

    private int jarArgIndex() {
        // An exact "-jar" in place of the main class; after it, "-jar" is an application argument.
        int pos = mainClassNameOrJarArgumentPosition(initarg);
        return pos > -1 && "-jar".equals(initarg[pos]) ? pos : -1;
    }

    /**
     * Only called when hasJarArg is true. A trailing "-jar" throws "Error: -jar requires jar file
     * specification".
     */
    private void setClasspathToJarfilePath() {
        final int jarfileArgPos = jarArgIndex() + 1;
        if (jarfileArgPos == initarg.length) {
            JavaLauncherArgumentsParser.throwMissingPathArgument(initarg[jarArgIndex()]);
        }
        // On this branch the classpath is just the home-expanded jar path, with no wildcard
        // expansion.
        classpath = getCanonicalJarPath(initarg[jarfileArgPos]);
    }

    /**
     * Throws only for -jar, -classpath and -cp; any other option just triggers the assertion and
     * returns.
     */
    private static void throwMissingPathArgument(String pathArg) {
        String error = null;
        if ("-jar".equals(pathArg)) {
            error = "jar file";
        } else if ("-classpath".equals(pathArg) || "-cp".equals(pathArg)) {
            error = "class path";
        } else {
            VMLog.__assert(false, "Error: argument " + pathArg + " doesn't exist");
            return;
        }

        throw new IllegalArgumentException("Error: " + pathArg + " requires " + error + " specification");
    }

    private String getCanonicalJarPath(String s) {
        return FileUtils.expandHome(s);
    }

    /**
     * {"-Xmx1g","-jar","app.jar","x"} becomes {"-Xmx1g",<main class>,"x"}. A
     * ClassNotFoundException from the jar lookup is rethrown as IllegalArgumentException.
     */
    private String[] replaceJarArgWithMainClassName(String jarPath) {
        final String mainClass;
        try {
            mainClass = JarCommandUtils.getMainClassNameFromJar(new File(jarPath));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        List<String> argList = new ArrayList<String>(Arrays.asList(initarg));
        // remove the -jar arg
        int jarArgIndex = jarArgIndex();
        // remove(int) shifts the tail left, so the same index now holds the jar file name.
        argList.remove(jarArgIndex); //note: jarArgIndex is now pointing to the jar file name
        // replace the jar file name with the main class name
        argList.set(jarArgIndex, mainClass);
        return argList.toArray(new String[argList.size()]);
    }

    private void setClasspathFromCommandLineArgument() {

        // In this mode -cp/-classpath is not consulted at all. If no -Djava.class.path= is found,
        // classpath stays null for the environment fallback.
        if (Flag.getBoolean("com.obnonex.jnimode")) {
            // look for -Djava.class.path in the init args. this may not be its only
            // occurrence, but it doesn't really matter. The last one with an 
            // argument is the one that sticks, so we also find the last one.
            for (int i = initarg.length - 1; i >= 0; --i) {
                String arg = initarg[i].trim();
                if (arg.trim().startsWith("-Djava.class.path=")) {
                    String classpathArg = initarg[i].substring(initarg[i].indexOf("=") + 1);
                    VMLog.debug("classpath handling - found cmd line arg: " + classpathArg);
                    classpath = modifyClasspathForPwd(classpathArg);
                    break;
                }
            }
            return;
        }

        // The scan runs backwards from the main class, so a -cp after it counts as an application
        // argument and is ignored. {"-cp","a","-cp","b","Main"} starts at 4, stops at index 2 and
        // uses "b".
        int cpPos = mainClassNameOrJarArgumentPosition(initarg);
        if (cpPos < 0) {
            cpPos = initarg.length - 1;
        }

        for (int i = cpPos; i >= 0; --i) { //start from main class or jar arg and travel backwards to find -classpath or -cp argument
            String arg = initarg[i].trim();
            if (arg.equals("-classpath") || arg.equals("-cp")) {
                // Reachable when there is no main class, because the scan then starts at the last
                // argument, which may itself be -cp.
                if (i + 1 >= initarg.length) {
                    JavaLauncherArgumentsParser.throwMissingPathArgument(arg);
                }
                String classpathArg = initarg[++i];
                VMLog.debug("classpath handling - found cmd line arg: " + classpathArg);
                classpath = modifyClasspathForPwd(classpathArg);
                break;
            }
        }
    }

    private String modifyClasspathForPwd(String classpathArg) {
        String[] classpathElements = classpathArg.split(File.pathSeparator);
        List<String> newClasspathElements = new ArrayList<String>();
        for (String element : classpathElements) {
            if (element.isEmpty()) {
                continue;
            }
            boolean wildcard = element.endsWith("*");
            if (wildcard) {
                element = element.substring(0, element.length() - 1);
            }
            String expandedPath = FileUtils.expandHome(element);
            if (wildcard) {
                expandedPath = JavaLauncherArgumentsParser.appendAsterix(expandedPath);
            }
            newClasspathElements.add(expandedPath);
        }
        classpathArg = StringUtils.join(newClasspathElements, File.pathSeparator);
        return classpathArg;
    }

    private static String appendAsterix(String f) {
        // An empty base stays "*" so a bare wildcard still refers to the current directory.
        if (f.isEmpty() || f.endsWith(File.separator)) {
            return f + "*";
        }
        return f + File.separator + "*";
    }

    private void setClasspathFromEnv() {
        // Unlike command-line values, the CLASSPATH value is not passed through
        // modifyClasspathForPwd.
        String cpe = System.getenv("CLASSPATH");
        if (cpe == null) {
            cpe = Environment.USER_DIR;
        }
        classpath = cpe;
    }

    private void checkForAndProcessNewArguments() {

        if (null == initarg) {
            throw new IllegalStateException("initarg cannot be null");
        }

        if (argsAreAlreadyProcessed()) {
            return;
        }

        // Without clearing, a classpath left from earlier arguments would defeat the null check
        // that triggers the environment fallback.
        clearClasspath();

        if (hasJarArg()) {
            setClasspathToJarfilePath();
            processedArgs = replaceJarArgWithMainClassName(classpath);
        } else {
            // Assigned before the classpath steps so the getClasspath call inside
            // expandWildcardedClasspath sees the arguments as processed and does not recurse.
            processedArgs = initarg;
            setClasspathFromCommandLineArgument();
            if (null == classpath) { //no classpath arg found: fallback to CLASSPATH env variable or to current dir if unavailable
                setClasspathFromEnv();
            }
            if (classpathContainsWildcard()) {
                expandWildcardedClasspath();
            }
        }
    }

    private boolean argsAreAlreadyProcessed() {
        return processedArgs != null;
    }

    private boolean classpathContainsWildcard() {
        // Any "*" triggers expansion, but expansion only rewrites entries that end with it.
        return classpath != null && classpath.contains("*");
    }
}
