/*
 * Hooks a guest runtime's AWT, Java2D, font, printing and ImageIO JPEG entry points. Most hooks
 * either replace a guest method with an empty or constant-returning body, or forward the call to a
 * host-side backend. Per-object state lives in the tag's reference slot: a URL or file
 * image-source proxy, a cached image backend, or a JPEG reader or writer backend created lazily on
 * first use and reached by every later hook on that object. The raster factory exit hooks attach a
 * raster backend to each new raster, and the ImagingLib raster operations later read it back. The
 * font hooks that use attachedBackend need initClass to have run first, and debug builds check
 * every newly constructed ColorModel.
 */
package valvirel.handle.awt;

import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageWriter;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.AWTKeyStroke;
import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.FileImageSourceProxy;
import valvirel.host.awt.HostGraphicsConverters;
import valvirel.host.awt.ImageIOBackend;
import valvirel.host.awt.ImagingLibBackend;
import valvirel.host.awt.JPEGImageReaderBackend;
import valvirel.host.awt.JPEGImageWriterBackend;
import valvirel.host.awt.RasterBackend;
import valvirel.host.awt.URLImageSourceProxy;
import valvirel.host.awt.font.FontManagerBackend;
import valvirel.host.awt.font.GlyphVectorBackend;
import valvirel.host.jvc.BootInfo;

import sun.misc.Unsafe;

/**
 * Holds only static hook methods and the static state they share. The annotations name the guest
 * method each one handles. Where a guest method is static, the hook gets the tag and the declaring
 * Class ahead of the guest arguments. Where the guest method is an instance method, the receiver
 * comes second instead.
 */
@SuppressWarnings("unused")
@Inaccessible
public class AwtSysNativeTraps {

	

	// AWT related methods
	private static final boolean IS_OPENJDK = BootInfo.getJRE().isOpenJDK();

	/**
	 * Handle on the guest's Disposer.getQueue. StrikeCache_clinit calls it to fill
	 * StrikeCache.refQueue with the queue that Disposer itself uses.
	 */
	private static final MethodAccess DISPOSER_GET_QUEUE = new MethodAccess(
			BuiltInSelfTest.AWT,
			"sun/java2d/Disposer.getQueue()Ljava/lang/ref/ReferenceQueue;");

	private static volatile boolean fontsLoadedFake = false;
	private static volatile boolean fontFilesLoadedFake = false;

	/**
	 * Starts false and turns true the first time registerFontImpl sees a font registration that
	 * succeeded. Nothing in this class ever sets it back to false.
	 */
	private static boolean hasRegisteredFonts;

	/**
	 * Tells whether any font registration seen through the registerFont hooks has succeeded so
	 * far.
	 */
	public static boolean hasRegisteredFonts() {
		return hasRegisteredFonts;
	}

	/**
	 * The Font argument is not kept; only the shared flag changes. Calling this again after the
	 * flag is already set changes nothing.
	 */
	public static void setRegisteredFont(Font font) {
		if (!hasRegisteredFonts)
			hasRegisteredFonts = true;
	}

	/**
	 * Enter hook on FcFontConfiguration.init. On an OpenJDK runtime it returns the action that
	 * makes the call report true. On any other runtime it returns NOP.
	 */
	@valvirel.core.recompiler.EnterHookFor(method = "sun/font/FcFontConfiguration.init()Z")
	public static valvirel.core.recompiler.Action initIt(
			valvirel.core.recompiler.Tag tag, Object guest) {
		// IS_OPENJDK is read once from BootInfo when the class initializes, so every later call
		// takes the same branch.
		if (IS_OPENJDK) {
			return valvirel.core.recompiler.ReturnAction.RETURN_TRUE;
		} else {
			return valvirel.core.recompiler.Action.NOP;
		}
	}

	/**
	 * Invoke hook: the guest receiver is ignored and the platform font names come from the host
	 * FontManagerBackend.
	 */
	@valvirel.core.recompiler.InvokeHookFor(method = "sun/font/SunFontManager.getDefaultPlatformFont()[Ljava/lang/String;")
	public static String[] getDefaultPlatformFont(Object guest) {
		return FontManagerBackend.getDefaultPlatformFont();
	}

	/**
	 * Exit hook: the trailing WritableRaster is the raster the guest factory produced, and it goes
	 * back unchanged. The factory's own arguments are used to build a matching interleaved
	 * backend. The null check means a raster that already has a backend keeps it, so this hook
	 * never replaces one.
	 */
	@valvirel.core.recompiler.ExitHookFor(method = "java/awt/image/Raster.createInterleavedRaster(Ljava/awt/image/DataBuffer;IIII[ILjava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createInterleavedRaster(
			valvirel.core.recompiler.Tag tag, Class clazz,
			DataBuffer dataBuffer, int w, int h, int scanlineStride,
			int pixelStride, int[] bandOffsets, Point point,
			WritableRaster writableraster) {
		// getRasterBackend returns null for a raster that nothing has attached a backend to yet.
		// Only then is a new interleaved backend created from the same buffer, size, strides,
		// offsets and origin.
		if (GuestImageConverters.getRasterBackend(writableraster) == null) {
			GuestImageConverters.createInterleavedRasterBackend(writableraster,
					dataBuffer, w, h, scanlineStride, pixelStride, bandOffsets,
					point);
		}
		return writableraster;
	}

	/**
	 * Same pattern as the interleaved factory, but it passes bank indices as well as band offsets,
	 * so each band can sit in its own bank of the DataBuffer.
	 */
	@valvirel.core.recompiler.ExitHookFor(method = "java/awt/image/Raster.createBandedRaster(Ljava/awt/image/DataBuffer;III[I[ILjava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createBandedRaster(
			valvirel.core.recompiler.Tag tag, Class clazz,
			DataBuffer dataBuffer, int w, int h, int scanlineStride,
			int[] bankIndices, int[] bandOffsets, Point point,
			WritableRaster writableraster) {
		if (GuestImageConverters.getRasterBackend(writableraster) == null) {
			GuestImageConverters.createBandedRasterBackend(writableraster,
					dataBuffer, w, h, scanlineStride, bankIndices, bandOffsets,
					point);
		}
		return writableraster;
	}

	/**
	 * Packed factory that takes explicit band masks. The backend is built from the masks, so it
	 * unpacks samples the same way the guest raster does.
	 */
	@valvirel.core.recompiler.ExitHookFor(method = "java/awt/image/Raster.createPackedRaster(Ljava/awt/image/DataBuffer;III[ILjava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createPackedRaster(
			valvirel.core.recompiler.Tag tag, Class clazz,
			DataBuffer dataBuffer, int w, int h, int scanlineStride,
			int[] bandMasks, Point point, WritableRaster writableraster) {
		if (GuestImageConverters.getRasterBackend(writableraster) == null) {
			GuestImageConverters.createPackedRasterBackend(writableraster,
					dataBuffer, w, h, scanlineStride, bandMasks, point);
		}
		return writableraster;
	}

	/**
	 * Packed factory overload that takes a single bitsPerPixel instead of band masks. It is
	 * forwarded to the matching createPackedRasterBackend overload.
	 */
	@valvirel.core.recompiler.ExitHookFor(method = "java/awt/image/Raster.createPackedRaster(Ljava/awt/image/DataBuffer;IIILjava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createPackedRaster(
			valvirel.core.recompiler.Tag tag, Class clazz,
			DataBuffer dataBuffer, int w, int h, int bitsPerPixel, Point point,
			WritableRaster writableraster) {
		if (GuestImageConverters.getRasterBackend(writableraster) == null) {
			GuestImageConverters.createPackedRasterBackend(writableraster,
					dataBuffer, w, h, bitsPerPixel, point);
		}
		return writableraster;
	}

	/**
	 * Exit hook on the generic factory. A writable result is sent through createWritableRaster, so
	 * it gets a writable backend no matter which factory made it. Only a plain read-only Raster
	 * gets a backend from createRasterBackend.
	 */
	@valvirel.core.recompiler.ExitHookFor(method = "java/awt/image/Raster.createRaster(Ljava/awt/image/SampleModel;Ljava/awt/image/DataBuffer;Ljava/awt/Point;)Ljava/awt/image/Raster;")
	public static Raster createRaster(valvirel.core.recompiler.Tag tag,
			Class clazz, SampleModel samplemodel, DataBuffer dataBuffer,
			Point point, Raster raster) {
		// Order matters here: the instanceof test has to come before the read-only branch, or a
		// WritableRaster would be given a read-only backend.
		if (raster instanceof WritableRaster) {
			return createWritableRaster(tag, clazz, samplemodel, dataBuffer,
					point, (WritableRaster) raster);
		}
		if (GuestImageConverters.getRasterBackend(raster) == null) {
			GuestImageConverters.createRasterBackend(raster, samplemodel,
					dataBuffer, point);
		}
		return raster;
	}

	/**
	 * Builds the backend from the SampleModel and DataBuffer rather than from explicit strides.
	 * createRaster also hands its writable results to this method.
	 */
	@valvirel.core.recompiler.ExitHookFor(method = "java/awt/image/Raster.createWritableRaster(Ljava/awt/image/SampleModel;Ljava/awt/image/DataBuffer;Ljava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createWritableRaster(
			valvirel.core.recompiler.Tag tag, Class clazz,
			SampleModel samplemodel, DataBuffer dataBuffer, Point point,
			WritableRaster writableraster) {
		if (GuestImageConverters.getRasterBackend(writableraster) == null) {
			GuestImageConverters.createWritableRasterBackend(writableraster,
					samplemodel, dataBuffer, point);
		}
		return writableraster;
	}

