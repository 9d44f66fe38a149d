package com.vmware.vcac.platform.util;

/**
 * Static helpers on arrays.
 */
public class ArrayUtil {

    /**
     * Returns the given elements as an array of their type.
     */
    @SafeVarargs
    public static <T> T[] asArray(T... elements) {
        return elements;
    }
}
