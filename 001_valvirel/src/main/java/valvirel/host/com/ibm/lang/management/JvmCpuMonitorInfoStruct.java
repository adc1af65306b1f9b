/*
 * Holds the seven values of a JVM CPU monitor reading as plain mutable fields with getters and
 * setters, so they can be moved to and from the host object without reflection.
 */
package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class JvmCpuMonitorInfoStruct {

    /**
     * Declared before timestamp so it is set first; the millisecond clock times 1000 gives
     * microseconds, for example 1,500 ms becomes 1,500,000.
     */
    private final long timestampDefaultMicro = System.currentTimeMillis() * 1000;
    private long timestamp = timestampDefaultMicro;
    private long applicationCpuTime;
    private long resourceMonitorCpuTime;
    private long systemJvmCpuTime;
    private long gcCpuTime;
    private long jitCpuTime;
    /**
     * Defaults to five zeros; the getter returns this same array and the setter stores the
     * caller's array without copying, so changes on either side are shared.
     */
    private long[] applicationUserCpuTime = {0, 0, 0, 0, 0};

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long ts) {
        timestamp = ts;
    }

    public long getApplicationCpuTime() {
        return applicationCpuTime;
    }

    public void setApplicationCpuTime(long appCpuTime) {
        applicationCpuTime = appCpuTime;
    }

    public long getResourceMonitorCpuTime() {
        return resourceMonitorCpuTime;
    }

    public void setResourceMonitorCpuTime(long rmCpuTime) {
        resourceMonitorCpuTime = rmCpuTime;
    }

    public long getSystemJvmCpuTime() {
        return systemJvmCpuTime;
    }

    public void setSystemJvmCpuTime(long sysJvmCpuTime) {
        systemJvmCpuTime = sysJvmCpuTime;
    }

    public long getGcCpuTime() {
        return gcCpuTime;
    }

    public void setGcCpuTime(long gcCpuT) {
        gcCpuTime = gcCpuT;
    }

    public long getJitCpuTime() {
        return jitCpuTime;
    }

    public void setJitCpuTime(long jittCpuT) {
        jitCpuTime = jittCpuT;
    }

    public long[] getApplicationUserCpuTime() {
        return applicationUserCpuTime;
    }

    public void setApplicationUserCpuTime(long[] appUserCpuTime) {
        applicationUserCpuTime = appUserCpuTime;
    }
}
