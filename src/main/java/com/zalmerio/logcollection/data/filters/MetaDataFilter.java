/*
 * Abstract Filter that adds no members and leaves accept to subclasses.
 */
package com.zalmerio.logcollection.data.filters;

public abstract class MetaDataFilter implements Filter {
}
