package valvirel.core.trampolines;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * StringBuffer operations that carry taint from the appended text to the builder and from the
 * builder to the strings taken from it. Each hook forwards to the first subclass instance.
 */
public abstract class FastStringBufferTrampoline extends BootstrapTrampoline {

	private static FastStringBufferTrampoline impl;

	/**
	 * Only the first instance becomes impl. Until one is constructed, every hook throws a
	 * NullPointerException.
	 */
	protected FastStringBufferTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * Appends sequence[start, end) with its taint; a null sequence appends "null" like the JDK.
	 */
	protected abstract StringBuffer appendImpl(StringBuffer _this, CharSequence sequence, int start, int end);

	/**
	 * A new String of _this[start, end) with its taint.
	 */
	protected abstract String substringImpl(StringBuffer _this, int start, int end);

	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_String(final StringBuffer _this, final String str) {
		return impl.appendImpl(_this, str, 0, str != null ? str.length() : 4);}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/Object;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_Object(final StringBuffer _this, final Object obj) {
		return append_String(_this, String.valueOf(obj));}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_CharSequence(final StringBuffer _this, final CharSequence sequence) {
		return impl.appendImpl(_this, sequence, 0, sequence != null ? sequence.length() : 4);}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
	public static StringBuffer append_CharSequence(final StringBuffer _this, final CharSequence sequence, final int start, final int end) {
		return impl.appendImpl(_this, sequence, start, end);}

	/**
	 * A char carries no taint, so it is appended directly.
	 */
	public static StringBuffer append_char(final StringBuffer _this, final char c) {
		return _this.append(c);}

	@InvokeHookFor(method = "java/lang/StringBuffer.toString()Ljava/lang/String;")
	public static String toString(final StringBuffer _this) {
		return impl.substringImpl(_this, 0, _this.length());}

	@InvokeHookFor(method = "java/lang/StringBuffer.substring(I)Ljava/lang/String;")
	public static String substring(final StringBuffer _this, final int start) {
		return impl.substringImpl(_this, start, _this.length());}

	@InvokeHookFor(method = "java/lang/StringBuffer.substring(II)Ljava/lang/String;")
	public static String substring(final StringBuffer _this, final int start, final int end) {
		return impl.substringImpl(_this, start, end);}

	@InvokeHookFor(method = "java/lang/StringBuffer.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(final StringBuffer _this, final int start, final int end) {
		return impl.substringImpl(_this, start, end);}
}
