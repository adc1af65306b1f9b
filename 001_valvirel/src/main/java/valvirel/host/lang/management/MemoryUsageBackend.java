/*
 * Read-only guest view of one host MemoryUsage, passing each size getter and toString to it.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.MemoryUsage;

@Inaccessible
public class MemoryUsageBackend {

    /**
     * Package-private factory that maps null to null, so wrapper methods can pass host results
     * through without their own checks; any non-null value gets a fresh wrapper.
     */
    static MemoryUsageBackend getBackend(final MemoryUsage jvmUsage) {
        if (jvmUsage != null) {
            return new MemoryUsageBackend(jvmUsage);
        }
        return null;
    }

    private MemoryUsageBackend(MemoryUsage jvmUsage) {
        this.jvmUsage = jvmUsage;
    }

    public long getCommitted() {
        return jvmUsage.getCommitted();
    }

    public long getInit() {
        return jvmUsage.getInit();
    }

    public long getMax() {
        return jvmUsage.getMax();
    }

    public long getUsed() {
        return jvmUsage.getUsed();
    }

    @Override
    public String toString() {
        return jvmUsage.toString();
    }

    private final MemoryUsage jvmUsage;
}
