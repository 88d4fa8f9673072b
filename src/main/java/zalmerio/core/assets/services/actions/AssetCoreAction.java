/*
 * An action that is itself an asset: its data holds a JSON action description, and execute builds
 * the real action from it on each call. createAction reads the implClass entry, loads that class
 * through the "assetAction" loader helper and deserialises the whole action JSON into it. When no
 * action or implClass is configured, execute runs executeLocal instead, which returns null here
 * and can be overridden by subclasses.
 */
package zalmerio.core.assets.services.actions;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetRuntimeException;
import zalmerio.common.assets.BasicAsset;
import zalmerio.common.assets.services.basic.actions.AssetAction;
import zalmerio.common.assets.services.basic.actions.AssetActionException;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.core.assets.util.SimpleLoaderHelper;

/**
 * 
 * Core support of loading Action from JsonNode
 * In case no action defined, will execute as default optional, and can be extended
 *
 */
public class AssetCoreAction<A extends Asset<?>> extends BasicAsset<AssetCoreActionData> implements AssetAction<A>
{

	private static final long serialVersionUID = -3497543372272759839L;
	
	protected AssetAction<A> delegate = null;
	
	
	/**
	 * Also called by DefaultClientActionFactory, which caches the result per action type. Class
	 * loading and JSON parsing failures are both rethrown as AssetRuntimeException naming the
	 * class.
	 */
	protected AssetAction<A> createAction()
	{
		if(this.data.getAction() != null)
		{
			JsonNode implClass = this.data.getAction().get("implClass");
			// An implClass holding JSON null is treated like a missing one, giving null.
			if(implClass != null && !implClass.isNull())
			{
				SimpleLoaderHelper loader = SimpleLoaderHelper.getInstance("assetAction");
				Class<AssetAction<A>> aClass = null;
			 	String className = implClass.asText();
				try
				{
					aClass = loader.loadClass(className);
				}
				catch(Exception e)
				{
					throw new AssetRuntimeException("Failed to load class " + className, e);
				}
				
				AssetAction<A> res = null;
				try
				{
					res = loader.getGlobalJsonMapper().readValue(this.data.getAction().toString(), aClass);
					return res;
				} 
				catch(Exception e)
				{
					throw new AssetRuntimeException("Failed to load class " + className, e);
				}
			}
		}
		return null;
	}
	
	@Override
	public AssetActionResponse<A> execute(AssetActionRequest<A> request) throws AssetActionException 
	{
		// A fresh action is deserialised on every call, so no state carries over between
		// executions.
		AssetAction<A> action = createAction();
		if(action != null)
		{
			return action.execute(request);
		}
		return executeLocal(request);
	}

	
	protected AssetActionResponse<A> executeLocal(AssetActionRequest<A> request) throws AssetActionException
	{
		//Default core action does nothing 
		return null;
	
	}
	
	

}
