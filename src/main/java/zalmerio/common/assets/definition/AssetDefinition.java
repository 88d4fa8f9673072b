/*
 * Describes one asset type: its type name, its system type and its metadata. It also provides the
 * factories that produce its assets, cruders and services. By default it reports no info entries
 * and no parent group.
 */
package zalmerio.common.assets.definition;

import java.util.Collections;
import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.AssetSystemType;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.common.assets.services.basic.AssetServiceTypes;
import zalmerio.common.assets.services.basic.actions.ClientActionFactory;

public interface AssetDefinition<A extends Asset<?>> {
    AssetFactory<A> assetFactory();

    AssetCruderFactory<A> assetCruderFactory();

    AssetServiceFactory<A> assetServiceFactory();

    Class<A> getBasicAssetClass();

    String getAssetType();
    AssetSystemType getSystemType();

    AssetMetadata getDefinitionMeta();

    default Map<String, String> getInfo() {
        return Collections.emptyMap();
    }
    void addInfo(String key, String value);

    /**
     * Asks the service factory for the service stored under CLIENT_ACTION_TYPE and casts it to
     * ClientActionFactory, so the service registered under that key has to implement it.
     */
    default ClientActionFactory<A> actionServiceFactory() {
        return (ClientActionFactory<A>) assetServiceFactory().createAssetService(AssetServiceTypes.CLIENT_ACTION_TYPE);
    }

    default AssetRef<?> getParentGroup() {
        return null;
    }
}
