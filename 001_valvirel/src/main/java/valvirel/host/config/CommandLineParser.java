/*
 * Parses launcher-style arguments into an ordered option list, a main class and its arguments, all
 * in one pass in the constructor. Bare flags are kept as one-element arrays, and -cp, -classpath
 * and -jar are kept with their value. Parsing stops at -jar or at the first argument not starting
 * with '-', and everything after that becomes program arguments. The getters only read this state,
 * and when an option repeats, each lookup returns its last occurrence.
 */
package valvirel.host.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class CommandLineParser
{
	private final static String PREMAIN_CLASS = "Premain-Class";
	private final static String MAIN_CLASS    = "Main-Class";
	private final static String AGENT_CLASS   = "Agent-Class";
    
	/**
	 * Each entry is {flag} or {flag, value}, in command-line order; getClassPath relies on
	 * class-path entries having two elements.
	 */
	private ArrayList<String[]> options;
    private Map<String, String> jarFileManifest;
    private String jarFile;
    private String mainClass;
    private String[] mainClassArgs;
    
    public CommandLineParser (String[] args)
    {
        options = new ArrayList<String[]>(args.length);
        for (int i = 0; i < args.length; ++i)
		{
            String itemName = args[i];
            if ("-cp".equals(itemName) || "-classpath".equals(itemName))
            {
                // The pre-increment consumes the value, so "-cp a:b Main" stores {"-cp","a:b"} and
                // resumes at "Main"; a trailing -cp with nothing after it is rejected.
                if (++i >= args.length)
                    throw new IllegalArgumentException("Error: " +
                            itemName + " requires class path specification");
                options.add(new String[] {itemName, args[i]});
				continue;
            }
            if ("-jar".equals(itemName))
            {
                if (++i >= args.length)
                    throw new IllegalArgumentException("Error: " +
                            itemName + " requires jar file specification");
                jarFile = args[i];
                options.add(new String[] {itemName, jarFile});
                // The main class comes from the jar manifest; if the jar can't be read, the map is
                // empty and mainClass stays null.
                jarFileManifest = getJarFileManifest(jarFile);
                mainClass = jarFileManifest.get(MAIN_CLASS);
                // Arguments after the jar name belong to the program, so parsing ends here even if
                // they begin with '-'.
                if (++i < args.length)
                	mainClassArgs = Arrays.copyOfRange(args, i, args.length);
                return;
            }
            else if (itemName.startsWith("-"))
			{
                options.add(new String[] {itemName});
			}
 			else
			{
                // The first non-option argument is the main class; e.g. "-Dx=1 app.Main a b" gives
                // main class app.Main and arguments {"a","b"}.
                mainClass = itemName;
                if (++i < args.length)
                	mainClassArgs = Arrays.copyOfRange(args, i, args.length);
                return;
			}
        }
    }
    
    /**
     * Splits each manifest line at its first colon and trims both sides, so "Main-Class: app.Main"
     * maps Main-Class to app.Main; lines with no colon, or starting with one, are skipped. Any
     * failure returns whatever was read so far, possibly an empty map.
     */
    private Map<String, String> getJarFileManifest (String jarFile)
	{
		HashMap<String, String> manifest = new HashMap<String, String>();
		ZipFile zf = null;
		try
		{
			zf = new ZipFile(jarFile);
			ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
			BufferedReader rdr = new BufferedReader(new InputStreamReader(zf.getInputStream(ze)));
			String line;
			while ((line = rdr.readLine()) != null)
			{
				int colon = line.indexOf(':');
				if (colon > 0)
					manifest.put(line.substring(0, colon).trim(), line.substring(colon + 1, line.length()).trim());
			}
			rdr.close();
			zf.close();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (zf != null)
			{
				try
				{
					zf.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return manifest;
	}
    
    public String getMainClass ()
    {
    	return mainClass;
    }
    
    public String getJarFile ()
    {
    	return jarFile;
    }
    
    public String[] getMainClassArguments ()
    {
		// A copy is returned so callers can't alter the stored arguments; with no arguments the
		// result is an empty array rather than null.
		return mainClassArgs != null ? Arrays.copyOf(mainClassArgs, mainClassArgs.length) : new String[0];
    }
    
	/**
	 * Matches by prefix, so getOption("-X") matches "-Xmx1g"; a bare flag returns the flag itself,
	 * a valued one its value, and the last match wins.
	 */
	public String getOption (String optionName)
	{
		String result = null;
        for (int i = 0; i < options.size(); ++i)
		{
            String[] keyValue = options.get(i);
			if (keyValue[0].startsWith(optionName))
	            result = keyValue.length == 1 ? keyValue[0] : keyValue[1];
		}
		return result;
	}
	
	public String getDOption (String optionName)
	{
		String result = null;
        for (int i = 0; i < options.size(); ++i)
		{
            String option = options.get(i)[0];
            // regionMatches compares the text after "-D" with the name, and the next check
            // requires the name to end there or be followed by '=', so "foo" matches "-Dfoo" and
            // "-Dfoo=1" but not "-Dfoobar".
            if (option.startsWith("-D") && option.regionMatches(2, optionName, 0, optionName.length()))
			{
				int optionLength = optionName.length() + 2;
				if (option.length() == optionLength || option.charAt(optionLength) == '=')
					result = option;
			}
		}		
		return result;
	}
	
	public String getDOptionValue (String optionName)
	{
		// Null when the property is absent and "" when it is given without '=', as in "-Dfoo";
		// "-Dfoo=a=b" yields "a=b" because only the first '=' splits.
		String result = getDOption(optionName);
		if (result != null)
		{
			int equals = result.indexOf('=');
			if (equals < 0)
				result = "";
			else
				result = result.substring(equals + 1, result.length());
		}
		return result;
	}
	
	
	public String getClassPath ()
    {
        // With -jar the jar alone is the class path and any -cp is ignored; otherwise the last -cp
        // or -classpath value is used.
        if (jarFile != null)
            return jarFile;
		String result = null;
        for (int i = 0; i < options.size(); ++i)
		{
            String[] keyValue = options.get(i);
            if (keyValue[0].equals("-cp") || keyValue[0].equals("-classpath"))
                result = keyValue[1];
		}
		return result;
	}
	
	public String[] getClassPaths ()
	{
		String path = getClassPath();
        // Null when no class path was given; otherwise split on the platform path separator.
        return path != null ? path.split(File.pathSeparator) : null;
	}
}
