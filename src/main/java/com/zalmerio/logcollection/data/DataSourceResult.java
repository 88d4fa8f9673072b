/*
 * Result whose position and total position getters both return zero.
 */
package com.zalmerio.logcollection.data;

public class DataSourceResult {

    public long getPosition() {
        return 0;
    }

    public long getTotalPosition() {
        return 0;
    }
}
