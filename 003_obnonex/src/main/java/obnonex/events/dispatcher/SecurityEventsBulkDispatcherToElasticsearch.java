/*
 * Sends one bulk of buffered security events per call to an Elasticsearch _bulk route. After the
 * post it logs each event the response marks as failed. It then removes the whole bulk from the
 * host's events. A backlog larger than MAX_BULK_SIZE needs repeated calls to drain, because each
 * call sends a single bulk.
 */
package obnonex.events.dispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import obnonex.HostEvents;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.HttpDestination;
import obnonex.connectivity.SecurityEventsTransporter;
import obnonex.controller.messages.ElasticsearchBulkRequestMessage;
import obnonex.controller.messages.ElasticsearchBulkResponseIndex;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

class SecurityEventsBulkDispatcherToElasticsearch extends SecurityEventsDispatcher {

    private final Logger logger;

    /**
     * Fixed for every index; the index name goes into the request message instead.
     */
    private final String route = "/_bulk";

    private final String indexName;

    SecurityEventsBulkDispatcherToElasticsearch(
            final Logger logger,
            final String indexName,
            final SecurityEventsTransporter httpTransport) {
        super(httpTransport);
        this.logger = logger;
        this.indexName = indexName;
    }

    @Override
    public void sendSecurityEvents(final String nodeId,
                                   final BasicAuthentication authentication,
                                   final HostEvents events) throws IOException {
        ArrayList<SecurityEvent> eventList = new ArrayList<SecurityEvent>(ElasticsearchBulkRequestMessage.MAX_BULK_SIZE);
        Iterator<SecurityEvent> iterator = events.getSecurityEventsIterator();
        // Takes at most MAX_BULK_SIZE events from the head of the buffer; the rest wait for a
        // later call.
        while (iterator.hasNext() && eventList.size() < ElasticsearchBulkRequestMessage.MAX_BULK_SIZE) {
            eventList.add(iterator.next());
        }
        if (!eventList.isEmpty()) {
            final ElasticsearchBulkResponseMessage responseMessage = transporter.post(
                    authentication.basicAuthFormat(),
                    route,
                    new ElasticsearchBulkRequestMessage(indexName, nodeId, eventList),
                    new ElasticsearchBulkResponseMessage());
            logDeliveryFailures(responseMessage, eventList);
            // The events are removed even when some were reported as failed, so a failed event is
            // logged once and is not sent again.
            events.removeSecurityEvents(eventList);
        }
    }

    private void logDeliveryFailures(
            final ElasticsearchBulkResponseMessage responseMessage,
            final ArrayList<SecurityEvent> events) {
        final ElasticsearchBulkResponseIndex[] responses = responseMessage.getItems();
        // If there are fewer response items than events sent, the loop below can only cover events
        // that have a matching item, so this line logs the two counts for the rest.
        if (events.size() > responses.length) {
            logger.severe("Security event delivery to " + HttpDestination.ELASTICSEARCH + " failed." +
                    " Events count=" + events.size() + " " + HttpDestination.ELASTICSEARCH +
                    " received=" + responses.length);
        }
        // Items are matched to events by position: item i reports on events.get(i).
        for(int index=0; index<responses.length; index++) {
            final ElasticsearchBulkResponseIndex response = responses[index];
            // Only status 201 counts as delivered. Any other status, for example 200 or 409, is
            // logged together with the event's text and the reported error.
            if(response.getStatus().longValue() != 201L) {
                logger.severe("Security event delivery to " + HttpDestination.ELASTICSEARCH + " failed." +
                        " Event: \"" + events.get(index) + "\"" +
                        " " + HttpDestination.ELASTICSEARCH + " failed with error: \"" +
                        response.getError() + "\"");
            }
        }
    }
}
