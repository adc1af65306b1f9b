package valvirel.core.trampolines;

import java.io.UnsupportedEncodingException;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * URL encoding and decoding whose result keeps the taint of the characters it came from. Each
 * hook forwards to the first subclass instance.
 */
public abstract class URLCoderTrampoline extends BootstrapTrampoline {

	private static URLCoderTrampoline impl;

	protected URLCoderTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	protected abstract String encodeImpl(String s, String enc) throws UnsupportedEncodingException;
	protected abstract String decodeImpl(String s, String enc) throws UnsupportedEncodingException;

	@InvokeHookFor(method = "java/net/URLEncoder.encode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String encode(final String s, final String enc) throws UnsupportedEncodingException {
		return impl.encodeImpl(s, enc);}

	@InvokeHookFor(method = "java/net/URLDecoder.decode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String decode(final String s, final String enc) throws UnsupportedEncodingException {
		return impl.decodeImpl(s, enc);}
}
