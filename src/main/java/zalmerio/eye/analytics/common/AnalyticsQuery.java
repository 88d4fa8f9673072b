/*
 * Wraps a single AnalyticsRequest; the no-argument constructor leaves it null until setRequest is
 * called.
 */
package zalmerio.eye.analytics.common;

public class AnalyticsQuery
{
	private AnalyticsRequest request;
	
	public AnalyticsQuery()
	{
		
	}
	
	public AnalyticsQuery(AnalyticsRequest request)
	{
		this.request = request;
	}

	public AnalyticsRequest getRequest()
	{
		return request;
	}

	public void setRequest(AnalyticsRequest request)
	{
		this.request = request;
	}

}
