/*
 * Static entry points, tagged KeepClassMember or InvokeHookFor, that route string hashing, buffer
 * growth, trimming, toString and some Appendable and CharSequence calls to one subclass instance
 * held in impl. The first subclass constructed becomes impl and fixes the hash taint mask and test
 * flag, so an instance must exist before any static method runs, or impl is null and each
 * delegating call throws NullPointerException. The many ensureCapacity overloads each estimate how
 * many chars an append or insert of one argument type adds, then pass count plus that estimate to
 * expandCapacity. expandCapacity adds a small reserve and asks impl to grow the array only when it
 * is too short. There are two parallel families, one for char[] backing arrays and one for byte[]
 * arrays scaled by a coder shift, while the interface hooks send String, StringBuilder and
 * StringBuffer by exact class to Fast*Trampoline helpers.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;

/**
 * Abstract so that one concrete subclass supplies the taint logic; every static method here
 * reaches that logic only through impl.
 */
public abstract class TaintTrampoline extends BootstrapTrampoline
{

/**
 * Compared with == against getClass() in the dispatch hooks, so only objects of exactly these
 * classes take the fast paths.
 */
protected static final Class
	STRING_CLASS = String.class,
	STRING_BUILDER_CLASS = StringBuilder.class,
	STRING_BUFFER_CLASS = StringBuffer.class;
/**
 * Upper bounds, in chars, for the text of an appended primitive, each the longer of the string
 * forms of the type's MIN_VALUE and MAX_VALUE: MAX_INT_SIZE is 11 from "-2147483648",
 * MAX_LONG_SIZE is 20, and MAX_BOOLEAN_SIZE 5 is the length of "false".
 */
private static final int
	MAX_BOOLEAN_SIZE = 5,
	MAX_INT_SIZE = Math.max(String.valueOf(Integer.MIN_VALUE).length(), String.valueOf(Integer.MAX_VALUE).length()),
	MAX_LONG_SIZE = Math.max(String.valueOf(Long.MIN_VALUE).length(), String.valueOf(Long.MAX_VALUE).length()),
	MAX_FLOAT_SIZE = Math.max(String.valueOf(Float.MIN_VALUE).length(), String.valueOf(Float.MAX_VALUE).length()),
	MAX_DOUBLE_SIZE = Math.max(String.valueOf(Double.MIN_VALUE).length(), String.valueOf(Double.MAX_VALUE).length());

