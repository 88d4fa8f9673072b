/*
 * Selected query term built from an analytics model. The type is fixed to "analyticsInsight", and
 * the key and name are taken from the model's id and name. equals adds a model-id check to the
 * parent's type, key and function-type check. clone also gives the copy its own clone of the
 * model.
 */
package zalmerio.eye.search.ui.model.plus.analytics;

import zalmerio.eye.search.ui.model.plus.SearchPlusQueryFunction;
import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedQueryModel;

public class SearchPlusSelectedAnalyticsModel extends SearchPlusSelectedQueryModel  implements Cloneable
{
	protected SearchPlusAnalyticsModel model;
	
	public SearchPlusSelectedAnalyticsModel( SearchPlusAnalyticsModel model, SearchPlusQueryFunction function )
	{
		// The key and name are read once here, so later setModel calls do not change them.
		super( "analyticsInsight", model.getId(), model.getName(), function );
		
		this.model = model;
	}

	public SearchPlusAnalyticsModel getModel()
	{
		return model;
	}

	public void setModel( SearchPlusAnalyticsModel model )
	{
		this.model = model;
	}
	
	public boolean equals(Object o){
		if( super.equals( o ) ){
			SearchPlusSelectedAnalyticsModel so = (SearchPlusSelectedAnalyticsModel)o;
			SearchPlusAnalyticsModel om = so.getModel();
			
			// Both models and this model's id must be non-null.
			return this.getModel().getId().equals( om.getId() );
		}
		return false;
	}

	@Override
	public Object clone() {		
		SearchPlusSelectedAnalyticsModel result = null;
		
        result = (SearchPlusSelectedAnalyticsModel)super.clone();
        
        if( this.model != null ){
        	// Swaps the shared model reference for the model's own clone; a null model stays null.
        	result.model = (SearchPlusAnalyticsModel)this.model.clone();
        }
        
        if( this.function != null ){
        	result.function = (SearchPlusQueryFunction)this.function.clone();
        }
        
		return result;
	}
}
