/*
 * Static helpers for MapDB object names and default storage directories. getName appends the
 * current milliseconds to make names unique across calls; the two directory getters join a
 * configured root with a configurable relative path that defaults to
 * "/platform/persistentCollections/".
 */
package zalmerio.eye.persistancy.impls.mapdb;

import zalmerio.config.Configuration;

public class MapDBUtil {

    public static String getName(String name) {
        return name + "_" + System.currentTimeMillis();
    }

    public static String getExtStorageDirPath() {
        return Configuration.ZALMERIO_ROOT_PATH + Configuration
                .getInstance()
                .getPropertiesManager().getProperty("largeScaleCollections.mapDB.external.defaultBasePath", "/platform/persistentCollections/");
    }

    public static String getLocalStorageDirPath() {
        return Configuration.ZALMERIO_LOCAL_ROOT + Configuration
                .getInstance()
                .getPropertiesManager().getProperty("largeScaleCollections.mapDB.internal.defaultBasePath", "/platform/persistentCollections/");
    }
}
