/*
 * Fluent builder that gathers the inputs of one asset action and runs it. executeAction merges the
 * single asset into the asset collection, resolves the manager from the context when none was
 * given, and runs a filter search when no assets were supplied. The first asset's type picks the
 * asset definition, whose action factory creates the action named by actionType. That action then
 * gets a request carrying the manager, assets, json, data and filter. A null result means a link
 * in that chain was missing.
 */
package zalmerio.core.assets.services.actions;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.services.basic.actions.AssetAction;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.common.assets.services.basic.actions.ClientActionFactory;
import zalmerio.core.assets.AssetContext;
import zalmerio.core.assets.ZalmerioAssetsManager;

/**
 * 
 * Executer that uses asset Actions and metadata to get the right Action and execute it
 *
 */
public class AssetActionExecuter <A extends Asset<?>>
{
	protected String actionType;
	
	protected A asset;
	
	/**
	 * Combined with asset in executeAction, which never modifies this collection.
	 */
	protected Collection<A> assets;
	
	protected AssetContext context;
	
	protected ZalmerioAssetsManager mgr;
	
	/**
	 * Searched with only when no assets were given, and passed on to the action in either case.
	 */
	protected AssetFilter filter;
	
	protected Object data;
	
	protected JsonNode json;
	
	
	public static <A extends Asset<?>> AssetActionExecuter<A> executer()
	{
		return new AssetActionExecuter<>();
	}
	
	public AssetActionExecuter<A> actionType(String actionType) 
	{
		this.actionType = actionType;
		return this;
	}

	public AssetActionExecuter<A> asset(A asset)
	{
		this.asset = asset;
		return this;
	}

	
	public AssetActionExecuter<A> assets(Collection<A> assets) 
	{
		this.assets = assets;
		return this;
	}

	public AssetActionExecuter<A> context(AssetContext context)
	{
		this.context = context;
		return this;
	}

	public AssetActionExecuter<A> assetsManager(ZalmerioAssetsManager mgr) 
	{
		this.mgr = mgr;
		return this;
	}

	
	public AssetActionExecuter<A> filter(AssetFilter filter)
	{
		this.filter = filter;
		return this;
	}

	
	public AssetActionExecuter<A> data(Object data)
	{
		this.data = data;
		return this;
		
	}

	public AssetActionExecuter<A> json(JsonNode json) 
	{
		this.json = json;
		return this;
	}

	public AssetActionResponse<A> executeAction() throws Exception
	{
		// Works on a local copy so the caller's collection is left as it was. Example: assets [a1]
		// plus asset a2 give a new list [a1, a2]; asset alone gives a singleton.
		Collection<A> assets = this.assets;
		if(this.asset != null)
		{
			if(assets == null)
			{
				assets = Collections.singleton(this.asset);
			}
			else
			{
				Collection<A> tmp = new ArrayList<>(assets);
				tmp.add(this.asset);
				assets = tmp;
			}
		}
		ZalmerioAssetsManager mgr = this.mgr;
		if(mgr == null)
		{
			// Resolved per call from the context; the field itself stays null.
			mgr = ZalmerioAssetsManager.getInstance(context);
		}
		
		
		if(assets == null || assets.isEmpty())		//try some search and filter
		{
			if(this.filter != null)					//take by filter
			{
				// The search may return an empty collection, which ends in a null response.
				assets = mgr.assetsSearch(this.filter);
			}
		}
		
		if(CollectionUtils.isNotEmpty(assets))
		{
			Optional<A> first = assets.stream().findFirst();
			// Only the first asset's type decides the definition and the action, even if the
			// collection holds assets of other types.
			AssetDefinition<A> assetDefinition = mgr.getAssetDefinitionByType(first.get().type());
			if(assetDefinition != null)
			{
				ClientActionFactory<A> aClientActionFactory = assetDefinition.actionServiceFactory();
				if(aClientActionFactory != null)
				{
					AssetAction<A> action = aClientActionFactory.createAction(actionType);
					if(action != null)
					{
						AssetActionRequest.AssetActionRequestBuilder<A> builder = AssetActionRequest.<A> builder();
						// Passes the manager in use, whether given explicitly or resolved from
						// the context above.
						AssetActionRequest<A> req = builder.assetsManager(mgr).assets(assets)
						.json(json).data(data).filter(filter).build();
						
						return action.execute(req);
					}
				}
			}
		}
		// Null when no asset, definition, action factory or action for actionType is found.
		return null;
	}
}
