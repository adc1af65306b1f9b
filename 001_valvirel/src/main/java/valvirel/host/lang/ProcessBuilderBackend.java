/*
 * Configures one ProcessBuilder from guest strings and starts it. It sets the command, directory
 * and environment pairs, plus three redirects named by Redirect.Type with file paths. It checks
 * the exec and file rules against the final builder state, then wraps the Process in
 * ProcessBackend. The builder is a field, so a later call on the same instance keeps the earlier
 * directory and environment entries unless it overrides them.
 */
package valvirel.host.lang;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import valvirel.core.config.Flag;
import valvirel.core.jaf.FileRuleExecUtils;

@Inaccessible
public final class ProcessBuilderBackend {

    private static final boolean FORK_JAVA_WITH_PLUGIN = Flag.getBoolean("com.obnonex.ForkJavaWithPlugin");
    /**
     * Starts with an empty command; its environment map begins as a copy of this process's
     * environment, so envp entries add to or override inherited values.
     */
    private final ProcessBuilder processBuilder = new ProcessBuilder(new ArrayList());

    public ProcessBackend startProcessInHost(String cmdarray[],
                                             String dir,
                                             String[][] envp,
                                             String inType,
                                             String inFile,
                                             String outType,
                                             String outFile,
                                             String errType,
                                             String errFile,
                                             boolean redirectErrorStream,
                                             final String commandLineDir) throws IOException {

        ProcessBackend.logExecAttempt(cmdarray, envp, dir);

        boolean forkedWithPlugin = false;

        if (FORK_JAVA_WITH_PLUGIN) {
            boolean isJavaCmdline = ProcessHelper.updateChildProcessCommandLine(cmdarray, commandLineDir);
            // envp may be replaced here, before its pairs are copied into the builder.
            envp = ProcessHelper.createNewChildProcessEnv(envp, isJavaCmdline);

            // this Java exec() command is being forked with plugin, if it is indeed
            // going to fork a Java process we need to log the PID later.
            forkedWithPlugin = isJavaCmdline && Flag.getValue("com.obnonex.LauncherPackPath") != null;
        }

        // Replaces the whole command list with cmdarray.
        command(cmdarray);
        if (dir != null) {
            directory(dir);
        }
        // Each entry is a name and value pair; null entries are skipped, so {{"A","1"}, null} sets
        // only A=1.
        if (envp != null) {
            for (String[] entry : envp) {
                if (entry != null) {
                    putEnvironmentValue(entry[0], entry[1]);
                }
            }
        }
        // toRedirect needs a valid Redirect.Type name; a null or unknown name throws from
        // Enum.valueOf before anything starts.
        processBuilder.redirectInput(toRedirect(inType, inFile));
        processBuilder.redirectOutput(toRedirect(outType, outFile));
        processBuilder.redirectError(toRedirect(errType, errFile));
        // When true, ProcessBuilder merges stderr into stdout and ignores the error redirect, but
        // the error file is still passed to the rule check.
        processBuilder.redirectErrorStream(redirectErrorStream);
        // Runs after all settings so the rules see the final command, directory, environment and
        // redirect files, and before start so an IOException stops the launch.
        checkSecurityRules();
        final Process process = processBuilder.start();
        return process != null ? new ProcessBackend(process, forkedWithPlugin) : null;
    }

    /**
     * Maps a Redirect.Type name to a Redirect; READ, WRITE and APPEND build it from the given
     * path.
     */
    private ProcessBuilder.Redirect toRedirect(final String type, final String file) {
        final ProcessBuilder.Redirect.Type redirectType = Enum.valueOf(ProcessBuilder.Redirect.Type.class, type);
        switch (redirectType) {
            case PIPE:
                return ProcessBuilder.Redirect.PIPE;
            case INHERIT:
                return ProcessBuilder.Redirect.INHERIT;
            case READ:
                return ProcessBuilder.Redirect.from(new File(file));
            case WRITE:
                return ProcessBuilder.Redirect.to(new File(file));
            case APPEND:
                return ProcessBuilder.Redirect.appendTo(new File(file));
            // All five Redirect.Type constants have cases, so this is reached only if the enum
            // grows; the throw below still ends the method.
            default: { VMLog.__assert(false, "unknown redirect type=" + redirectType); }
        }
        throw new InternalError("Process error");
    }

    private void command(final String[] cmdarray) {
        processBuilder.command(cmdarray);
    }

    private void directory(final String dir) {
        processBuilder.directory(new File(dir));
    }

    /**
     * The previous value that put returns is ignored by the caller.
     */
    private String putEnvironmentValue(final String name, final String value) {
        return processBuilder.environment().put(name, value);
    }

    private void checkSecurityRules() throws IOException {
        // Builds the environment from the builder's map rather than the caller's envp, so
        // inherited variables are checked too.
        String[] envp = toEnvArray();
        File directory = processBuilder.directory();
        String dir = (directory != null) ? directory.getPath() : null;
        FileRuleExecUtils.checkExecRule(processBuilder.command().get(0), envp, dir);
        // A capacity of 3 covers one path for each of the three redirects.
        ArrayList<String> readFilePaths = new ArrayList(3);
        ArrayList<String> writeFilePaths = new ArrayList(3);
        addRedirectFilePathToReadOrWritePaths(readFilePaths, writeFilePaths, processBuilder.redirectInput());
        addRedirectFilePathToReadOrWritePaths(readFilePaths, writeFilePaths, processBuilder.redirectOutput());
        addRedirectFilePathToReadOrWritePaths(readFilePaths, writeFilePaths, processBuilder.redirectError());
        FileRuleExecUtils.checkFileReadAndWriteRule(
                readFilePaths.toArray(new String[readFilePaths.size()]),
                writeFilePaths.toArray(new String[writeFilePaths.size()]));
    }

    private void addRedirectFilePathToReadOrWritePaths(
            final ArrayList<String> readFilePaths,
            final ArrayList<String> writeFilePaths,
            final ProcessBuilder.Redirect redirect) {
        // file() is null for PIPE and INHERIT, which adds no path.
        final File file = redirect.file();
        if (file == null) return;
        // For example, outType "APPEND" with outFile "log.txt" puts "log.txt" into the write
        // paths.
        if (redirect.type() == ProcessBuilder.Redirect.Type.READ) {
            readFilePaths.add(file.getPath());
        } else if (redirect.type() == ProcessBuilder.Redirect.Type.WRITE
                || redirect.type() == ProcessBuilder.Redirect.Type.APPEND) {
            writeFilePaths.add(file.getPath());
        }
    }

    /**
     * Flattens the map into NAME=value strings, so A with value 1 becomes "A=1"; array order
     * follows the map's key iteration.
     */
    private String[] toEnvArray() {
        final Iterator iterator = processBuilder.environment().keySet().iterator();
        String[] envp = new String[processBuilder.environment().size()];
        for (int i = 0; iterator.hasNext() && i < envp.length; ++i) {
            final String name = (String)iterator.next();
            final String value = processBuilder.environment().get(name);
            envp[i] = name + "=" + value;
        }
        return envp;
    }
}
