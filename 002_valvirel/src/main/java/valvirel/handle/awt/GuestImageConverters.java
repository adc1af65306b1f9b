/*
 * Converts AWT imaging objects between guest java.awt instances and host-side references handled
 * by HostImageConverters. The get* methods rebuild a guest object from a host one, while the
 * lookup* and make* methods build the host counterpart of a guest object. Color models, color
 * spaces, sample models, rasters and data buffers are converted by dispatching on their concrete
 * type. Images, rasters and data buffers keep their host backend in the tag that TagAccessor
 * attaches to them, so converting the same object again reuses that backend. Producers, consumers
 * and observers are bridged through proxies that call back into the guest objects.
 */
package valvirel.handle.awt;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.LookupOp;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.DataBufferBackend;
import valvirel.host.awt.FileImageSourceProxy;
import valvirel.host.awt.HostImageConverters;
import valvirel.host.awt.ImageConsumerBackend;
import valvirel.host.awt.ImageObserverGuestAccessor;
import valvirel.host.awt.ImageObserverProxy;
import valvirel.host.awt.ImageProducerGuestAccessor;
import valvirel.host.awt.ImageProducerProxy;
import valvirel.host.awt.RasterBackend;
import valvirel.host.awt.URLImageSourceProxy;

import sun.awt.image.FileImageSource;
import sun.awt.image.URLImageSource;

@Inaccessible
public final class GuestImageConverters {

    /**
     * Lets the host drive a guest ImageProducer. The host sees only the ImageProducerProxy built
     * in the constructor, which receives this accessor as its callback target. Each of the four
     * consumer calls below turns the host's ImageConsumerBackend into a guest ImageConsumer before
     * forwarding it to the wrapped producer. A new accessor, and so a new proxy, is built on every
     * lookupImageProducer call for a generic producer.
     */
    public static class ImageProducerGuestAccessorImpl extends ImageProducerGuestAccessor {
        private final ImageProducer producer;
        private final Object hostImageProducer;
        
        ImageProducerGuestAccessorImpl(ImageProducer producer) {
            this.producer = producer;
            // The producer field is assigned first, so it is already set when the proxy receives
            // its reference to this accessor.
            this.hostImageProducer = new ImageProducerProxy(this);
        }
        
        private Object getHostImageProducer() {
            return hostImageProducer;
        }
        
        /**
         * Maps a host consumer backend to the guest consumer that represents it. The backend
         * remembers its guest consumer, because GuestImageConsumer registers itself in its
         * constructor. As a result, addConsumer, startProduction and a later removeConsumer with
         * the same backend all pass the same guest object, and the producer sees one consumer per
         * backend. A null backend yields null, which is forwarded to the producer unchanged.
         */
        private ImageConsumer getGuestConsumer(ImageConsumerBackend consumer) {
            if (consumer == null) {
                return null;
            }
            
            ImageConsumer guestConsumer = (ImageConsumer) consumer.getGuestConsumer();
            if (guestConsumer == null) {
                // This is the first use of this backend. The new consumer registers itself on the
                // backend, so the next lookup for it returns this instance from the check above.
                guestConsumer = new GuestImageConsumer(consumer);
            }
            return guestConsumer;
        }
        
        public void addConsumer(ImageConsumerBackend consumer) {
            ImageConsumer guestConsumer = getGuestConsumer(consumer);
            producer.addConsumer(guestConsumer);
        }

        public void removeConsumer(ImageConsumerBackend consumer) {
            ImageConsumer guestConsumer = getGuestConsumer(consumer);
            producer.removeConsumer(guestConsumer);
        }

        public void startProduction(ImageConsumerBackend consumer) {
            ImageConsumer guestConsumer = getGuestConsumer(consumer);
            producer.startProduction(guestConsumer);
        }

        public void requestTopDownLeftRightResend(ImageConsumerBackend consumer) {
            ImageConsumer guestConsumer = getGuestConsumer(consumer);
            producer.requestTopDownLeftRightResend(guestConsumer);
        }        
    }

    /**
     * Guest-side ImageConsumer that forwards every callback to its host ImageConsumerBackend.
     * Color models arriving with the callbacks are converted with lookupColorModel. Only
     * IndexColorModel, ComponentColorModel, DirectColorModel, their subclasses, or null are
     * accepted; any other kind throws UnsupportedOperationException from inside the callback.
     */
    @KeepClass
    public static class GuestImageConsumer implements ImageConsumer {
        private final ImageConsumerBackend consumerBackend;
        
        GuestImageConsumer(ImageConsumerBackend consumerBackend) {
            this.consumerBackend = consumerBackend;
            // Registering on the backend lets getGuestConsumer reuse this instance for the same
            // backend instead of creating one per call.
            consumerBackend.setGuestConsumer(this);
        }

        @KeepClassMember
        public void setDimensions(int width, int height) {
            consumerBackend.setDimensions(width, height);
        }

        @KeepClassMember
        public void setProperties(Hashtable properties) {
            // Null and empty tables send nothing, not even flushProperties. Otherwise each entry
            // is passed on separately and flushProperties is called once after the last, so the
            // backend receives the table as one batch. For example, a table with keys "comment"
            // and "title" gives two setProperty calls followed by one flush.
            if (properties == null) {
                return;
            }
            if (properties.size() == 0) {
                return;
            }
            for (Object objectKey : properties.keySet()) {
                consumerBackend.setProperty(objectKey, properties.get(objectKey));
            }
            consumerBackend.flushProperties();
        }

        @KeepClassMember
        public void setColorModel(ColorModel colorModel) {
            // The model is translated on every call; a null model stays null.
            Object colorModelRef = lookupColorModel(colorModel);
            consumerBackend.setColorModel(colorModelRef);
        }

        @KeepClassMember
        public void setHints(int hints) {
            consumerBackend.setHints(hints);
        }

        @KeepClassMember
        public void setPixels(int x, int y, int w, int h, ColorModel cm, byte[] pix, int off, int scansize) {
            // The model is converted per call because a producer may send each block of pixels
            // with a different color model. The pixel array, offset and scansize go through
            // unchanged.
            Object colorModelRef = lookupColorModel(cm);
            consumerBackend.setPixels(x, y, w, h, colorModelRef, pix, off, scansize);
        }

        @KeepClassMember
        public void setPixels(int x, int y, int w, int h, ColorModel cm, int[] pix, int off, int scansize) {
            // Same as the byte variant, for producers that deliver pixels as ints.
            Object colorModelRef = lookupColorModel(cm);
            consumerBackend.setPixels(x, y, w, h, colorModelRef, pix, off, scansize);
        }

        @KeepClassMember
        public void imageComplete(int status) {
            consumerBackend.imageComplete(status);
        }
    }

    /**
     * Adapts a guest ImageObserver for the host. The host-side ImageObserverProxy calls
     * imageUpdate without an image, so the accessor keeps the image the observer was registered
     * for and supplies it on each call.
     */
    public static class ImageObserverGuestAccessorImpl extends ImageObserverGuestAccessor {
        private final ImageObserver observer;
        private final Image image;
        private final Object hostImageObserver;
        
        ImageObserverGuestAccessorImpl(Image image, ImageObserver observer) {
            this.observer = observer;
            this.image = image;
            this.hostImageObserver = new ImageObserverProxy(this);
        }
        
        private Object getHostImageObserver() {
            return hostImageObserver;
        }
        
