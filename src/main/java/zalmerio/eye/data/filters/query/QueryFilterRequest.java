package zalmerio.eye.data.filters.query;

/**
 * The time range a query runs over, given to its filters (-1 when not set).
 */
public class QueryFilterRequest
{
	protected long queryStartTime = -1;
	protected long queryEndTime = -1;

	public QueryFilterRequest()
	{
	}

	public long getQueryStartTime()
	{
		return queryStartTime;
	}

	public void setQueryStartTime(long queryStartTime)
	{
		this.queryStartTime = queryStartTime;
	}

	public long getQueryEndTime()
	{
		return queryEndTime;
	}

	public void setQueryEndTime(long queryEndTime)
	{
		this.queryEndTime = queryEndTime;
	}
}
