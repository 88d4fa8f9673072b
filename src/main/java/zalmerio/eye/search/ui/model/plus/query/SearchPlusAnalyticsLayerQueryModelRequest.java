/*
 * Query request that adds three strings describing a source, namely its name, its source and its
 * key type, to what SearchPlusQueryModelRequest holds. None of them has a default here.
 */
package zalmerio.eye.search.ui.model.plus.query;

public class SearchPlusAnalyticsLayerQueryModelRequest extends SearchPlusQueryModelRequest
{
	protected String sourceName;
	protected String sourceSource;
	protected String sourceKeyType;
	
	public String getSourceName()
	{
		return sourceName;
	}
	
	public void setSourceName( String sourceName )
	{
		this.sourceName = sourceName;
	}
	
	public String getSourceSource()
	{
		return sourceSource;
	}
	
	public void setSourceSource( String sourceSource )
	{
		this.sourceSource = sourceSource;
	}
	
	public String getSourceKeyType()
	{
		return sourceKeyType;
	}
	
	public void setSourceKeyType( String sourceKeyType )
	{
		this.sourceKeyType = sourceKeyType;
	}
}