	/**
	 * Windows only. Reports that the toolkit thread started without ever starting it, and the
	 * Runnable is not run here.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/windows/WToolkit.startToolkitThread(Ljava/lang/Runnable;Ljava/lang/ThreadGroup;)Z", os = valvirel.core.recompiler.OSInfo.WINDOWS)
	public static boolean startToolkitThread(valvirel.core.recompiler.Tag tag,
			Class clazz, Runnable runnable, ThreadGroup threadgroup) {
		return true;
	}

	// Directly and intentionally handle the unused method
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/java2d/Disposer.initIDs()V")
	public static void Disposer_initIDs(valvirel.core.recompiler.Tag tag,
			Class clazz) {
	}

	/**
	 * The body is empty, so the guest's native ID setup for ImageRepresentation does nothing.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImageRepresentation.initIDs()V")
	public static void ImageRepresentation_initIDs(
			valvirel.core.recompiler.Tag tag, Class clazz) {
	}

	/**
	 * Boolean variant of ImagingLib.init. It answers false, so the guest's own init code for its
	 * imaging library does not run. The void no-arg and void int variants below are empty.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.init()Z")
	public static boolean ImagingLib_init(valvirel.core.recompiler.Tag tag,
			Class clazz) {
		return false;
	}

	/**
	 * Void no-arg init signature: empty body.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.init()V")
	public static void ImagingLib_initJava5Minus(
			valvirel.core.recompiler.Tag tag, Class clazz) {
	}

	/**
	 * Init signature that takes an int: the int is ignored and the body is empty.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.init(I)V")
	public static void ImagingLib_initJavaSAP(valvirel.core.recompiler.Tag tag,
			Class clazz, int i) {
	}

	/**
	 * Both BufferedImages are resolved to host backends with getBackendFor. The affine matrix and
	 * interpolation type are passed on unchanged, and the host's int result goes back to the guest
	 * caller.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.transformBI(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;[DI)I")
	public static int ImagingLib_transformBI(
			valvirel.core.recompiler.Tag tag, Class clazz,
			BufferedImage source, BufferedImage destination,
			double[] matrix, int interpolationType) {
		return ImagingLibBackend.transformBI(
				GuestImageConverters.getBackendFor(source),
				GuestImageConverters.getBackendFor(destination), matrix,
				interpolationType);
	}

	/**
	 * The host call takes primitive values, not a Kernel, so the kernel is taken apart first. Both
	 * images are resolved with getBackendFor, as in transformBI.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.convolveBI(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;Ljava/awt/image/Kernel;I)I")
	public static int ImagingLib_convolveBI(
			valvirel.core.recompiler.Tag tag, Class clazz,
			BufferedImage source, BufferedImage destination,
			Kernel kernel, int edgeHint) {
		int width = kernel.getWidth();
		int height = kernel.getHeight();
		// getKernelData(null) allocates a new array holding width*height values in row-major
		// order. For example, a 3x3 kernel gives 9 floats and a 5x1 kernel gives 5.
		float[] kernelData = kernel.getKernelData(null);
		return ImagingLibBackend.convolveBI(
				GuestImageConverters.getBackendFor(source),
				GuestImageConverters.getBackendFor(destination), width,
				height, kernelData, edgeHint);
	}

	/**
	 * The lookup table is a byte array per band and is passed through as is. Only the two images
	 * are converted to host backends.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.lookupByteBI(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;[[B)I")
	public static int ImagingLib_lookupByteBI(
			valvirel.core.recompiler.Tag tag, Class clazz,
			BufferedImage source, BufferedImage destination,
			byte[][] table) {
		return ImagingLibBackend.lookupByteBI(
				GuestImageConverters.getBackendFor(source),
				GuestImageConverters.getBackendFor(destination), table);
	}

	/**
	 * The Raster variants do not build a backend. They look up the one attached by the raster
	 * factory exit hooks above, so they depend on those hooks having run for both rasters.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.transformRaster(Ljava/awt/image/Raster;Ljava/awt/image/Raster;[DI)I")
	public static int ImagingLib_transformRaster(
			valvirel.core.recompiler.Tag tag, Class clazz, Raster source,
			Raster destination, double[] matrix, int interpolationType) {
		// Both rasters are looked up as Raster, so a read-only Raster reaches the backend too.
		return ImagingLibBackend.transformRaster(
				GuestImageConverters.getRasterBackend(source),
				GuestImageConverters.getRasterBackend(destination),
				matrix, interpolationType);
	}

	/**
	 * Unpacks the Kernel the same way as convolveBI, but takes the source and destination backends
	 * from the rasters' attached backends.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.convolveRaster(Ljava/awt/image/Raster;Ljava/awt/image/Raster;Ljava/awt/image/Kernel;I)I")
	public static int ImagingLib_convolveRaster(
			valvirel.core.recompiler.Tag tag, Class clazz, Raster source,
			Raster destination, Kernel kernel, int edgeHint) {
		int width = kernel.getWidth();
		int height = kernel.getHeight();
		float[] kernelData = kernel.getKernelData(null);
		return ImagingLibBackend
				.convolveRaster(
						GuestImageConverters
								.getRasterBackend(source),
						GuestImageConverters
								.getRasterBackend(destination),
						width, height, kernelData, edgeHint);
	}

	/**
	 * Raster counterpart of lookupByteBI. Each raster's attached backend receives the per-band
	 * byte table.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.lookupByteRaster(Ljava/awt/image/Raster;Ljava/awt/image/Raster;[[B)I")
	public static int ImagingLib_lookupByteRaster(
			valvirel.core.recompiler.Tag tag, Class clazz, Raster source,
			Raster destination, byte[][] table) {
		return ImagingLibBackend.lookupByteRaster(
				GuestImageConverters.getRasterBackend(source),
				GuestImageConverters.getRasterBackend(destination),
				table);
	}

	/**
	 * Exit hook on the one-argument URL constructor. It stores a new proxy for the URL in the tag,
	 * where the two-argument constructor hook looks for it.
	 */
	@valvirel.core.recompiler.ExitHookFor(override = false, method = "sun/awt/image/URLImageSource.<init>(Ljava/net/URL;)V")
	public static void URLImageSource_init(
			valvirel.core.recompiler.Tag tag, Object guest, URL url) {
		tag.reference = new URLImageSourceProxy(url);
	}

	/**
	 * Exit hook on the constructor that also takes a URLConnection. It adds the connection to the
	 * proxy that is already on the tag. If no proxy is there, the connection is dropped.
	 */
	@valvirel.core.recompiler.ExitHookFor(override = false, method = "sun/awt/image/URLImageSource.<init>(Ljava/net/URL;Ljava/net/URLConnection;)V")
	public static void URLImageSource_init(
			valvirel.core.recompiler.Tag tag, Object guest, URL url,
			URLConnection urlconnection) {
		// The cast assumes that anything stored on this tag was put there by the one-argument
		// hook.
		URLImageSourceProxy urlimagesourceproxy = (URLImageSourceProxy) tag.reference;
		if (urlimagesourceproxy != null) {
			urlimagesourceproxy.setGuestURLConnection(urlconnection);
		}
	}

	/**
	 * Exit hook on the file-name constructor. It replaces the tag's reference with a proxy for
	 * that file name.
	 */
	@valvirel.core.recompiler.ExitHookFor(override = false, method = "sun/awt/image/FileImageSource.<init>(Ljava/lang/String;)V")
	public static void FileImageSource_init(
			valvirel.core.recompiler.Tag tag, Object guest, String fileName) {
		tag.reference = new FileImageSourceProxy(fileName);
	}

	/**
	 * The empty body replaces SunLayoutEngine's static initializer, so none of its static setup
	 * runs.
	 */
	@valvirel.core.recompiler.MethodHookFor(override = false, method = "sun/font/SunLayoutEngine.<clinit>()V")
	public static void SunLayoutEngine_clinit(valvirel.core.recompiler.Tag tag,
			Class clazz) {
	}

