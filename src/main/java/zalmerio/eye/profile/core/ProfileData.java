/*
 * Group data that files its asset references by type key and, unless the inherited items
 * collection is set, presents them as one flat collection.
 */
package zalmerio.eye.profile.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.config.BasicAssetGroupData;

public class ProfileData extends BasicAssetGroupData {
    
    private static final long serialVersionUID = -1794765544737462009L;
    /**
     * The getter returns this live map, so changes made through it show up in the next items()
     * call.
     */
    protected Map<String, Set<AssetRef<?>>> typesToAssetRefs = new HashMap<String, Set<AssetRef<?>>>();
    
    @Override
    public Collection<AssetRef<?>> items() {
        // A non-null inherited items collection takes precedence, and the type map is then
        // ignored.
        if(items != null) {
            return items;
        }
        // A new list is built on each call, so adding to it leaves the map untouched; a reference
        // held under two types appears twice.
        Collection<AssetRef<?>> result = new ArrayList<AssetRef<?>>();
        for(Set<AssetRef<?>> set: typesToAssetRefs.values()) {
            result.addAll(set);
        }
        return result;
    }
    
    public Map<String, Set<AssetRef<?>>> getTypesToAssetRefs() {
        return typesToAssetRefs;
    }

    public void setTypesToAssetRefs(Map<String, Set<AssetRef<?>>> typesToAssetRefs) {
        this.typesToAssetRefs = typesToAssetRefs;
    }
}
