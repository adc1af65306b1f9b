package valvirel.host.awt;

import java.awt.Image;

import javax.swing.ImageIcon;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ObjectAccess;

public final
class	ImageIconBackend
{
	private static final ObjectAccess<Image> imageAccess=new ObjectAccess<Image>(BuiltInSelfTest.AWT,Image.class);


	/**
	 * Creates an icon backend from an AWT image.<P>
	 * Using a general {@code Object} emphasizes the fact that this parameter can only receive an {@code Image} AWT object.<P>
	 * The caller is expected to pass an {@code Image} AWT {@code Object}.
	 */
	public static
	ImageIconBackend	loadImage(Object image)
	{
		// The ImageIcon constructor waits for the image to load, so the load status is final when
		// this returns.
		return new ImageIconBackend(new ImageIcon(imageAccess.cast(image)));
	}


	private	ImageIcon	imageIcon;


	private
	ImageIconBackend(ImageIcon imageIcon)
	{
		this.imageIcon=imageIcon;
	}


	public
	int	getImageLoadStatus()
	{
		// Returns a MediaTracker status constant, such as COMPLETE or ERRORED.
		return imageIcon.getImageLoadStatus();
	}

	public
	int	getIconWidth()
	{
		// Can be -1 when the width is not known, for example after a failed load.
		return imageIcon.getIconWidth();
	}

	public
	int	getIconHeight()
	{
		return imageIcon.getIconHeight();
	}
}
