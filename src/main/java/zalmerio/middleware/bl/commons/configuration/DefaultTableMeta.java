/*
 * Mutable TableMeta implementation that stores a table's total row count and a status message; the
 * count defaults to 0 and the message to null.
 */
package zalmerio.middleware.bl.commons.configuration;

public class DefaultTableMeta implements TableMeta{
	
	protected long totalNumberOfRows;
	protected String statusMessage;

	@Override
	public long getTotalNumberOfRows() {
		return totalNumberOfRows;
	}

	@Override
	public void setTotalNumberOfRows(long totalNumberOfRows) {
		this.totalNumberOfRows = totalNumberOfRows;
	}
	
	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	
}
