package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * The java.lang.StringBuffer constructors for the guest where the guest's StringBuffer is the host's
 * (Lunicore): each fills a node that is already allocated with the state a StringBuffer made from
 * the argument has.
 */
@Inaccessible
public final class StringBufferHooksForLunicore {

    private StringBufferHooksForLunicore() {
    }

    public static void init_String(StringBuffer node, String str) {
        copy(new StringBuffer(str), node);
    }

    public static void init_CharSequence(StringBuffer node, CharSequence cs) {
        copy(new StringBuffer(cs), node);
    }

    private static void copy(StringBuffer from, StringBuffer to) {
        UnsafeUtils.putObject(to, StringUtils.STRING_BUFFER_VALUE_OFFSET, UnsafeUtils.getObject(from, StringUtils.STRING_BUFFER_VALUE_OFFSET));
        UnsafeUtils.putInt(to, StringUtils.STRING_BUFFER_COUNT_OFFSET, UnsafeUtils.getInt(from, StringUtils.STRING_BUFFER_COUNT_OFFSET));
        if (StringUtils.STRING_BUFFER_CODER_OFFSET != Long.MIN_VALUE) {
            UnsafeUtils.putByte(to, StringUtils.STRING_BUFFER_CODER_OFFSET, UnsafeUtils.getByte(from, StringUtils.STRING_BUFFER_CODER_OFFSET));
        }
    }
}
