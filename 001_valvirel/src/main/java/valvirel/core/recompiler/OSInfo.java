package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/**
 * Operating systems that hooks can be limited to, and facts about the host that log records name.
 */
@Inaccessible
public enum OSInfo {

    WINDOWS, LINUX, MAC, SOLARIS, AIX;

    private static OSInfo hostInfo;
    private static String hostName;
    private static String processID;

    /**
     * The host's system, from os.name. Throws UnsupportedOperationException for any other system.
     */
    public static synchronized OSInfo getHostInfo() {
        if (hostInfo == null) {
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.startsWith("windows")) hostInfo = WINDOWS;
            else if (os.startsWith("linux")) hostInfo = LINUX;
            else if (os.startsWith("mac")) hostInfo = MAC;
            else if (os.startsWith("sunos") || os.startsWith("solaris")) hostInfo = SOLARIS;
            else if (os.startsWith("aix")) hostInfo = AIX;
            else throw new UnsupportedOperationException("unsupported operating system '" + os + "'");
        }
        return hostInfo;
    }

    public boolean isCompatible(OSInfo other) {
        return this == other;
    }

    /**
     * The local host name, or null when it cannot be resolved.
     */
    public static synchronized String getHostName() {
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                return null;
            }
        }
        return hostName;
    }

    public static boolean isUnknownHostName() {
        return getHostName() == null;
    }

    /**
     * The process id, taken from the runtime name "pid@host".
     */
    public static synchronized String getProcessID() {
        if (processID == null) {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            int at = name.indexOf('@');
            processID = at > 0 ? name.substring(0, at) : name;
        }
        return processID;
    }
}
