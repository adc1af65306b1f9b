/*
 * Wraps a host Process for guest code. attachToPrime logs the attempt, may rewrite the command
 * line and environment when the fork flag is set, checks the exec rule and then launches through
 * the prime RuntimeBackend. The stream fields start null; getInput, getOutput and getError must
 * run before the matching read, write and available calls. Timed waitFor, destroyForcibly and
 * isAlive reach the host Process through MethodAccess handles built on first use and kept in
 * static fields.
 */
package valvirel.host.lang;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.FileRuleExecUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.host.io.FileBackend;

@Inaccessible
public class ProcessBackend {

    /**
     * Read once at class load; when true, ProcessHelper may change the command line and
     * environment before the launch.
     */
    private static final boolean FORK_JAVA_WITH_PLUGIN = Flag.getBoolean("com.obnonex.ForkJavaWithPlugin");
    /**
     * Fixed at class load; it gates every log line in logExecAttempt and logPID.
     */
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    Process hostProcess;
    /**
     * Each stream stays null until getInput, getOutput or getError copies it from hostProcess.
     */
    InputStream input;
    OutputStream output;
    InputStream error;
    public Object guestStderr;

    /**
     * Taken from ProcessHelper.getPID in the constructor and used here only for logging.
     */
    private final long pid;

    /**
     * Returns null when the prime exec yields no Process; IOExceptions from the rule check or exec
     * propagate to the caller.
     */
    public static ProcessBackend attachToPrime(final RuntimeBackend primeRuntimeBackend,
                                               final String[] cmdarray,
                                               String[] envp,
                                               final String dir,
                                               final String commandLineDir) throws IOException {

        logExecAttempt(cmdarray, envp, dir);

        boolean forkedWithPlugin = false;

        if (FORK_JAVA_WITH_PLUGIN) {
            // The boolean result says whether the command line counts as a Java launch, and it
            // decides how the new environment is built.
            boolean isJavaCmdline = ProcessHelper.updateChildProcessCommandLine(cmdarray, commandLineDir);
            envp = ProcessHelper.createNewChildProcessEnv(envp, isJavaCmdline);

            // this Java exec() command is being forked with plugin, if it is indeed
            // going to fork a Java process we need to log the PID later.
            forkedWithPlugin = isJavaCmdline && Flag.getValue("com.obnonex.LauncherPackPath") != null;
        }

        // apply the exec security rules before launching
        FileRuleExecUtils.checkExecRule(cmdarray[0], envp, dir);

        // Runs after the rewrite and the rule check, so it receives the replaced envp.
        final Process process = primeRuntimeBackend.exec(cmdarray, envp, dir);
        if (process != null) return new ProcessBackend(process, forkedWithPlugin);
        return null;
    }

    /**
     * Takes Object[] so that both the flat String[] envp and the String[][] pairs from
     * ProcessBuilderBackend fit; deepToString prints nested arrays element by element.
     */
    static void logExecAttempt(final String[] cmdarray,
                               final Object[] envp,
                               final String dir) {
        // log exec attempt
        if (DEBUG_BUILD) {
            VMLog.infoWithTrace("exec call being made...");
            VMLog.info(" cmdarray=" + Arrays.toString(cmdarray));
            VMLog.info(" envp=" + Arrays.deepToString(envp));
            VMLog.info(" dir=" + dir);
        }
    }

    private void logPID(boolean forkedWithPlugin) {
        if (DEBUG_BUILD) {
            VMLog.info(" pid=" + pid);
            // The extra note applies only to plugin forks on a non-Unix file system.
            if (forkedWithPlugin && !FileBackend.isUnixFileSystem()) {
                VMLog.info("     **** Windows JLP: pid may be of the JLP native process, parent of child Corvane agent process");
            }
        }
    }

    public static String[] getSystemEnvironment1D() {
        return ProcessHelper.getSystemEnvironment1D();
    }

    /**
     * Reads the pid at construction, so logPID already has it.
     */
    public ProcessBackend(Process hostProcess, boolean forkedWithPlugin) {
        this.hostProcess = hostProcess;
        this.pid = ProcessHelper.getPID(hostProcess);
        logPID(forkedWithPlugin);
    }

    public void getInput() {
        input = hostProcess.getInputStream();
    }

    public void getOutput() {
        output = hostProcess.getOutputStream();
    }

    public void getError() {
        error = hostProcess.getErrorStream();
    }

    public void destroy() {
        hostProcess.destroy();
    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running.
     */
    public int exitValue() {
        return hostProcess.exitValue();
    }

    public int waitFor() throws InterruptedException {
        return hostProcess.waitFor();
    }

    /**
     * Needs getOutput first, since output is null until then.
     */
    public void writeOut(int b) throws IOException {
        output.write(b);
    }

    public void writeOut(byte b[], int off, int len) throws IOException {
        output.write(b, off, len);
    }

    public void writeFlush() throws IOException {
        output.flush();
    }

    public void closeOut() throws IOException {
        output.close();
    }

    /**
     * Needs getInput first; the readIn methods share that precondition.
     */
    public int availableIn() throws IOException {
        return input.available();
    }

    public int readIn() throws IOException {
        return input.read();
    }

    public int readIn(byte[] buf, int off, int len) throws IOException {
        return input.read(buf, off, len);
    }

    /**
     * Needs getError first; the readErr methods share that precondition.
     */
    public int availableErr() throws IOException {
        return error.available();
    }

    public int readErr() throws IOException {
        return error.read();
    }

    public int readErr(byte[] buf, int off, int len) throws IOException {
        return error.read(buf, off, len);
    }

    /**
     * One handle shared by every instance; it is created on the first timed waitFor call.
     */
    private static MethodAccess waitFor;

    public boolean waitFor(long timeout, String timeUnitEnumName) throws InterruptedException {
        // A null name passes a null TimeUnit; an unknown name makes TimeUnit.valueOf throw
        // IllegalArgumentException, and "SECONDS" gives TimeUnit.SECONDS.
        TimeUnit unit = (timeUnitEnumName != null) ? TimeUnit.valueOf(timeUnitEnumName) : null;
        // the host method is looked up reflectively on first use
        if (waitFor == null) {
            waitFor = new MethodAccess(BuiltInSelfTest.REFLECTION,
                    "java/lang/Process.waitFor(JLjava/util/concurrent/TimeUnit;)Z");
        }
        // The descriptor takes a long and a TimeUnit and returns boolean, so invokeBoolean passes
        // timeout and unit in that order.
        return waitFor.invokeBoolean(hostProcess, timeout, unit);
    }

    private static MethodAccess destroyForcibly;

    public void destroyForcibly() {
        if (destroyForcibly == null) {
            destroyForcibly = new MethodAccess(BuiltInSelfTest.REFLECTION,
                    "java/lang/Process.destroyForcibly()Ljava/lang/Process;");
        }
        // The Process returned by destroyForcibly is discarded.
        destroyForcibly.invoke(hostProcess);
    }

    private static MethodAccess isAlive;

    public boolean isAlive() {
        if (isAlive == null) {
            isAlive = new MethodAccess(BuiltInSelfTest.REFLECTION,
                    "java/lang/Process.isAlive()Z");
        }
        return isAlive.invokeBoolean(hostProcess);
    }
}
