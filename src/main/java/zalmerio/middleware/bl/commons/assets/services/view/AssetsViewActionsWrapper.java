package zalmerio.middleware.bl.commons.assets.services.view;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;

import lombok.Data;
import zalmerio.common.assets.AssetRef;

/** 
 * Represents set of stored asset-actions that could be applied to asset item representation at the view
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class AssetsViewActionsWrapper
{
	/** References to the actions that should be applied to an asset item on click */
	protected Collection<AssetRef<?>> itemClickActions;
	
	/** Ref to the action that should be applied to an asset item on double click */
	protected AssetRef<?> itemDoubleClickAction;
}
