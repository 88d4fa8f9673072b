/*
 * Creates actions by type for an asset definition and caches each one it creates in a map. On a
 * cache miss it asks the singleton manager for the "coreAction" cruder, fetches the core action
 * asset whose id is built from the action type, and has that AssetCoreAction build its action.
 */
package zalmerio.core.assets.services.actions;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.services.basic.actions.AssetAction;
import zalmerio.common.assets.services.basic.actions.ClientActionFactory;
import zalmerio.core.assets.ZalmerioAssetsManager;

/**
 * 
 * Default Action factory of assets, create an action from the core action asset associated by action type
 * and cache it per type
 * 
 * basically action are a service that can be executed
 *
 */
public class DefaultClientActionFactory<A extends Asset<?>> implements ClientActionFactory<A>
{
	protected JsonNode config;
	
	protected AssetDefinition<?> definition;
	
	/**
	 * Only non-null actions are cached, so a type with no action is looked up again on each
	 * request.
	 */
	protected Map<String, AssetAction<A>> actions = new HashMap<String, AssetAction<A>>();
	
	public DefaultClientActionFactory()
	{
		
	}
	
	public DefaultClientActionFactory(JsonNode config,AssetDefinition<?> definition)
	{
		this.config = config;
		this.definition = definition;
	}

	
	@Override
	public AssetAction<A> createAction(String type)
	{

		AssetAction<A> assetAction = actions.get(type);
		if(assetAction == null)
		{
			assetAction = createAssetAction(type);
			if(assetAction != null)
			{
				// The cached action instance is shared by every later caller asking for the same
				// type.
				actions.put(type, assetAction);
			}
		}
		return assetAction;
		
	}
	
	protected String getDefinitionType()
	{
		return (this.definition != null)? this.definition.getAssetType():null;
	}
	
	
	protected AssetAction<A> createAssetAction(String type)
	{ 
		String defType = "coreAction";
		AssetCruder<Asset<?>> assetCruderByType = ZalmerioAssetsManager.getInstance().getAssetCruderByType(defType);
		if(assetCruderByType != null)
		{
			// Example: type "addAsset" gives the id that AssetIdBuilder builds from type
			// "coreAction" and id "addAsset".
			String id = AssetIdBuilder.newBuilder().type(defType).id(type).build();
			AssetCoreAction<A> clientAction = (AssetCoreAction<A>) assetCruderByType.getAsset(id);
			if(clientAction != null)
			{
				// Null when the core action has no implClass configured.
				return clientAction.createAction();
			}
		}
		return null;
	}
	

}
