/*
 * Image source built with a null URL that decodes from a guest input stream supplied through
 * initDecoder instead of opening a connection itself, while holding the guest URL and connection
 * for callers. getDecoder returns null until initDecoder has been called.
 */
package valvirel.host.awt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import sun.awt.image.ImageDecoder;
import sun.awt.image.URLImageSource;

/**
 * Proxy image source decoding a guest input stream, falling back to the
 * content-detected decoder when the type gives none.
 * 
 */
public final class URLImageSourceProxy extends URLImageSource {

	private final Object guestURL;
	private Object guestURLConnection;
	private InputStream guestInputStream;
	private String guestType;
	
	public URLImageSourceProxy(Object guestURL) {
		super((URL) null);
		this.guestURL = guestURL;
	}
	
	public void setGuestURLConnection(Object guestURLConnection) {
		this.guestURLConnection = guestURLConnection;
	}
	
	public Object getGuestURL() {
		return guestURL;
	}
	
	public Object getGuestURLConnection() {
		return guestURLConnection;
	}
	
	public void initDecoder(InputStream guestInputStream, String guestType) {
		this.guestInputStream = guestInputStream;
		this.guestType = guestType;
	}
	
	@Override
	protected ImageDecoder getDecoder() {
		
		if (guestInputStream == null)
			return null;
		
		// Picks a decoder by the given type first, then by the stream's content.
		ImageDecoder id = super.decoderForType(guestInputStream, guestType);

		if (id == null) {
			id = super.getDecoder(guestInputStream);
		}
		
		// With no decoder, nothing will read the stream, so it is closed here; a close error is
		// ignored.
		if (id == null) {
	        try {
	        	guestInputStream.close();
	        } catch (IOException e) {}
		}
		
		return id;
	}
}
