/*
 * Acts as an image source that keeps a file name only for reporting. It decodes from a guest
 * stream set through initDecoder and hands it to the superclass, which picks the decoder. No
 * decoder is returned until a stream is set.
 */
package valvirel.host.awt;

import java.io.InputStream;

import sun.awt.image.FileImageSource;
import sun.awt.image.ImageDecoder;

public final class FileImageSourceProxy extends FileImageSource {

	public FileImageSourceProxy(String fileName) {
		super(null);
		this.fileName = fileName;
	}

	public String getImageFile() {
		return fileName;
	}

	public void initDecoder(InputStream guestInputStream) {
		this.guestInputStream = guestInputStream;
	}

	@Override
	protected ImageDecoder getDecoder() {
		if (guestInputStream == null) {
			return null;
		}

		return super.getDecoder(guestInputStream);
	}

	private final String fileName;
	private InputStream guestInputStream;
}
