/*
 * Plain holder for four processor values: CPU time, timestamp, CPU entitlement as a float, and
 * host CPU clock speed. Every field starts at zero. The timestamp accessors are spelled
 * getTimeStamp and setTimeStamp here, unlike getTimestamp in the memory struct.
 */
package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class GuestOSProcessorUsageStruct {

	private long cpuTime;
	private long timestamp;
	private float cpuEntitlement;
	private long hostCpuClockSpeed;

	public long getCpuTime() {
		return cpuTime;
	}

	public void setCpuTime(long v) {
		cpuTime = v;
	}

	public long getTimeStamp() {
		return timestamp;
	}

	public void setTimeStamp(long v) {
		timestamp = v;
	}

	public float getCpuEntitlement() {
		return cpuEntitlement;
	}

	public void setCpuEntitlement(float v) {
		cpuEntitlement = v;
	}

	public long getHostCpuClockSpeed() {
		return hostCpuClockSpeed;
	}

	public void setHostCpuClockSpeed(long v) {
		hostCpuClockSpeed = v;
	}
}