        /**
         * The boolean result is passed back unchanged; for an ImageObserver, false means it wants
         * no further updates about the image.
         */
        protected boolean imageUpdate(int infoflags, int x, int y, int width, int height) {
            return observer.imageUpdate(image, infoflags, x, y, width, height);
        }
    }

    /**
     * Returns the host proxy for a guest observer bound to the image, or null when either argument
     * is null. Each call builds a new accessor and proxy, so two calls with the same observer give
     * two distinct host objects.
     */
    public static Object lookupImageObserver(Image image, ImageObserver observer) {
        if (image == null || observer == null) {
            return null;
        }

        ImageObserverGuestAccessorImpl observerHandle = new ImageObserverGuestAccessorImpl(image, observer);
        return observerHandle.getHostImageObserver();
    }

    /**
     * Converts a guest ImageProducer to its host counterpart. The URL and file image sources from
     * sun.awt.image already carry a host proxy in their tag and are reopened by the helpers below.
     * Any other producer is wrapped in a fresh ImageProducerGuestAccessorImpl, whose proxy is
     * returned.
     */
    public static Object lookupImageProducer(ImageProducer producer) {
        if (producer == null) {
            return null;
        }
        if (producer instanceof URLImageSource) {
            return lookupURLImageSource((URLImageSource) producer);
        }
        if (producer instanceof FileImageSource) {
            return lookupFileImageSource((FileImageSource) producer);
        }
        ImageProducerGuestAccessorImpl producerHandle = new ImageProducerGuestAccessorImpl(producer);
        return producerHandle.getHostImageProducer();
    }
    
