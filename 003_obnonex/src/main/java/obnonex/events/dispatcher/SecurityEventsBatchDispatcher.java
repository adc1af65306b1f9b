/*
 * Sends a host's buffered security events to the controller in batches. Each batch is read from
 * the head of a fresh iterator, posted, and then removed from the host's events. The loop repeats
 * until the iterator is empty.
 */
package obnonex.events.dispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import obnonex.HostEvents;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.SecurityEventsTransporter;
import obnonex.controller.ControllerApi;
import obnonex.controller.messages.EmptyResponseMessage;
import obnonex.controller.messages.SecurityEventsBatchRequestMessage;
import obnonex.events.SecurityEvent;

@Deprecated
class SecurityEventsBatchDispatcher extends SecurityEventsDispatcher {

    SecurityEventsBatchDispatcher(SecurityEventsTransporter httpTransport) {
        super(httpTransport);
    }

    @Override
    public void sendSecurityEvents(String nodeId, BasicAuthentication authentication, HostEvents events)
            throws IOException {
        // Each pass builds a new iterator, so the loop ends only because each posted batch is
        // removed; a pass that finds no events posts nothing.
        while (events.getSecurityEventsIterator().hasNext()) {
            sendHostEventsBatchToMC(nodeId, authentication, events);
        }
    }

    private void sendHostEventsBatchToMC(String nodeId, BasicAuthentication authentication, HostEvents events) throws IOException {
        ArrayList<SecurityEvent> eventList = new ArrayList<SecurityEvent>(SecurityEventsBatchRequestMessage.MAX_BATCH_LENGTH);
        Iterator<SecurityEvent> iterator = events.getSecurityEventsIterator();
        // The check runs before each add, so one batch holds up to 100 events.
        while (iterator.hasNext() && eventList.size() < SecurityEventsBatchRequestMessage.MAX_BATCH_LENGTH) {
            eventList.add(iterator.next());
        }
        // An empty list skips the post, so the controller never receives an empty batch.
        if (!eventList.isEmpty()) {
            transporter.post(authentication.basicAuthFormat(), ControllerApi.postSecurityEventsBatchRoute(), new SecurityEventsBatchRequestMessage(nodeId, eventList), new EmptyResponseMessage());
            // Removal follows a post that returned, so if post throws, the batch and everything
            // after it stay in HostEvents and the exception ends sendSecurityEvents.
            events.removeSecurityEvents(eventList);
        }
    }
}
