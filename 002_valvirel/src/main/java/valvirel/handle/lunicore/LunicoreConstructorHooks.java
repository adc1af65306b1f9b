/*
 * Static entry points for the constructor logic of String, StringBuilder, StringBuffer, Byte,
 * Short, Integer and Long. Each forwards its arguments to an init_ helper in the matching handle
 * class. There are two result shapes. Void hooks receive the object being built as node and fill
 * it in. The byte-array String hooks return a char[], and the numeric hooks return the parsed
 * primitive. Overloads share short names, so the parameter list alone picks the target type.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;

import valvirel.core.env.KeepClassMember;
import valvirel.handle.lang.ByteHandle;
import valvirel.handle.lang.IntegerHandle;
import valvirel.handle.lang.LongHandle;
import valvirel.handle.lang.ShortHandle;
import valvirel.handle.lang.StringBufferHooksForLunicore;
import valvirel.handle.lang.StringBuilderHooksForLunicore;
import valvirel.handle.lang.StringHooksForLunicore;

/**
 * Hooks for the constructors of built-in types.
 *
 * @see String
 * @see StringBuilder
 * @see StringBuffer
 * @see Byte
 * @see Short
 * @see Integer
 * @see Long
 */
@Inaccessible
public final class LunicoreConstructorHooks {

  //////////////////////////////////// java.lang.String ////////////////////////////////////////

  @KeepClassMember
  public static void s(String node, String original) {
    // Two-argument form: node is the String being built and original is its source. The
    // one-argument s(String) further down is the Short hook.
    StringHooksForLunicore.init_String(node, original);
  }

  @KeepClassMember
  public static void s(String node, StringBuilder original) {
    StringHooksForLunicore.init_StringBuilder(node, original);
  }

  @KeepClassMember
  public static void s(String node, StringBuffer original) {
    StringHooksForLunicore.init_StringBuffer(node, original);
  }

  @KeepClassMember
  public static char[] s(byte[] bytes) {
    // Whole-array form. The offset and length overload below takes a slice of the same bytes
    // instead.
    return StringHooksForLunicore.init_bytes(bytes);
  }

  @KeepClassMember
  public static char[] s(byte[] bytes, int offset, int length) {
    return StringHooksForLunicore.init_bytes(bytes, offset, length);
  }

  @KeepClassMember
  public static char[] s(byte[] bytes, int offset, int length, String charsetName) throws UnsupportedEncodingException {
    // The charset is given by name, and this overload is declared to throw
    // UnsupportedEncodingException.
    return StringHooksForLunicore.init_bytes(bytes, offset, length, charsetName);
  }

  @KeepClassMember
  public static char[] s(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
    return StringHooksForLunicore.init_bytes(bytes, charsetName);
  }

  //////////////////////////////////// java.lang.StringBuilder ////////////////////////////////////////

  @KeepClassMember
  public static void sb(StringBuilder node, String str) {
    StringBuilderHooksForLunicore.init_String(node, str);
  }

  @KeepClassMember
  public static void sb(StringBuilder node, CharSequence cs) {
    // A String argument resolves to the String overload above at compile time, because that
    // overload is more specific. This one takes any other CharSequence.
    StringBuilderHooksForLunicore.init_CharSequence(node, cs);
  }

  //////////////////////////////////// java.lang.StringBuffer ////////////////////////////////////////

  @KeepClassMember
  public static void sb(StringBuffer node, String str) {
    StringBufferHooksForLunicore.init_String(node, str);
  }

  @KeepClassMember
  public static void sb(StringBuffer node, CharSequence cs) {
    StringBufferHooksForLunicore.init_CharSequence(node, cs);
  }

  //////////////////////////////////// java.lang.Byte ////////////////////////////////////////

  @KeepClassMember
  public static byte b(String val) throws NumberFormatException {
    // Returns the parsed primitive, and NumberFormatException is declared for input that cannot be
    // parsed.
    return ByteHandle.init_String(val);
  }

  //////////////////////////////////// java.lang.Short ////////////////////////////////////////

  @KeepClassMember
  public static short s(String val) throws NumberFormatException {
    // Shares the name s with the String hooks. It is told apart by taking a single String and
    // returning short.
    return ShortHandle.init_String(val);
  }

  //////////////////////////////////// java.lang.Integer ////////////////////////////////////////

  @KeepClassMember
  public static int i(String val) throws NumberFormatException {
    return IntegerHandle.init_String(val);
  }

  //////////////////////////////////// java.lang.Long ////////////////////////////////////////

  @KeepClassMember
  public static long j(String val) throws NumberFormatException {
    return LongHandle.init_String(val);
  }

}
