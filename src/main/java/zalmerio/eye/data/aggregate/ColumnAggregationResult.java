/*
 * FilterAggregationResult subtype for column counts. Its default type is COLUMN_AGGREGATOR, the
 * same string ColumnAggregator returns as its key.
 */
package zalmerio.eye.data.aggregate;

public class ColumnAggregationResult extends FilterAggregationResult {

	private static final long serialVersionUID = 3145764645250177637L;

	public static final String COLUMN_AGGREGATOR_TYPE = "COLUMN_AGGREGATOR";

	public ColumnAggregationResult() {
		this(COLUMN_AGGREGATOR_TYPE);
	}

	public ColumnAggregationResult(String type) {
		super(type);
	}

}
