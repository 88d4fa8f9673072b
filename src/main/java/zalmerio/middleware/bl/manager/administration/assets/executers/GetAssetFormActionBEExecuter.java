/*
 * Runs a named action on one asset loaded by id, then builds the inherited view data model from
 * the assets the action reports as updated. The type argument becomes assetType, which the parent
 * passes into the model request.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.core.assets.services.actions.AssetActionExecuter;

public class GetAssetFormActionBEExecuter extends AssetsUIViewBEExecuter {
	protected String assetId;
	protected Asset<?> asset;
	protected String actionType;
	
	
	
	public GetAssetFormActionBEExecuter(String assetId, String type,AssetFilter assetFilter,String actionType, String viewType) {
		super(assetFilter,viewType);
		this.assetId = assetId;
		this.assetType = type;
		this.actionType = actionType;
	}



	@Override
	protected Object executeProcess() throws Exception {
		// Sets assetAPI and the view asset before the lookup; super.buildModel calls init again.
		init();
		asset = this.assetAPI.getAsset(assetId);
		AssetActionExecuter<Asset<?>> executer = AssetActionExecuter.executer();
    	executer.asset(asset);
      AssetActionResponse<Asset<?>> assetAssetActionResponse = this.assetAPI.executeAction(executer,this.actionType);
      // The updated assets become the collection that the parent's model builder receives.
      this.setAssets(assetAssetActionResponse.getUpdatedAssets());
		// Only the model is returned here; no view representation is built from it.
		return super.buildModel();
	}

}
