/*
 * Holds the process-wide host container that is built from the launcher arguments. Construction
 * records the host network interfaces with loopback first, parses the arguments and creates the
 * thread bean. createJavaContainerInstance then builds a GuestApplication, which registers itself
 * through setGuestApplication. Until that happens, containerIsDead reports true, and every
 * delegate method would dereference a null guestApplication. Exit and halt requests are forwarded
 * to the guest application. When its shutdown finishes outside JNI mode, it calls notifyExited,
 * which reports the exit code to the launcher process if one was set.
 */
package valvirel.host.jvc;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import valvirel.core.armr.ArmrSupport;
import valvirel.core.jaf.RuleSetOwner;
import valvirel.core.tainting.TaintBackend;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ThreadPriority;
import valvirel.host.awt.CMMBackend;
import valvirel.host.io.ConsoleBackend;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.launcher.Launcher;
import valvirel.host.management.impl.ThreadImpl;
import valvirel.host.util.HostNetworkUtils;

@Inaccessible
public class Container implements RuleSetOwner {

    public static enum ContainerExitStatus {
        SUCCESS, ORDERED_DESTROY;
    }

    /**
     * Null until createInstance runs; each later createInstance call replaces it.
     */
    private static Container instance;

    /**
     * One-way flag: setBooted sets it and nothing in this class clears it.
     */
    private boolean booted;

    static final String CLASSPATH_ENVIRONMENT_VARIABLE = "CLASSPATH";

    /**
     * Owns the processed arguments, classpath and user boot class path, which the constructor
     * fills through processInitArgs; the getters below only read from it.
     */
    private final JavaLauncherArgumentsParser javaLauncherArgumentsParser = new JavaLauncherArgumentsParser();
    /**
     * Optional: it stays null unless setLauncherProcess is called, and notifyExited then reports
     * nothing.
     */
    private Launcher.Process launcherProcess;
    private ThreadImpl tbean = null;

    public static Container instance() {
        return instance;
    }

    /**
     * The reference returned by createJavaContainerInstance is a separate ContainerReference made
     * by GuestApplication.createInstance, not this field.
     */
    private ContainerReference containerReference = new ContainerReference(this);
    private JavaContainerBean persistentContainerData;
    private GuestApplication guestApplication = null;

    ContainerReference getContainerReference() {
        return containerReference;
    }

    public JavaLauncherArgumentsParser getJavaLauncherArgumentsParser() {
        return javaLauncherArgumentsParser;
    }

    public String[] getProcessedArgs() {
        return javaLauncherArgumentsParser.getProcessedArgs();
    }

    public String getClasspath() {
        return javaLauncherArgumentsParser.getClasspath();
    }

    public String getUserBootClassPath() {
        return javaLauncherArgumentsParser.getUserBootClassPath();
    }

    /**
     * Interfaces are captured before the arguments are parsed. A SocketException is logged and
     * rethrown unchecked, and an empty interface list throws IllegalArgumentException, so in
     * either case createInstance yields no container.
     */
    private Container(String[] argsarray) {
        persistentContainerData = new JavaContainerBean();
        try {
            setNetworkInterfaces(HostNetworkUtils.getAllNetworkInterfaces());
        } catch (SocketException e) {
            VMLog.errorWithTrace(e);
            throw new RuntimeException(e);
        }
        javaLauncherArgumentsParser.processInitArgs(argsarray);
        tbean = new ThreadImpl();
        ArmrSupport.registerArmrInfo();
    }

    /**
     * Synchronized on the class so concurrent callers cannot interleave the assignment; the last
     * call wins.
     */
    public static synchronized Container createInstance(String[] argsarray) {
        instance = new Container(argsarray);
        return instance;
    }

    /**
     * The GuestApplication constructor calls setGuestApplication(this), so containerIsDead turns
     * false once this returns.
     */
    public synchronized ContainerReference createJavaContainerInstance() {
        return GuestApplication.createInstance(this);
    }

    // This method sends a request to the container to exit with the supplied
    // code.
    public void doExit(int status) {
        // Dead means no guest application has been attached yet.
        if (this.containerIsDead()) {
            throw new IllegalStateException("Cannot exit container, container doesn't exist");
        }
        // SUCCESS leads to shutdown with hooks run. If the calling thread belongs to the guest's
        // thread group, the guest throws NeverCatchException, so this call does not return to it.
        guestApplication.doExit(ContainerExitStatus.SUCCESS, status);
    }

    /**
     * ORDERED_DESTROY skips hooks. If shutdown has already started, the guest overwrites the exit
     * code and interrupts the running shutdown thread.
     */
    public synchronized void doHalt(int status) {
        if (this.containerIsDead()) {
            throw new IllegalStateException("Cannot halt container, container doesn't exist");
        }
        guestApplication.doHalt(ContainerExitStatus.ORDERED_DESTROY, status);
    }

    public ThreadImpl getThreadMXBean() {
        return tbean;
    }

    @Override
    public boolean containerIsDead() {
        return guestApplication == null;
    }

    public void setGuestApplication(GuestApplication guestApplication) {
        this.guestApplication = guestApplication;
    }

    /**
     * Names come back in stored order, so "lo" comes first whenever the host has it.
     */
    public java.lang.String[] getNetworkInterfaceNames() {
        List<String> networkInterfaces = new ArrayList<String>();
        for (NetworkInterface networkinterface : persistentContainerData.getNetworkInterfaces()) {
            networkInterfaces.add(networkinterface.getName());
        }
        return networkInterfaces.toArray(new String[networkInterfaces.size()]);
    }

