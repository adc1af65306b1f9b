/*
 * Forwards security events to a host events object found by reflection, through a singleton built
 * once when the class loads. The constructor resolves the class, the object returned by its
 * getInstance and the four-argument trigger method, then records in a final flag whether both were
 * found. triggerArmrEvent returns at once when that flag is false; otherwise it invokes the method
 * with the current time, a fixed event type, the allow action and the payload.
 */
package valvirel.core.logging;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Method;

@Inaccessible
public class AgentEvents {
    private static final String ARMR_EVENT_TYPE = "ARMR:event";
    private static final String DEFAULT_ACTION = "allow";

    private static final AgentEvents instance = new AgentEvents();

    /**
     * the agent class and its methods are looked up by name through reflection
     */
    private static final String AGENT_HOST_EVENTS_CLASS = "obnonex.HostEvents";
    private static final String AGENT_TRIGGER_SECURITY_EVENT_METHOD = "triggerSecurityEvent";
    private static final String AGENT_GET_INSTANCE_METHOD = "getInstance";
    private Object objectHostEvents;
    private Method methodTriggerSecurityEvent;
    private final boolean INITIALIZATION_SUCCESSFUL;

    public static AgentEvents getInstance() {
        return instance;
    }

    private AgentEvents() {
        try {

            // A null loader makes the lookup use the bootstrap class loader, and false skips
            // running the class's static initialization.
            Class<?> classHostEvents = Class.forName(AGENT_HOST_EVENTS_CLASS, false, null);
            Method methodGetInstance = classHostEvents.getMethod(AGENT_GET_INSTANCE_METHOD);
            objectHostEvents = methodGetInstance.invoke(null);
            Method m = classHostEvents.getDeclaredMethod(AGENT_TRIGGER_SECURITY_EVENT_METHOD, long.class, String.class, String.class, String.class);
            m.setAccessible(true);
            methodTriggerSecurityEvent = m;
        } catch (final Exception e) {
            VMLog.error("AgentEvents not initialized. Security Events will not be passed to the Agent.");

        } finally {
            // Runs whether or not a step threw, so a failure after getInstance but before the
            // method lookup still leaves the flag false.
            INITIALIZATION_SUCCESSFUL = objectHostEvents != null && methodTriggerSecurityEvent != null;
        }
    }

    public void triggerArmrEvent(String payload) {
        if (!INITIALIZATION_SUCCESSFUL) return;
        triggerSecurityEvent0(ARMR_EVENT_TYPE, DEFAULT_ACTION, payload);
    }

    private void triggerSecurityEvent0(String eventType, String action, String details) {
        try {
            // Any failure of the reflective call is logged and swallowed, so callers never see an
            // exception from dispatch.
            methodTriggerSecurityEvent.invoke(objectHostEvents, java.lang.System.currentTimeMillis(), eventType, action, details);
        } catch (Throwable t) {
            VMLog.error("Security event was not dispatched from Host to Agent");
            VMLog.error(t);

        }
    }
}
