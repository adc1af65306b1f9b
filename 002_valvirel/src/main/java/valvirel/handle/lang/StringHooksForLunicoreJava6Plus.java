package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The String constructors of Java 6 and later that take a Charset, for the Lunicore String (see
 * StringHooksForLunicore): they give the chars of the new String.
 */
@Inaccessible
public final class StringHooksForLunicoreJava6Plus {

    private StringHooksForLunicoreJava6Plus() {
    }

    public static char[] init_bytes(byte[] bytes, Charset charset) {
        return new String(bytes, charset).toCharArray();
    }

    public static char[] init_bytes(byte[] bytes, int offset, int length, Charset charset) throws UnsupportedEncodingException {
        return new String(bytes, offset, length, charset).toCharArray();
    }
}
