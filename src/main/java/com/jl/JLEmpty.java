/*
 * Tells whether a collection is non-null and holds at least one element.
 */
package com.jl;

import java.util.Collection;

public class JLEmpty {

    public static boolean check(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
