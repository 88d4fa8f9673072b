/*
 * Table metadata adding an average-duration value, held as a string rather than a number.
 */
package zalmerio.middleware.bl.commons.configuration;

public class TransactionSearchEventsTableMeta extends DefaultTableMeta
{
	protected String avgDuration;

	public String getAvgDuration()
	{
		return avgDuration;
	}

	public void setAvgDuration(String avgDuration)
	{
		this.avgDuration = avgDuration;
	}

}
