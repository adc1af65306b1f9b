package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;

@Inaccessible
public final class ShortHandle {
	/**
	 * {@link java.lang.Short SYLARA KeepClassMember reference attributes}
	 */
	@KeepClassMember
	public static short init_String(String s) throws NumberFormatException {
		// Decimal only, parsed as an int and range-checked like ByteHandle: "40000" is rejected,
		// not wrapped.
		int i = IntegerHandle.parseInt(s, 10);
		if (i < Short.MIN_VALUE || i > Short.MAX_VALUE) {
			throw new NumberFormatException(
					"Value out of range. Value:\"" + s + "\" Radix:10");
		}
		return (short) i;
	}
}
