/*
 * Extends TableMeta with an average duration, stored as a String, so no numeric type is enforced.
 */
package zalmerio.middleware.bl.commons.configuration;

public class TransactionSearchEventsTableMeta extends TableMeta{
	
	protected String avgDuration;

	public String getAvgDuration() {
		return avgDuration;
	}

	public void setAvgDuration(String avgDuration) {
		this.avgDuration = avgDuration;
	}

}
