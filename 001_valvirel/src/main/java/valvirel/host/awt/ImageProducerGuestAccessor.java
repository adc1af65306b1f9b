/*
 * Guest-side producer contract that the host proxy calls, always passing consumers wrapped as
 * ImageConsumerBackend.
 */
package valvirel.host.awt;

public abstract class ImageProducerGuestAccessor {
    public abstract void addConsumer(ImageConsumerBackend consumer);
    public abstract void removeConsumer(ImageConsumerBackend consumer);
    public abstract void startProduction(ImageConsumerBackend consumer);
    public abstract void requestTopDownLeftRightResend(ImageConsumerBackend consumer);
}
