package valvirel.core.trampolines;

import java.util.Locale;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * String methods whose result keeps the taint of the characters it takes from the receiver and
 * the arguments. Each hook forwards to the first subclass instance; the locale is passed on as
 * Object.
 */
public abstract class FastStringTrampoline extends BootstrapTrampoline {

	private static FastStringTrampoline impl;

	/**
	 * Only the first instance becomes impl. Until one is constructed, every hook throws a
	 * NullPointerException.
	 */
	protected FastStringTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	protected abstract String substringImpl(String _this, int beginIndex, int endIndex);
	protected abstract String concatImpl(String _this, String str);
	protected abstract String trimImpl(String _this);
	protected abstract String toLowerCaseImpl(String _this);
	protected abstract String toLowerCaseImpl(String _this, Object locale);
	protected abstract String toUpperCaseImpl(String _this);
	protected abstract String toUpperCaseImpl(String _this, Object locale);

	@InvokeHookFor(method = "java/lang/String.substring(I)Ljava/lang/String;")
	public static String substring(final String _this, final int beginIndex) {
		return impl.substringImpl(_this, beginIndex, _this.length());}

	@InvokeHookFor(method = "java/lang/String.substring(II)Ljava/lang/String;")
	public static String substring(final String _this, final int beginIndex, final int endIndex) {
		return impl.substringImpl(_this, beginIndex, endIndex);}

	@InvokeHookFor(method = "java/lang/String.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(final String _this, final int beginIndex, final int endIndex) {
		return impl.substringImpl(_this, beginIndex, endIndex);}

	@InvokeHookFor(method = "java/lang/String.concat(Ljava/lang/String;)Ljava/lang/String;")
	public static String concat(final String _this, final String str) {
		return impl.concatImpl(_this, str);}

	@InvokeHookFor(method = "java/lang/String.trim()Ljava/lang/String;")
	public static String trim(final String _this) {
		return impl.trimImpl(_this);}

	@InvokeHookFor(method = "java/lang/String.toLowerCase()Ljava/lang/String;")
	public static String toLowerCase(final String _this) {
		return impl.toLowerCaseImpl(_this);}

	@InvokeHookFor(method = "java/lang/String.toLowerCase(Ljava/util/Locale;)Ljava/lang/String;")
	public static String toLowerCase(final String _this, final Locale locale) {
		return impl.toLowerCaseImpl(_this, locale);}

	@InvokeHookFor(method = "java/lang/String.toUpperCase()Ljava/lang/String;")
	public static String toUpperCase(final String _this) {
		return impl.toUpperCaseImpl(_this);}

	@InvokeHookFor(method = "java/lang/String.toUpperCase(Ljava/util/Locale;)Ljava/lang/String;")
	public static String toUpperCase(final String _this, final Locale locale) {
		return impl.toUpperCaseImpl(_this, locale);}
}
