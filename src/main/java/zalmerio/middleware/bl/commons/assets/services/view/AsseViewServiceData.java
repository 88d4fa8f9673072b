package zalmerio.middleware.bl.commons.assets.services.view;

import com.fasterxml.jackson.annotation.JsonInclude;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

/**
 * <pre>
 * AssetServiceData of AssetViewService, passed on to the view controller
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AsseViewServiceData extends AssetDefinitionServiceData
{
	
	private static final long	serialVersionUID	= 6955084309690981162L;
	
	/** References to actions which can be applied to the view items */
	protected AssetsViewActionsWrapper itemActions;
	
	
	/**
	 * Null leaves the item actions out of the serialized JSON, since the class is annotated
	 * NON_NULL.
	 */
	public void setItemActions(AssetsViewActionsWrapper itemActions) {
		this.itemActions = itemActions;
	}

	public AssetsViewActionsWrapper getItemActions() {
		return itemActions;
	}
	
	
	

	
}
