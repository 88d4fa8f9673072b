/*
 * Accepts a PlainModel whose id equals the id given at construction and rejects any other object.
 * The model's id is the receiver of equals, so a null constructor id matches nothing.
 */
package zalmerio.middleware.bl.manager.administration.validators;

import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;

public class ModelIdValidator implements ModelFilter {

	private String id;
	
	public ModelIdValidator(String id)
	{
		this.id=id;
	}
	
	@Override
	public boolean filter(Object dataFilter) {
		if(dataFilter instanceof PlainModel)
		{
			PlainModel model=(PlainModel)dataFilter;
			if(model.getId().equals(id))
			{
				return true;
			}
		}
		return false;
	}

}
