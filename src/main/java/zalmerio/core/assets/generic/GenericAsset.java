package zalmerio.core.assets.generic;

import zalmerio.common.assets.BasicAsset;

/**
 * 
 * Generic Asset just definition of data
 * Created by definition that need to have asset but has no any logic bineded
 *
 */
public class GenericAsset extends BasicAsset<GenericAssetData> {

	
	/**
	 * Carries only data; any config lives in GenericAssetData.
	 */
	private static final long serialVersionUID = -2796498069948399877L;

	

}
