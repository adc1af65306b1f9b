/*
 * Gives guest BufferedImage objects that have a host-side backend an ImageProducer that forwards
 * to the host. The getSource exit hook receives the producer that the stock method returned. If
 * GuestImageConverters has no backend for the image, the hook hands that producer back unchanged.
 * Otherwise it returns the producer cached on the BufferedImageBackend and creates a
 * TempImageProducer the first time. TempImageProducer wraps each guest ImageConsumer in an
 * ImageConsumerAccessor and passes it to the host producer, and that host producer calls back into
 * the accessor. The accessor turns each ColorModelStruct into a guest ColorModel before it
 * delivers pixels to the guest consumer.
 */
package valvirel.handle.awt;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.ColorModelStruct;
import valvirel.host.awt.ImageConsumerGuestAccessor;
import valvirel.host.awt.ImageProducerBackend;

/** Handling of java.awt.image.BufferedImage. **/
@KeepClass
public final class BufferedImageHooks {

    ////////////////////////////////////////////////////////////////////////////////
    //////////////////////// java.awt.image.BufferedImage support //////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /** ImageProducer for BufferedImage objects, backed by BufferedImageBackend implementation.
        If there are multiple consumers this implementation will mess up their requests. **/
    static final class TempImageProducer implements ImageProducer {
        final ImageProducerBackend backend;
        /**
         * Passed into every accessor this producer creates; setPixels builds its ColorModel from
         * the struct instead.
         */
        final ColorModel imageColorModel;
        /**
         * Holds only the accessor from the latest addConsumer, startProduction or
         * requestTopDownLeftRightResend call, because each of those replaces it; isConsumer and
         * removeConsumer look at nothing else.
         */
        ImageConsumerAccessor currentConsumer;

        TempImageProducer(ImageProducerBackend backend, ColorModel imageColorModel) {
            this.backend = backend;
            this.imageColorModel = imageColorModel;
        }

        public @KeepClassMember void addConsumer(ImageConsumer ic) {
            // A null consumer yields a null accessor, so currentConsumer is cleared and the
            // backend receives null.
            ImageConsumerAccessor consumer = ImageConsumerAccessor.getAccessor(ic, imageColorModel);
            currentConsumer = consumer;
            backend.addConsumer(consumer);
        }

        public @KeepClassMember boolean isConsumer(ImageConsumer ic) {
            // Compares against the wrapped guest consumer by identity, because each call builds a
            // fresh accessor and two accessors for the same consumer are different objects.
            return (currentConsumer != null && currentConsumer.consumer == ic);
        }

        public @KeepClassMember void removeConsumer(ImageConsumer ic) {
            // Read once into a local so that the check and the removal use the same accessor; a
            // consumer that is not the current one is ignored.
            ImageConsumerAccessor consumer = currentConsumer;
            if (consumer != null && consumer.consumer == ic) {
                currentConsumer = null;
                backend.removeConsumer(consumer);
            }
        }

        public @KeepClassMember void startProduction(ImageConsumer ic) {
            // A new accessor is created even for a consumer that was already added, so the backend
            // sees a different accessor object here than it saw in addConsumer.
            ImageConsumerAccessor consumer = ImageConsumerAccessor.getAccessor(ic, imageColorModel);
            currentConsumer = consumer;
            backend.startProduction(consumer);
        }

        public @KeepClassMember void requestTopDownLeftRightResend(ImageConsumer ic) {
            ImageConsumerAccessor consumer = ImageConsumerAccessor.getAccessor(ic, imageColorModel);
            currentConsumer = consumer;
            backend.requestTopDownLeftRightResend(consumer);
        }
    }

    /**
     * Adapts host-side callbacks to one guest ImageConsumer, and passes every call straight
     * through except for the color model conversion.
     */
    static final class ImageConsumerAccessor extends ImageConsumerGuestAccessor {
        private final ImageConsumer consumer;
        private final ColorModel imageColorModel;

        private ImageConsumerAccessor(ImageConsumer consumer, ColorModel imageColorModel) {
            this.consumer = consumer;
            this.imageColorModel = imageColorModel;
        }

        /**
         * Returns null for a null consumer instead of building an accessor around it.
         */
        static ImageConsumerAccessor getAccessor(ImageConsumer ic, ColorModel imageColorModel) {
            if (ic != null)
                return new ImageConsumerAccessor(ic, imageColorModel);
            else
                return null;
        }

        public void setDimensions(int width, int height) {
            consumer.setDimensions(width, height);
        }

        public void setHints(int hintFlags) {
            consumer.setHints(hintFlags);
        }

        public void setPixels(int x, int y, int width, int height,
                              ColorModelStruct uniformCM,
                              int[] pixels, int pixelOffset, int scanSize) {
            // The host sends a ColorModelStruct, and a guest ColorModel is rebuilt from it on
            // every setPixels call before the call is delegated.
            ColorModel colorModel = ColorModelSupport.fromStruct(uniformCM);
            consumer.setPixels(x, y, width, height, colorModel, pixels, pixelOffset, scanSize);
        }

        public void setPixels(int x, int y, int width, int height,
                              ColorModelStruct uniformCM,
                              byte[] pixels, int pixelOffset, int scanSize) {
            ColorModel colorModel = ColorModelSupport.fromStruct(uniformCM);
            consumer.setPixels(x, y, width, height, colorModel, pixels, pixelOffset, scanSize);
        }

        public void imageComplete(int status) {
            consumer.imageComplete(status);
        }
    }

    @ExitHookFor(override=false, method="java/awt/image/BufferedImage.getSource()Ljava/awt/image/ImageProducer;")
    public static ImageProducer getSource(Tag thizRef, BufferedImage originalImage, ImageProducer original) {
        // An image with no host backend keeps the producer that the stock getSource produced.
        if (!GuestImageConverters.hasBackend(originalImage))
            return original;

        BufferedImageBackend hostImage = GuestImageConverters.getBackendFor(originalImage);
        // The producer is stored on the backend, so repeated getSource calls for the same image
        // return the same object until setGuestProducer replaces it.
        ImageProducer producer = (ImageProducer) hostImage.getGuestProducer();

        if (producer == null) {
            // The guest image's color model is captured once, when the producer is first built.
            producer = new TempImageProducer(hostImage.getSource(), originalImage.getColorModel());
            hostImage.setGuestProducer(producer);
        }
        return producer;
    }

}
