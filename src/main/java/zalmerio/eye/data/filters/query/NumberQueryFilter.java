/*
 * Turns a query entry on exactly one column into a numeric comparison filter, reusing the string
 * query filter's entry, columns and mask. update builds the filter once, lazily, and only when the
 * operation type lies in 4 through 8. createNumberFilter maps the comparison operation onto the
 * number filter's own index and returns null for any other operation.
 */
package zalmerio.eye.data.filters.query;

import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.util.Constants;

public class NumberQueryFilter extends StringQueryFilter {

	public NumberQueryFilter() {
	}

	@Override
	public void update() {
		int op = this.getOpType();
		if (this.filter == null && this.getFilterColumns() != null && this.getFilterColumns().length == 1 && op >= 4 && op <= 8) {
			this.filter = createNumberFilter();
		}
	}

	protected NumberFilter createNumberFilter() {

		int[] cols = this.getFilterColumns();

		if (cols != null && cols.length == 1) {
			// map the query operation to the number filter operation index
			int opInd = -1;
			if (this.getOpType() == Constants.OperationTypes.LESS_THAN) {
				opInd = 1;
			} else if (this.getOpType() == Constants.OperationTypes.LESS_THAN_OR_EQUALS) {
				opInd = 2;
			} else if (this.getOpType() == Constants.OperationTypes.GREATER_THAN) {
				opInd = 3;
			} else if (this.getOpType() == Constants.OperationTypes.GREATER_THAN_OR_EQUALS) {
				opInd = 4;
			} else if (this.getOpType() == Constants.OperationTypes.BETWEEN) {
				opInd = 5;
			}
			if (opInd == -1) {
				return null;
			}
			// The number filter gets the raw entry text, the mapped index from 1 to 5 and the
			// single column.
			NumberFilter numFilter = new NumberFilter(this.getEntry(), opInd, cols[0]);
			numFilter.setIndexing(this.getMask());
			return numFilter;
		}
		return null;

	}

	/**
	 * long serialVersionUID
	 */
	private static final long serialVersionUID = 1310222057541155579L;
}
