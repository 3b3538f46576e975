// Stand-in for a backport library's Arrays, which no registry here serves.
package com.tongtech.backport.java.util;

import java.util.List;

public class Arrays {

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return java.util.Arrays.asList(values);
    }
}
