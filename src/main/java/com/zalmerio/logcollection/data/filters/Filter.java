/*
 * Single-method predicate that decides whether an arbitrary object is accepted.
 */
package com.zalmerio.logcollection.data.filters;

public interface Filter {

    boolean accept(Object obj);
}
