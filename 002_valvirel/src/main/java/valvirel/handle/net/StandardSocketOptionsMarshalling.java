package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.SocketOption;
import java.net.StandardSocketOptions;

import valvirel.host.net.StandardSocketOptionsEnum;

/**
 * Converts the guest's {@link StandardSocketOptions} fields to and from the host's
 * {@link StandardSocketOptionsEnum}, and their values to and from host structs. Each standard
 * option is named like its field, which is also the name of its enum constant.
 */
@Inaccessible
public final class StandardSocketOptionsMarshalling {

    private StandardSocketOptionsMarshalling() {
    }

    /**
     * Any option outside the standard ones the host knows, for example a platform-specific one,
     * is refused.
     */
    public static StandardSocketOptionsEnum toEnum(SocketOption<?> option) {
        try {
            StandardSocketOptionsEnum e = StandardSocketOptionsEnum.valueOf(option.name());
            if (fromEnum(e).equals(option)) {
                return e;
            }
        } catch (IllegalArgumentException ex) {
            // falls through to the refusal below
        }
        throw new UnsupportedOperationException("unsupported option");
    }

    public static SocketOption<?> fromEnum(StandardSocketOptionsEnum e) {
        try {
            return (SocketOption<?>) StandardSocketOptions.class.getField(e.name()).get(null);
        } catch (Exception ex) {
            throw new UnsupportedOperationException("unsupported option");
        }
    }

    public static Object toValueStruct(SocketOption<?> option, Object value) {
        return StandardSocketOptionEnumMarshalling.toValueStruct(value);
    }

    public static Object fromValueStruct(SocketOption<?> option, Object struct) {
        return StandardSocketOptionEnumMarshalling.fromValueStruct(option.type(), struct);
    }
}
