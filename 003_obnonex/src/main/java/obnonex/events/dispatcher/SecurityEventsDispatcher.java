/*
 * Base class for the strategies that push a host's security events through a transporter. One
 * static factory chooses between the batch and per-event controller senders. The other factory
 * builds the Elasticsearch bulk sender. Subclasses use the transporter passed to this constructor
 * and implement sendSecurityEvents.
 */
package obnonex.events.dispatcher;

import java.io.IOException;

import obnonex.HostEvents;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.SecurityEventsTransporter;
import obnonex.safezone.Logger;

public abstract class SecurityEventsDispatcher {

    /**
     * true gives the batch sender, false gives the sender that posts each event in its own
     * request.
     */
    public static final SecurityEventsDispatcher createDispatcher(
            final SecurityEventsTransporter httpTransport,
            final boolean newDispatcher) {
        return newDispatcher
                ? new SecurityEventsBatchDispatcher(httpTransport)
                : new SecurityEventsSequentialDispatcher(httpTransport);
    }

    /**
     * Returns a new bulk sender for the given index on every call; the logger receives the
     * per-event delivery failures.
     */
    public static final SecurityEventsDispatcher getDispatcher(
            final Logger logger,
            final String indexName,
            final ElasticsearchTransporter httpTransport) {
        return new SecurityEventsBulkDispatcherToElasticsearch(logger, indexName, httpTransport);
    }

    protected final SecurityEventsTransporter transporter;

    SecurityEventsDispatcher(SecurityEventsTransporter httpTransport) {
        this.transporter = httpTransport;
    }

    public abstract void sendSecurityEvents(
            String nodeId,
            BasicAuthentication authentication,
            HostEvents events) throws IOException;
}
