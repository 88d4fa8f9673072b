/*
 * Merges the configs of all "uiAction" assets into one JSON config and returns it in a list. The
 * first asset's config is deep-copied. The first element of each later asset's itemActionResponse
 * array is appended to the copy's array. The list holds one node, or is empty when no such assets
 * exist. For example, arrays [a1,a2], [b1,b2] and [] merge into [a1,a2,b1].
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilters;
import zalmerio.core.assets.generic.GenericAsset;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class AssetUIActionBEExecuter extends BEExecuter {

    protected AssetsActionsAPI<Asset<?>> assetAPI = null;
    /**
     * Key of the array in each config; in the first config it must hold an array node, if present,
     * for the cast below.
     */
    protected String ITEM_ACTION_RESPONSE = "itemActionResponse";

    public void init() {
        this.assetAPI = this.createAssetAPI();
    }

    @Override
    protected Object executeProcess() throws Exception {
        init();

        // Doubles as the first-asset flag: while empty, the next asset seeds the merged config.
        List<JsonNode> configs = new ArrayList<>();
        // Points into the copied config, so adding to it changes the node that is returned.
        ArrayNode node = null;
        AssetsActionsAPI<GenericAsset> api = assetAPI.createAssetsActionsAPI();
        Collection<GenericAsset> uiAction = api.assetSearch(AssetFilters.allFilterByType("uiAction"));

        // The first config is copied; the first item action response of every other one is appended to it
        for (GenericAsset genericAsset : uiAction) {
            if (CollectionUtils.isEmpty(configs)) {
                JsonNode config = genericAsset.getData().getConfig();
                // The copy keeps the appended elements out of the first asset's stored config.
                JsonNode clonedConfig = config.deepCopy();
                configs.add(clonedConfig);

               // If the first config lacks the key, node stays null and nothing from later assets
               // is appended.
               node =  ((ArrayNode)(configs.get(0)).get(ITEM_ACTION_RESPONSE));
                continue;
            }
            ArrayNode arrayNode = (ArrayNode) genericAsset.getData().getConfig().get(ITEM_ACTION_RESPONSE);
            // Only element 0 of each other asset's array is taken; a missing or empty array
            // there is skipped.
            if (node != null && arrayNode != null && arrayNode.size() > 0) node.add(arrayNode.get(0));
        }
        return configs;
    }

    @Override
    public AuditMessage getAuditMessage() throws AuditException {
        // Recorded as a GENERAL action in the ASSETS context.
        return new AuditMessage("get asset UI actions", AuditActionType.GENERAL, AuditActionContext.ASSETS);
    }
}
