/*
 * Passes security event text to a host events object that is looked up by reflection once, when
 * the single eagerly created instance is built. If the lookup fails, the instance stays inert:
 * every triggerSecurityEvent call returns at once without retrying the lookup.
 */
package valvirel.core.logging;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Method;

@Inaccessible
public class ManagementConsoleLogger {
	
	private static final ManagementConsoleLogger INSTANCE = new ManagementConsoleLogger();

	private static final String AGENT_HOST_EVENTS_CLASS = "obnonex.HostEvents";
	private static final String AGENT_TRIGGER_SECURITY_EVENT_METHOD = "triggerSecurityEvent";
	private static final String AGENT_GET_INSTANCE_METHOD = "getInstance";

	private Object objectHostEvents;
	private Method methodTriggerSecurityEvent;

	private final boolean INITIALIZATION_SUCCESSFUL;
	
	static ManagementConsoleLogger getInstance() {
		return INSTANCE;
	}
	
	private ManagementConsoleLogger() {
		try {
			// A null loader makes the lookup go through the bootstrap loader, and false skips
			// running the class's static initializer.
			Class hostEventsClass = Class.forName(AGENT_HOST_EVENTS_CLASS, false, null);
			Method getInstanceMethod = hostEventsClass.getMethod(AGENT_GET_INSTANCE_METHOD);
			objectHostEvents = getInstanceMethod.invoke(null);
			final Method tempTriggerSecurityEventMethod = hostEventsClass.getDeclaredMethod(AGENT_TRIGGER_SECURITY_EVENT_METHOD, long.class, String.class);
			tempTriggerSecurityEventMethod.setAccessible(true);
			methodTriggerSecurityEvent = tempTriggerSecurityEventMethod;
		} catch (final Exception e) {
			VMLog.error("ManagementConsoleLogger not initialized. Security Events will not be passed to the Agent.");
		} finally {
			// Set in finally so the final field is assigned on every path; it is true only when
			// both lookups finished.
			INITIALIZATION_SUCCESSFUL = objectHostEvents != null && methodTriggerSecurityEvent != null;
		}
	}
		
	void triggerSecurityEvent(final String event) {
		/** If the initialization was unsuccessful, don't try again. */
		if (!INITIALIZATION_SUCCESSFUL) {
			return;
		}
		
		triggerSecurityEvent0(event);
	}

	private void triggerSecurityEvent0(final String event) {
		try {
			// The current time in milliseconds goes with the event as its long argument; a failure
			// is logged, not thrown, so the caller still goes on to file logging.
			methodTriggerSecurityEvent.invoke(objectHostEvents, System.currentTimeMillis(), event);
		} catch (final Throwable t) {
			VMLog.error("Security event was not dispatched from Host to Agent");
			VMLog.error(t);
		}
	}
	
}
