/*
 * Posts a host's security events to the controller one request per event. Each event is removed
 * through the iterator once its post returns.
 */
package obnonex.events.dispatcher;

import java.io.IOException;
import java.util.Iterator;

import obnonex.HostEvents;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.SecurityEventsTransporter;
import obnonex.controller.ControllerApi;
import obnonex.controller.messages.EmptyResponseMessage;
import obnonex.controller.messages.SecurityEventRequestMessage;
import obnonex.events.SecurityEvent;

@Deprecated
class SecurityEventsSequentialDispatcher extends SecurityEventsDispatcher {

    SecurityEventsSequentialDispatcher(SecurityEventsTransporter httpTransport) {
        super(httpTransport);
    }

    @Override
    public void sendSecurityEvents(String nodeId, BasicAuthentication authentication, HostEvents events)
            throws IOException {
        final Iterator<SecurityEvent> securityEvents = events.getSecurityEventsIterator();
        while (securityEvents.hasNext()) {
            final SecurityEvent securityEvent = securityEvents.next();
            transporter.post(authentication.basicAuthFormat(), ControllerApi.postSecurityEventsRoute(), new SecurityEventRequestMessage(nodeId, securityEvent), new EmptyResponseMessage());
            // Removal comes after post returns, so if post throws, the current event and all
            // events after it stay buffered for the next call.
            securityEvents.remove();
        }
    }
}
