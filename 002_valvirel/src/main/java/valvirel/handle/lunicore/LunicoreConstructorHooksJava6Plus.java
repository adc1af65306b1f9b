/*
 * Charset-object overloads of the byte-array String constructor hooks, kept apart from
 * LunicoreConstructorHooks. Each returns the char[] that
 * StringHooksForLunicoreJava6Plus.init_bytes produces.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import valvirel.core.env.KeepClassMember;
import valvirel.handle.lang.StringHooksForLunicoreJava6Plus;

/**
 * Hooks for the constructors of built-in types taking a {@link Charset}.
 *
 * @see String
 */
@Inaccessible
public final class LunicoreConstructorHooksJava6Plus {

  //////////////////////////////////// java.lang.String ////////////////////////////////////////

  @KeepClassMember
  public static char[] s(byte[] bytes, Charset charset) {
    // Decodes the whole array. The overload below takes an offset and length to decode a slice.
    return StringHooksForLunicoreJava6Plus.init_bytes(bytes, charset);
  }

  @KeepClassMember
  public static char[] s(byte[] bytes, int offset, int length, Charset charset) throws UnsupportedEncodingException {
    return StringHooksForLunicoreJava6Plus.init_bytes(bytes, offset, length, charset);
  }

}
