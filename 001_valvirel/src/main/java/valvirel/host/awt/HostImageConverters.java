/*
 * Connects host-side objects, passed around as plain Object, to the java.awt.image and
 * java.awt.color classes. Factory methods build AWT color models, sample models, data buffers,
 * rasters and buffered images from primitive arguments, and accessors cast an Object back to its
 * AWT type to read one property. Rasters and data buffers are returned wrapped in RasterBackend
 * and DataBufferBackend, and the raster factories and makeBufferedImage unwrap them again through
 * getHostBuffer and getHostRaster. Two pieces of static state are shared: a lazily created
 * image-to-backend map guarded by the class lock, and a lazily built identity table that maps the
 * predefined ColorSpace and ICC_Profile instances to their CS_ constants. Casts throw
 * ClassCastException when an argument is of the wrong AWT type.
 */
package valvirel.host.awt;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.IdentityHashMap;

import valvirel.core.cache.WeakIdentityHashMap;
import valvirel.core.config.BuiltInSelfTest;

/**
 * Collection of conversions between host instances and AWT elements
 */
@Inaccessible
public final class HostImageConverters {

    /**
     * Stays null until the first setRenderedImageBackend call; both accessors are synchronized on
     * the class, so creating and using the map are serialized.
     */
    private static WeakIdentityHashMap<Object, BufferedImageBackend> renderedImageBackends;

    /**
     * Returns null both before any backend has been registered and when this image has no entry.
     */
    public static synchronized BufferedImageBackend getRenderedImageBackend(Object image) {
        return (renderedImageBackends != null) ? renderedImageBackends.get(image) : null;
    }

    /**
     * Creates the map on first use inside the class lock, so two threads registering at once
     * cannot each install a separate map.
     */
    public static synchronized void setRenderedImageBackend(Object image, BufferedImageBackend backend) {
        if (renderedImageBackends == null) {
            renderedImageBackends = new WeakIdentityHashMap<Object, BufferedImageBackend>();
        }
        renderedImageBackends.put(image, backend);
    }


    /**
     * Volatile so that a thread reading a non-null value sees the fully filled table, because the
     * field is assigned only after all puts. Two threads may race to build it, but both build
     * equal contents.
     */
    private static volatile IdentityHashMap<Object, Integer> GET_INSTANCE_TYPES = null;

