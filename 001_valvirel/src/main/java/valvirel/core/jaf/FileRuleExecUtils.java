/*
 * Enforces FILE_EXEC rules before a program is started, and filesystem read and write rules on
 * given paths. checkExecRule resolves a relative command through the PATH entry of the supplied
 * environment, looks up the exec rule for the resolved path, logs the event and throws an
 * IOException shaped like a failed process start when the rule denies it. Methods missing from
 * older JVMs are reached through MethodAccess descriptors and used only when supported.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.MethodAccess;

/**
 * MethodAccess is used to be able to compile our JARs for older VM but take advantage of certain features
 * in newer JVM.
 */
@Inaccessible
public class FileRuleExecUtils
{
    private static final MethodAccess<Boolean> FILE_CAN_EXECUTE
            = new MethodAccess<Boolean>("java/io/File.canExecute()Z");
    private static final boolean IS_JAVA4 = Environment.getEnvironment().getApplicationJRE().isJava4();

    private static final MethodAccess<String[]> GET_SYSTEM_ENVIRONMENT_1D
            = new MethodAccess<String[]>(ProGuardNames.valvirel_host_lang_ProcessHelper.replace('.', '/')
                                                 + ".getSystemEnvironment1D()[Ljava/lang/String;");
    private static final boolean IS_WINDOWS_FILE_SYSTEM
            = OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS);
    private static final String PATH_EQUALS = "PATH=";

    public static void checkExecRule(String command, String[] envp, String dir) throws IOException
    {
        String path = findCanonicalPath(command, envp);
        // The lookup key is the resolved path, not the command as passed in.
        Rule fileRule = RuleSet.getRule(RuleType.FILE_EXEC, path);
        if (fileRule != null)
        {
            fileRule.logEvent(path);
            if (!fileRule.isAllowed())
            {
                // The message names the resolved path and, when given, the working directory.
                throw makeExecException(path, dir);
            }
        }
    }

    /**
     * Constructs an IOException with the appropriate message text.
     */
    public static IOException makeExecException(String command, String dir) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Cannot run program \"").append(command).append("\"");
        if (dir != null) {
            buffer.append(" (in directory \"").append(dir).append("\")");
        }
        return new IOException(buffer.toString());
    }

    public static void checkFileReadAndWriteRule(String[] readPermission, String[] writePermission) throws IOException {
        // Null entries are skipped; the filesystem rule storage is fetched for each entry, and
        // when none is registered the path is not checked.
        for (String readRule : readPermission) {
            if (readRule != null) {
                FileSystemRuleStorage storage = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
                if (storage != null && !storage.canReadTo(readRule))
                    throw new IOException("Cannot read " + readRule);
            }
        }

        for (String writeRule : writePermission) {
            if (writeRule != null) {
                FileSystemRuleStorage storage = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
                if (storage != null && !storage.canWriteTo(writeRule))
                    throw new IOException("Cannot write " + writeRule);
            }
        }
    }

    private static String findCanonicalPath(String cmd, String[] envp) throws IOException
    {
        // Absolute commands are returned as given, without canonicalization.
        if (!new File(cmd).isAbsolute())
        {
            boolean caseSensitive = true;
            // On Windows a name without a trailing dot-and-letters extension gets ".exe", so
            // "notepad" becomes "notepad.exe" while "run.bat" stays as it is, and PATH is then
            // matched without regard to case.
            if (IS_WINDOWS_FILE_SYSTEM && !cmd.matches(".*\\.\\p{Alnum}*$"))
            {
                cmd += ".exe";
                caseSensitive = false;
            }

            for (String envpPath : getEnvpPathArray(caseSensitive, envp))
            {
                File file = new File(envpPath, cmd);
                // The executable check is skipped before Java 6 or when File.canExecute cannot be
                // reached, so there existence alone is enough.
                if (file.exists() && ((!JREInfo.getHostInfo().isJava6Plus()) || (!FILE_CAN_EXECUTE.isSupported()) || (FILE_CAN_EXECUTE.invoke(file))))
                {
                    return file.getCanonicalPath();
                }
            }
        }
        // With no match on PATH the command comes back relative, including any ".exe" added above.
        return cmd;
    }

    static String[] getEnvpPathArray(boolean caseSensitive, String[] envp) {

        // Only on Java 4 is a null envp replaced by the system environment; otherwise a null envp
        // yields no directories.
        if (envp == null && IS_JAVA4) {

            // get the environment variables

            envp = GET_SYSTEM_ENVIRONMENT_1D.invokeStatic();
        }

        // The first PATH= entry wins: "PATH=/bin:/usr/bin" with ':' as separator yields {"/bin",
        // "/usr/bin"}, and when caseSensitive is false a name written as "Path=" also matches.
        if (envp != null) {

            // loop through the environment variables

            for (String envpElt : envp) {

                // see if the variable name (case-sensitiveness depending) is PATH

                if (((caseSensitive) ? envpElt : envpElt.toUpperCase()).startsWith(PATH_EQUALS)) {

                    // cut out the PATH= part and then split the path into directories

                    return envpElt.substring(PATH_EQUALS.length()).split(File.pathSeparator);
                }
            }
        }

        // no path

        return new String[0];
    }

}
