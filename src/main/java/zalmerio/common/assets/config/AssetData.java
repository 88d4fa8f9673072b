/*
 * Marker for asset payload types that are serializable and cloneable, with no members of its own.
 */
package zalmerio.common.assets.config;

import java.io.Serializable;

public interface AssetData extends Serializable, Cloneable {
}
