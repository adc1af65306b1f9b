/*
 * Lets guest code drive a host ImageProducer. Each method turns the guest consumer accessor into
 * its host ImageConsumer with getHostConsumer and forwards the matching producer call.
 */
package valvirel.host.awt;

import java.awt.image.ImageProducer;

public final class ImageProducerBackend {

    /**
     * Assigned only in the constructor, so every call uses the producer given at creation.
     */
    private ImageProducer producer;

    ImageProducerBackend(ImageProducer producer) {
        this.producer = producer;
    }

    public void addConsumer(ImageConsumerGuestAccessor accessor) {
        producer.addConsumer(accessor.getHostConsumer());
    }

    public void removeConsumer(ImageConsumerGuestAccessor accessor) {
        producer.removeConsumer(accessor.getHostConsumer());
    }

    public void startProduction(ImageConsumerGuestAccessor accessor) {
        producer.startProduction(accessor.getHostConsumer());
    }

    public void requestTopDownLeftRightResend(ImageConsumerGuestAccessor accessor) {
        producer.requestTopDownLeftRightResend(accessor.getHostConsumer());
    }
}