    /**
     * Entries are copied into the bean's own list, so later changes to the caller's list are not
     * seen.
     */
    private void setNetworkInterfaces(List<NetworkInterface> networkInterfaces) {
        if (networkInterfaces.isEmpty()) {
            throw new IllegalArgumentException("Need to have at least one valid network interface");
        } else {
            persistentContainerData.getNetworkInterfaces().clear();
            persistentContainerData.getNetworkInterfaces().addAll(networkInterfaces);
            for (NetworkInterface ni :persistentContainerData.getNetworkInterfaces()) {
                // Only an interface named exactly "lo" is moved; for example, [eth0, lo, wlan0]
                // becomes [lo, eth0, wlan0].
                if (ni.getName().equals("lo")) {
                    //place loopback at the beginning of list
                    persistentContainerData.getNetworkInterfaces().remove(ni);
                    persistentContainerData.getNetworkInterfaces().add(0,ni);
                    // Leaving the for-each right after the list is changed keeps the iterator from
                    // advancing over a modified ArrayList.
                    break;
                }
        }
        }
    }

    @Override
    public boolean isBooted() {
        return booted;
    }

    public void setBooted() {
        booted = true;
    }

    /**
     * Forwards the count change to the bean returned by getThreadMXBean.
     */
    public void removeActiveThread(long id, long count) {
        tbean.removeThreadCount(id, count);
    }

    //============== DELEGATE METHODS TO GUEST APPLICATION =====================

    public ThreadPriority getThreadPriorityControl() {
        // This and each delegate below forward without a null check, so they need
        // createJavaContainerInstance to have run first.
        return guestApplication.getThreadPriorityControl();
    }

   public void addShutdownHook(Thread hookThread) {
        guestApplication.addShutdownHook(hookThread);
    }

    public boolean removeShutdownHook(Thread hookThread) {
        return guestApplication.removeShutdownHook(hookThread);
    }

    public boolean shuttingDown() {
        return guestApplication.shuttingDown();
    }

    // HostThread methods

    public ContainerThreadGroup getThreadGroup() {
        return guestApplication.getThreadGroup();
    }

    // BootstrapClassLoader methods

    public BootstrapClassLoader getBootstrapClassLoader() {
        return guestApplication.getBootstrapClassLoader();
    }

    public void setBootstrapClassLoader(BootstrapClassLoader bootstrapClassLoader) {
        guestApplication.setBootstrapClassLoader(bootstrapClassLoader);
    }

    // ConsoleBackend methods

    public ConsoleBackend getConsoleBackend() {
        return guestApplication.getConsoleBackend();
    }

    public void setConsoleBackend(ConsoleBackend consoleBackend) {
        guestApplication.setConsoleBackend(consoleBackend);
    }

    // jvc.properties methods

    public Properties getJvcProperties() {
        return guestApplication.getJvcProperties();
    }

    public void setJvcProperties(Properties jvcProperties) {
        guestApplication.setJvcProperties(jvcProperties);
    }

    // ReflectBackend methods

    public ReflectBackend getReflectBackend() {
        return guestApplication.getReflectBackend();
    }

    public void setReflectBackend(ReflectBackend reflectBackend) {
        guestApplication.setReflectBackend(reflectBackend);
    }

    // CMM backend methods
    public CMMBackend getCMMBackend() {
        return guestApplication.getCMMBackend();
    }

    public void setCMMBackend(CMMBackend cMMBackend) {
        // The guest asserts if a CMM backend is already set.
        guestApplication.setCMMBackend(cMMBackend);
    }

    /**
     * Gets the agent guest accessor.
     *
     * @return the agent guest accessor
     */
    public AgentGuestAccessor getAgentGuestAccessor() {
        return guestApplication.getAgentGuestAccessor();
    }

    /**
     * Sets the agent guest accessor.
     *
     * @param mockGuestAccessor the new agent guest accessor
     */
    public void setAgentGuestAccessor(AgentGuestAccessor mockGuestAccessor) {
        // The guest throws InternalError if an accessor was already set.
        guestApplication.setAgentGuestAccessor(mockGuestAccessor);
    }

    public URL[] getBootstrapClassPath() throws IOException {
        // Result: the jvc.properties sun.boot.class.path entries, with relative ones resolved
        // against the container home, followed by the resolved user boot class path. A missing
        // property throws IllegalArgumentException.
        return guestApplication.getBootstrapClassPath();
    }

    // BootInfo methods

    public BootInfo getBootInfo() {
        return guestApplication.getBootInfo();
    }

    public void setBootInfo(BootInfo bootInfo) {
        guestApplication.setBootInfo(bootInfo);
    }

    // BootHelper methods

    public BootHelper getBootHelper() {
        return guestApplication.getBootHelper();
    }

    public void setBootHelper(BootHelper bootHelper) {
        guestApplication.setBootHelper(bootHelper);
    }

    public void setLauncherProcess(Launcher.Process launcherProcess) {
        this.launcherProcess = launcherProcess;
    }

    /**
     * Called by the guest's completeShutdownSequence when JNI mode is off.
     */
    void notifyExited(int exitCode) {
        if (this.launcherProcess != null) {
            this.launcherProcess.containerExited(exitCode);
        }
    }

    @Override
    public boolean setTaintingEnabled(boolean enable) {
        // Handled by the static TaintBackend, so this works even before a guest application
        // exists.
        return TaintBackend.setTaintingEnabled(enable);
    }

    @Override
    public boolean isTaintingSupported() {
        return TaintBackend.isTaintingSupported();
    }
}
