package zalmerio.middleware.bl.commons.configuration;

/**
 * Row count is a long so totals can exceed the int range.
 */
public interface TableMeta
{
	public long getTotalNumberOfRows();

	public void setTotalNumberOfRows(long totalNumberOfRows);

	/**
	 * Status text shown with the table, such as the search's current status; null for none.
	 */
	public String getStatusMessage();

	public void setStatusMessage(String statusMessage);
}