	/**
	 * This and the initIDs hooks below apply only on Linux, Solaris and Windows. Each one replaces
	 * a guest native ID setup with an empty body.
	 */
	@MethodHookFor(override = false, method = "java/awt/image/Kernel.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void kernel_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "sun/java2d/pipe/Region.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void region_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "java/awt/image/ColorModel.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void colorModel_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "java/awt/image/IndexColorModel.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void indexColorModel_initIDs(
			valvirel.core.recompiler.Tag tag, Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "java/awt/image/BufferedImage.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void BufferedImage_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
	}

	// reads pixels through the host backend, cached on the tag
	@MethodHookFor(override = false, method = "java/awt/image/BufferedImage.getRGB(II)I")
	public static int BufferedImage_getRGB(valvirel.core.recompiler.Tag tag,
			BufferedImage bufferedimage, int x, int y) {
		// The first getRGB on an image looks up its backend and keeps it in the tag. Later calls
		// on the same image skip the lookup, and the cast below assumes the tag holds a
		// BufferedImageBackend.
		if (tag.reference == null)
			tag.reference = GuestImageConverters.getBackendFor(bufferedimage);

		// x and y go to the host backend unchanged. Any range checking for them is left to the
		// backend.
		return ((BufferedImageBackend) tag.reference).getRGB(x, y);
	}

	@MethodHookFor(override = false, method = "java/awt/image/Raster.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void Raster_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "java/awt/image/SampleModel.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void sampleModel_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "java/awt/image/SinglePixelPackedSampleModel.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void singlePixelPackedSampleModel_initIDs(
			valvirel.core.recompiler.Tag tag, Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "sun/awt/image/IntegerComponentRaster.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void integerComponentRaster_initIDs(
			valvirel.core.recompiler.Tag tag, Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "java/awt/image/ComponentSampleModel.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void ComponentSampleModel_initIDs(
			valvirel.core.recompiler.Tag tag, Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "java/awt/Font.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void font_init(valvirel.core.recompiler.Tag tag, Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "sun/awt/image/ByteComponentRaster.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void ByteComponentRaster_initIDs(
			valvirel.core.recompiler.Tag tag, Class<?> clazz) {
	}

	/**
	 * Also limited to the 4, 5 and 6 runtime families. On those, Font.pDispose does nothing.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.pDispose()V", jre = {
			JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6 }, os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void font_pDispose(valvirel.core.recompiler.Tag tag, Font font) {
	}

	@MethodHookFor(override = false, method = "sun/awt/FontDescriptor.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void FontDescriptor_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
		// Directly and intentionally handle the unused method
	}

	@MethodHookFor(override = false, method = "sun/java2d/SurfaceData.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void SurfaceData_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
		// Directly and intentionally handle the unused method
	}

	@MethodHookFor(override = false, method = "sun/awt/image/ToolkitImage.setup()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void setupToolkitImage(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
		// Directly and intentionally handle the unused method
	}

	@MethodHookFor(override = false, method = "sun/awt/image/BytePackedRaster.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void BytePackedRaster_initIDs(
			valvirel.core.recompiler.Tag tag, Class<?> clazz) {
		// Directly and intentionally handle the unused method
	}

	@MethodHookFor(override = false, method = "sun/awt/image/ShortComponentRaster.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void ShortComponentRaster_initIDs(
			valvirel.core.recompiler.Tag tag, Class<?> clazz) {
		// Directly and intentionally handle the unused method
	}

	// FONT PROXY
	static FontManagerBackend attachedBackend;

	/**
	 * Attaches the host font manager to the guest once, and later calls keep it.
	 * preferLocaleFonts, preferProFonts and getFontPathNative all dereference attachedBackend, so
	 * initClass must run before any of them.
	 */
	static void initClass() {
		if (attachedBackend == null)
			attachedBackend = FontManagerBackend.attachToGuest();
	}

	/**
	 * Passes the guest's locale font preference to the attached host font manager.
	 */
	@MethodHookFor(override = false, method = "java/awt/GraphicsEnvironment.preferLocaleFonts()V")
	public static void preferLocaleFonts(valvirel.core.recompiler.Tag tag,
			GraphicsEnvironment graphicsenvironment) {
		attachedBackend.preferLocaleFonts();
	}

	/**
	 * Passes the proportional font preference to the host font manager. It depends on initClass in
	 * the same way as preferLocaleFonts.
	 */
	@MethodHookFor(override = false, method = "java/awt/GraphicsEnvironment.preferProportionalFonts()V")
	public static void preferProFonts(valvirel.core.recompiler.Tag tag,
			GraphicsEnvironment graphicsenvironment) {
		attachedBackend.preferProportionalFonts();
	}

	/**
	 * loadFonts and loadFontFiles both get empty bodies, so the guest's graphics environment never
	 * loads its own font files.
	 */
	@MethodHookFor(override = false, method = "sun/java2d/SunGraphicsEnvironment.loadFonts()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void loadFonts(valvirel.core.recompiler.Tag tag,
			Object guest) {
	}

	@MethodHookFor(override = false, method = "sun/java2d/SunGraphicsEnvironment.loadFontFiles()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void loadFontFiles(valvirel.core.recompiler.Tag tag,
			Object guest) {
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.setSameHandle(Ljava/awt/Font;Ljava/awt/Font;)V", jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 }, os = {
			OSInfo.AIX, OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void setSameHandle(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, Font font, Font otherFont) {
		VMLog.__assert(false, "not implemented yet");
	}

	/**
	 * cacheInfo is the guest's own long array, and the host backend fills it in place. Nothing is
	 * returned.
	 */
	@MethodHookFor(override = false, method = "sun/font/StrikeCache.getGlyphCacheDescription([J)V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void getGlyphCacheDescription(
			valvirel.core.recompiler.Tag tag, Class<?> clazz, long[] cacheInfo) {
		FontManagerBackend.getGlyphCacheDescription(cacheInfo);
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.getFontPath(Z)Ljava/lang/String;", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static String getFontPath(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, boolean noType1Fonts) {
		VMLog.__assert(false, "who is calling this?");

		return null;
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.setNativeFontPath(Ljava/lang/String;)V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void setNativeFontPath(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, String fontPath) {
		VMLog.__assert(false, "who is calling this?");
	}

	/**
	 * Handle that the JRE 7 and 8 invoke hook uses to run the guest's registerFont itself before
	 * its result is recorded.
	 */
	private static final MethodAccess REGISTER_FONT_METHOD = new MethodAccess(
			BuiltInSelfTest.AWT,
			"sun/font/FontManager.registerFont(Ljava/awt/Font;)Z");

	/**
	 * On JRE 7 and 8 the invoke hook runs the guest method through REGISTER_FONT_METHOD and then
	 * checks the result. On JRE 4 to 6 the exit hook below gets that result as an argument. Both
	 * paths end in registerFontImpl, which returns the guest's answer unchanged.
	 */
	@InvokeHookFor(method = "sun/font/FontManager.registerFont(Ljava/awt/Font;)Z", jre = {
			valvirel.core.recompiler.JREInfo.ANY_7,
			valvirel.core.recompiler.JREInfo.ANY_8 }, os = {
			valvirel.core.recompiler.OSInfo.LINUX,
			valvirel.core.recompiler.OSInfo.SOLARIS,
			valvirel.core.recompiler.OSInfo.WINDOWS })
	public static boolean registerFont(Object guest, Font font) {

		// The guest receiver and the font are passed on, so the real registration runs before
		// anything is recorded here.
		boolean result = REGISTER_FONT_METHOD.invokeBoolean(guest,
				new Object[] { font });

		return registerFontImpl(font, result);
	}

	/**
	 * Exit hook for the older runtimes: registered is the value the guest method returned.
	 */
	@ExitHookFor(override = false, method = "sun/font/FontManager.registerFont(Ljava/awt/Font;)Z", jre = {
			JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6 }, os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean registerFont(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, Font font, boolean registered) {
		return registerFontImpl(font, registered);
	}

	/**
	 * Passes the result through unchanged and only sets the shared flag on success. For example,
	 * results false, true, false leave the flag set from the second call on, and each call still
	 * returns its own value.
	 */
	private static boolean registerFontImpl(Font font, boolean registered) {
		if (registered)
			setRegisteredFont(font);

		return registered;
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.getFontConfig(Ljava/lang/String;[Lsun/font/FontManager$FontConfigInfo;)V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void getFontConfig(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, String localeName, Object[] configInfo) {
		VMLog.__assert(false, "who is calling this?");
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.getPlatformFontVar()Z", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean getPlatformFontVar(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
		VMLog.__assert(false, "who's calling this?");

		return false;
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.setCreatedFont(Ljava/awt/Font;)V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void setCreatedFont(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, Font font) {
		VMLog.__assert(false, "who is calling this?");
	}

	/**
	 * Reads Font.createdFont through PrivilegedAccessor and does not call into the guest
	 * FontManager.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontManager.isCreatedFont(Ljava/awt/Font;)Z", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean isCreatedFont(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, Font font) {
		// reads the font's createdFont field directly
		return PrivilegedAccessor.getCreatedFont(font);
	}

	/**
	 * Variant of FontManager.initIDs that takes a boolean; the option is ignored.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontManager.initIDs(Z)V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void FontManager_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, boolean option) {
		// Directly and intentionally handle the unused method
	}

	/**
	 * No-argument variant of FontManager.initIDs, limited to the 4, 5 and 6 runtime families.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontManager.initIDs()V", jre = {
			JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6 }, os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void FontManager_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
		// Directly and intentionally handle the unused method
	}

	//
	// Font proxying to the host font manager:
	//
	@MethodHookFor(override = false, method = "java/awt/Font.createGlyphVector(Ljava/awt/font/FontRenderContext;Ljava/lang/String;)Ljava/awt/font/GlyphVector;")
	public static GlyphVector createGlyphVector(
			valvirel.core.recompiler.Tag tag, Font font,
			FontRenderContext fontrendercontext, String str) {
		// Builds the host glyph vector from the font's name, style and integer size, plus the
		// render context converted to its host form. GlyphVectorHooks.make then pairs the result
		// with the guest Font and the original context. getSize() is an int, so a 12.5 point font
		// is requested at size 12.
		return GlyphVectorHooks.make(
				font,
				fontrendercontext,

				GlyphVectorBackend.createGlyphVector(font.getName(),
						font.getStyle(), font.getSize(), TextLayoutHooks
								.toHostFontRenderContext(fontrendercontext),
						str));
	}

	/**
	 * Same path as the String overload, with the char array passed straight to the host. The
	 * CharacterIterator overload also ends up here.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.createGlyphVector(Ljava/awt/font/FontRenderContext;[C)Ljava/awt/font/GlyphVector;")
	public static GlyphVector createGlyphVector(
			valvirel.core.recompiler.Tag tag, Font font,
			FontRenderContext fontrendercontext, char[] chars) {
		return GlyphVectorHooks.make(
				font,
				fontrendercontext,

				GlyphVectorBackend.createGlyphVector(font.getName(),
						font.getStyle(), font.getSize(), TextLayoutHooks
								.toHostFontRenderContext(fontrendercontext),
						chars));
	}

	/**
	 * Copies the iterator's range into a char array and reuses the char[] overload, so both inputs
	 * take one path to the host.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.createGlyphVector(Ljava/awt/font/FontRenderContext;Ljava/text/CharacterIterator;)Ljava/awt/font/GlyphVector;")
	public static GlyphVector createGlyphVector(
			valvirel.core.recompiler.Tag tag, Font font,
			FontRenderContext fontrendercontext, CharacterIterator characteriterator) {
		// The array length is end minus begin. For begin 2 and end 5 it holds 3 chars, and an
		// empty range gives a zero-length array.
		char[] chars = new char[characteriterator.getEndIndex()
				- characteriterator.getBeginIndex()];

		int i = 0;

		for (char ch = characteriterator.first(); ch != '\uffff'; ch = characteriterator
				.next())
			chars[i++] = ch;

		return createGlyphVector(tag, font, fontrendercontext, chars);
	}

	/**
	 * Glyph codes are passed as they are, with no text-to-glyph mapping in this hook. The vector
	 * is still wrapped with the guest font and context.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.createGlyphVector(Ljava/awt/font/FontRenderContext;[I)Ljava/awt/font/GlyphVector;")
	public static GlyphVector createGlyphVector(
			valvirel.core.recompiler.Tag tag, Font font,
			FontRenderContext fontrendercontext, int[] glyphCodes) {
		return GlyphVectorHooks.make(
				font,
				fontrendercontext,

				GlyphVectorBackend.createGlyphVector(font.getName(),
						font.getStyle(), font.getSize(), TextLayoutHooks
								.toHostFontRenderContext(fontrendercontext),
						glyphCodes));
	}

	/**
	 * The whole text array goes to the host together with start, limit and flags, so the host lays
	 * out only text[start..limit). The result is wrapped like the other glyph vectors.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.layoutGlyphVector(Ljava/awt/font/FontRenderContext;[CIII)Ljava/awt/font/GlyphVector;")
	public static GlyphVector layoutGlyphVector(
			valvirel.core.recompiler.Tag tag, Font font,
			FontRenderContext fontrendercontext, char[] text, int start,
			int limit, int flags) {
		return GlyphVectorHooks.make(
				font,
				fontrendercontext,

				GlyphVectorBackend.layoutGlyphVector(font.getName(),
						font.getStyle(), font.getSize(), TextLayoutHooks
								.toHostFontRenderContext(fontrendercontext),
						text, start, limit, flags));

	}

	/**
	 * Converts the guest stroke and shape to host objects, strokes the shape on the host, and
	 * turns the host result back into a guest Shape with makeShape.
	 */
	@MethodHookFor(override = false, method = "java/awt/BasicStroke.createStrokedShape(Ljava/awt/Shape;)Ljava/awt/Shape;")
	public static Shape BasicStroke_createStrokedShape(
			valvirel.core.recompiler.Tag tag, BasicStroke basicstroke,
			Shape shape) {
		return GuestGraphicsConverters
				.makeShape(HostGraphicsConverters.createStrokedShape(
						GuestGraphicsConverters.lookupBasicStroke(basicstroke),
						GuestGraphicsConverters.lookupShape(shape, true)));
	}

	/**
	 * Replaces StrikeCache's static initializer and sets its static fields one by one. The field
	 * accessors are created on first use and kept in the fields below, so a later run reuses them.
	 * Each write passes a null receiver because every field is static.
	 */
	@MethodHookFor(override = false, method = "sun/font/StrikeCache.<clinit>()V", jre = {
			JREInfo.ANY_7, JREInfo.ANY_8 }, os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void StrikeCache_clinit(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
		if (unsafeFieldAccess == null)
			unsafeFieldAccess = new FieldAccess(BuiltInSelfTest.AWT,
					"sun/font/StrikeCache.unsafe");

		// The unsafe field gets this runtime's Unsafe instance from Unsafe.getUnsafe().
		unsafeFieldAccess.setObject(null, Unsafe.getUnsafe());

		if (refQueueFieldAccess == null)
			refQueueFieldAccess = new FieldAccess(BuiltInSelfTest.AWT,
					"sun/font/StrikeCache.refQueue");

		// Uses the same reference queue as the guest's Disposer, obtained through
		// DISPOSER_GET_QUEUE.
		refQueueFieldAccess.setObject(null, DISPOSER_GET_QUEUE.invoke(null));

		if (disposeListenersFieldAccess == null)
			disposeListenersFieldAccess = new FieldAccess(BuiltInSelfTest.AWT,
					"sun/font/StrikeCache.disposeListeners");

		// A new empty list with room for one listener.
		disposeListenersFieldAccess.setObject(null, new ArrayList<Object>(1));

		// modify: MINSTRIKES
		if (minstrikesFieldAccess == null)
			minstrikesFieldAccess = new FieldAccess(BuiltInSelfTest.AWT,
					"sun/font/StrikeCache.MINSTRIKES");

		// MINSTRIKES is set to 8.
		minstrikesFieldAccess.setInt(null, 8);

		// modify: recentStrikeIndex
		if (recentStrikeIndexFieldAccess == null)
			recentStrikeIndexFieldAccess = new FieldAccess(BuiltInSelfTest.AWT,
					"sun/font/StrikeCache.recentStrikeIndex");

		// recentStrikeIndex is set to 0, so it starts at the first slot.
		recentStrikeIndexFieldAccess.setInt(null, 0);
	}

	/**
	 * Field accessors for StrikeCache, created the first time StrikeCache_clinit runs and reused
	 * after that.
	 */
	private static FieldAccess unsafeFieldAccess;
	private static FieldAccess refQueueFieldAccess;
	private static FieldAccess disposeListenersFieldAccess;
	private static FieldAccess minstrikesFieldAccess;
	private static FieldAccess recentStrikeIndexFieldAccess;

	/**
	 * The last File the guest passed to setCacheDirectory, or null. ImageIO_getCacheDirectory uses
	 * it to return the same instance when the path matches.
	 */
	private static File cacheDirectory;

	/**
	 * Linux and Solaris, JRE 7 and 8 only. The font path comes from the attached host backend, so
	 * initClass must have run first.
	 */
	@MethodHookFor(override = false, method = "sun/awt/X11FontManager.getFontPath(Z)Ljava/lang/String;", jre = {
			JREInfo.ANY_7, JREInfo.ANY_8 }, os = {
			OSInfo.LINUX, OSInfo.SOLARIS })
	public static String getFontPathNative(valvirel.core.recompiler.Tag tag,
			Object guest, boolean noType1Fonts) {
		return attachedBackend.getFontPath(noType1Fonts);
	}

	/**
	 * Empty body: fontConfigInfo and compFonts are left as the guest passed them.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontConfigManager.getFontConfig(Ljava/lang/String;Lsun/font/FontConfigManager$FontConfigInfo;[Lsun/font/FontConfigManager$FcCompFont;Z)V", jre = {
			JREInfo.ANY_7, JREInfo.ANY_8 }, os = {
			OSInfo.LINUX, OSInfo.SOLARIS })
	public static void getFontConfig(valvirel.core.recompiler.Tag tag,
			Class clazz, String localeName, Object fontConfigInfo,
			Object[] compFonts, boolean verbose) {
	}

	/**
	 * Reports a fontconfig version of 0.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontConfigManager.getFontConfigVersion()I", jre = {
			JREInfo.ANY_7, JREInfo.ANY_8 }, os = {
			OSInfo.LINUX, OSInfo.SOLARIS })
	public static int getFontConfigVersion(valvirel.core.recompiler.Tag tag,
			Class clazz) {
		return 0;
	}

	/**
	 * The use-cache flag is kept only on the host side. ImageIO_getUseCache reads it back from
	 * there.
	 */
	@MethodHookFor(method = "javax/imageio/ImageIO.setUseCache(Z)V")
	public static void ImageIO_setUseCache(valvirel.core.recompiler.Tag tag,
			Class clazz, boolean useCache) {
		ImageIOBackend.setUseCache(useCache);
	}

	@MethodHookFor(method = "javax/imageio/ImageIO.getUseCache()Z")
	public static boolean ImageIO_getUseCache(valvirel.core.recompiler.Tag tag,
			Class clazz) {
		return ImageIOBackend.getUseCache();
	}

	/**
	 * Checks the argument the same way ImageIO does, keeps its absolute path on the host and the
	 * File itself here. null is allowed and clears the directory on both sides.
	 */
	@MethodHookFor(method = "javax/imageio/ImageIO.setCacheDirectory(Ljava/io/File;)V")
	public static void ImageIO_setCacheDirectory(
			valvirel.core.recompiler.Tag tag, Class clazz, File file) {

		// A File that names something other than an existing directory is rejected before any
		// state changes.
		if ((file != null) && !file.isDirectory()) {
			throw new IllegalArgumentException("Not a directory!");
		}
		ImageIOBackend
				.setCacheDirectory(file != null ? file.getAbsolutePath() : null);

		// This runs only after the host call returns, so if the host throws, the stored File is
		// left as it was.
		cacheDirectory = file;
	}

	/**
	 * The host holds only a path string, so a new File is built from it. If it equals the stored
	 * File, the stored instance is returned instead. A relative File set earlier, such as "tmp",
	 * does not equal the absolute path rebuilt here, so a new File is returned in that case.
	 */
	@MethodHookFor(method = "javax/imageio/ImageIO.getCacheDirectory()Ljava/io/File;")
	public static File ImageIO_getCacheDirectory(
			valvirel.core.recompiler.Tag tag, Class clazz) {
		String path = ImageIOBackend.getCacheDirectory();

		File file = (path != null) ? new File(path) : null;

		// hand back the guest's own File instance when it names the same path
		if ((file != null) && file.equals(cacheDirectory))
			return cacheDirectory;

		return file;
	}

	/**
	 * Every JPEG reader hook gets its backend here. The first hook to run on a reader creates the
	 * backend, and later hooks on the same reader find it in the tag.
	 */
	private static JPEGImageReaderBackend getJPEGImageReaderBackend(
			valvirel.core.recompiler.Tag tag) {
		JPEGImageReaderBackend jpegimagereaderbackend = (JPEGImageReaderBackend) tag.reference;
		if (jpegimagereaderbackend == null) {
			jpegimagereaderbackend = new JPEGImageReaderBackend();
			tag.reference = jpegimagereaderbackend;
		}
		return jpegimagereaderbackend;
	}

	// JPEGImageReader =====================================
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.initReaderIDs(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;)V")
	public static void initReaderIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, Class<?> iisClass, Class<?> qTableClass,
			Class<?> huffClass) {
	}

	/**
	 * Older initReaderIDs signature that takes a single class: empty body.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.initReaderIDs(Ljava/lang/Class;)V")
	public static void initReaderIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, Class<?> iisClass) {
	}

	/**
	 * Returns 0 as the reader's native structure pointer. The guest passes this value back to the
	 * stubs below, which ignore it because the real state lives in the backend on the tag.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.initJPEGImageReader()J")
	public static long initJPEGImageReader(valvirel.core.recompiler.Tag tag,
			Object guest) {
		return 0L;
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.resetReader(J)V")
	public static void resetReader(valvirel.core.recompiler.Tag tag,
			Object guest, long structPointer) {
	}

	/**
	 * Empty: the input stream goes to the backend through the setInput exit hook, not through this
	 * native call.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.setSource(JLjavax/imageio/stream/ImageInputStream;)V")
	public static void setSource(valvirel.core.recompiler.Tag tag,
			Object guest, long structPointer, ImageInputStream imageinputstream) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.setSource(J)V")
	public static void setSource(valvirel.core.recompiler.Tag tag,
			Object guest, long structPointer) {
	}

	/**
	 * Answers false without reading anything. Headers are read by the backend through the accessor
	 * hooks below.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readImageHeader(JZZ)Z")
	public static boolean readImageHeader(valvirel.core.recompiler.Tag tag,
			Object guest, long structPointer, boolean clearFirst, boolean reset) {
		return false;
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.setOutColorSpace(JI)V")
	public static void setOutColorSpace(valvirel.core.recompiler.Tag tag,
			Object guest, long structPointer, int colorSpaceCode) {
	}

	/**
	 * Empty: pixel data is decoded by the backend when read is called.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readImage(JI)V")
	public static void readImage(valvirel.core.recompiler.Tag tag, Object guest,
			long structPointer, int i) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.abortRead(J)V")
	public static void abortRead(valvirel.core.recompiler.Tag tag, Object guest,
			long structPointer) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.resetLibraryState(J)V")
	public static void resetLibraryState(valvirel.core.recompiler.Tag tag,
			JPEGImageReader jpegimagereader, long structPointer) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.disposeReader(J)V")
	public static void disposeReader(valvirel.core.recompiler.Tag tag, Object guest, long structPointer) {
	}

	/**
	 * Exit hook on setInput. A non-null input is cast to ImageInputStream and wrapped in an
	 * accessor the host backend can read. null clears the backend's input, and both flags are
	 * passed through.
	 */
	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.setInput(Ljava/lang/Object;ZZ)V")
	public static void setInput(valvirel.core.recompiler.Tag tag,
			JPEGImageReader jpegimagereader, Object input,
			boolean seekForwardOnly, boolean ignoreMetadata) {
		ImageInputStreamGuestAccessorImpl imageinputstreamguestaccessorimpl = null;
		if (input != null) {
			imageinputstreamguestaccessorimpl = new ImageInputStreamGuestAccessorImpl(
					(ImageInputStream) input);
		}
		getJPEGImageReaderBackend(tag).setInput(
				imageinputstreamguestaccessorimpl, seekForwardOnly,
				ignoreMetadata);
	}

	/**
	 * The backend returns an opaque metadata object, which is wrapped together with the backend as
	 * JPEGIIOMetadata. If the backend has no metadata, null is returned and nothing is wrapped.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getImageMetadata(I)Ljavax/imageio/metadata/IIOMetadata;")
	public static IIOMetadata getImageMetadata(valvirel.core.recompiler.Tag tag,
			Object guest, int imageIndex) throws IOException {
		Object metadata = getJPEGImageReaderBackend(tag).getImageMetadata(imageIndex);
		if (metadata != null)
			return new JPEGIIOMetadata(getJPEGImageReaderBackend(tag), metadata);
		return null;
	}

	/**
	 * Stream-level counterpart of getImageMetadata: a null from the backend passes through,
	 * anything else is wrapped.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getStreamMetadata()Ljavax/imageio/metadata/IIOMetadata;")
	public static IIOMetadata getStreamMetadata(valvirel.core.recompiler.Tag tag,
			Object guest) throws IOException {
		Object metadata = getJPEGImageReaderBackend(tag).getStreamMetadata();
		if (metadata != null)
			return new JPEGIIOMetadata(getJPEGImageReaderBackend(tag), metadata);
		return null;
	}

	/**
	 * This and the next two hooks pass the index or flag to the backend and return its answer
	 * unchanged.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getNumImages(Z)I")
	public static int getNumImages(valvirel.core.recompiler.Tag tag,
			Object guest, boolean allowSearch) throws IOException {
		return getJPEGImageReaderBackend(tag).getNumImages(allowSearch);
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getWidth(I)I")
	public static int getWidth(valvirel.core.recompiler.Tag tag, Object guest,
			int imageIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getWidth(imageIndex);
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getHeight(I)I")
	public static int getHeight(valvirel.core.recompiler.Tag tag, Object guest,
			int imageIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getHeight(imageIndex);
	}

	/**
	 * Color spaces used when building type specifiers. sRGB is created when the class loads, and
	 * the PYCC space is looked up lazily through getYCC.
	 */
	public static class JPEG_JCS {

		public static final ColorSpace sRGB = ColorSpace
				.getInstance(ColorSpace.CS_sRGB);
		/**
		 * Stays null when the platform does not provide CS_PYCC. yccInited keeps the lookup from
		 * being tried again.
		 */
		private static ColorSpace YCC = null;
		private static boolean yccInited = false;

		/**
		 * Tries CS_PYCC once. An IllegalArgumentException leaves YCC null, and the finally block
		 * marks the lookup as done either way. Every later call then returns the cached result,
		 * which may be null.
		 */
		public static ColorSpace getYCC() {
			if (!yccInited) {
				try {
					YCC = ColorSpace
							.getInstance(ColorSpace.CS_PYCC);
				} catch (IllegalArgumentException e) {
					// not available in this version
				} finally {
					yccInited = true;
				}
			}
			return YCC;
		}
	}

	/**
	 * Accessors for the guest JPEG class's offset tables, created on first read.
	 */
	private static FieldAccess JPEG_bOffsRGB;
	private static FieldAccess JPEG_bandOffsets;

	// reads com.sun.imageio.plugins.jpeg.JPEG.bOffsRGB from the guest
	private static int[] JPEG_bOffsRGB() {
		// The field is static, so it is read with a null receiver.
		if (JPEG_bOffsRGB == null) {
			JPEG_bOffsRGB = new FieldAccess(BuiltInSelfTest.AWT,
					"com/sun/imageio/plugins/jpeg/JPEG.bOffsRGB");
		}

		return (int[]) JPEG_bOffsRGB.getObject(null);
	}

	// reads com.sun.imageio.plugins.jpeg.JPEG.bandOffsets from the guest
	private static int[][] JPEG_bandOffsets() {
		if (JPEG_bandOffsets == null) {
			JPEG_bandOffsets = new FieldAccess(BuiltInSelfTest.AWT,
					"com/sun/imageio/plugins/jpeg/JPEG.bandOffsets");
		}

		return (int[][]) JPEG_bandOffsets.getObject(null);
	}

	/**
	 * Maps a raw type code from the backend to an ImageTypeSpecifier. Only codes 1, 2, 5, 6 and 10
	 * have a mapping. Codes 5 and 10 need the PYCC space and give null without it, and any other
	 * code gives null.
	 */
	private static ImageTypeSpecifier toImageTypeSpecifier(int rawImageType) {

		switch (rawImageType) {
		case 1:
			return ImageTypeSpecifier
					.createFromBufferedImageType(BufferedImage.TYPE_BYTE_GRAY);
		case 2:
			// Interleaved sRGB bytes without alpha, using the band order the guest JPEG class
			// keeps in bOffsRGB.
			return ImageTypeSpecifier.createInterleaved(JPEG_JCS.sRGB,
					JPEG_bOffsRGB(), DataBuffer.TYPE_BYTE, false, false);

		case 5:
			// Uses the guest's bandOffsets[2] with no alpha. Code 10 below uses bandOffsets[3] and
			// sets hasAlpha.
			if (JPEG_JCS.getYCC() != null)
				return ImageTypeSpecifier.createInterleaved(JPEG_JCS.getYCC(),
						JPEG_bandOffsets()[2], DataBuffer.TYPE_BYTE, false,
						false);
			else
				return null;
		case 6:
			// Packed ints with red 0xff000000, green 0xff0000, blue 0xff00 and alpha 0xff. A pixel
			// 0x11223344 then reads as red 0x11, green 0x22, blue 0x33 and alpha 0x44.
			return ImageTypeSpecifier.createPacked(JPEG_JCS.sRGB, 0xff000000,
					0xff0000, 0xff00, 0xff, DataBuffer.TYPE_INT, false);
		case 10:
			if (JPEG_JCS.getYCC() != null)
				return ImageTypeSpecifier.createInterleaved(JPEG_JCS.getYCC(),
						JPEG_bandOffsets()[3], DataBuffer.TYPE_BYTE, true, false);
			else
				return null;
		default:
			return null;
		}
	}

	/**
	 * A code of zero or less gives null without calling the mapping. A positive code the mapping
	 * does not know also gives null.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getRawImageType(I)Ljavax/imageio/ImageTypeSpecifier;")
	public static ImageTypeSpecifier getRawImageType(valvirel.core.recompiler.Tag tag,
			Object guest, int imageIndex) throws IOException {
		int rawImageType = getJPEGImageReaderBackend(tag).getRawImageType(imageIndex);

		return rawImageType > 0 ? toImageTypeSpecifier(rawImageType) : null;
	}

	/**
	 * Builds the list of types a decoded image can be delivered in, in order. For example, code 2
	 * gives 2, then 1, then 5 if PYCC exists. Code 3 starts the list at 2, and code 7 gives only
	 * 6. Any code not listed gives an empty iterator.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getImageTypes(I)Ljava/util/Iterator;")
	public static Iterator getImageTypes(valvirel.core.recompiler.Tag tag,
			Object guest, int imageIndex) throws IOException {

		// The initial capacity of 1 only sizes the first allocation. The list grows to three
		// entries when a case adds them.
		ArrayList<ImageTypeSpecifier> arr = new ArrayList<ImageTypeSpecifier>(1);
		int rawImageType = getJPEGImageReaderBackend(tag).getRawImageType(imageIndex);

		switch (rawImageType) {
		case 1:
			arr.add(toImageTypeSpecifier(rawImageType));
			arr.add(toImageTypeSpecifier(2));
			break;
		case 2:
			arr.add(toImageTypeSpecifier(rawImageType));
			arr.add(toImageTypeSpecifier(1));
			if (JPEG_JCS.getYCC() != null)
				arr.add(toImageTypeSpecifier(5));
			break;
		case 3:
			arr.add(toImageTypeSpecifier(2));
			arr.add(toImageTypeSpecifier(1));
			if (JPEG_JCS.getYCC() != null)
				arr.add(toImageTypeSpecifier(5));
			break;
		case 5:
			arr.add(toImageTypeSpecifier(rawImageType));
			arr.add(toImageTypeSpecifier(2));
			break;
		case 6:
			arr.add(toImageTypeSpecifier(rawImageType));
			break;
		case 7:
			arr.add(toImageTypeSpecifier(6));
			break;
		case 10:
			arr.add(toImageTypeSpecifier(rawImageType));
			break;
		}

		return arr.iterator();
	}

	/**
	 * Exit hook: runs after the guest abort and then stops the backend.
	 */
	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.abort()V")
	public static void abort(valvirel.core.recompiler.Tag tag, Object guest) {
		getJPEGImageReaderBackend(tag).abort();
	}

	/**
	 * The answer comes from the backend, and readRaster below depends on it.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.canReadRaster()Z")
	public static boolean canReadRaster(valvirel.core.recompiler.Tag tag, Object guest) {
		return getJPEGImageReaderBackend(tag).canReadRaster();
	}

	/**
	 * Reads the full image with read and returns image.getData(), which is a copy of that image's
	 * raster. If the backend cannot read rasters, or read returns null, it throws
	 * UnsupportedOperationException.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readRaster(ILjavax/imageio/ImageReadParam;)Ljava/awt/image/Raster;")
	public static Raster canReadRaster(valvirel.core.recompiler.Tag tag, Object guest,
			int imageIndex, ImageReadParam imagereadparam) throws Exception {
		if (canReadRaster(tag, guest)) {
			// read does not pass the ImageReadParam on, so the whole image at imageIndex is
			// decoded.
			BufferedImage image = read(tag, guest, imageIndex, imagereadparam);
			if (image != null) {
				return image.getData();
			}
		}
		throw new UnsupportedOperationException("readRaster not supported!");
	}

	/**
	 * This and the thumbnail hooks that follow pass their indices to the backend and return its
	 * answer.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readerSupportsThumbnails()Z")
	public static boolean readerSupportsThumbnails(
			valvirel.core.recompiler.Tag tag, Object guest) {
		return getJPEGImageReaderBackend(tag).readerSupportsThumbnails();
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getNumThumbnails(I)I")
	public static int getNumThumbnails(valvirel.core.recompiler.Tag tag,
			Object guest, int imageIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getNumThumbnails(imageIndex);
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getThumbnailWidth(II)I")
	public static int getThumbnailWidth(valvirel.core.recompiler.Tag tag,
			Object guest, int imageIndex, int thumbnailIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getThumbnailWidth(imageIndex, thumbnailIndex);
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getThumbnailHeight(II)I")
	public static int getThumbnailHeight(valvirel.core.recompiler.Tag tag,
			Object guest, int imageIndex, int thumbnailIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getThumbnailHeight(imageIndex, thumbnailIndex);
	}

	/**
	 * The backend decodes the thumbnail using the host graphics environment. The result is turned
	 * into a guest BufferedImage by getImageFor.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readThumbnail(II)Ljava/awt/image/BufferedImage;")
	public static BufferedImage readThumbnail(valvirel.core.recompiler.Tag tag,
			Object guest, int imageIndex, int thumbnailIndex) throws Exception {
		return GuestImageConverters.getImageFor(getJPEGImageReaderBackend(tag)
				.readThumbnail(
						GraphicsEnvironmentHandle
								.getGraphicsEnvironmentBackend(), imageIndex,
						thumbnailIndex));
	}

	/**
	 * reset and dispose are exit hooks, so the guest method runs first and then the backend is
	 * reset or disposed.
	 */
	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.reset()V")
	public static void reset(valvirel.core.recompiler.Tag tag, Object guest) {
		getJPEGImageReaderBackend(tag).reset();
	}

	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.dispose()V")
	public static void dispose(valvirel.core.recompiler.Tag tag, Object guest) {
		getJPEGImageReaderBackend(tag).dispose();
	}

	/**
	 * Only the index reaches the backend. The ImageReadParam is not used, and the decoded host
	 * image is turned into a guest BufferedImage.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.read(ILjavax/imageio/ImageReadParam;)Ljava/awt/image/BufferedImage;")
	public static BufferedImage read(valvirel.core.recompiler.Tag tag, Object guest,
			int imageIndex, ImageReadParam imagereadparam) throws Exception {
		return GuestImageConverters.getImageFor(getJPEGImageReaderBackend(tag)
				.read(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(),
						imageIndex));
	}

	// JPEGImageWriter
	// ==============================================
	private static synchronized JPEGImageWriterBackend getJPEGImageWriterBackend(
			valvirel.core.recompiler.Tag tag) {
		// The helper is static synchronized, so two threads reaching it for the same writer cannot
		// both see null and create two backends.
		JPEGImageWriterBackend jpegimagewriterbackend = (JPEGImageWriterBackend) tag.reference;
		if (jpegimagewriterbackend == null) {
			jpegimagewriterbackend = new JPEGImageWriterBackend();
			tag.reference = jpegimagewriterbackend;
		}
		return jpegimagewriterbackend;
	}

	/**
	 * Native ID setup for the writer; both signatures have empty bodies.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.initWriterIDs(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;)V")
	public static void initWriterIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, Class<?> iosClass, Class<?> qTableClass,
			Class<?> huffClass) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.initWriterIDs(Ljava/lang/Class;Ljava/lang/Class;)V")
	public static void initWriterIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, Class<?> qTableClass, Class<?> huffClass) {
	}

	/**
	 * Returns 0 as the writer's native structure pointer. The stubs below ignore it because the
	 * backend on the tag holds the state.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.initJPEGImageWriter()J")
	public static long initJPEGImageWriter(valvirel.core.recompiler.Tag tag,
			Object guest) {
		return 0L;
	}

	/**
	 * Empty: the destination reaches the backend through the setOutput exit hook instead.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.setDest(JLjavax/imageio/stream/ImageOutputStream;)V")
	public static void setDest(valvirel.core.recompiler.Tag tag, Object guest,
			long structPointer, Object output) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.setDest(J)V")
	public static void setDest(valvirel.core.recompiler.Tag tag, Object guest,
			long structPointer) {
	}

	/**
	 * The internal-state reset and the abort, reset and dispose natives that follow are all empty.
	 * The public abort, reset and dispose hooks further down go to the backend.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.resetInternalState()V")
	public static void resetInternalStateJPEGImageWriter(
			valvirel.core.recompiler.Tag tag, Object guest) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.abortWrite(J)V")
	public static void abortWrite(valvirel.core.recompiler.Tag tag, Object guest,
			long structPointer) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.resetWriter(J)V")
	public static void resetWriter(valvirel.core.recompiler.Tag tag, Object guest,
			long structPointer) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.disposeWriter(J)V")
	public static void disposeWriter(valvirel.core.recompiler.Tag tag,
			Object guest, long structPointer) {
	}

	/**
	 * Exit hook on setOutput. A non-null output is cast to ImageOutputStream and wrapped for the
	 * host backend, and null clears the backend's output.
	 */
	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.setOutput(Ljava/lang/Object;)V")
	public static void setOutput(valvirel.core.recompiler.Tag tag, Object guest,
			Object output) {
		ImageOutputStreamGuestAccessorImpl imageoutputstreamguestaccessorimpl = null;
		if (output != null) {
			imageoutputstreamguestaccessorimpl = new ImageOutputStreamGuestAccessorImpl(
					(ImageOutputStream) output);
		}
		getJPEGImageWriterBackend(tag).setOutput(
				imageoutputstreamguestaccessorimpl);
	}

	/**
	 * Rejects a null image. Otherwise exactly one backend is set: a raster backend when the
	 * IIOImage holds a Raster, or an image backend for its RenderedImage. The metadata and the
	 * ImageWriteParam are not forwarded.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.write(Ljavax/imageio/metadata/IIOMetadata;Ljavax/imageio/IIOImage;Ljavax/imageio/ImageWriteParam;)V")
	public static void write(valvirel.core.recompiler.Tag tag,
			JPEGImageWriter jpegimagewriter, IIOMetadata iiometadata,
			IIOImage iioimage, ImageWriteParam imagewriteparam)
			throws IOException {
		if (iioimage == null) {
			throw new IllegalArgumentException("image is null!");
		}

		RasterBackend rasterbackend = null;
		BufferedImageBackend bufferedimagebackend = null;
		if (iioimage.hasRaster()) {
			// getOrCreateRasterBackend also covers rasters that never passed through the factory
			// exit hooks.
			rasterbackend = GuestImageConverters.getOrCreateRasterBackend(iioimage.getRaster());
		} else {
			bufferedimagebackend = GuestImageConverters.getBackendFor(iioimage.getRenderedImage());
		}

		getJPEGImageWriterBackend(tag).write(rasterbackend,
				bufferedimagebackend);
	}

	/**
	 * The backend always receives null here rather than the guest's metadata.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.prepareWriteSequence(Ljavax/imageio/metadata/IIOMetadata;)V")
	public static void prepareWriteSequence(valvirel.core.recompiler.Tag tag,
			Object guest, IIOMetadata iiometadata) throws IOException {

		getJPEGImageWriterBackend(tag).prepareWriteSequence(null);

	}

	/**
	 * Like write, but a RenderedImage that is not a BufferedImage is turned into a raster backend
	 * with getAsRasterBackend instead of an image backend. Exactly one of the two backends is
	 * non-null.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.writeToSequence(Ljavax/imageio/IIOImage;Ljavax/imageio/ImageWriteParam;)V")
	public static void writeToSequence(valvirel.core.recompiler.Tag tag,
			Object guest, IIOImage iioimage, ImageWriteParam imagewriteparam)
			throws IOException {

		if (iioimage == null) {
			throw new IllegalArgumentException("image is null!");
		}

		RasterBackend rasterbackend = null;
		BufferedImageBackend bufferedimagebackend = null;
		if (iioimage.hasRaster()) {
			rasterbackend = GuestImageConverters.getOrCreateRasterBackend(iioimage.getRaster());
		} else {
			RenderedImage renderedimage = iioimage.getRenderedImage();
			if (renderedimage instanceof BufferedImage) {
				bufferedimagebackend = GuestImageConverters.getBackendFor((BufferedImage) renderedimage);
			} else {
				rasterbackend = GuestImageConverters.getAsRasterBackend(renderedimage);
			}
		}

		getJPEGImageWriterBackend(tag).writeToSequence(rasterbackend,
				bufferedimagebackend);

	}

	/**
	 * End-sequence, abort, reset and dispose all reach the same backend through the synchronized
	 * helper.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.endWriteSequence()V")
	public static void endWriteSequence(valvirel.core.recompiler.Tag tag,
			Object guest) throws IOException {
		getJPEGImageWriterBackend(tag).endWriteSequence();
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.abort()V")
	public static void abortWriter(valvirel.core.recompiler.Tag tag, Object guest) {
		getJPEGImageWriterBackend(tag).abort();

	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.reset()V")
	public static void resetWriter(valvirel.core.recompiler.Tag tag, Object guest) {
		getJPEGImageWriterBackend(tag).reset();
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.dispose()V")
	public static void disposeWriter(valvirel.core.recompiler.Tag tag,
			Object guest) {
		getJPEGImageWriterBackend(tag).dispose();
	}

	/**
	 * The backend gets nulls in place of every argument. Each host size it returns becomes a guest
	 * Dimension. For example, two host sizes give an array of two Dimensions in the same order,
	 * and a null from the backend stays null.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.getPreferredThumbnailSizes(Ljavax/imageio/ImageTypeSpecifier;Ljavax/imageio/ImageWriteParam;Ljavax/imageio/metadata/IIOMetadata;Ljavax/imageio/metadata/IIOMetadata;)[Ljava/awt/Dimension;")
	public static Dimension[] getPreferredThumbnailSizes(
			valvirel.core.recompiler.Tag tag, Object guest,
			ImageTypeSpecifier imagetypespecifier,
			ImageWriteParam imagewriteparam, IIOMetadata streamMetadata,
			IIOMetadata imageMetadata) {
		Object[] sizes = getJPEGImageWriterBackend(tag)
				.getPreferredThumbnailSizes(null, null,
						null, null);
		if (sizes != null) {
			Dimension[] dimensions = new Dimension[sizes.length];
			for (int i = 0; i < sizes.length; i++) {
				dimensions[i] = new Dimension(
						HostGraphicsConverters.Dimension_width(sizes[i]),
						HostGraphicsConverters.Dimension_height(sizes[i]));
			}
			return dimensions;
		}
		return null;
	}

	/**
	 * Like getPreferredThumbnailSizes, this passes only nulls to the backend and returns its
	 * count.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.getNumThumbnailsSupported(Ljavax/imageio/ImageTypeSpecifier;Ljavax/imageio/ImageWriteParam;Ljavax/imageio/metadata/IIOMetadata;Ljavax/imageio/metadata/IIOMetadata;)I")
	public static int getNumThumbnailsSupported(valvirel.core.recompiler.Tag tag,
			Object guest, ImageTypeSpecifier imagetypespecifier,
			ImageWriteParam imagewriteparam, IIOMetadata streamMetadata,
			IIOMetadata imageMetadata) {
		return getJPEGImageWriterBackend(tag).getNumThumbnailsSupported(
				null, null,
				null, null);
	}

	// reports CUPS as unavailable
	@MethodHookFor(override = false, method = "sun/print/CUPSPrinter.initIDs()Z", os = {
			OSInfo.LINUX, OSInfo.SOLARIS })
	public static boolean CUPSPrinter_initIDs(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
		return false;
	}

	// Directly and intentionally handle the unused method
	@MethodHookFor(override = false, method = "sun/font/PhysicalStrike.<clinit>()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void PhysicalStrike_clinit(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
	}

	/**
	 * Windows only: reports success without reading any native flags.
	 */
	@MethodHookFor(override = false, method = "sun/java2d/windows/WindowsFlags.initNativeFlags()Z", os = OSInfo.WINDOWS)
	public static boolean initNativeFlags(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
		return true;
	}

	// These are directly and intentionally handled
	@MethodHookFor(override = false, method = "sun/awt/windows/WToolkit.initIDs()V", os = OSInfo.WINDOWS)
	public static void initIDs(valvirel.core.recompiler.Tag tag, Class<?> clazz) {
	}

	/**
	 * Empty body for WToolkit.postDispose on Windows.
	 */
	@MethodHookFor(override = false, method = "sun/awt/windows/WToolkit.postDispose()V", os = OSInfo.WINDOWS)
	public static void postDispose(valvirel.core.recompiler.Tag tag, Class<?> clazz) {
	}

	/**
	 * The Windows graphics environment hooks that follow return fixed answers. There is no default
	 * screen device (null), the resolutions are -1, and isVistaOS is false. initDisplayWrapper,
	 * displayChanged and registerJREFontsForPrinting do nothing.
	 */
	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.initDisplayWrapper()V", os = OSInfo.WINDOWS)
	public static void initDisplayWrapper(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.getDefaultScreenDevice()Ljava/awt/GraphicsDevice;", os = OSInfo.WINDOWS)
	public static GraphicsDevice getDefaultScreenDevice(
			valvirel.core.recompiler.Tag tag, Object guest) {
		return null;
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.getXResolution()I", os = OSInfo.WINDOWS)
	public static int getXResolution(valvirel.core.recompiler.Tag tag, Object guest) {
		return -1;
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.getYResolution()I", os = OSInfo.WINDOWS)
	public static int getYResolution(valvirel.core.recompiler.Tag tag, Object guest) {
		return -1;
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.displayChanged()V", os = OSInfo.WINDOWS)
	public static void displayChanged(valvirel.core.recompiler.Tag tag, Object guest) {
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.registerJREFontsForPrinting()V", os = OSInfo.WINDOWS)
	public static void registerJREFontsForPrinting(
			valvirel.core.recompiler.Tag tag, Class<?> clazz) {
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.isVistaOS()Z", os = OSInfo.WINDOWS)
	public static boolean isVistaOS(valvirel.core.recompiler.Tag tag, Class<?> clazz) {
		return false;
	}

	/**
	 * Reports no EUDC font file, and the Win32 font path hook below returns an empty string.
	 */
	@MethodHookFor(override = false, method = "sun/awt/Win32FontManager.getEUDCFontFile()Ljava/lang/String;", os = OSInfo.WINDOWS)
	public static String getEUDCFontFile(valvirel.core.recompiler.Tag tag,
			Class<?> clazz) {
		return null;
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32FontManager.getFontPath(Z)Ljava/lang/String;", os = OSInfo.WINDOWS)
	public static String getFontPath(valvirel.core.recompiler.Tag tag, Object guest,
			boolean noType1Fonts) {
		return "";
	}

	/**
	 * Leaves all three maps as the guest passed them, so none of them gains an entry.
	 */
	@MethodHookFor(override = false, method = "sun/awt/Win32FontManager.populateFontFileNameMap0(Ljava/util/HashMap;Ljava/util/HashMap;Ljava/util/HashMap;Ljava/util/Locale;)V", os = OSInfo.WINDOWS)
	public static void populateFontFileNameMap0(valvirel.core.recompiler.Tag tag,
			Class<?> clazz, HashMap fontToFileMap, HashMap fontToFamilyNameMap,
			HashMap familyToFontListMap, Locale locale) {
	}

	/**
	 * Created on the first startBIST call and kept for the life of the class.
	 */
	private static valvirel.core.cache.ThreadEventCache bistCache = null;

	/**
	 * Synchronized, so only one cache is ever created. A null event from it makes testColorModel
	 * skip the check.
	 */
	private static synchronized valvirel.core.cache.ThreadEvent startBIST() {
		if (bistCache == null) {
			bistCache = new valvirel.core.cache.ThreadEventCache();
		}

		return bistCache.startEvent();
	}

	// debug-build self test: every new ColorModel must be resolvable
	private static void testColorModel(ColorModel cm) {
		// Release builds return here before any event is started or any lookup is made.
		if (!VMLog.isDebugBuild(null))
			return;

		valvirel.core.cache.ThreadEvent te = startBIST();
		if (te == null)
			return;

		// A failed lookup or any Throwable is reported through the assertion log. The finally
		// block ends the event on every path, so each started event is also ended.
		try {
			if (GuestImageConverters.lookupColorModel(cm) == null)
				VMLog.__assert(false, "ColorModel lookup failed");

		} catch (Throwable t) {
			VMLog.__assert(false, t);
		} finally {
			te.endEvent();
		}
	}

	// AWT BST
	@ExitHookFor(override = false, method = "java/awt/image/ComponentColorModel.<init>(Ljava/awt/color/ColorSpace;[IZZII)V")
	public static void bistForComponentColorModel(
			valvirel.core.recompiler.Tag tag, ColorModel cm, Object colorspace,
			int[] colorbits, boolean hasalpha, boolean isAlphaPm,
			int transparency, int transferType) {
		// Each ColorModel constructor exit hook ignores the constructor arguments and passes the
		// new model, the receiver, to testColorModel.
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/ComponentColorModel.<init>(Ljava/awt/color/ColorSpace;ZZII)V")
	public static void bistForComponentColorModel(
			valvirel.core.recompiler.Tag tag, ColorModel cm, Object colorspace,
			boolean hasalpha, boolean isAlphaPm, int transparency,
			int transferType) {
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/DirectColorModel.<init>(IIII)V")
	public static void bistForDirectColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, int bits, int rmask, int gmask, int bmask) {
		// Same check for the DirectColorModel constructors that take masks with and without alpha.
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/DirectColorModel.<init>(IIIII)V")
	public static void bistForDirectColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, int bits, int rmask, int gmask, int bmask, int amask) {
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/DirectColorModel.<init>(Ljava/awt/color/ColorSpace;IIIIIZI)V")
	public static void bistForDirectColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, Object colorspace, int bits, int rmask, int gmask,
			int bmask, int amask, boolean isAlphaPreMultiplied, int trans) {
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[B[B[B)V")
	public static void bistForIndexColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, int bits, int size, byte[] r, byte[] g, byte[] b) {
		// Same check for each IndexColorModel constructor overload handled below.
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[B[B[BI)V")
	public static void bistForIndexColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, int bits, int size, byte[] r, byte[] g, byte[] b,
			int a) {
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[B[B[B[B)V")
	public static void bistForIndexColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, int bits, int size, byte[] r, byte[] g, byte[] b,
			byte[] a) {
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[BIZ)V")
	public static void bistForIndexColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, int bits, int size, byte[] cmap, int trans,
			boolean havealpha) {
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[BIZI)V")
	public static void bistForIndexColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, int bits, int size, byte[] cmap, int trans,
			boolean havealpha, int tt) {
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[IIZII)V")
	public static void bistForIndexColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, int bits, int size, int[] cmap, int start,
			boolean havealpha, int trans, int tt) {
		testColorModel(cm);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[IIILjava/math/BigInteger;)V")
	public static void bistForIndexColorModel(valvirel.core.recompiler.Tag tag,
			ColorModel cm, int bits, int size, int[] cmap, int start, int trans,
			BigInteger validBits) {
		testColorModel(cm);
	}

	/**
	 * Enter hook on GeneralPath's static initializer that returns NOP.
	 */
	@EnterHookFor(override = false, method = "java/awt/geom/GeneralPath.<clinit>()V")
	public static valvirel.core.recompiler.Action bistForIndexColorModel(
			valvirel.core.recompiler.Tag tag, Class<?> clazz) {
		return valvirel.core.recompiler.Action.NOP;
	}

	/**
	 * Creates the given AWTKeyStroke subclass through its no-argument constructor, made accessible
	 * by getCtor. Every failure listed, including a missing constructor, is turned into an
	 * IllegalArgumentException with the same message. An exception thrown inside the constructor
	 * arrives as InvocationTargetException and is turned into the same message.
	 */
	@MethodHookFor(override = false, method = "java/awt/AWTKeyStroke.allocateNewInstance(Ljava/lang/Class;)Ljava/awt/AWTKeyStroke;")
	public static AWTKeyStroke AWTKeyStroke_allocateNewInstance(
			valvirel.core.recompiler.Tag tag, Class<?> clazz, Class<?> subclass) {
		Constructor ctor = getCtor(subclass);
		String message = "subclass could not be instantiated";
		if (ctor == null) {
			throw new IllegalArgumentException(message);
		}
		try {
			// A null argument array is accepted for a constructor that takes no parameters.
			AWTKeyStroke stroke = (AWTKeyStroke) ctor.newInstance((Object[]) null);
			if (stroke == null) {
				throw new IllegalArgumentException(message);
			}
			return stroke;
		} catch (NoSuchMethodError e) {
			throw new IllegalArgumentException(message);
		} catch (ExceptionInInitializerError e) {
			throw new IllegalArgumentException(message);
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(message);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(message);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(message);
		}
	}

	// looks up the no-arg constructor and makes it accessible
	private static Constructor getCtor(final Class clazz) {
		// Runs inside doPrivileged and looks up the no-argument constructor of any visibility,
		// then makes it accessible. A SecurityException or NoSuchMethodException gives null, which
		// the caller turns into an IllegalArgumentException.
		return AccessController.doPrivileged(new PrivilegedAction<Constructor>() {
			@Override
			public Constructor run() {
				try {
					Constructor declaredConstructor = clazz
							.getDeclaredConstructor((Class[]) null);
					if (declaredConstructor != null) {
						declaredConstructor.setAccessible(true);
					}
					return declaredConstructor;
				} catch (SecurityException | NoSuchMethodException e) {
					return null;
				}
			}
		});
	}

	/**
	 * Empty body for FreetypeFontScaler.initIDs; the scaler class argument is ignored.
	 */
	@MethodHookFor(override = false, method = "sun/font/FreetypeFontScaler.initIDs(Ljava/lang/Class;)V")
	public static void FreetypeFontScaler_initIDS(
			valvirel.core.recompiler.Tag tag, Class<?> clazz, Class<?> scalerClass) {
	}

	/**
	 * Reads and writes Font.createdFont on a given Font directly. getCreatedFont backs the
	 * isCreatedFont hook, and setCreatedFont is the write side.
	 */
	@sylara.unsafe.Inaccessible
	final static class PrivilegedAccessor
			extends sylara.unsafe.PrivilegedAccessor {
		static void setCreatedFont(Font font, boolean createdFont) {
			font.createdFont = createdFont;
		}

		static boolean getCreatedFont(Font font) {
			return font.createdFont;
		}

	}

}
