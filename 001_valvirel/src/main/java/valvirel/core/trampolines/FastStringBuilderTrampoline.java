package valvirel.core.trampolines;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * StringBuilder operations that carry taint from the appended text to the builder and from the
 * builder to the strings taken from it. Each hook forwards to the first subclass instance; the
 * append helpers without a hook serve the agent's own taint-propagating code.
 */
public abstract class FastStringBuilderTrampoline extends BootstrapTrampoline {

	private static FastStringBuilderTrampoline impl;

	/**
	 * Only the first instance becomes impl. Until one is constructed, every hook throws a
	 * NullPointerException.
	 */
	protected FastStringBuilderTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * Appends sequence[start, end) with its taint; a null sequence appends "null" like the JDK.
	 */
	protected abstract StringBuilder appendImpl(StringBuilder _this, CharSequence sequence, int start, int end);

	/**
	 * A new String of _this[start, end) with its taint.
	 */
	protected abstract String substringImpl(StringBuilder _this, int start, int end);

	@InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/String;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_String(final StringBuilder _this, final String str) {
		return impl.appendImpl(_this, str, 0, str != null ? str.length() : 4);}

	@InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/Object;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_Object(final StringBuilder _this, final Object obj) {
		return append_String(_this, String.valueOf(obj));}

	@InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_CharSequence(final StringBuilder _this, final CharSequence sequence) {
		return impl.appendImpl(_this, sequence, 0, sequence != null ? sequence.length() : 4);}

	@InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
	public static StringBuilder append_CharSequence(final StringBuilder _this, final CharSequence sequence, final int start, final int end) {
		return impl.appendImpl(_this, sequence, start, end);}

	/**
	 * A char carries no taint, so it is appended directly.
	 */
	public static StringBuilder append_char(final StringBuilder _this, final char c) {
		return _this.append(c);}

	public static StringBuilder append_String(final StringBuilder _this, final String str, final int start, final int end) {
		return impl.appendImpl(_this, str, start, end);}

	public static StringBuilder append_StringBuilder(final StringBuilder _this, final StringBuilder builder, final int start, final int end) {
		return impl.appendImpl(_this, builder, start, end);}

	@InvokeHookFor(method = "java/lang/StringBuilder.toString()Ljava/lang/String;")
	public static String toString(final StringBuilder _this) {
		return impl.substringImpl(_this, 0, _this.length());}

	@InvokeHookFor(method = "java/lang/StringBuilder.substring(I)Ljava/lang/String;")
	public static String substring(final StringBuilder _this, final int start) {
		return impl.substringImpl(_this, start, _this.length());}

	@InvokeHookFor(method = "java/lang/StringBuilder.substring(II)Ljava/lang/String;")
	public static String substring(final StringBuilder _this, final int start, final int end) {
		return impl.substringImpl(_this, start, end);}

	@InvokeHookFor(method = "java/lang/StringBuilder.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(final StringBuilder _this, final int start, final int end) {
		return impl.substringImpl(_this, start, end);}
}