			protected static boolean TEST_TAINTING = false;
/**
 * The one instance every static hook delegates to; null until a subclass is first constructed.
 */
static		TaintTrampoline impl;
/**
 * Bits that must all be set in a taint value before hashCode asks for a tainted hash.
 */
private static int HASH_CODE_MASK;

/**
 * Only the first instance registers itself, its mask and its flag; later instances leave all three
 * statics untouched and so never receive delegated calls.
 */
protected TaintTrampoline(final int taintMask, final boolean testTainting) {if (impl == null) {impl = this; HASH_CODE_MASK = taintMask; TEST_TAINTING = testTainting;}}

/**
 * Picks the hash from the taint bits: if any mask bit is missing, a nonzero taint is itself
 * returned as the hash and a zero taint goes to hashCodeImpl; only when every mask bit is set does
 * taintedHashCode run. With mask 0x80000000, taint 5 returns 5, taint 0 calls hashCodeImpl(str)
 * and taint 0x80000005 calls taintedHashCode. A zero mask makes the first test always false, so
 * every call goes to taintedHashCode.
 */
@KeepClassMember public static int hashCode(
				final String str,
				final int taint) {
	if ((taint & HASH_CODE_MASK) != HASH_CODE_MASK) {
		if (taint != 0) return taint;
		return impl.hashCodeImpl(str);}
	return impl.taintedHashCode(str, taint);}

/**
 * Reserves two chars beyond the requested minimum; the parameter is reassigned locally only. With
 * a 16-char array, a request of 15 becomes 17 and triggers growth, while 14 becomes 16 and returns
 * without calling impl.
 */
@KeepClassMember public static void expandCapacity(
				int minimumCapacity,
				final Object _this,
				char[] value) {
	minimumCapacity += 2;
	// Written as a difference so that a sum that overflowed to a negative still tests positive,
	// for example Integer.MIN_VALUE + 1 minus 16 wraps to a large positive, and reaches impl
	// instead of being skipped.
	if (minimumCapacity - value.length > 0) {
		impl.expandCapacityImpl(_this, value, minimumCapacity);}}

/**
 * A null String adds 4, the length of the "null" text StringBuilder and StringBuffer append for
 * it; otherwise the string's own length is added to count.
 */
@KeepClassMember public static void ensureCapacity(
				final String str,
				final Object _this,
				final char[] value,
				final int count) {
	expandCapacity(count + (str != null ? str.length() : 4), _this, value);}

/**
 * Same rule as the String overload, applied to any CharSequence through its length().
 */
@KeepClassMember public static void ensureCapacity(
				final CharSequence sequence,
				final Object _this,
				final char[] value,
				final int count) {
	expandCapacity(count + (sequence != null ? sequence.length() : 4), _this, value);}

/**
 * Grows by the slice length end - start, so start 2 and end 5 add 3 to count.
 */
@KeepClassMember public static void ensureCapacity(
				final CharSequence sequence,
				final int start,
				final int end,
				final Object _this,
				final char[] value,
				final int count) {
	// Empty or out-of-range slices request no growth, leaving the real append to throw or append
	// nothing; a null sequence is treated as 4 chars long here.
	if (start >= 0 && start < end && end <= (sequence != null ? sequence.length() : 4)) {
		expandCapacity(count + (end - start), _this, value);}}

@KeepClassMember public static void ensureCapacity(
				final char[] chars,
				final Object _this,
				final char[] value,
				final int count) {
	if (chars != null) {
		expandCapacity(count + chars.length, _this, value);}}

/**
 * offset is not read: only length is added, and a null array requests no growth at all.
 */
@KeepClassMember public static void ensureCapacity(
				final char[] chars,
				final int offset,
				final int length,
				final Object _this,
				final char[] value,
				final int count) {
	if (chars != null) {
		expandCapacity(count + length, _this, value);}}

/**
 * Primitive overloads add a fixed per-type bound instead of formatting the value; a char always
 * adds exactly 1.
 */
@KeepClassMember public static void ensureCapacity(
				final boolean b,
				final Object _this,
				final char[] value,
				final int count) {
	expandCapacity(count + MAX_BOOLEAN_SIZE, _this, value);}

@KeepClassMember public static void ensureCapacity(
				final char c,
				final Object _this,
				final char[] value,
				final int count) {
	expandCapacity(count + 1, _this, value);}

@KeepClassMember public static void ensureCapacity(
				final int i,
				final Object _this,
				final char[] value,
				final int count) {
	expandCapacity(count + MAX_INT_SIZE, _this, value);}

@KeepClassMember public static void ensureCapacity(
				final long l,
				final Object _this,
				final char[] value,
				final int count) {
	expandCapacity(count + MAX_LONG_SIZE, _this, value);}

@KeepClassMember public static void ensureCapacity(
				final float f,
				final Object _this,
				final char[] value,
				final int count) {
	expandCapacity(count + MAX_FLOAT_SIZE, _this, value);}

@KeepClassMember public static void ensureCapacity(
				final double d,
				final Object _this,
				final char[] value,
				final int count) {
	expandCapacity(count + MAX_DOUBLE_SIZE, _this, value);}

/**
 * Insert overloads request growth only when 0 <= index <= count, the valid insert positions;
 * otherwise the real insert does its own bounds check. Each valid case defers to the matching
 * append-style overload with the same count.
 */
@KeepClassMember public static void ensureCapacity(
				final int index,
				final String str,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(str, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final CharSequence sequence,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(sequence, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final CharSequence sequence,
				final int start,
				final int end,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(sequence, start, end, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final char[] value,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(value, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final char[] value,
				final int offset,
				final int length,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(value, offset, length, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final boolean b,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(b, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final char c,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(c, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final int i,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(i, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final long l,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(l, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final float f,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(f, _this, chars, count);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final double d,
				final Object _this,
				final char[] chars,
				final int count) {
	if (index >= 0 && index <= count) {
		ensureCapacity(d, _this, chars, count);}}

/**
 * Hands trimming of the builder to the subclass with no local checks.
 */
@KeepClassMember public static void trimToSize(final Object _this) {impl.trimToSizeImpl(_this);}

/**
 * Every toString hook funnels into toStringImpl; the descriptors use JVM internal names, so each
 * interface variant below catches calls made through that interface type and reuses this one.
 */
@InvokeHookFor(method = "java/lang/Object.toString()Ljava/lang/String;")
public static String toString(final Object _this) {return impl.toStringImpl(_this);}

@InvokeHookFor(method = "java/io/Serializable.toString()Ljava/lang/String;")
public static String toString_Serializable(final Object _this) {return toString(_this);}

@InvokeHookFor(method = "java/lang/Comparable.toString()Ljava/lang/String;")
public static String toString_Comparable(final Object _this) {return toString(_this);}

@InvokeHookFor(method = "java/lang/CharSequence.toString()Ljava/lang/String;")
public static String toString_CharSequence(final CharSequence _this) {return toString(_this);}

@InvokeHookFor(method = "java/lang/Appendable.toString()Ljava/lang/String;")
public static String toString_Appendable(final Appendable _this) {return toString(_this);}

/**
 * Dispatches on the exact runtime class: StringBuilder and StringBuffer go to their
 * Fast*Trampoline helpers, and any other Appendable runs its own append. A null _this throws
 * NullPointerException at getClass.
 */
@InvokeHookFor(method = "java/lang/Appendable.append(C)Ljava/lang/Appendable;")
public static Appendable Appendable_append(final Appendable _this, final char data) throws IOException {
	final Class currentClass = _this.getClass();
	if (STRING_BUILDER_CLASS == currentClass) {
		return FastStringBuilderTrampoline.append_char((StringBuilder) _this, data);}
	if (STRING_BUFFER_CLASS == currentClass) {
		return FastStringBufferTrampoline.append_char((StringBuffer) _this, data);}
	return _this.append(data);}

/**
 * Same dispatch as the char overload, passing the slice bounds through unchanged.
 */
@InvokeHookFor(method = "java/lang/Appendable.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
public static Appendable Appendable_append(final Appendable _this, final CharSequence sequence, final int start, final int end) throws IOException {
	final Class currentClass = _this.getClass();
	if (STRING_BUILDER_CLASS == currentClass) {
		return FastStringBuilderTrampoline.append_CharSequence((StringBuilder) _this, sequence, start, end);}
	if (STRING_BUFFER_CLASS == currentClass) {
		return FastStringBufferTrampoline.append_CharSequence((StringBuffer) _this, sequence, start, end);}
	return _this.append(sequence, start, end);}

@InvokeHookFor(method = "java/lang/Appendable.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
public static Appendable Appendable_append(final Appendable _this, final CharSequence sequence) throws IOException {
	final Class currentClass = _this.getClass();
	if (STRING_BUILDER_CLASS == currentClass) {
		return FastStringBuilderTrampoline.append_CharSequence((StringBuilder) _this, sequence);}
	if (STRING_BUFFER_CLASS == currentClass) {
		return FastStringBufferTrampoline.append_CharSequence((StringBuffer) _this, sequence);}
	return _this.append(sequence);}

/**
 * Unlike the Appendable hooks, this one also sends String to FastStringTrampoline, since String
 * implements CharSequence but not Appendable.
 */
@InvokeHookFor(method = "java/lang/CharSequence.subSequence(II)Ljava/lang/CharSequence;")
public static CharSequence CharSequence_subSequence(final CharSequence _this, final int start, final int end) {
	final Class currentClass = _this.getClass();
	if (STRING_CLASS == currentClass) {
		return FastStringTrampoline.subSequence((String) _this, start, end);}
	if (STRING_BUILDER_CLASS == currentClass) {
		return FastStringBuilderTrampoline.subSequence((StringBuilder) _this, start, end);}
	if (STRING_BUFFER_CLASS == currentClass) {
		return FastStringBufferTrampoline.subSequence((StringBuffer) _this, start, end);}
	return _this.subSequence(start, end);}

/**
 * byte[] variant: reserves four extra chars and measures capacity in chars as value.length >>
 * coder. A 32-byte array with coder 1 holds 16 chars, so a request of 13 becomes 17 and triggers
 * growth; with coder 0 the same array holds 32 and no growth occurs.
 */
@KeepClassMember public static void expandCapacity(
				int minimumCapacity,
				final Object _this,
				byte[] value,
				final byte coder) {
	minimumCapacity += 4;
	if (minimumCapacity - (value.length >> coder) > 0) {
		impl.expandCapacityImpl(_this, value, coder, minimumCapacity);}}

/**
 * The byte[] overloads mirror the char[] ones with the same per-argument estimates, passing coder
 * through unchanged to expandCapacity.
 */
@KeepClassMember public static void ensureCapacity(
				final String str,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	expandCapacity(count + (str != null ? str.length() : 4), _this, value, coder);}

@KeepClassMember public static void ensureCapacity(
				final CharSequence sequence,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	expandCapacity(count + (sequence != null ? sequence.length() : 4), _this, value, coder);}

@KeepClassMember public static void ensureCapacity(
				final CharSequence sequence,
				final int start,
				final int end,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	if (start >= 0 && start < end && end <= (sequence != null ? sequence.length() : 4)) {
		expandCapacity(count + (end - start), _this, value, coder);}}

@KeepClassMember public static void ensureCapacity(
				final char[] chars,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	if (chars != null) {
		expandCapacity(count + chars.length, _this, value, coder);}}

@KeepClassMember public static void ensureCapacity(
				final char[] chars,
				final int offset,
				final int length,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	if (chars != null) {
		expandCapacity(count + length, _this, value, coder);}}

@KeepClassMember public static void ensureCapacity(
				final boolean b,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	expandCapacity(count + MAX_BOOLEAN_SIZE, _this, value, coder);}

@KeepClassMember public static void ensureCapacity(
				final char c,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	expandCapacity(count + 1, _this, value, coder);}

@KeepClassMember public static void ensureCapacity(
				final int i,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	expandCapacity(count + MAX_INT_SIZE, _this, value, coder);}

@KeepClassMember public static void ensureCapacity(
				final long l,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	expandCapacity(count + MAX_LONG_SIZE, _this, value, coder);}

@KeepClassMember public static void ensureCapacity(
				final float f,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	expandCapacity(count + MAX_FLOAT_SIZE, _this, value, coder);}

@KeepClassMember public static void ensureCapacity(
				final double d,
				final Object _this,
				final byte[] value,
				final int count,
				final byte coder) {
	expandCapacity(count + MAX_DOUBLE_SIZE, _this, value, coder);}

/**
 * Same index guard as the char[] insert overloads: growth only for 0 <= index <= count.
 */
@KeepClassMember public static void ensureCapacity(
				final int index,
				final String str,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(str, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final CharSequence sequence,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(sequence, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final CharSequence sequence,
				final int start,
				final int end,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(sequence, start, end, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final char[] value,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(value, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final char[] value,
				final int offset,
				final int length,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(value, offset, length, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final boolean b,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(b, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final char c,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(c, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final int i,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(i, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final long l,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(l, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final float f,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(f, _this, chars, count, coder);}}

@KeepClassMember public static void ensureCapacity(
				final int index,
				final double d,
				final Object _this,
				final byte[] chars,
				final int count,
				final byte coder) {
	if (index >= 0 && index <= count) {
		ensureCapacity(d, _this, chars, count, coder);}}

/**
 * Copies the last four bytes of from into the last four bytes of to and returns to, only when
 * demiCount is at most from.length - 4. With from of length 20, diff is 16: demiCount 10 copies
 * from[16..19] into the final four slots of to, while demiCount 17 returns to unchanged. Both
 * arrays need at least four bytes for the copy.
 */
@KeepClassMember public static byte[] inflate(
				final Object _this,
				final byte[] to,
				final byte[] from,
				final int demiCount) {
	final int diff = from.length - 4;
	// When from is shorter than four bytes diff is negative, so a nonnegative demiCount skips the
	// copy instead of indexing out of range.
	if (demiCount <= diff) {
		final int toLength = to.length;
		to[toLength - 4] = from[diff];
		to[toLength - 3] = from[diff + 1];
		to[toLength - 2] = from[diff + 2];
		to[toLength - 1] = from[diff + 3];}
	return to;}

/**
 * Hash providers used by hashCode: hashCodeImpl for zero taint, taintedHashCode when all mask bits
 * are set.
 */
protected abstract int hashCodeImpl(String str);
protected abstract int taintedHashCode(String str, int taint);
/**
 * Called only after expandCapacity has found the array shorter than the padded minimum; the byte[]
 * form also receives the coder.
 */
protected abstract void expandCapacityImpl(Object _this, char[] value, int minimumCapacity);
protected abstract void expandCapacityImpl(Object _this, byte[] value, byte coder, int minimumCapacity);
protected abstract void trimToSizeImpl(Object _this);
protected abstract String toStringImpl(Object _this);

/**
 * Per-type taint queries and reset, left entirely to the subclass.
 */
protected abstract void clearTaintData(String str);
protected abstract boolean isTainted(String str);
protected abstract boolean isTainted(StringBuilder _this);
protected abstract boolean isTainted(StringBuffer _this);

protected abstract boolean isNotTainted(String str);
protected abstract boolean isNotTainted(StringBuilder _this);
protected abstract boolean isNotTainted(StringBuffer _this);

/**
 * Paired overloads compare an expected value with an actual one across the three string types.
 */
protected abstract boolean isNotTainted(String expected, String actual);
protected abstract boolean isNotTainted(String expected, StringBuilder actual);
protected abstract boolean isNotTainted(String expected, StringBuffer actual);
protected abstract boolean isNotTainted(StringBuilder expected, StringBuffer actual);
protected abstract boolean isNotTainted(StringBuilder expected, StringBuilder actual);
protected abstract boolean isNotTainted(StringBuffer expected, StringBuffer actual);

/**
 * Equality checks between expected and actual values of the string types and arrays, implemented
 * by the subclass.
 */
protected abstract void testEquals(String expected, String actual);
protected abstract void testEquals(CharSequence expected, CharSequence actual);
protected abstract void testEquals(String[] expected, String[] actual);
protected abstract void testEquals(StringBuffer expected, StringBuffer actual);
protected abstract void testEquals(StringBuilder expected, StringBuilder actual);
protected abstract void testEquals(StringBuffer expected, String actual);
protected abstract void testEquals(StringBuilder expected, String actual);

}
