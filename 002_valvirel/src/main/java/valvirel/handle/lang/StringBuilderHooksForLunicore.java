package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * The java.lang.StringBuilder constructors for the guest where the guest's StringBuilder is the host's
 * (Lunicore): each fills a node that is already allocated with the state a StringBuilder made from
 * the argument has.
 */
@Inaccessible
public final class StringBuilderHooksForLunicore {

    private StringBuilderHooksForLunicore() {
    }

    public static void init_String(StringBuilder node, String str) {
        copy(new StringBuilder(str), node);
    }

    public static void init_CharSequence(StringBuilder node, CharSequence cs) {
        copy(new StringBuilder(cs), node);
    }

    private static void copy(StringBuilder from, StringBuilder to) {
        UnsafeUtils.putObject(to, StringUtils.STRING_BUILDER_VALUE_OFFSET, UnsafeUtils.getObject(from, StringUtils.STRING_BUILDER_VALUE_OFFSET));
        UnsafeUtils.putInt(to, StringUtils.STRING_BUILDER_COUNT_OFFSET, UnsafeUtils.getInt(from, StringUtils.STRING_BUILDER_COUNT_OFFSET));
        if (StringUtils.STRING_BUILDER_CODER_OFFSET != Long.MIN_VALUE) {
            UnsafeUtils.putByte(to, StringUtils.STRING_BUILDER_CODER_OFFSET, UnsafeUtils.getByte(from, StringUtils.STRING_BUILDER_CODER_OFFSET));
        }
    }
}
