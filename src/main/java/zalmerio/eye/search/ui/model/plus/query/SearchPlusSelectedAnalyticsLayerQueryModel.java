/*
 * Selected query term that also records a source id and a source key type. The constructor passes
 * the first four values to the parent and stores the other two here. equals needs the parent's
 * type, key and function-type match plus equal source id and source key type.
 */
package zalmerio.eye.search.ui.model.plus.query;

import zalmerio.eye.search.ui.model.plus.SearchPlusQueryFunction;
import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedQueryModel;

public class SearchPlusSelectedAnalyticsLayerQueryModel extends SearchPlusSelectedQueryModel
{
	protected String sourceId;
	protected String sourceKeyType;
	
	public SearchPlusSelectedAnalyticsLayerQueryModel( String type, String key, String name, SearchPlusQueryFunction function, String sourceId, String sourceKeyType)
	{
		super( type, key, name, function );
		
		this.sourceId = sourceId;
		this.sourceKeyType = sourceKeyType;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId( String sourceId )
	{
		this.sourceId = sourceId;
	}

	public String getSourceKeyType()
	{
		return sourceKeyType;
	}

	public void setSourceKeyType( String sourceKeyType )
	{
		this.sourceKeyType = sourceKeyType;
	}
	
	public boolean equals(Object o){
		if( super.equals( o ) ){
			SearchPlusSelectedAnalyticsLayerQueryModel so = (SearchPlusSelectedAnalyticsLayerQueryModel)o;
			
			String osi = so.getSourceId();
			String osk = so.getSourceKeyType();
			
			// This object's source id and key type must be non-null. hashCode comes from the
			// parent and ignores these two fields, so equal objects still hash alike.
			return this.getSourceId().equals( osi ) && this.getSourceKeyType().equals( osk );
		}
		
		return false;
	}
}
