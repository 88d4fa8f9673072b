/*
 * Client-side entry point that maps asset operations onto named actions. Each operation builds an
 * AssetActionExecuter, gives it this API's manager and an action name such as "addAsset" or
 * "getAssets", and runs it. Results come back as the first updated asset, the whole updated
 * collection or a success flag. Executer failures are rethrown as AssetRuntimeException. When the
 * manager field is null, each executer resolves a manager itself, while definition lookups go
 * through the manager instance for this API's context.
 */
package zalmerio.core.assets.services.actions;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.AssetRuntimeException;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.core.assets.AssetContext;
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.core.assets.services.loader.AssetServiceLoader;

/**
 * 
 * Assets API on Client Side to perform Actions on Assets
 *
 */
public class AssetsActionsAPI<A extends Asset<?>> 
{
	protected AssetContext context;
	
	/**
	 * Passed to every executer; may stay null, in which case each executer resolves one itself.
	 */
	protected ZalmerioAssetsManager assetsManager;
	
	public AssetsActionsAPI(AssetContext context)
	{
		this.context = context;
	}
	/**
	 * The new API shares this one's context and manager but works on another asset type.
	 */
	public <D extends Asset<?>> AssetsActionsAPI<D> createAssetsActionsAPI()
	{
		AssetsActionsAPI<D> result = new AssetsActionsAPI<D>(context);
		result.setAssetsManager(getAssetsManager());
		return result;
	}
	
	public A addAsset(A asset)
	{
		return executeActionInternal(asset,"addAsset");
	}
	
	public A updateAsset(A asset)
	{
		return executeActionInternal(asset,"updateAsset");
	}
	
	public A duplicateAsset(A asset)
	{
		return executeActionInternal(asset,"duplicateAsset");
	}
	
	/**
	 * executeAction never returns null, so a missing action shows up as false through a null
	 * result rather than as an exception.
	 */
	public boolean verifyAsset(A asset) 
	{
		AssetActionExecuter<A> executer = AssetActionExecuter.executer();
		executer.asset(asset);
		AssetActionResponse<A> actionResponse = this.executeAction(executer,"verifyAsset");
		return actionResponse.getResult() != null && actionResponse.getResult().isSuccess();
	}
	
	public A removeAsset(String assetId)
	{
		AssetActionExecuter<A> executer = AssetActionExecuter.executer();
		executer.filter(AssetFilter.builder().assetId(assetId).build());
		// Removal and lookup by id pass an id-only filter instead of an asset, so the executer
		// finds the asset through a manager search.
		return executeActionInternal(executer, "removeAsset");
	}
	
	public A getAsset(String assetId)
	{
		AssetActionExecuter<A> executer = AssetActionExecuter.executer();
		executer.filter(AssetFilter.builder().assetId(assetId).build());
		// Runs the getAssets action and returns only the first asset it reports.
		return executeActionInternal(executer,"getAssets");
	}
	
	public URI fetchResource(String assetType, String location) 
	{
		// A loader service is created on every call through the definition's service factory, then
		// asked for the location's URI.
		AssetServiceLoader<A> assetsLoaderService = (AssetServiceLoader<A>) getAssetDefinition(assetType).assetServiceFactory().createAssetService("loaderService");
		return assetsLoaderService.getResourceURI(location);
	}
	
	
	public Collection<A> assetSearch(AssetFilter filter)
	{
		AssetActionExecuter<A> executer = AssetActionExecuter.executer();
		executer.filter(filter);
		// A missing action or response gives an empty list rather than null.
		AssetActionResponse<A> assetActionResponse = executeAction(executer, "getAssets");
		if(assetActionResponse != null && assetActionResponse.getUpdatedAssets() != null)
		{
			return (assetActionResponse.getUpdatedAssets());
		}
		return Collections.emptyList();
	}
	
	public AssetDefinition<A> getAssetDefinition(String assetType)
	{
		return ZalmerioAssetsManager.getInstance(getContext()).getAssetDefinitionByType(assetType);
	}
	
	
	/**
	 * Example: addAsset(x) runs "addAsset" on [x] and returns the first updated asset, or null
	 * when the action is missing or reports none.
	 */
	protected A executeActionInternal(A asset,String actionType)
	{
		AssetActionExecuter<A> executer = AssetActionExecuter.executer();
		try
		{
			AssetActionResponse<A> actionResponse = executer.assetsManager(this.assetsManager).asset(asset).actionType(actionType).executeAction();
			if(actionResponse == null)
			{
				return null;
			}
			Collection<A> updateAssets = actionResponse.getUpdatedAssets();
			if(updateAssets == null || updateAssets.isEmpty())
			{
				return null;
			}
			Optional<A> first = updateAssets.stream().findFirst();
			return first.get();
		}
		catch(Exception e)
		{
			throw new AssetRuntimeException("Failed to execute action " + actionType + " on  asset " + asset.type(), e);
		}
	}
	
	public AssetRef<?> getParentGroup(String assetType)
	{
		AssetDefinition<A> assetDefinition = getAssetDefinition(assetType);
		if(assetDefinition != null)
		{
			return assetDefinition.getParentGroup();
		}
		return null;
	}
	
	/**
	 * Same result handling as the single-asset variant, for an executer that already holds a
	 * filter or assets.
	 */
	public A executeActionInternal(AssetActionExecuter<A> builder,String actionType)
	{
		try
		{
			AssetActionResponse<A> actionAsset = builder.assetsManager(this.assetsManager).actionType(actionType).executeAction();
			if(actionAsset == null)
			{
				return null;
			}
			Collection<A> updateAssets = actionAsset.getUpdatedAssets();
			if(updateAssets == null || updateAssets.isEmpty())
			{
				return null;
			}
			Optional<A> first = updateAssets.stream().findFirst();
			return first.get();
		}
		catch(Exception e)
		{
			throw new AssetRuntimeException("Failed to execute action " + actionType, e);
		}
	}
	
	public AssetActionResponse<A> executeAction(AssetActionExecuter<A> executer,String actionType)
	{
		try
		{
			AssetActionResponse<A> actionAsset = executer.assetsManager(this.assetsManager).actionType(actionType).executeAction();
			if(actionAsset == null)
			{
				// An empty response replaces null so callers can read results without a null
				// check.
				actionAsset = new AssetActionResponse<A>();
			}
			return actionAsset;
		}
		catch(Exception e)
		{
			throw new AssetRuntimeException("Failed to execute action " + actionType, e);
		}
		
	}
	
	

	public void setContext(AssetContext context) 
	{
		this.context = context;
	}
	
	public void setAssetsManager(ZalmerioAssetsManager assetsManager) 
	{
		this.assetsManager = assetsManager;
	}

	public AssetContext getContext() 
	{
		return context;
	}
	
	public ZalmerioAssetsManager getAssetsManager() 
	{
		return assetsManager;
	}
	
	/**
	 * Leaves context and manager null until the setters are called.
	 */
	public AssetsActionsAPI()
	{
		
	}
	
}
