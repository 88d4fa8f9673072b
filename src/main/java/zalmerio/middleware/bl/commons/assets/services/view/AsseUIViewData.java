package zalmerio.middleware.bl.commons.assets.services.view;

import zalmerio.core.assets.legacy.LegacyAssetData;

/**
 * Asset data for a UI view; the optional data logic chooses the data model builder, otherwise a
 * simple builder is used.
 */
public class AsseUIViewData extends LegacyAssetData
{

	private static final long	serialVersionUID	= 4117619048034049708L;

	/** dataLogic: if defined, provides the AssetDataModelBuilder that passes processed data to the view */
	protected LegacyAssetData	dataLogic;
	
	

	public void setDataLogic(LegacyAssetData dataLogic) {
		this.dataLogic = dataLogic;
	}

	public LegacyAssetData getDataLogic() {
		return dataLogic;
	}

	
}
