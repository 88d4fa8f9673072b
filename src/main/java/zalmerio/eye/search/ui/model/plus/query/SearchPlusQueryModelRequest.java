package zalmerio.eye.search.ui.model.plus.query;

/**
 * Request to add a query to the selected models of the search plus panel: the type and key of its
 * source, the key to show instead when given, and the query function type (-1 lets the model use
 * its default).
 */
public class SearchPlusQueryModelRequest
{
	protected String sourceType;
	protected String sourceKey;
	protected String sourceKeyDisplay;
	protected int queryType = -1;

	public String getSourceType()
	{
		return sourceType;
	}

	public void setSourceType( String sourceType )
	{
		this.sourceType = sourceType;
	}

	public String getSourceKey()
	{
		return sourceKey;
	}

	public void setSourceKey( String sourceKey )
	{
		this.sourceKey = sourceKey;
	}

	public String getSourceKeyDisplay()
	{
		return sourceKeyDisplay;
	}

	public void setSourceKeyDisplay( String sourceKeyDisplay )
	{
		this.sourceKeyDisplay = sourceKeyDisplay;
	}

	public int getQueryType()
	{
		return queryType;
	}

	public void setQueryType( int queryType )
	{
		this.queryType = queryType;
	}
}
