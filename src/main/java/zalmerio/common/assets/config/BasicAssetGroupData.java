/*
 * Asset payload holding a collection of references to other assets. items() and getItems() return
 * the same stored collection, which stays null until setItems is called.
 */
package zalmerio.common.assets.config;

import java.util.Collection;

import zalmerio.common.assets.AssetRef;

public class BasicAssetGroupData extends BasicAssetData {
    private static final long serialVersionUID = -2387751858967392892L;

    protected Collection<AssetRef<?>> items;

    public Collection<AssetRef<?>> items() {
        return getItems();
    }

    public void setItems(Collection<AssetRef<?>> items) {
        this.items = items;
    }

    public Collection<AssetRef<?>> getItems() {
        return items;
    }

}
