/*
 * Service data for the core action service, adding no fields of its own.
 */
package zalmerio.core.assets.services.actions;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

/**
 * 
 * Data for core action
 *
 */
public class AssetCoreActionServiceData extends AssetDefinitionServiceData
{

	private static final long serialVersionUID = -9127050999495756661L;
	

}
