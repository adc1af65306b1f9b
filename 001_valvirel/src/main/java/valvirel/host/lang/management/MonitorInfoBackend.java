/*
 * Translates a host MonitorInfo for the guest side. The lock data goes to LockInfoBackend, the
 * locked stack depth is renumbered against the owning thread's host stack trace, and the locked
 * frame is decoded by ThrowableBackend. Both values are worked out once, in the constructor.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.MonitorInfo;

import valvirel.host.lang.ThrowableBackend;

/**
 * Guest view of a host {@link java.lang.management.MonitorInfo}.
 */
@Inaccessible
public final class MonitorInfoBackend extends LockInfoBackend {

    static MonitorInfoBackend[] getBackends(ThreadInfoBackend threadBackend,
                                            MonitorInfo[] hostInfos) {
        return (MonitorInfoBackend[]) LockInfoBackend.getBackends(threadBackend, hostInfos, MonitorInfoBackend.class);
    }

    MonitorInfoBackend(final ThreadInfoBackend threadBackend, final MonitorInfo hostInfo) {
        super(hostInfo);

        this.lockedStackDepth = getLockedStackDepthForGuest(threadBackend, hostInfo);
        this.lockedStackFrame = getLockedStackFrameForGuest(threadBackend, hostInfo);
    }

    /**
     * The host depth indexes every frame, but the guest sees only frames for which isObnonexFrame
     * is false, so the loop counts visible frames until it reaches the host index. For a host
     * trace of visible, hidden, visible with host depth 2, the count is 1 when i reaches 2, so 1
     * is returned. The result is -1 when the host depth is negative, the trace is null, or the
     * locked frame is hidden or past the end of the trace.
     */
    private int getLockedStackDepthForGuest(ThreadInfoBackend threadBackend, MonitorInfo hostInfo) {

        int lockedStackDepthOfHjScope = hostInfo.getLockedStackDepth(); // relative to thread's host stack trace
        StackTraceElement[] hostTrace = threadBackend.getStackTraceForHost();

        if (lockedStackDepthOfHjScope >= 0 && hostTrace != null) {

            int lockedStackDepthForGuestScope = 0;

            for (int i = 0; i < hostTrace.length; i++) {

                if (!ThrowableBackend.isObnonexFrame(hostTrace[i])) { // this is a frame visible to the guest code.

                    if (lockedStackDepthOfHjScope == i) {
                        return lockedStackDepthForGuestScope;
                    }
                    lockedStackDepthForGuestScope += 1;
                }
            }
        }
        return -1;
    }

    private StackTraceElement getLockedStackFrameForGuest(ThreadInfoBackend threadBackend, MonitorInfo hostInfo) {
        return ThrowableBackend.getBackend().decodeStackTraceForGuest(hostInfo.getLockedStackFrame());
    }

    public int getLockedStackDepth() {
        return lockedStackDepth;
    }

    public StackTraceElement getLockedStackFrame() {
        return lockedStackFrame;
    }


    private final int lockedStackDepth;
    private final StackTraceElement lockedStackFrame; // decoded for the guest
}
