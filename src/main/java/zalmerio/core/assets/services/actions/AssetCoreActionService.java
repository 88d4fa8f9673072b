/*
 * Service that hands out actions for one asset definition, delegating to a
 * DefaultClientActionFactory built lazily from the service's config and definition.
 */
package zalmerio.core.assets.services.actions;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.AssetService;
import zalmerio.common.assets.services.basic.actions.AssetAction;
import zalmerio.common.assets.services.basic.actions.ClientActionFactory;

/**
 * 
 * Core service for actions, service to create an action from asset Definition
 *
 */
public class AssetCoreActionService <A extends Asset<?>> extends AssetService<A,AssetCoreActionServiceData> implements ClientActionFactory<A> 
{

	
	protected ClientActionFactory<A> factory = null;
	
	private static final long serialVersionUID = -5237063594499524170L;

	protected ClientActionFactory<A> createFactory()
	{
		if(factory == null)
		{
			// Checked again under the lock, so registration and factory construction run once per
			// service even when first calls race. Registration always runs before the factory is
			// built.
			synchronized (this) 
			{
				if(factory == null)
				{
					registerExternalAssetsImplementations();
					DefaultClientActionFactory<A> builder = 
							new DefaultClientActionFactory<A>(this.data().getConfig(), getDefinition());
					factory = builder;		
				}
			}
		}
		return factory;
	}
 
	@Override
	public AssetAction<A> createAction(String actionType) 
	{
		return createFactory().createAction(actionType);
	}

}
