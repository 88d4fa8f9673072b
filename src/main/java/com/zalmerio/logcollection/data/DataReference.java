/*
 * Abstract position marker that can be written out as a string key and rebuilt from one.
 */
package com.zalmerio.logcollection.data;

public abstract class DataReference {

    public abstract String getKey();
    public abstract void initFromKey(String key);
}
