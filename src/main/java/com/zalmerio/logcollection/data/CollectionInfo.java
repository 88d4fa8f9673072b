/*
 * Holds an untyped map, created empty on construction, and a constant tag string for collection
 * information.
 */
package com.zalmerio.logcollection.data;

import java.util.HashMap;

public class CollectionInfo {

    public static final String COLLECTION_INFO_TAG = "CollectionInfo";
    protected HashMap adaptersCollectionInfos;

    public CollectionInfo(){
        adaptersCollectionInfos = new HashMap();

    }
}
