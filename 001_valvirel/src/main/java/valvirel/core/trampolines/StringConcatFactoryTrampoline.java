package valvirel.core.trampolines;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatFactory;

/**
 * Bootstrap methods that StringConcatFactoryConsumer puts in place of those of
 * java.lang.invoke.StringConcatFactory (Java 9+), with the same descriptors, so string
 * concatenation keeps the taint of its parts. They forward to the first subclass instance.
 */
public abstract class StringConcatFactoryTrampoline extends BootstrapTrampoline {

	private static StringConcatFactoryTrampoline impl;

	protected StringConcatFactoryTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * recipe holds '\1' for each argument and '\2' for each constant, as in StringConcatFactory,
	 * which this default leaves the work to.
	 */
	protected CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name,
			MethodType concatType, String recipe, Object[] constants) throws Exception {
		return StringConcatFactory.makeConcatWithConstants(lookup, name, concatType, recipe, constants);
	}

	public static CallSite makeConcatWithConstants(MethodHandles.Lookup lookup, String name,
			MethodType concatType, String recipe, Object... constants) throws Exception {
		return impl.makeConcatWithConstantsImpl(lookup, name, concatType, recipe, constants);
	}

	/**
	 * Every argument in order, without constants.
	 */
	public static CallSite makeConcat(MethodHandles.Lookup lookup, String name, MethodType concatType) throws Exception {
		char[] recipe = new char[concatType.parameterCount()];
		java.util.Arrays.fill(recipe, '\1');
		return impl.makeConcatWithConstantsImpl(lookup, name, concatType, new String(recipe), new Object[0]);
	}
}
