package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Called by code that valvirel.core.tainting.StringConstructorConsumer injects right after
 * new String(String), new String(StringBuilder) and new String(StringBuffer), with the new string
 * and the constructor argument, so the new string takes the argument's taint. Each method
 * forwards to the first subclass instance.
 */
public abstract class StringConstructorTrampoline extends BootstrapTrampoline {

	private static StringConstructorTrampoline impl;

	protected StringConstructorTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	protected abstract void copyTaintImpl(String _this, Object original);

	@KeepClassMember
	public static void java_lang_String(final String _this, final String original) {
		impl.copyTaintImpl(_this, original);}

	@KeepClassMember
	public static void java_lang_String(final String _this, final StringBuilder builder) {
		impl.copyTaintImpl(_this, builder);}

	@KeepClassMember
	public static void java_lang_String(final String _this, final StringBuffer buffer) {
		impl.copyTaintImpl(_this, buffer);}
}