    /**
     * Reuses the FileImageSourceProxy stored in the producer's tag and gives it a fresh buffered
     * stream over its file. Each lookup therefore hands the decoder a new stream positioned at the
     * start of the file. A file that cannot be opened makes the lookup return null instead of
     * throwing.
     */
    private static FileImageSourceProxy lookupFileImageSource(FileImageSource producer) {
        if (producer == null) {
            return null;
        }

        FileImageSourceProxy producerProxy = (FileImageSourceProxy) TagAccessor.getTag(producer).reference;
        BufferedInputStream inputStream;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(producerProxy.getImageFile()));
        } catch (FileNotFoundException e) {
            return null;
        }
        producerProxy.initDecoder(inputStream);
        return producerProxy;
    }

    /**
     * Reuses the URLImageSourceProxy stored in the producer's tag. It obtains a connection from
     * getConnection and hands that connection's input stream and content type to the proxy's
     * decoder. Any IOException along the way makes the lookup return null.
     */
    private static URLImageSourceProxy lookupURLImageSource(URLImageSource producer) {
        if (producer == null) {
            return null;
        }

        URLImageSourceProxy producerProxy = (URLImageSourceProxy) TagAccessor.getTag(producer).reference;
        URLConnection urlConnection = null;
        InputStream inputStream = null;
        String contentType;
        try {
            urlConnection = getConnection(producerProxy);
            inputStream = urlConnection.getInputStream();
            contentType = urlConnection.getContentType();
        } catch (IOException e) {
            // Cleans up whatever was opened before the failure. An opened stream is closed. If no
            // stream was obtained, an HTTP connection is disconnected so it does not stay open.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    // do nothing
                }
            } else if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
            return null;
        }
        producerProxy.initDecoder(inputStream, contentType);
        return producerProxy;
    }

    /**
     * A connection already stored on the proxy is used once and then cleared from the proxy. A
     * following lookup on the same proxy therefore opens a new connection from the guest URL
     * instead of reusing that one again.
     */
    private static URLConnection getConnection(URLImageSourceProxy url) throws IOException {
        URL guestURL = (java.net.URL) url.getGuestURL();
        URLConnection urlConnection = (URLConnection) url.getGuestURLConnection();
        URLConnection url2;
        if (urlConnection != null) {
            url2 = urlConnection;
            url.setGuestURLConnection(null);
        } else {
            url2 = guestURL.openConnection();
        }
        return url2;
    }

    /**
     * Rebuilds a guest ColorModel from a host reference by asking HostImageConverters which of the
     * three supported kinds it is, then delegating to the matching getter. For anything else, the
     * AWT self-test is first given the chance to fail, and then UnsupportedOperationException is
     * thrown.
     */
    public static ColorModel getColorModel(Object colorModel) {
        if (colorModel == null) {
            return null;
        }
        if (HostImageConverters.isIndexColorModel(colorModel)) {
            return getIndexColorModel(colorModel);
        }
        if (HostImageConverters.isComponentColorModel(colorModel)) {
            return getComponentColorModel(colorModel);
        }
        if (HostImageConverters.isDirectColorModel(colorModel)) {
            return getDirectColorModel(colorModel);
        }
        final String message = "Cannot get ColorModel '" + colorModel + "' of type '" + (colorModel != null ? colorModel.getClass() : null) + "'";
        BuiltInSelfTest.AWT.failIfEnabled(message);
        throw new UnsupportedOperationException(message);
    }

    /**
     * Guest-to-host counterpart of getColorModel. It dispatches with instanceof, so subclasses of
     * the three supported models are converted as their base type. A null model maps to null.
     */
    public static Object lookupColorModel(ColorModel colorModel) {
        if (colorModel == null) {
            return null;
        }
        if (colorModel instanceof IndexColorModel) {
            return lookupIndexColorModel((IndexColorModel) colorModel);
        }
        if (colorModel instanceof ComponentColorModel) {
            return lookupComponentColorModel((ComponentColorModel) colorModel);
        }
        if (colorModel instanceof DirectColorModel) {
            return lookupDirectColorModel((DirectColorModel) colorModel);
        }
        final String message = "Cannot lookup ColorModel '" + colorModel + "' of type '" + (colorModel != null ? colorModel.getClass() : null) + "'";
        BuiltInSelfTest.AWT.failIfEnabled(message);
        throw new UnsupportedOperationException(message);
    }
    
    /**
     * Builds a new guest ComponentColorModel from the host model's six properties. The color space
     * goes through getColorSpace, which maps it to the guest's shared instance of the same type,
     * or to sRGB when the type is unknown.
     */
    public static ComponentColorModel getComponentColorModel(Object componentColorModel) {
        if (componentColorModel == null) {
            return null;
        }
        ColorSpace colorSpace = getColorSpace(HostImageConverters.ColorModel_getColorSpace(componentColorModel));
        int[] componentSize = HostImageConverters.ColorModel_getComponentSize(componentColorModel);
        boolean hasAlpha = HostImageConverters.ColorModel_hasAlpha(componentColorModel);
        boolean isAlphaPremultiplied = HostImageConverters.ColorModel_isAlphaPremultiplied(componentColorModel);
        int transparency = HostImageConverters.ColorModel_getTransparency(componentColorModel);
        int transferType = HostImageConverters.ColorModel_getTransferType(componentColorModel);
        return new ComponentColorModel(colorSpace, componentSize, hasAlpha, isAlphaPremultiplied, transparency, transferType);
    }

    /**
     * Mirror of getComponentColorModel: it reads the same six properties from the guest model and
     * asks the host to build a matching model, translating the color space through
     * lookupColorSpace.
     */
    public static Object lookupComponentColorModel(ComponentColorModel componentColorModel) {
        if (componentColorModel == null) {
            return null;
        }
        Object colorSpace = lookupColorSpace(componentColorModel.getColorSpace());
        final int[] componentSize = componentColorModel.getComponentSize();
        final boolean hasAlpha = componentColorModel.hasAlpha();
        final boolean isAlphaPremultiplied = componentColorModel.isAlphaPremultiplied();
        final int transparency = componentColorModel.getTransparency();
        final int transferType = componentColorModel.getTransferType();
        return HostImageConverters.makeComponentColorModel(colorSpace, componentSize, hasAlpha, isAlphaPremultiplied, transparency, transferType);
    }
    
    public static IndexColorModel getIndexColorModel(Object indexColorModel) {
        if (indexColorModel == null) {
            return null;
        }
        // The host palette comes back as an int array that the constructor below reads from offset
        // 0, one entry per map position.
        int[] rgb = HostImageConverters.ColorModel_getRGBs(indexColorModel);
        byte[] validPixels = HostImageConverters.ColorModel_getValidPixels(indexColorModel);
        
        // A null valid-pixel mask means every palette entry is valid. Otherwise the bytes are read
        // as an unsigned big-endian magnitude (signum 1), where bit i marks pixel value i as
        // valid. For example, bytes {0x00, 0x05} give 5, so only pixel values 0 and 2 are valid.
        BigInteger validBits = validPixels == null ? null : new BigInteger(1, validPixels);
        return new IndexColorModel(
                HostImageConverters.ColorModel_getPixelSize(indexColorModel), 
                HostImageConverters.ColorModel_getMapSize(indexColorModel), 
                rgb, 0, 
                HostImageConverters.ColorModel_getTransferType(indexColorModel),
                validBits);
    }

    public static Object lookupIndexColorModel(IndexColorModel indexColorModel) {
        if (indexColorModel == null) {
            return null;
        }
        // The array is sized to the map size, because getRGBs writes one packed color-and-alpha
        // int per palette entry.
        int[] rgb = new int[indexColorModel.getMapSize()];
        indexColorModel.getRGBs(rgb);
        
        // The mask is sent only when some entry is invalid, and null tells the host that all
        // entries are valid, matching getIndexColorModel. toByteArray is big-endian two's
        // complement and may add a leading zero byte. For example, valid bits 0 through 7 (value
        // 255) become {0x00, (byte) 0xFF}, which the signum-1 constructor on the other side reads
        // back as 255.
        byte[] validPixels = null;
        if (!indexColorModel.isValid()) {
            validPixels = indexColorModel.getValidPixels().toByteArray();
        }
        
        return HostImageConverters.makeIndexColorModel(
                indexColorModel.getPixelSize(), 
                indexColorModel.getMapSize(), 
                rgb, 0, 
                indexColorModel.getTransferType(), 
                validPixels);
    }       
    
    public static DirectColorModel getDirectColorModel(Object directColorModel) {
        if (directColorModel == null) {
            return null;
        }
        
        // The host's default RGB model is mapped to the guest's shared ColorModel.getRGBdefault()
        // instance rather than a new equal model. lookupDirectColorModel recognizes that instance
        // by identity, so the round trip ends at the host's INT_ARGB model again.
        if (HostImageConverters.isColorModel_getRGBDefault(directColorModel)) {
            return (DirectColorModel) ColorModel.getRGBdefault();
        }

        // Any other direct model is rebuilt from its color space, pixel size, four masks,
        // premultiplication flag and transfer type.
        return new DirectColorModel(
                getColorSpace(HostImageConverters.ColorModel_getColorSpace(directColorModel)),
                HostImageConverters.ColorModel_getPixelSize(directColorModel), 
                HostImageConverters.ColorModel_getRedMask(directColorModel), 
                HostImageConverters.ColorModel_getGreenMask(directColorModel), 
                HostImageConverters.ColorModel_getBlueMask(directColorModel), 
                HostImageConverters.ColorModel_getAlphaMask(directColorModel), 
                HostImageConverters.ColorModel_isAlphaPremultiplied(directColorModel), 
                HostImageConverters.ColorModel_getTransferType(directColorModel));        
    }
    
    public static Object lookupDirectColorModel(DirectColorModel directColorModel) {
        if (directColorModel == null) {
            return null;
        }
        
        // This is an identity comparison. Only the shared default instance takes this path; a
        // separately built model with the same masks goes through makeDirectColorModel below.
        if (directColorModel == ColorModel.getRGBdefault()) {
            return HostImageConverters.makeModel_TYPE_INT_ARGB();
        }
        
        return HostImageConverters.makeDirectColorModel(
                lookupColorSpace(directColorModel.getColorSpace()),
                directColorModel.getPixelSize(), 
                directColorModel.getRedMask(), 
                directColorModel.getGreenMask(), 
                directColorModel.getBlueMask(), 
                directColorModel.getAlphaMask(), 
                directColorModel.isAlphaPremultiplied(), 
                directColorModel.getTransferType());        
    }

    /**
     * Lazily built map. It is volatile so that a thread reading a non-null reference also sees the
     * entries that were put into the map before the field was written.
     */
    private static volatile IdentityHashMap<Object, Integer> GET_INSTANCE_TYPES;

    // Built on first use: maps the shared ColorSpace and ICC_Profile instances to their type constants.
    private static IdentityHashMap<Object, Integer> getInstanceTypes() {
        // Because the keys are compared by identity, only the exact objects returned by
        // getInstance are recognized. Another ColorSpace describing the same space has no entry,
        // and lookups for it return -1. A ColorSpace and an ICC_Profile for the same space both
        // map to one constant, for example CS_sRGB.
        if (GET_INSTANCE_TYPES == null) {
            final IdentityHashMap<Object, Integer> map = new IdentityHashMap<Object, Integer>(10);
            map.put(ColorSpace.getInstance(ColorSpace.CS_sRGB), ColorSpace.CS_sRGB);
            map.put(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), ColorSpace.CS_LINEAR_RGB);
            map.put(ColorSpace.getInstance(ColorSpace.CS_CIEXYZ), ColorSpace.CS_CIEXYZ);
            map.put(ColorSpace.getInstance(ColorSpace.CS_PYCC), ColorSpace.CS_PYCC);
            map.put(ColorSpace.getInstance(ColorSpace.CS_GRAY), ColorSpace.CS_GRAY);
            map.put(ICC_Profile.getInstance(ColorSpace.CS_sRGB), ColorSpace.CS_sRGB);
            map.put(ICC_Profile.getInstance(ColorSpace.CS_LINEAR_RGB), ColorSpace.CS_LINEAR_RGB);
            map.put(ICC_Profile.getInstance(ColorSpace.CS_CIEXYZ), ColorSpace.CS_CIEXYZ);
            map.put(ICC_Profile.getInstance(ColorSpace.CS_PYCC), ColorSpace.CS_PYCC);
            map.put(ICC_Profile.getInstance(ColorSpace.CS_GRAY), ColorSpace.CS_GRAY);
            // The map is published before verifyColorSpaceTypes runs because that method calls
            // getInstanceTypes itself. If the field were still null, that call would start
            // building the map again and never return.
            GET_INSTANCE_TYPES = map;
            verifyColorSpaceTypes();
        }
        return GET_INSTANCE_TYPES;
    }
    
    /**
     * Runs only when the AWT self-test is enabled. For each map entry, the host is asked for its
     * object for the same constant and then for that object's type. Any mismatch fails the
     * self-test.
     */
    private static void verifyColorSpaceTypes() {
        if (!BuiltInSelfTest.AWT.isEnabled()) {
            return;
        }
        
        // We want to be certain that the type the VM gives matches the type we get from the ColorSpace instance.
        for (Object instance : getInstanceTypes().keySet()) {
            final int instanceType = getInstanceTypes().get(instance);
            final Object instanceFromType;
            // Color spaces are compared with the host's color space and profiles with the host's
            // profile, so each entry is checked against an object of its own kind.
            if (instance instanceof ColorSpace) {
                instanceFromType = HostImageConverters.getColorSpace(instanceType);
            } else {
                instanceFromType = HostImageConverters.getICC_Profile(instanceType);
            }
            final int instanceCheckType = HostImageConverters.getColorSpaceOrProfileType(instanceFromType);
            if (instanceCheckType != instanceType) {
                BuiltInSelfTest.AWT.fail("Types don't match");
            }
        }
    }
    
    /**
     * Returns the CS_* constant for one of the five shared guest color space instances, or -1 for
     * any other color space, including null, since the identity map yields no value for it.
     */
    public static int getColorSpaceType(ColorSpace colorSpace) {
        Integer type = (Integer) getInstanceTypes().get(colorSpace);
        if (type != null) {
            return type.intValue();
        }
        
        return -1;
    }
    
    /**
     * Same lookup for ICC profiles: -1 unless the profile is one of the five shared profile
     * instances in the map.
     */
    public static int getICC_ProfileType(ICC_Profile icc_Profile) {
        Integer type = (Integer) getInstanceTypes().get(icc_Profile);
        if (type != null) {
            return type.intValue();
        }
        
        return -1;
    }

    /**
     * Turns a CS_* constant back into the guest's shared ColorSpace. Both -1 and a constant that
     * getInstance rejects fall back to sRGB once the self-test and assertion hooks return.
     */
    public static ColorSpace getGuestColorSpace(int instance) {
        if (instance == -1) {
            BuiltInSelfTest.AWT.failIfEnabled("Unsupported type '" + instance + "', not done yet");
            VMLog.__assert(false, "not done yet");
            instance = ColorSpace.CS_sRGB;
        }
        try {
            return ColorSpace.getInstance(instance);
        } catch (IllegalArgumentException e) {
            BuiltInSelfTest.AWT.failIfEnabled(e);
            return ColorSpace.getInstance(ColorSpace.CS_sRGB);
        }
    }

    /**
     * Profile counterpart of getGuestColorSpace, with the same sRGB fallback for -1 and for
     * constants that ICC_Profile.getInstance rejects.
     */
    public static ICC_Profile getGuestICC_Profile(int instance) {
        if (instance == -1) {
            BuiltInSelfTest.AWT.failIfEnabled("Unsupported type '" + instance + "', not done yet");
            VMLog.__assert(false, "not done yet");
            instance = ColorSpace.CS_sRGB;
        }
        try {
            return ICC_Profile.getInstance(instance);
        } catch (IllegalArgumentException e) {
            BuiltInSelfTest.AWT.failIfEnabled(e);
            return ICC_Profile.getInstance(ColorSpace.CS_sRGB);
        }
    }

    /**
     * Only objects whose class is exactly ICC_ColorSpace are converted here; the exact-class test
     * excludes subclasses.
     */
    public static Object lookupColorSpace(ColorSpace colorSpace) {
        if (colorSpace == null) {
            return null;
        }
        
        if (colorSpace.getClass() == ICC_ColorSpace.class) {
            return lookupICC_ColorSpace((ICC_ColorSpace) colorSpace);
        }
        
        VMLog.__assert(false, "not done yet");
        return null;
    }
    
    /**
     * Maps a host color space to the guest's shared instance for the type the host reports. For
     * example, a host sRGB space reports CS_sRGB and becomes ColorSpace.getInstance(CS_sRGB). A
     * type of -1, or one that getInstance rejects, gives sRGB; in the unknown-type case the
     * self-test hooks run first when enabled.
     */
    public static ColorSpace getColorSpace(Object instance) {
        if (instance == null) {
            return null;
        }
        
        final int type = HostImageConverters.getColorSpaceType(instance);
        if (type >= 0) {
            try {
                return ColorSpace.getInstance(type);
            } catch (IllegalArgumentException e) {
                BuiltInSelfTest.AWT.failIfEnabled(e);
                return ColorSpace.getInstance(ColorSpace.CS_sRGB);
            }
        }
        
        if (BuiltInSelfTest.AWT.isEnabled()) {
            VMLog.__assert(false, "not done yet for getInstanceType=" + type + " of type=" + instance);
            BuiltInSelfTest.AWT.fail("Unknown color space");
        }
        return ColorSpace.getInstance(ColorSpace.CS_sRGB);
    }
    
    /**
     * Resolves the guest color space to its CS_* constant through the identity map and asks the
     * host for its space with that constant. When the type is unknown or the host returns null,
     * the host's default color space is returned instead, after the self-test hooks run if they
     * are enabled.
     */
    public static Object lookupICC_ColorSpace(ICC_ColorSpace colorSpace) {
        if (colorSpace == null) {
            return null;
        }
        
        final int type = GuestImageConverters.getColorSpaceType(colorSpace);
        if (type >= 0) {
            final Object hostColorSpace = HostImageConverters.getColorSpace((int) type);
            if (hostColorSpace != null) {
                return hostColorSpace;
            }
        }

        if (BuiltInSelfTest.AWT.isEnabled()) {
            VMLog.__assert(false, "not done yet for getInstanceType=" + type + " of type=" + colorSpace);
            BuiltInSelfTest.AWT.fail("Unknown color space");
        }
        return HostImageConverters.getDefaultColorSpace();
    }
    
    /**
     * Same resolution for profiles: a known shared profile maps to the host profile with the same
     * CS_* constant.
     */
    public static Object lookupICC_Profile(ICC_Profile iccProfile) {
        if (iccProfile == null) {
            return null;
        }
        
        final int profileType = getICC_ProfileType(iccProfile);
        if (profileType >= 0) {
            final Object hostProfile = HostImageConverters.getICC_Profile(profileType);
            if (hostProfile != null) {
                return hostProfile;
            }
        }
        
        VMLog.__assert(false, "not done yet");
        return null;
    }
    
    /**
     * Ensures the image has a host backend, creating and tagging one on first use, and wraps a
     * host Graphics2D obtained from that backend. Drawing calls therefore act on the backend's
     * host image.
     */
    public static Graphics2D createGraphics(BufferedImage image) {
        final BufferedImageBackend backend = getBackendFor(image);
        return new Graphics2DHandle(backend.createGraphics(), null);
    }

    /**
     * Only ops whose exact class is AffineTransformOp or RescaleOp get a host counterpart. For any
     * other class, including subclasses of those two, the method builds no host op.
     */
    public static Object offloadBufferedImageOp(BufferedImageOp op) {
        if (op == null) {
            return null;
        }
        
        Class clazz = op.getClass();
        if (clazz == AffineTransformOp.class) {
            return lookupAffineTransform((AffineTransformOp) op);
        } else if (clazz == RescaleOp.class) {
            return lookupRescaleOp((RescaleOp) op);
        } else if (clazz == ColorConvertOp.class) {
            VMLog.__assert(false, "not done yet");
        } else if (clazz == ConvolveOp.class) {
            VMLog.__assert(false, "not done yet");
        } else if (clazz == LookupOp.class) {
            VMLog.__assert(false, "not done yet");
        }
        return null;
    }
        
    /**
     * Converts the op's transform with GuestGraphicsConverters and builds a host AffineTransformOp
     * with the same interpolation type constant.
     */
    public static Object lookupAffineTransform(AffineTransformOp op) {
        if (op == null) {
            return null;
        }
        
        final AffineTransform transform = op.getTransform();
        final Object transformHandle = GuestGraphicsConverters.lookupAffineTransform(transform, true).valueRef;
        return HostImageConverters.makeAffineTransformOp(transformHandle, op.getInterpolationType());
    }

    public static Object lookupRescaleOp(RescaleOp op) {
        if (op == null) {
            return null;
        }
        
        // Passing null makes RescaleOp allocate and return new arrays, so the host receives arrays
        // that are not shared with the op. With a single factor and offset, RescaleOp applies the
        // same pair to every band.
        final float[] scaleFactors = op.getScaleFactors(null);
        final float[] offsets = op.getOffsets(null);
        return HostImageConverters.makeRescaleOp(scaleFactors, offsets);
    }

    /**
     * Only an image whose class is exactly BufferedImage is converted, through
     * lookupBufferedImage.
     */
    public static Object lookupImage(Image image) {
        if (image == null) {
            return null;
        }
        
        if (image.getClass() == BufferedImage.class) {
            return lookupBufferedImage((BufferedImage) image);
        } else {
            VMLog.__assert(false, "not done yet");
            return null;
        } 
    }

    /**
     * Rebuilds a guest BufferedImage around a host backend. Its color model and raster are
     * converted to guest objects, and the image gets no properties. The image is tagged with the
     * backend, so later getBackendFor or lookupBufferedImage calls return this backend instead of
     * building another host image.
     */
    public static BufferedImage getImageFor(BufferedImageBackend imageBackend) {
        if (imageBackend == null) {
            return null;
        }
        ColorModel colorModel = getColorModel(imageBackend.getColorModel());
        WritableRaster raster = getWritableRaster(imageBackend.getRaster());
        BufferedImage image = new BufferedImage(colorModel, raster, imageBackend.isAlphaPremultiplied(), null);
        setTagReference(image, imageBackend);
        return image;
    }

    public static WritableRaster getWritableRaster(RasterBackend raster) {
        if (raster == null) {
            return null;
        }
        // The raster is assembled from guest versions of the backend's sample model and data
        // buffer, placed at the backend's sample model translation. getDataBuffer tags the buffer
        // with its backend and setRasterBackend tags the raster, so converting either back finds
        // the same backend.
        WritableRaster writableRaster = Raster.createWritableRaster(
                getSampleModel(raster.getSampleModel()), 
                getDataBuffer(raster.getDataBuffer()), 
                new Point(raster.getSampleModelTranslateX(), raster.getSampleModelTranslateY()));
        setRasterBackend(writableRaster, raster);
        return writableRaster;
    }

    /**
     * True once the image carries a backend reference, whether that came from getImageFor or from
     * an earlier getBackendFor.
     */
    public static boolean hasBackend(BufferedImage image) {
        if (image == null) {
            return false;
        }
        
        return getTagReference(image) != null;
    }
    
    /**
     * A BufferedImage keeps its backend in its own tag, while for other RenderedImages
     * HostImageConverters keeps the association. Null gives null.
     */
    private static BufferedImageBackend getTagReference(RenderedImage image) {
        if (image instanceof BufferedImage) {
            return (BufferedImageBackend) TagAccessor.getTag(image).reference;
        } else if (image != null) {
            return HostImageConverters.getRenderedImageBackend(image);
        } else {
            return null;
        }
    }
    
    private static void setTagReference(RenderedImage image, BufferedImageBackend bufferedImageBackend) {
        if (image instanceof BufferedImage) {
            TagAccessor.getTag(image).reference = bufferedImageBackend;
        } else if (image != null) {
            HostImageConverters.setRenderedImageBackend(image, bufferedImageBackend);
        }
    }
    
    /**
     * Returns the host image reference of the image's backend, creating the backend first if the
     * image has none.
     */
    public static Object lookupBufferedImage(BufferedImage image) {
        if (image == null) {
            return null;
        }
        
        final BufferedImageBackend backend = getBackendFor(image);
        return backend.getHostImageRef();
    }

    /**
     * Finds or creates the host backend for a guest image, and a BufferedImage that already
     * carries one returns it at once. Otherwise the raster backend is found or created, using
     * getRasterFor for other RenderedImages. Then the color model is converted, supported
     * properties are collected, and the host builds a buffered image in the current graphics
     * environment. The result is stored on the image, so the next call on the same BufferedImage
     * takes the early return.
     */
    public static BufferedImageBackend getBackendFor(RenderedImage image) {
        if (image == null) {
            return null;
        }
        RasterBackend raster = null;
        if (image instanceof BufferedImage) {
            final BufferedImageBackend tagReference = getTagReference(image);
            if (tagReference != null) {
                return tagReference;
            }
            raster = getOrCreateRasterBackend(((BufferedImage) image).getRaster());
        } else {
            raster = getOrCreateRasterBackend(getRasterFor(image));
        }
       
        final ColorModel cm = image.getColorModel();
        final Object cmref = lookupColorModel(cm);
        final boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();

        // properties stays null when the image has no property names, and each kept entry is a
        // two-element {name, value} array. Null names are skipped, null values are dropped
        // silently, and values that are not strings or boxed primitives are dropped with an error
        // log. For example, names "a" and "b" with values "x" and a List produce {{"a", "x"}} and
        // one log line.
        Object[][] properties = null;
        final String[] propertyNames = image.getPropertyNames();
        if (propertyNames != null && propertyNames.length > 0) {
            final ArrayList list = new ArrayList(propertyNames.length);
            for (String propertyKey : propertyNames) {
                if (propertyKey == null) {
                    continue;
                }
                Object propertyValue = image.getProperty(propertyKey);
                if (isSupportedPropertyType(propertyValue)) {
                    list.add(new Object[] { propertyKey, propertyValue});
                } else if (propertyValue != null) {
                    VMLog.error(LogCategory.AWT, "Ignoring BufferedImage property key=" + propertyKey + ", value=" + propertyValue.getClass());
                }
            }
            // If every entry is filtered out, the result is a zero-length array rather than null.
            properties = (Object[][]) list.toArray(new Object[list.size()][]);
        }
        
        BufferedImageBackend bufferedImageBackend = HostImageConverters.makeBufferedImage(
                GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(), cmref, raster, isAlphaPremultiplied, properties);
        
        // Storing the backend here is what lets later calls on the same image skip rebuilding it.
        setTagReference(image, bufferedImageBackend);
        return bufferedImageBackend;        
    }
    
    /**
     * Accepts String and the eight boxed primitive types. Null and any other type return false.
     */
    private static boolean isSupportedPropertyType(Object obj) {
        if (obj instanceof String) { return true; }
        if (obj instanceof Boolean) { return true; }
        if (obj instanceof Byte) { return true; }
        if (obj instanceof Short) { return true; }
        if (obj instanceof Character) { return true; }
        if (obj instanceof Integer) { return true; }
        if (obj instanceof Float) { return true; }
        if (obj instanceof Double) { return true; }
        if (obj instanceof Long) { return true; }
        return false;        
    }

    /**
     * Reuses the backend tagged on the raster. Otherwise it creates one from the raster's sample
     * model, data buffer and sample model translation; createRasterBackend also tags the raster,
     * so later calls on the same raster reuse the new backend.
     */
    public static RasterBackend getOrCreateRasterBackend(Raster obj) {
        if (obj == null) {
            return null;
        }
        RasterBackend raster = getRasterBackend(obj);
        if (raster == null) {
            Point location = new Point(obj.getSampleModelTranslateX(), obj.getSampleModelTranslateY());
            raster = createRasterBackend(obj, obj.getSampleModel(), obj.getDataBuffer(), location);
        }
        return raster;
    }

    /**
     * Gives the raster backend of an image without building an image backend: a BufferedImage's
     * own raster, or otherwise the raster from getRasterFor.
     */
    public static RasterBackend getAsRasterBackend(RenderedImage image) {
        if (image instanceof BufferedImage) {
            return getOrCreateRasterBackend(((BufferedImage) image).getRaster());
        }
        Raster raster = getRasterFor(image);
        return getOrCreateRasterBackend(raster);
    }

    /**
     * Tile (0, 0) is tried first. If getTile throws any exception, getData is used to obtain the
     * image's data as a raster.
     */
    private static Raster getRasterFor(RenderedImage image) {
        Raster raster;
        try {
            raster = image.getTile(0, 0);
        } catch (Exception e) {
            raster = image.getData();
        }
        return raster;
    }
    
    /**
     * Returns null when the raster has not yet been linked to a backend.
     */
    public static RasterBackend getRasterBackend(Raster raster) {
        return (RasterBackend) TagAccessor.getTag(raster).reference;
    }
    
    private static void setRasterBackend(Raster raster, RasterBackend rasterBackend) {
        TagAccessor.getTag(raster).reference = rasterBackend;
    }

    /**
     * Creates the host raster for a pixel-interleaved layout and tags ref with the result. The
     * data buffer goes through lookupBuffer, so a buffer that was already converted keeps its
     * backend. A null location means origin (0, 0).
     */
    public static RasterBackend createInterleavedRasterBackend(WritableRaster ref, 
            DataBuffer dataBuffer, 
            int width, 
            int height, 
            int scanlineStride, 
            int pixelStride, 
            int[] bandOffsets, 
            Point location) {
        RasterBackend raster = HostImageConverters.createInterleavedRasterBackend(
                lookupBuffer(dataBuffer), 
                width, 
                height, 
                scanlineStride, 
                pixelStride, 
                bandOffsets, 
                getX(location), 
                getY(location));
        setRasterBackend(ref, raster);
        return raster;
    }

    /**
     * Banded variant, where each band has its own bank index and its own offset within that bank.
     * It follows the same buffer reuse, tagging and null-location rules as the interleaved
     * variant.
     */
    public static RasterBackend createBandedRasterBackend(WritableRaster ref, 
            DataBuffer dataBuffer, 
            int width, 
            int height, 
            int scanlineStride, 
            int[] bankIndices, 
            int[] bandOffsets, 
            Point location) {
        RasterBackend raster = HostImageConverters.createBandedRasterBackend(
                lookupBuffer(dataBuffer), 
                width, 
                height,
                scanlineStride, 
                bankIndices, 
                bandOffsets, 
                getX(location), 
                getY(location));
        setRasterBackend(ref, raster);
        return raster;
    }

    /**
     * Packed variant that takes one bit mask per band; buffer reuse, tagging and null location are
     * handled as above.
     */
    public static RasterBackend createPackedRasterBackend(WritableRaster ref, 
            DataBuffer dataBuffer, 
            int width, 
            int height, 
            int scanlineStride, 
            int[] bandMasks, 
            Point location) {
        RasterBackend raster = HostImageConverters.createPackedRasterBackend(
                lookupBuffer(dataBuffer), 
                width, 
                height,
                scanlineStride, 
                bandMasks, 
                getX(location), 
                getY(location));
        setRasterBackend(ref, raster);
        return raster;
    }

    /**
     * Packed overload that takes bitsPerPixel instead of band masks; it is otherwise handled like
     * the mask variant.
     */
    public static RasterBackend createPackedRasterBackend(WritableRaster ref, 
            DataBuffer dataBuffer, 
            int width, 
            int height, 
            int bitsPerPixel, 
            Point location) {
        RasterBackend raster = HostImageConverters.createPackedRasterBackend(
                lookupBuffer(dataBuffer), 
                width, 
                height,
                bitsPerPixel, 
                getX(location), 
                getY(location));
        setRasterBackend(ref, raster);
        return raster;
    }

    /**
     * Writable rasters go to createWritableRasterBackend, which asks the host for a writable
     * raster. Read-only rasters get a host raster built from the converted sample model and data
     * buffer. Either way, the guest raster is tagged with the new backend.
     */
    public static RasterBackend createRasterBackend(Raster ref, SampleModel sampleModel, DataBuffer data, Point location) {
        if (ref instanceof WritableRaster) {
            return createWritableRasterBackend((WritableRaster) ref, sampleModel, data, location);
        }
        DataBufferBackend dataBuffer = lookupBuffer(data);
        RasterBackend raster = HostImageConverters.createRasterBackend(
                lookupSampleModel(sampleModel), 
                dataBuffer, 
                getX(location), 
                getY(location));
        setRasterBackend(ref, raster);
        return raster;
    }

    public static RasterBackend createWritableRasterBackend(WritableRaster ref, SampleModel sampleModel, DataBuffer data, Point location) {
        DataBufferBackend dataBuffer = lookupBuffer(data);
        RasterBackend raster = HostImageConverters.createWritableRasterBackend(
                lookupSampleModel(sampleModel), 
                dataBuffer, 
                getX(location), 
                getY(location));
        setRasterBackend(ref, raster);
        return raster;
    }
    
    /**
     * A null location means no translation; getY below follows the same rule.
     */
    private static int getX(Point location) {
        return location != null ? location.x : 0;
    }
    
    private static int getY(Point location) {
        return location != null ? location.y : 0;
    }

    /**
     * Host-to-guest sample model conversion. The subtypes are tested before ComponentSampleModel,
     * which is the superclass of PixelInterleavedSampleModel and BandedSampleModel. That way a
     * host model of one of those subtypes is rebuilt as that subtype and not as a plain
     * ComponentSampleModel.
     */
    public static SampleModel getSampleModel(Object sampleModel) {
        if (sampleModel == null) {
            return null;
        }

        if (HostImageConverters.isPixelInterleavedSampleModel(sampleModel)) {
            return getPixelInterleavedSampleModel(sampleModel);
        }
        if (HostImageConverters.isBandedSampleModel(sampleModel)) {
            return getBandedSampleModel(sampleModel);
        }
        if (HostImageConverters.isMultiPixelPackedSampleModel(sampleModel)) {
            return getMultiPixelPackedSampleModel(sampleModel);
        }
        if (HostImageConverters.isSinglePixelPackedSampleModel(sampleModel)) {
            return getSinglePixelPackedSampleModel(sampleModel);
        }
        if (HostImageConverters.isComponentSampleModel(sampleModel)) {
            return getComponentSampleModel(sampleModel);
        }

        final String message = "Cannot get SampleModel '" + sampleModel + "' of type '" + (sampleModel != null ? sampleModel.getClass() : null) + "'";
        BuiltInSelfTest.AWT.failIfEnabled(message);
        throw new UnsupportedOperationException(message);
    }
    
    /**
     * Uses the same order on the guest side, where the instanceof tests make it essential: a
     * PixelInterleavedSampleModel is also a ComponentSampleModel and would otherwise match the
     * last test.
     */
    public static Object lookupSampleModel(SampleModel sampleModel) {
        if (sampleModel == null) {
            return null;
        }
        if (sampleModel instanceof PixelInterleavedSampleModel) {
            return makePixelInterleavedSampleModel((PixelInterleavedSampleModel) sampleModel);
        }
        if (sampleModel instanceof BandedSampleModel) {
            return makeBandedSampleModel((BandedSampleModel) sampleModel);
        }
        if (sampleModel instanceof MultiPixelPackedSampleModel) {
            return makeMultiPixelPackedSampleModel((MultiPixelPackedSampleModel) sampleModel);
        }
        if (sampleModel instanceof SinglePixelPackedSampleModel) {
            return makeSinglePixelPackedSampleModel((SinglePixelPackedSampleModel) sampleModel);
        }
        if (sampleModel instanceof ComponentSampleModel) {
            return makeComponentSampleModel((ComponentSampleModel) sampleModel);
        }
        final String message = "Cannot load SampleModel '" + sampleModel + "' of type '" + (sampleModel != null ? sampleModel.getClass() : null) + "'";
        BuiltInSelfTest.AWT.failIfEnabled(message);
        throw new UnsupportedOperationException(message);
    }

    /**
     * Rebuilds the generic component layout. Each band has its own bank index and offset, and
     * pixels are pixelStride elements apart within a scanline of scanlineStride elements.
     */
    private static ComponentSampleModel getComponentSampleModel(Object sampleModel) {
        if (sampleModel == null) {
            return null;
        }
        return new ComponentSampleModel(
                HostImageConverters.SampleModel_getDataType(sampleModel), 
                HostImageConverters.SampleModel_getWidth(sampleModel), 
                HostImageConverters.SampleModel_getHeight(sampleModel), 
                HostImageConverters.ComponentSampleModel_getPixelStride(sampleModel), 
                HostImageConverters.ComponentSampleModel_getScanlineStride(sampleModel), 
                HostImageConverters.ComponentSampleModel_getBankIndices(sampleModel), 
                HostImageConverters.ComponentSampleModel_getBandOffsets(sampleModel));
    }

    /**
     * Passes the same seven properties that getComponentSampleModel reads, so both directions
     * describe the layout identically.
     */
    private static Object makeComponentSampleModel(ComponentSampleModel sampleModel) {
        return HostImageConverters.makeComponentSampleModel(sampleModel.getDataType(), 
                sampleModel.getWidth(), 
                sampleModel.getHeight(), 
                sampleModel.getPixelStride(), 
                sampleModel.getScanlineStride(), 
                sampleModel.getBankIndices(), 
                sampleModel.getBandOffsets());
    }

    /**
     * The interleaved layout needs no bank indices because all bands share one bank. For example,
     * 3-band byte RGB of width 4 has pixelStride 3, scanlineStride 12 and band offsets {0, 1, 2}.
     */
    private static PixelInterleavedSampleModel getPixelInterleavedSampleModel(Object sampleModel) {
        if (sampleModel == null) {
            return null;
        }
        return new PixelInterleavedSampleModel(
                HostImageConverters.SampleModel_getDataType(sampleModel), 
                HostImageConverters.SampleModel_getWidth(sampleModel), 
                HostImageConverters.SampleModel_getHeight(sampleModel), 
                HostImageConverters.PixelInterleavedSampleModel_getPixelStride(sampleModel), 
                HostImageConverters.PixelInterleavedSampleModel_getScanlineStride(sampleModel), 
                HostImageConverters.PixelInterleavedSampleModel_getBandOffsets(sampleModel));
    }    
    
    private static Object makePixelInterleavedSampleModel(PixelInterleavedSampleModel sampleModel) {
        return HostImageConverters.makePixelInterleavedSampleModel(sampleModel.getDataType(), 
                sampleModel.getWidth(), 
                sampleModel.getHeight(), 
                sampleModel.getPixelStride(), 
                sampleModel.getScanlineStride(), 
                sampleModel.getBandOffsets());
    }
    
    /**
     * The banded layout has no pixel stride: consecutive samples of a band are adjacent elements
     * in that band's bank.
     */
    private static BandedSampleModel getBandedSampleModel(Object sampleModel) {
        if (sampleModel == null) {
            return null;
        }
        return new BandedSampleModel(
                HostImageConverters.SampleModel_getDataType(sampleModel), 
                HostImageConverters.SampleModel_getWidth(sampleModel), 
                HostImageConverters.SampleModel_getHeight(sampleModel), 
                HostImageConverters.BandedSampleModel_getScanlineStride(sampleModel), 
                HostImageConverters.BandedSampleModel_getBankIndices(sampleModel), 
                HostImageConverters.BandedSampleModel_getBandOffsets(sampleModel));
    }
    
    private static Object makeBandedSampleModel(BandedSampleModel sampleModel) {
        return HostImageConverters.makeBandedSampleModel(sampleModel.getDataType(), 
                sampleModel.getWidth(), 
                sampleModel.getHeight(), 
                sampleModel.getScanlineStride(), 
                sampleModel.getBankIndices(), 
                sampleModel.getBandOffsets());
    }
    
    /**
     * Packs several single-band pixels into each data element, pixelBitStride bits apart, with the
     * first pixel dataBitOffset bits into the data. For example, 1-bit pixels in a byte buffer fit
     * 8 to an element.
     */
    private static MultiPixelPackedSampleModel getMultiPixelPackedSampleModel(Object sampleModel) {
        if (sampleModel == null) {
            return null;
        }
        return new MultiPixelPackedSampleModel(
                HostImageConverters.SampleModel_getDataType(sampleModel), 
                HostImageConverters.SampleModel_getWidth(sampleModel), 
                HostImageConverters.SampleModel_getHeight(sampleModel), 
                HostImageConverters.MultiPixelPackedSampleModel_getPixelBitStride(sampleModel), 
                HostImageConverters.MultiPixelPackedSampleModel_getScanlineStride(sampleModel), 
                HostImageConverters.MultiPixelPackedSampleModel_getDataBitOffset(sampleModel));
    }
    
    private static Object makeMultiPixelPackedSampleModel(MultiPixelPackedSampleModel sampleModel) {
        return HostImageConverters.makeMultiPixelPackedSampleModel(sampleModel.getDataType(), 
                sampleModel.getWidth(), 
                sampleModel.getHeight(), 
                sampleModel.getPixelBitStride(), 
                sampleModel.getScanlineStride(), 
                sampleModel.getDataBitOffset());
    }
    
    /**
     * Each pixel occupies one data element, and its bands are picked out by the bit masks. For
     * example, masks {0xFF0000, 0xFF00, 0xFF} split an int into red, green and blue bytes.
     */
    private static SinglePixelPackedSampleModel getSinglePixelPackedSampleModel(Object sampleModel) {
        if (sampleModel == null) {
            return null;
        }
        return new SinglePixelPackedSampleModel(
                HostImageConverters.SampleModel_getDataType(sampleModel), 
                HostImageConverters.SampleModel_getWidth(sampleModel), 
                HostImageConverters.SampleModel_getHeight(sampleModel), 
                HostImageConverters.SinglePixelPackedSampleModel_getScanlineStride(sampleModel), 
                HostImageConverters.SinglePixelPackedSampleModel_getBitMasks(sampleModel));
    }
    
    private static Object makeSinglePixelPackedSampleModel(SinglePixelPackedSampleModel sampleModel) {
        return HostImageConverters.makeSinglePixelPackedSampleModel(sampleModel.getDataType(), 
                sampleModel.getWidth(), 
                sampleModel.getHeight(), 
                sampleModel.getScanlineStride(), 
                sampleModel.getBitMasks());
    }
    
    /**
     * Builds the guest buffer and tags it with its backend. When the buffer is later converted
     * back, lookupBuffer returns this same backend instead of registering a second one.
     */
    private static DataBuffer getDataBuffer(DataBufferBackend dataBuffer) {
        if (dataBuffer == null) {
            return null;
        }
        DataBuffer dbref = newDataBuffer(dataBuffer);
        setTagReference(dbref, dataBuffer);
        return dbref;
    }

    /**
     * Chooses the guest DataBuffer subclass from the backend's element type and builds it from the
     * backend's bank arrays, size and per-bank offsets. Six element types are recognized; for any
     * other backend, the self-test is given the chance to fail and then the method throws.
     */
    private static DataBuffer newDataBuffer(DataBufferBackend dataBuffer) {
        if (dataBuffer.isDataBufferInt()) {
            return new DataBufferInt(dataBuffer.DataBufferInt_getBankData(), dataBuffer.getSize(), dataBuffer.getOffsets());
        }
        if (dataBuffer.isDataBufferUShort()) {
            return new DataBufferUShort(dataBuffer.DataBufferUShort_getBankData(), dataBuffer.getSize(), dataBuffer.getOffsets());
        }
        if (dataBuffer.isDataBufferByte()) {
            return new DataBufferByte(dataBuffer.DataBufferByte_getBankData(), dataBuffer.getSize(), dataBuffer.getOffsets());
        }
        if (dataBuffer.isDataBufferDouble()) {
            return new DataBufferDouble(dataBuffer.DataBufferDouble_getBankData(), dataBuffer.getSize(), dataBuffer.getOffsets());
        }
        if (dataBuffer.isDataBufferFloat()) {
            return new DataBufferFloat(dataBuffer.DataBufferFloat_getBankData(), dataBuffer.getSize(), dataBuffer.getOffsets());
        }
        if (dataBuffer.isDataBufferShort()) {
            return new DataBufferShort(dataBuffer.DataBufferShort_getBankData(), dataBuffer.getSize(), dataBuffer.getOffsets());
        }
        final String message = "Cannot get DataBuffer '" + dataBuffer + "' of type '" + (dataBuffer != null ? dataBuffer.getClass() : null) + "'";
        BuiltInSelfTest.AWT.failIfEnabled(message);
        throw new UnsupportedOperationException(message);
    }

    /**
     * Guest-to-host buffer conversion, cached in the buffer's tag. A new backend receives the
     * buffer's internal bank arrays and offsets, read through PrivilegedAccessor, along with its
     * size. The backend is stored in the tag before returning, so the next call on the same buffer
     * takes the early return.
     */
    private static DataBufferBackend lookupBuffer(DataBuffer dataBuffer) {
        DataBufferBackend result = getTagReference(dataBuffer);
        if (result != null) {
            return result;
        }
        if (dataBuffer instanceof DataBufferInt) {
            DataBufferInt databuffer = (DataBufferInt) dataBuffer;
            result = HostImageConverters.makeBuffer_Int(PrivilegedAccessor.getBankdata(databuffer), 
                    databuffer.getSize(), 
                    PrivilegedAccessor.getOffsets(databuffer));
        } else if (dataBuffer instanceof DataBufferUShort) {
            DataBufferUShort databuffer = (DataBufferUShort) dataBuffer;
            result = HostImageConverters.makeBuffer_UShort(PrivilegedAccessor.getBankdata(databuffer), 
                    databuffer.getSize(), 
                    PrivilegedAccessor.getOffsets(databuffer));
        } else if (dataBuffer instanceof DataBufferByte) {
            DataBufferByte databuffer = (DataBufferByte) dataBuffer;
            result = HostImageConverters.makeBuffer_Byte(PrivilegedAccessor.getBankdata(databuffer), 
                    databuffer.getSize(), 
                    PrivilegedAccessor.getOffsets(databuffer));
        } else if (dataBuffer instanceof DataBufferDouble) {
            DataBufferDouble databuffer = (DataBufferDouble) dataBuffer;
            result = HostImageConverters.makeBuffer_Double(PrivilegedAccessor.getBankdata(databuffer), 
                    databuffer.getSize(), 
                    PrivilegedAccessor.getOffsets(databuffer));
        } else if (dataBuffer instanceof DataBufferFloat) {
            DataBufferFloat databuffer = (DataBufferFloat) dataBuffer;
            result = HostImageConverters.makeBuffer_Float(PrivilegedAccessor.getBankdata(databuffer), 
                    databuffer.getSize(), 
                    PrivilegedAccessor.getOffsets(databuffer));
        } else if (dataBuffer instanceof DataBufferShort) {
            DataBufferShort databuffer = (DataBufferShort) dataBuffer;
            result = HostImageConverters.makeBuffer_Short(PrivilegedAccessor.getBankdata(databuffer), 
                    databuffer.getSize(), 
                    PrivilegedAccessor.getOffsets(databuffer));
        } else {
            final String message = "Cannot load DataBuffer '" + dataBuffer + "' of type '" + (dataBuffer != null ? dataBuffer.getClass() : null) + "'";
            BuiltInSelfTest.AWT.failIfEnabled(message);
            throw new UnsupportedOperationException(message);
        }
        setTagReference(dataBuffer, result);
        return result;
    }
    
    /**
     * Returns null when the buffer has not yet been linked to a backend.
     */
    private static DataBufferBackend getTagReference(DataBuffer dataBuffer) {
        return (DataBufferBackend) TagAccessor.getTag(dataBuffer).reference;
    }

    private static void setTagReference(DataBuffer dataBuffer, DataBufferBackend reference) {
        TagAccessor.getTag(dataBuffer).reference = reference;
    }
    
    /**
     * Reads non-public fields of AWT classes. Each accessor returns the field's own array or table
     * reference, not a copy, so changes made through the result are seen by the object.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        static int[] getBitMasks(SinglePixelPackedSampleModel object) {
            return object.bitMasks;
        }
        static Hashtable getProperties(BufferedImage object) {
            return object.properties;
        }
        static int[][] getBankdata(DataBufferInt object) {
            return object.bankdata;
        }
        static byte[][] getBankdata(DataBufferByte object) {
            return object.bankdata;
        }
        static double[][] getBankdata(DataBufferDouble object) {
            return object.bankdata;
        }
        static float[][] getBankdata(DataBufferFloat object) {
            return object.bankdata;
        }
        static short[][] getBankdata(DataBufferShort object) {
            return object.bankdata;
        }
        static short[][] getBankdata(DataBufferUShort object) {
            return object.bankdata;
        }
        /**
         * offsets holds the starting index of the data in each bank, one entry per bank.
         */
        static int[] getOffsets(DataBuffer object) {
            return object.offsets;
        }
    }

}
