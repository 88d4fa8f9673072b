/*
 * Saves a form submission by loading the asset by id, applying the form values through
 * AssetFormHelper, then letting SaveAssetBEExecuter add or update it. When a view type is given,
 * the saved asset is rendered through an AssetsUIViewBEExecuter, whose result is returned instead
 * of the asset.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import java.util.Collections;
import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;

public class AssetsSaveFormBEExecuter extends SaveAssetBEExecuter {
	
	protected String assetId;
	protected Map<String,Object> values = null;
	protected String type;
	protected AssetFilter assetFilter;
	protected AssetsActionsAPI<Asset<?>> assetAPI = null;
	protected String viewType;
	
	public AssetsSaveFormBEExecuter (String assetId, String type, AssetFilter assetFilter, String viewType) {
		this.assetId = assetId;
		this.type = type;
		this.assetFilter = assetFilter;
		this.viewType = viewType;
	}
	private void init () {
		this.assetAPI = this.createAssetAPI();
	}
	@Override
	protected Object executeProcess() throws Exception {
		init();
		// A null id switches the parent to add instead of update, and the helper then builds a new
		// asset of this.type.
		if(assetId == null) {
			this.setShouldCreateNewAsset(true);
		}
		 Asset<?> asset = this.assetAPI.getAsset(assetId);
		 asset = AssetFormHelper.getUpdatedAssetFromMapValues(asset, this.values,this.type,this.assetAPI);
		 // Setting the asset before the parent runs makes the parent skip building one from a JSON
		 // node.
		 this.setAsset(asset);
		 super.executeProcess();
		 if (viewType != null) {

		 // The nested view executer gets the saved asset as a one-element collection and this
		 // executer's request.
		 AssetsUIViewBEExecuter executer = new AssetsUIViewBEExecuter(Collections.singletonList(asset),viewType);
			executer.init(this.getBeRequest());
			return executer.execute();
		 } else {
			 return asset;

		 }
		
	}
	
	public void setValues (Map<String,Object> values) {
		this.values = values;
	}
	

	

}
