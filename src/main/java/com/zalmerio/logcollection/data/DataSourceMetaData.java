/*
 * Metadata whose getters return fixed values: size zero and a null end-reference key.
 */
package com.zalmerio.logcollection.data;

public class DataSourceMetaData {

    public long getSize() {
        return 0;
    }

    public String getEndRefKey() {
        return null;
    }
}
