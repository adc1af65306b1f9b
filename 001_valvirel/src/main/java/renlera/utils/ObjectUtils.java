package renlera.utils;

import java.util.Arrays;

public final class ObjectUtils {

    private ObjectUtils() {
        //hide constructor
    }

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
