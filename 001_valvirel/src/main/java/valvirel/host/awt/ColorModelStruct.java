/*
 * Copies the parameters of a host ColorModel into public final fields of one of three subclasses,
 * chosen by toStruct from the model's runtime type. Each struct also pairs the host model with a
 * guest color model object that is set later. Both pairings are checked by reference identity.
 */
package valvirel.host.awt;

import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

import valvirel.core.config.BuiltInSelfTest;

public abstract class ColorModelStruct {

	/**
	 * Compares references, not equals, so an equal but distinct model does not match.
	 */
	public boolean isHostColorModel(Object colorModel) {
		return hostColorModel == colorModel;
	}

	public boolean isGuestColorModel(Object guestColorModel) {
		return this.guestColorModel == guestColorModel;
	}

	public boolean hasGuestColorModel() {
		return guestColorModel != null;
	}

	public boolean hasHostColorModel() {
		return hostColorModel != null;
	}

	public Object getGuestColorModel() {
		return guestColorModel;
	}

	public Object getHostColorModel() {
		return hostColorModel;
	}

	public void setGuestColorModel(Object guestColorModel) {
		this.guestColorModel = guestColorModel;
	}

	public void setHostColorModel(Object hostColorModel) {
		// The cast throws ClassCastException for a non-ColorModel. Subclass fields keep the values
		// copied at construction, so swapping the host model does not refresh them.
		this.hostColorModel = (ColorModel)hostColorModel;
	}

	ColorModelStruct(ColorModel hostColorModel) {
		this.hostColorModel = hostColorModel;
	}

	private ColorModel hostColorModel;
	private Object guestColorModel;

	/**
	 * IndexColorModel and ComponentColorModel are tested before DirectColorModel. Any other type
	 * is reported to the self-test and mapped to a struct for the default 32-bit ARGB model, which
	 * the standard library supplies as a DirectColorModel.
	 */
	static ColorModelStruct toStruct(ColorModel hostColorModel) {

		if (hostColorModel == null) {
			return null;
		} else if (hostColorModel instanceof IndexColorModel) {
			return new IndexColorModelStruct((IndexColorModel) hostColorModel);
		} else if (hostColorModel instanceof ComponentColorModel) {
			return new ComponentColorModelStruct((ComponentColorModel) hostColorModel);
		} else if (hostColorModel instanceof DirectColorModel) {
			return new DirectColorModelStruct((DirectColorModel) hostColorModel);
		} else {
			BuiltInSelfTest.AWT.failIfEnabled("Unsupported host color model type '" + hostColorModel + "'");
			return new DirectColorModelStruct((DirectColorModel) ColorModel.getRGBdefault());
		}
	}

	public final static class IndexColorModelStruct extends ColorModelStruct {

		IndexColorModelStruct(IndexColorModel hostColorModel) {
			super(hostColorModel);

			bits = hostColorModel.getPixelSize();
			size = hostColorModel.getMapSize();
			// Sized to the map size and filled by getRGBs with one ARGB int per entry; start is
			// always 0.
			cmap = new int[hostColorModel.getMapSize()];
			hostColorModel.getRGBs(cmap);
			start = 0;
			transferType = hostColorModel.getTransferType();

			// Left null when every entry is valid. Otherwise it holds BigInteger's big-endian
			// two's-complement bytes, so the last byte covers pixels 0 to 7. For example, valid
			// pixels 0 and 8 give the value 0x101 and the bytes {0x01, 0x01}.
			if (!hostColorModel.isValid()) {
				validBits = hostColorModel.getValidPixels().toByteArray();
			} else {
				validBits = null;
			}
		}

		public final int bits;
		public final int size;
		public final int[] cmap;
		public final int start;
		public final int transferType;
		public final byte[] validBits;
	}

	public final static class ComponentColorModelStruct extends ColorModelStruct {

		ComponentColorModelStruct(ComponentColorModel hostColorModel) {
			super(hostColorModel);

			colorSpaceType = HostImageConverters.getColorSpaceType(hostColorModel.getColorSpace());
			// Holds one bit count per component, alpha included when present, unlike the single
			// totals kept by the other structs.
			bits = hostColorModel.getComponentSize();
			hasAlpha = hostColorModel.hasAlpha();
			isAlphaPremultiplied = hostColorModel.isAlphaPremultiplied();
			transparency = hostColorModel.getTransparency();
			transferType = hostColorModel.getTransferType();
		}

		public final int colorSpaceType;
		public final int[] bits;
		public final boolean hasAlpha;
		public final boolean isAlphaPremultiplied;
		public final int transparency;
		public final int transferType;
	}

	public final static class DirectColorModelStruct extends ColorModelStruct {

		DirectColorModelStruct(DirectColorModel hostColorModel) {
			super(hostColorModel);

			colorSpaceType = HostImageConverters.getColorSpaceType(hostColorModel.getColorSpace());
			// The total bits per pixel, for example 32 for default ARGB, whose masks are
			// 0x00FF0000, 0x0000FF00, 0x000000FF and 0xFF000000.
			bits = hostColorModel.getPixelSize();
			rmask = hostColorModel.getRedMask();
			gmask = hostColorModel.getGreenMask();
			bmask = hostColorModel.getBlueMask();
			amask = hostColorModel.getAlphaMask();
			isAlphaPremultiplied = hostColorModel.isAlphaPremultiplied();
			transferType = hostColorModel.getTransferType();
		}

		public final int colorSpaceType;
		public final int bits;
		public final int rmask;
		public final int gmask;
		public final int bmask;
		public final int amask;
		public final boolean isAlphaPremultiplied;
		public final int transferType;
	}
}