    /**
     * Keys are compared by reference, so a lookup only succeeds for the exact objects returned by
     * getInstance. This relies on getInstance handing back the same instance on each call. A
     * ColorSpace built from a custom profile finds no entry. The table holds ten entries, five
     * color spaces and five profiles.
     */
    private static IdentityHashMap<Object, Integer> getInstanceTypes() {
        if (GET_INSTANCE_TYPES == null) {
            IdentityHashMap<Object, Integer> m = new IdentityHashMap<Object, Integer>(10);
            m.put(ColorSpace.getInstance(ColorSpace.CS_sRGB), ColorSpace.CS_sRGB);
            m.put(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), ColorSpace.CS_LINEAR_RGB);
            m.put(ColorSpace.getInstance(ColorSpace.CS_CIEXYZ), ColorSpace.CS_CIEXYZ);
            m.put(ColorSpace.getInstance(ColorSpace.CS_PYCC), ColorSpace.CS_PYCC);
            m.put(ColorSpace.getInstance(ColorSpace.CS_GRAY), ColorSpace.CS_GRAY);
            m.put(ICC_Profile.getInstance(ColorSpace.CS_sRGB), ColorSpace.CS_sRGB);
            m.put(ICC_Profile.getInstance(ColorSpace.CS_LINEAR_RGB), ColorSpace.CS_LINEAR_RGB);
            m.put(ICC_Profile.getInstance(ColorSpace.CS_CIEXYZ), ColorSpace.CS_CIEXYZ);
            m.put(ICC_Profile.getInstance(ColorSpace.CS_PYCC), ColorSpace.CS_PYCC);
            m.put(ICC_Profile.getInstance(ColorSpace.CS_GRAY), ColorSpace.CS_GRAY);
            GET_INSTANCE_TYPES = m;
        }
        return GET_INSTANCE_TYPES;
    }

    /**
     * Unboxes the lookup result directly, so an object that is not in the table gives a
     * NullPointerException rather than the -1 that getColorSpaceType returns.
     */
    public static int getColorSpaceOrProfileType(Object o) {
        return getInstanceTypes().get(o);
    }


    /**
     * For example, ColorSpace.getInstance(ColorSpace.CS_GRAY) yields CS_GRAY. Any other object,
     * including null, yields -1.
     */
    public static int getColorSpaceType(Object cs) {
        Integer v = getInstanceTypes().get(cs);
        return (v != null) ? v : -1;
    }

    /**
     * Uses the same identity table as the color space lookup, so only the predefined profile
     * instances resolve to a constant.
     */
    static int getICC_ProfileType(ICC_Profile p) {
        Integer v = getInstanceTypes().get(p);
        return (v != null) ? v : -1;
    }

    /**
     * The interpolation type goes straight to the AffineTransformOp constructor, which rejects
     * values it does not know.
     */
    public static Object makeAffineTransformOp(Object hostXform, int interpolationType) {
        return new AffineTransformOp(
                (AffineTransform) hostXform, interpolationType);
    }

    /**
     * Passes null rendering hints. The op therefore relies on the AWT defaults.
     */
    public static Object makeRescaleOp(float[] scaleFactors, float[] offsets) {
        return new RescaleOp(scaleFactors, offsets, null);
    }


    /**
     * The bytes are read as an unsigned big-endian magnitude, where bit i set marks pixel index i
     * as valid. For example, {0x80} becomes 128, so only index 7 is valid. A null array leaves
     * validBits null, which IndexColorModel treats as all pixels valid. This accepts the output of
     * ColorModel_getValidPixels.
     */
    public static Object makeIndexColorModel(int bits, int size, int[] cmap, int start, int transferType, byte[] validBitsBytes) {
        BigInteger bi = null;
        if (validBitsBytes != null) {
            bi = new BigInteger(1, validBitsBytes);
        }
        return new IndexColorModel(bits, size, cmap, start, transferType, bi);
    }


    /**
     * Only the color space is cast here. The bit sizes and the flag combinations are checked by
     * the ComponentColorModel constructor.
     */
    public static Object makeComponentColorModel(
            Object hostColorSpace,
            int bitsArray[],
            boolean hasAlphaChannel,
            boolean isAlphaPremultiplied,
            int transparencyType,
            int dataTransferType) {

        return new ComponentColorModel(
                (ColorSpace) hostColorSpace,
                bitsArray,
                hasAlphaChannel,
                isAlphaPremultiplied,
                transparencyType, dataTransferType);
    }

    public static Object getDefaultColorSpace() {
        return ColorSpace.getInstance(ColorSpace.CS_sRGB);
    }

    /**
     * Public Object-typed wrapper over getHostColorSpace, which also handles the -1 and
     * invalid-constant fallbacks.
     */
    public static Object getColorSpace(int colorSpaceType) {
        return getHostColorSpace(colorSpaceType);
    }

    public static Object getICC_Profile(int icc_profileType) {
        return getHostICC_Profile(icc_profileType);
    }

    /**
     * -1 is the value getColorSpaceType returns for an unrecognized space. It is reported through
     * BuiltInSelfTest and VMLog and then replaced with sRGB. Any other constant that getInstance
     * rejects also falls back to sRGB, so callers always receive a non-null ColorSpace.
     */
    static ColorSpace getHostColorSpace(int colorSpaceType) {
        if (colorSpaceType == -1) {
            BuiltInSelfTest.AWT.failIfEnabled("Unsupported type '" + colorSpaceType + "', not done yet");
            VMLog.__assert(false, "not done yet");
            colorSpaceType = ColorSpace.CS_sRGB; // TODO default platform type ?
        }
        try {
            return ColorSpace.getInstance(colorSpaceType);
        } catch (IllegalArgumentException x) {
            BuiltInSelfTest.AWT.failIfEnabled(x);
            return ColorSpace.getInstance(ColorSpace.CS_sRGB);
        }
    }

    /**
     * Mirrors getHostColorSpace for profiles. The parameter takes the same ColorSpace CS_
     * constants, and -1 or a rejected constant falls back to the sRGB profile.
     */
    static ICC_Profile getHostICC_Profile(int colorSpaceType) {
        if (colorSpaceType == -1) {
            BuiltInSelfTest.AWT.failIfEnabled("Unsupported type '" + colorSpaceType + "', not done yet");
            VMLog.__assert(false, "not done yet");
            colorSpaceType = ColorSpace.CS_sRGB; // TODO default platform type ?
        }
        try {
            return ICC_Profile.getInstance(colorSpaceType);
        } catch (IllegalArgumentException x) {
            BuiltInSelfTest.AWT.failIfEnabled(x);
            return ICC_Profile.getInstance(ColorSpace.CS_sRGB);
        }
    }

    /**
     * The masks must be disjoint and fit in the given bit count. The DirectColorModel constructor
     * enforces this, not this method.
     */
    public static Object makeDirectColorModel(Object hostColorSpace, int bits,
                                              int rmask, int gmask, int bmask, int amask, boolean isAlphaPre, int transferType) {
        return new DirectColorModel((ColorSpace) hostColorSpace, bits, rmask, gmask, bmask, amask, isAlphaPre, transferType);
    }

    /**
     * Every BufferedImage needs a WritableRaster, so a read-only raster is rewrapped around the
     * same sample model and data buffer. The pixel storage is shared, not copied. The new origin
     * is taken from the old raster's sample model translation, which keeps each coordinate
     * pointing at the same buffer element.
     */
    public static BufferedImageBackend makeBufferedImage(GraphicsEnvironmentBackend ge, Object hostColorModel, RasterBackend hostRasterBackend, boolean isRasterPremultiplied, Object[][] hints) {
        ColorModel colorModel = (ColorModel) hostColorModel;
        Raster raster = hostRasterBackend.getHostRaster();

        if (!(raster instanceof WritableRaster)) {
            raster = Raster.createWritableRaster(
                    raster.getSampleModel(),
                    raster.getDataBuffer(),
                    new Point(raster.getSampleModelTranslateX(), raster.getSampleModelTranslateY()));
        }

        // Each hint is a two-element pair, [0] being the key and [1] the value. A repeated key
        // keeps the later value. Hashtable throws NullPointerException on a null key or value.
        // With no hints the image gets null properties.
        Hashtable<Object, Object> hashtable = null;
        if (hints != null) {
            hashtable = new Hashtable<Object, Object>(hints.length);
            for (Object[] hint : hints) {
                hashtable.put(hint[0], hint[1]);
            }
        }

        BufferedImage image = new BufferedImage(colorModel, (WritableRaster) raster, isRasterPremultiplied, hashtable);
        return new BufferedImageBackend(ge, image);
    }

    /**
     * The same object is what isColorModel_getRGBDefault compares against by reference. The two
     * agree only while getRGBdefault keeps returning one shared instance.
     */
    public static final Object makeModel_TYPE_INT_ARGB() {
        return ColorModel.getRGBdefault();
    }



    /**
     * Each pixel takes pixelStride elements and band b sits at offsets[b] within it. For example,
     * 4-byte ABGR uses pixelStride 4 and offsets {3,2,1,0}, so a 10-pixel row needs a
     * scanlineStride of at least 40. AWT rejects buffers that are not byte or ushort.
     */
    public static RasterBackend createInterleavedRasterBackend(DataBufferBackend hostDataBuffer, int w, int h, int scanlineStride, int pixelStride, final int[] offsets, int x, int y) {
        WritableRaster raster = Raster.createInterleavedRaster(
                hostDataBuffer.getHostBuffer(),
                w, h, scanlineStride, pixelStride,
                offsets, new Point(x, y));
        return new RasterBackend(raster);
    }

    /**
     * Band i is read from bank bankIndices[i], starting at bandOffsets[i]. Both arrays need one
     * entry per band.
     */
    public static RasterBackend createBandedRasterBackend(DataBufferBackend hostDataBuffer, int w, int h, int scanlineStride, final int[] bankIndices, final int[] bandOffsets, int x, int y) {
        WritableRaster raster = Raster.createBandedRaster(
                hostDataBuffer.getHostBuffer(),
                w, h, scanlineStride, bankIndices, bandOffsets, new Point(x, y));
        return new RasterBackend(raster);
    }

    /**
     * One buffer element holds a whole pixel, and each mask defines one band. For example,
     * {0xFF0000, 0xFF00, 0xFF} gives three 8-bit bands.
     */
    public static RasterBackend createPackedRasterBackend(DataBufferBackend hostDataBuffer, int w, int h, int scanlineStride, final int[] bitMasks, int x, int y) {
        WritableRaster raster = Raster.createPackedRaster(
                hostDataBuffer.getHostBuffer(),
                w, h, scanlineStride, bitMasks, new Point(x, y));
        return new RasterBackend(raster);
    }

    /**
     * A single-band layout with several pixels packed per element. For example, bits = 1 on a byte
     * buffer stores 8 pixels per byte.
     */
    public static RasterBackend createPackedRasterBackend(DataBufferBackend hostDataBuffer, int w, int h, int bits, int x, int y) {
        WritableRaster raster = Raster.createPackedRaster(
                hostDataBuffer.getHostBuffer(),
                w, h, bits, new Point(x, y));
        return new RasterBackend(raster);
    }

    /**
     * Declared as Raster, so its result may need the writable rewrap that makeBufferedImage
     * applies.
     */
    public static RasterBackend createRasterBackend(Object hostSampleModel, DataBufferBackend hostDataBuffer, int x, int y) {
        Raster raster = Raster.createRaster(
                (SampleModel) hostSampleModel, hostDataBuffer.getHostBuffer(), new Point(x, y));
        return new RasterBackend(raster);
    }

    public static RasterBackend createWritableRasterBackend(Object hostSampleModel, DataBufferBackend hostDataBuffer, int x, int y) {
        WritableRaster raster = Raster.createWritableRaster(
                (SampleModel) hostSampleModel, hostDataBuffer.getHostBuffer(), new Point(x, y));
        return new RasterBackend(raster);
    }


    public static int SampleModel_getDataType(Object hostSampleModel) {
        return ((SampleModel) hostSampleModel).getDataType();
    }

    public static int SampleModel_getWidth(Object hostSampleModel) {
        return ((SampleModel) hostSampleModel).getWidth();
    }

    public static int SampleModel_getHeight(Object hostSampleModel) {
        return ((SampleModel) hostSampleModel).getHeight();
    }


    /**
     * PixelInterleavedSampleModel and BandedSampleModel both extend ComponentSampleModel, so this
     * cast also accepts them. The narrower variants below fail on any other subclass.
     */
    public static int ComponentSampleModel_getPixelStride(Object hostCSM) {
        return ((ComponentSampleModel) hostCSM).getPixelStride();
    }

    public static int PixelInterleavedSampleModel_getPixelStride(Object hostCSM) {
        return ((PixelInterleavedSampleModel) hostCSM).getPixelStride();
    }

    public static int ComponentSampleModel_getScanlineStride(Object hostCSM) {
        return ((ComponentSampleModel) hostCSM).getScanlineStride();
    }

    public static int PixelInterleavedSampleModel_getScanlineStride(Object hostCSM) {
        return ((PixelInterleavedSampleModel) hostCSM).getScanlineStride();
    }

    public static int BandedSampleModel_getScanlineStride(Object hostCSM) {
        return ((BandedSampleModel) hostCSM).getScanlineStride();
    }

    public static int MultiPixelPackedSampleModel_getScanlineStride(Object hostCSM) {
        return ((MultiPixelPackedSampleModel) hostCSM).getScanlineStride();
    }

    public static int SinglePixelPackedSampleModel_getScanlineStride(Object hostCSM) {
        return ((SinglePixelPackedSampleModel) hostCSM).getScanlineStride();
    }

    /**
     * Returns one bank index per band, in band order, paired with the band offsets below.
     */
    public static int[] ComponentSampleModel_getBankIndices(Object hostCSM) {
        return ((ComponentSampleModel) hostCSM).getBankIndices();
    }

    public static int[] BandedSampleModel_getBankIndices(Object hostCSM) {
        return ((BandedSampleModel) hostCSM).getBankIndices();
    }

    public static int[] ComponentSampleModel_getBandOffsets(Object hostCSM) {
        return ((ComponentSampleModel) hostCSM).getBandOffsets();
    }

    public static int[] PixelInterleavedSampleModel_getBandOffsets(Object hostCSM) {
        return ((PixelInterleavedSampleModel) hostCSM).getBandOffsets();
    }

    public static int[] BandedSampleModel_getBandOffsets(Object hostCSM) {
        return ((BandedSampleModel) hostCSM).getBandOffsets();
    }


    /**
     * Gives the number of bits per pixel, for example 1 for a bilevel model.
     */
    public static int MultiPixelPackedSampleModel_getPixelBitStride(Object hostCSM) {
        return ((MultiPixelPackedSampleModel) hostCSM).getPixelBitStride();
    }

    /**
     * Gives the bit position of the first pixel within the first element of each row.
     */
    public static int MultiPixelPackedSampleModel_getDataBitOffset(Object hostCSM) {
        return ((MultiPixelPackedSampleModel) hostCSM).getDataBitOffset();
    }

    /**
     * Returns one mask per band, in the order the bands were defined.
     */
    public static int[] SinglePixelPackedSampleModel_getBitMasks(Object hostCSM) {
        return ((SinglePixelPackedSampleModel) hostCSM).getBitMasks();
    }

    /**
     * The PixelInterleaved and Banded checks are more specific than isComponentSampleModel, which
     * is also true for both. Testing the specific kinds first is what keeps them apart.
     */
    public static boolean isPixelInterleavedSampleModel(Object hostSMImpl) {
        return hostSMImpl instanceof PixelInterleavedSampleModel;
    }

    public static boolean isBandedSampleModel(Object hostSMImpl) {
        return hostSMImpl instanceof BandedSampleModel;
    }

    public static boolean isMultiPixelPackedSampleModel(Object hostSMImpl) {
        return hostSMImpl instanceof MultiPixelPackedSampleModel;
    }

    public static boolean isSinglePixelPackedSampleModel(Object hostSMImpl) {
        return hostSMImpl instanceof SinglePixelPackedSampleModel;
    }

    public static boolean isComponentSampleModel(Object hostSMImpl) {
        return hostSMImpl instanceof ComponentSampleModel;
    }

    /**
     * Every band needs an entry in both bankIndices and bandOffsets. The constructor validates the
     * strides and the array lengths.
     */
    public static Object makeComponentSampleModel(int dataType, int w, int h, int pixelStride, int scanlineStride, final int[] bankIndices, int[] bandOffsets) {
        return new ComponentSampleModel(dataType, w, h, pixelStride, scanlineStride, bankIndices, bandOffsets);
    }

    public static Object makePixelInterleavedSampleModel(int dataType, int w, int h, int pixelStride, int scanlineStride, int[] bandOffsets) {
        return new PixelInterleavedSampleModel(dataType, w, h, pixelStride, scanlineStride, bandOffsets);
    }

    public static Object makeBandedSampleModel(int dataType, int w, int h, int scanlineStride, int[] bankIndices, int[] bandOffsets) {
        return new BandedSampleModel(dataType, w, h, scanlineStride, bankIndices, bandOffsets);
    }

    /**
     * dataBitOffset is counted in bits, and pixelBitStride must fit the element size of dataType.
     */
    public static Object makeMultiPixelPackedSampleModel(int dataType, int w, int h, int pixelBitStride, int scanlineStride, int dataBitOffset) {
        return new MultiPixelPackedSampleModel(dataType, w, h, pixelBitStride, scanlineStride, dataBitOffset);
    }

    public static Object makeSinglePixelPackedSampleModel(int dataType, int w, int h, int scanlineStride, final int[] bitMasks) {
        return new SinglePixelPackedSampleModel(dataType, w, h, scanlineStride, bitMasks);
    }


    /**
     * Builds the same packed raster as createPackedRasterBackend. The layout is set by the
     * caller's masks, not by the type in the name.
     */
    public static final RasterBackend makeRaster_TYPE_INT_RGB(DataBufferBackend hostDataBufferBackend, int w, int h, int scanlineStride, final int[] bitMasks, int x, int y) {
        WritableRaster raster = Raster.createPackedRaster(
                hostDataBufferBackend.getHostBuffer(),
                w, h, scanlineStride, bitMasks,
                new Point(x, y));
        return new RasterBackend(raster);
    }

    /**
     * Same interleaved construction as createInterleavedRasterBackend. The ABGR order comes from
     * the caller's band offsets.
     */
    public static final RasterBackend makeRaster_TYPE_4BYTE_ABGR(DataBufferBackend hostDataBuffer, int w, int h, int scanlineStride, int pixelStride, final int[] bandOffsets, int x, int y) {
        WritableRaster raster = Raster.createInterleavedRaster(
                hostDataBuffer.getHostBuffer(),
                w, h, scanlineStride, pixelStride,
                bandOffsets, new Point(x, y));
        return new RasterBackend(raster);
    }

    public static final RasterBackend makeRaster_TYPE_INT_ARGB(DataBufferBackend hostDataBufferBackend, int w, int h, int scanlineStride, final int[] bitMasks, int x, int y) {
        WritableRaster raster = Raster.createPackedRaster(
                hostDataBufferBackend.getHostBuffer(),
                w, h, scanlineStride, bitMasks,
                new Point(x, y));
        return new RasterBackend(raster);
    }


    /**
     * Identical to makeRaster_TYPE_INT_ARGB at the raster level. Premultiplication is a property
     * of the color model and image, not of the raster.
     */
    public static final RasterBackend makeRaster_TYPE_INT_ARGB_PRE(DataBufferBackend hostDataBufferBackend, int w, int h, int scanlineStride, final int[] bitMasks, int x, int y) {
        WritableRaster raster = Raster.createPackedRaster(
                hostDataBufferBackend.getHostBuffer(),
                w, h, scanlineStride, bitMasks,
                new Point(x, y));
        return new RasterBackend(raster);
    }


    /**
     * Each inner array is one bank. size is the usable element count per bank, and offsets[i] is
     * where bank i starts.
     */
    public static DataBufferBackend makeBuffer_Double(double[][] dataArrays, int size, int[] offsets) {
        return new DataBufferBackend(
                new DataBufferDouble(dataArrays, size, offsets));
    }

    public static DataBufferBackend makeBuffer_Float(float[][] dataArrays, int size, int[] offsets) {
        return new DataBufferBackend(
                new DataBufferFloat(dataArrays, size, offsets));
    }

    public static DataBufferBackend makeBuffer_Short(short[][] dataArrays, int size, int[] offsets) {
        return new DataBufferBackend(
                new DataBufferShort(dataArrays, size, offsets));
    }

    /**
     * Shares the short[][] storage type with the signed variant. DataBufferUShort reads the
     * elements as unsigned 0..65535.
     */
    public static DataBufferBackend makeBuffer_UShort(short[][] dataArrays, int size, int[] offsets) {
        return new DataBufferBackend(
                new DataBufferUShort(dataArrays, size, offsets));
    }

    public static final DataBufferBackend makeBuffer_Byte(byte[][] arrArrBanks, int size, int[] offsets) {
        return new DataBufferBackend(new DataBufferByte(arrArrBanks, size, offsets));
    }

    public static final DataBufferBackend makeBuffer_Int(int[][] arrArrBanks, int size, int[] offsets) {
        return new DataBufferBackend(new DataBufferInt(arrArrBanks, size, offsets));
    }

    public static boolean isIndexColorModel(Object hostCM) {
        return hostCM instanceof IndexColorModel;
    }

    public static boolean isDirectColorModel(Object hostCM) {
        return hostCM instanceof DirectColorModel;
    }

    public static boolean isComponentColorModel(Object hostCM) {
        return hostCM instanceof ComponentColorModel;
    }


    /**
     * Allocates exactly getMapSize entries, then getRGBs fills one default-sRGB ARGB value per
     * palette index.
     */
    public static int[] ColorModel_getRGBs(final Object hostICM) {
        final IndexColorModel cm = (IndexColorModel) hostICM;
        int[] buf = new int[cm.getMapSize()];
        cm.getRGBs(buf);
        return buf;
    }

    /**
     * Returns null when every pixel is valid, which makeIndexColorModel reads back as all-valid.
     * Otherwise it returns the mask's big-endian two's-complement bytes. These can carry a leading
     * zero byte, which the unsigned read in makeIndexColorModel turns back into the same mask.
     */
    public static byte[] ColorModel_getValidPixels(final Object hostICM) {
        final IndexColorModel cm = (IndexColorModel) hostICM;
        byte[] validBytes = null;
        if (!cm.isValid()) {
            BigInteger validBits = cm.getValidPixels();
            validBytes = validBits.toByteArray();
        }
        return validBytes;
    }

    public static int ColorModel_getPixelSize(Object hostColorModel) {
        return ((ColorModel) hostColorModel).getPixelSize();
    }

    /**
     * Unlike the neighbouring ColorModel accessors, this one casts to IndexColorModel and fails
     * for any other model kind.
     */
    public static int ColorModel_getMapSize(Object hostColorModel) {
        return ((IndexColorModel) hostColorModel).getMapSize();
    }

    public static int ColorModel_getTransferType(Object hostColorModel) {
        return ((ColorModel) hostColorModel).getTransferType();
    }

    /**
     * The returned ColorSpace can be passed to getColorSpaceType to recover a predefined CS_
     * constant, or -1.
     */
    public static Object ColorModel_getColorSpace(Object hostColorModel) {
        return ((ColorModel) hostColorModel).getColorSpace();
    }

    public static int[] ColorModel_getComponentSize(Object hostColorModel) {
        return ((ColorModel) hostColorModel).getComponentSize();
    }

    public static boolean ColorModel_hasAlpha(Object hostColorModel) {
        return ((ColorModel) hostColorModel).hasAlpha();
    }

    public static boolean ColorModel_isAlphaPremultiplied(Object hostColorModel) {
        return ((ColorModel) hostColorModel).isAlphaPremultiplied();
    }

    public static int ColorModel_getTransparency(Object hostColorModel) {
        return ((ColorModel) hostColorModel).getTransparency();
    }


    /**
     * A reference comparison, so an equal but separately built ARGB DirectColorModel returns
     * false.
     */
    public static boolean isColorModel_getRGBDefault(Object hostColorModel) {
        return hostColorModel == ColorModel.getRGBdefault();
    }

    /**
     * These mask accessors apply only to DirectColorModel. getAlphaMask gives 0 for a model
     * without alpha.
     */
    public static int ColorModel_getRedMask(Object hostColorModel) {
        return ((DirectColorModel) hostColorModel).getRedMask();
    }

    public static int ColorModel_getGreenMask(Object hostColorModel) {
        return ((DirectColorModel) hostColorModel).getGreenMask();
    }

    public static int ColorModel_getBlueMask(Object hostColorModel) {
        return ((DirectColorModel) hostColorModel).getBlueMask();
    }

    public static int ColorModel_getAlphaMask(Object hostColorModel) {
        return ((DirectColorModel) hostColorModel).getAlphaMask();
    }

    /**
     * Distinguishes profile-based spaces from other ColorSpace subclasses. The predefined
     * instances in the identity table are checked separately by reference.
     */
    public static boolean isICC_ColorSpace(Object hostColorSpace) {
        return hostColorSpace instanceof ICC_ColorSpace;
    }
}
