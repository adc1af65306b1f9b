/*
 * Registers itself with LunicoreHelperBackend on init and supplies static helpers that build a
 * String by decoding bytes with a given Charset, either the whole array or a slice of it.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.nio.charset.Charset;

import valvirel.core.env.KeepClassMember;
import valvirel.host.lunicore.LunicoreHelperBackend;

@Inaccessible
public final class LunicoreHelperJava6Plus {

  /*
  * Static initialization
  * */

  @KeepClassMember
  public static void init() {
    LunicoreHelperBackend.addGuestLunicoreHelperClass(LunicoreHelperJava6Plus.class);
  }

  /*
  * String in Java 6
  * */

  @KeepClassMember
  public static String java_lang_String(byte[] bytes, Charset charset) {
    return new String(bytes, charset);
  }

  @KeepClassMember
  public static String java_lang_String(byte[] bytes, int offset, int count, Charset charset) {
    // Decodes count bytes starting at offset; the String constructor throws
    // IndexOutOfBoundsException when that range falls outside the array.
    return new String(bytes, offset, count, charset);
  }
}
