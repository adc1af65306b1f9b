/*
 * Concrete CMM backend: a transform's host ID is its hashCode. It adds an image conversion that
 * takes raw objects and casts them to BufferedImage, which throws ClassCastException for anything
 * else.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.BufferedImage;

import sun.java2d.cmm.ColorTransform;

@Inaccessible
public final class CMSBackendImpl extends CMMBackend {

	CMSBackendImpl() {
	}

	@Override
	long getTransformID(ColorTransform hostTransform) {
		// The int hashCode is widened to long, so host IDs stay within int range; distinct
		// transforms can share one.
		return hostTransform.hashCode();
	}

	public void colorConvert(long transformID, Object srcBackend, Object dstBackend) {
		var transform = lookupHostTransform(transformID);

		var srcImg = (BufferedImage)srcBackend;
		var dstImg = (BufferedImage)dstBackend;
		transform.colorConvert(srcImg, dstImg);
	}

	@Override
	public short[] colorConvert(long id, short[] src, short[] dest) {
		return lookupHostTransform(id).colorConvert(src, dest);
	}

	@Override
	public byte[] colorConvert(long id, byte[] src, byte[] dest) {
		return lookupHostTransform(id).colorConvert(src, dest);
	}
}
