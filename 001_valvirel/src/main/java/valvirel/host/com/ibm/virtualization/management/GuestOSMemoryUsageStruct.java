/*
 * Holds three long memory values: used memory, timestamp and maximum memory limit, with plain
 * accessors. All three start at zero, and GuestOSBackend returns such an untouched object as its
 * empty result.
 */
package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class GuestOSMemoryUsageStruct {

	private long memUsed;
	private long timestamp;
	private long maxMemLimit;

	public long getMemUsed() {
		return memUsed;
	}

	public void setMemUsed(long v) {
		memUsed = v;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long v) {
		timestamp = v;
	}

	public long getMaxMemLimit() {
		return maxMemLimit;
	}

	public void setMaxMemLimit(long v) {
		maxMemLimit = v;
	}
}
