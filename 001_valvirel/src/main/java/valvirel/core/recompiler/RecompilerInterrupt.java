/*
 * Provides the unchecked exception that interrupts recompilation work. interrupt normally returns
 * one shared instance with an empty stack trace, so throwing it captures no trace and drops the
 * message. Only a debug build with the interrupt-logging property set creates a new instance that
 * carries the message.
 */
package valvirel.core.recompiler;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

@Inaccessible
public final class RecompilerInterrupt extends RuntimeException {

	private static final RecompilerInterrupt FAST_INTERRUPT = new RecompilerInterrupt();
	static {
		FAST_INTERRUPT.initCause(null);
		FAST_INTERRUPT.setStackTrace(new StackTraceElement[0]);
	}

	/**
	 * Use the fast interrupt object?
	 * <p>
	 * In debug builds this can be turned off by <code>-Dvalvirel.host.preprocessors.enable_interrupt_logging=true</code>
	 */
	static final boolean USE_FAST_INTERRUPT;

	static {
		boolean fastInterrupt = true;

		if (VMLog.isDebugBuild("valvirel.host.preprocessors.debug"))
			fastInterrupt = !Boolean.getBoolean("valvirel.host.preprocessors.enable_interrupt_logging");

		USE_FAST_INTERRUPT = fastInterrupt;
	}

	private RecompilerInterrupt() {
		super();
	}

	private RecompilerInterrupt(String msg) {
		super(msg);
	}

	public static RecompilerInterrupt interrupt(String msg) {
		return (USE_FAST_INTERRUPT) ? FAST_INTERRUPT : new RecompilerInterrupt(msg);
	}

}
