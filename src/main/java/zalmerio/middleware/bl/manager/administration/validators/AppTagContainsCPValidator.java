/*
 * Accepts an AppTagMetaData whose collection-policy id array contains the id given at
 * construction, stopping at the first match. A null array, an absent id or any other kind of
 * object yields false.
 */
package zalmerio.middleware.bl.manager.administration.validators;

import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.pojo.AppTagMetaData;

public class AppTagContainsCPValidator implements ModelFilter {

	private String cpId;
	
	public AppTagContainsCPValidator(String cpId)
	{
		this.cpId=cpId;
	}
	
	@Override
	public boolean filter(Object dataFilter) {
		if(dataFilter instanceof AppTagMetaData)
		{
			AppTagMetaData model=(AppTagMetaData)dataFilter;
			String [] cpIds=model.getCollectionPoliciesIds();
			if(cpIds!=null)
			{
				//contains
				for(String id:cpIds)
				{
					if(id.equals(cpId))
					{
						//contains cp
						return true;
					}
				}
			}
		}
		return false;
	}

}
