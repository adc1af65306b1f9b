/*
 * Exposes a guest-side producer as a host ImageProducer. Each host ImageConsumer is wrapped once
 * in an ImageConsumerBackend and remembered in a synchronized map. Repeated add, start or resend
 * calls for one consumer therefore pass the guest the same backend object. Removal drops the
 * mapping and passes the guest the backend it last saw.
 */
package valvirel.host.awt;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.env.KeepClassMember;

public final class ImageProducerProxy implements ImageProducer {

    private final ImageProducerGuestAccessor accessor;
    /**
     * Keys are compared by the consumer's equals and hashCode, as in any HashMap. Entries stay
     * until removeConsumer is called.
     */
    private final Map<ImageConsumer, ImageConsumerBackend> consumers;

    public ImageProducerProxy(ImageProducerGuestAccessor accessor) {
        this.accessor = accessor;
        consumers = Collections.synchronizedMap(new HashMap<ImageConsumer, ImageConsumerBackend>());
    }

    private ImageConsumerBackend toImageConsumerBackend(ImageConsumer consumer) {
        // The get and the put run under one lock on the map, so two threads asking for the same
        // new consumer cannot create two different backends.
        synchronized (consumers) {
            ImageConsumerBackend backend = consumers.get(consumer);
            if (backend == null) {
                backend = new ImageConsumerBackend(consumer);
                consumers.put(consumer, backend);
            }
            return backend;
        }
    }

    @Override
    @KeepClassMember
    public void addConsumer(ImageConsumer ic) {
        ImageConsumerBackend backend = toImageConsumerBackend(ic);
        accessor.addConsumer(backend);
    }

    @Override
    @KeepClassMember
    public boolean isConsumer(ImageConsumer ic) {
        // True for any consumer that has gone through add, start or resend and has not been
        // removed since, because all three create an entry.
        return consumers.containsKey(ic);
    }

    @Override
    @KeepClassMember
    public void removeConsumer(ImageConsumer ic) {
        // A consumer never seen before gets null from remove, so the guest is not told about
        // consumers it was never given.
        ImageConsumerBackend backend = consumers.remove(ic);
        if (backend != null)
            accessor.removeConsumer(backend);
    }

    @Override
    @KeepClassMember
    public void startProduction(ImageConsumer ic) {
        ImageConsumerBackend backend = toImageConsumerBackend(ic);
        accessor.startProduction(backend);
    }

    @Override
    @KeepClassMember
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        ImageConsumerBackend backend = toImageConsumerBackend(ic);
        accessor.requestTopDownLeftRightResend(backend);
    }
}
