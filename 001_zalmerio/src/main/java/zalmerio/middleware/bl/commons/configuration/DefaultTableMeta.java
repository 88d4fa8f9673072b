package zalmerio.middleware.bl.commons.configuration;

/**
 * Plain holder of the row count reported by a TableMeta.
 */
public class DefaultTableMeta implements TableMeta{
	
	protected long totalNumberOfRows;

	@Override
	public long getTotalNumberOfRows() {
		return totalNumberOfRows;
	}

	@Override
	public void setTotalNumberOfRows(long totalNumberOfRows) {
		this.totalNumberOfRows = totalNumberOfRows;
	}
	
}
