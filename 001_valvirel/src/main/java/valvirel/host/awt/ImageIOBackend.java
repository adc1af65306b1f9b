/*
 * Exposes javax.imageio.ImageIO through static methods. Cache settings pass through unchanged,
 * with the cache directory given as a path string. Each read wraps the decoded BufferedImage in a
 * BufferedImageBackend tied to the given GraphicsEnvironmentBackend. Each write unwraps the host
 * image. Guest image streams are first wrapped in host accessors so that ImageIO can use them.
 * hasWriter reaches ImageIO.getWriter by name through MethodAccess.
 */
package valvirel.host.awt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

public final
class	ImageIOBackend
{
	public static
	void	setUseCache(boolean useCache)
	{
		ImageIO.setUseCache(useCache);
	}

	public static
	boolean	getUseCache()
	{
		return ImageIO.getUseCache();
	}

	public static
	void	setCacheDirectory(String cacheDirectory)
	{
		// Null clears the setting, and ImageIO then falls back to its default temporary directory.
		ImageIO.setCacheDirectory(cacheDirectory!=null? new File(cacheDirectory):null);
	}

	public static
	String	getCacheDirectory()
	{
		File cacheDirectory=ImageIO.getCacheDirectory();
		return cacheDirectory!=null? cacheDirectory.getAbsolutePath():null;
	}


	/**
	 * The {@link MethodAccess} to link with the method that provides an {@link ImageWriter}.
	 * <P>
	 * {@code ImageWriter  getWriter(RenderedImage  im, String formatName)}
	 */
	private static MethodAccess getWriter;


	/**
	 * Getter method that indicates if a writer is available for the write formatName.
	 */
	public static
	boolean	hasWriter(BufferedImageBackend img, String formatName)
	{
		// The accessor is built on the first call and reused by all later calls.
		if(getWriter==null)
			getWriter=new MethodAccess(
				BuiltInSelfTest.AWT,
				"javax/imageio/ImageIO.getWriter(Ljava/awt/image/RenderedImage;Ljava/lang/String;)Ljavax/imageio/ImageWriter;"
				);

		// If getWriter cannot be reached, this reports true. The boolean result of write then
		// shows whether a writer was actually found.
		if(getWriter.isSupported())
			return getWriter.invoke(null,img.getHostImage(),formatName)!=null;
		else
			return true;
	}


	public static
	BufferedImageBackend	read(GraphicsEnvironmentBackend gs,InputStream in) throws IOException
	{
		// ImageIO.read returns null when no registered reader can decode the stream, and that null
		// is passed on in place of a backend.
		BufferedImage		image=ImageIO.read(in);

		return image!=null? new BufferedImageBackend(gs,image):null;
	}

	public static
	boolean	write(BufferedImageBackend img,String formatName,ImageOutputStreamGuestAccessor out) throws IOException
	{
		ImageOutputStreamHostAccessor output=null;
		// A null guest stream stays null. ImageIO.write rejects a null output with
		// IllegalArgumentException.
		if(out!=null)
			output=new ImageOutputStreamHostAccessor(out);
		BufferedImage image=null;
		if(img!=null)
			image=img.getHostImage();
		return ImageIO.write(image,formatName,output);
	}

	public static
	BufferedImageBackend	read(GraphicsEnvironmentBackend gs,ImageInputStreamGuestAccessor in) throws IOException
	{
		ImageInputStreamHostAccessor input=null;
		// As with write, a null guest stream reaches ImageIO.read as null, which ImageIO rejects
		// with IllegalArgumentException.
		if(in!=null)
			input=new ImageInputStreamHostAccessor(in);
		BufferedImage image=ImageIO.read(input);
		return image!=null?  new BufferedImageBackend(gs,image):null;
	}

	public static
	boolean	write(BufferedImageBackend img,String formatName,OutputStream out) throws IOException
	{
		// Unlike the guest-stream overload, img is used without a null check, so it must not be
		// null.
		return ImageIO.write(img.getHostImage(),formatName,out);
	}
}
