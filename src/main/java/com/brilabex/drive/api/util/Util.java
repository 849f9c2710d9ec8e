/*
 * A static helper that cannot be instantiated and copies an array into a new, growable ArrayList.
 */
package com.brilabex.drive.api.util;

import java.util.ArrayList;
import java.util.Arrays;

public class Util {
    private Util() {
    }

    public static <T> ArrayList<T> asArrayList(T[] array) {
        return new ArrayList<T>(Arrays.asList(array));
    }
}
