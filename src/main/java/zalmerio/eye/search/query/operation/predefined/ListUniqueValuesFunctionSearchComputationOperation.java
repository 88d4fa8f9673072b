/*
 * Builds a set-collecting computation function for the "listuniquevalues" operation, handing it
 * the operation's columns and a cap on collection size. The cap is read from a configuration
 * property when the instance is created, defaults to 10000, and can be replaced through the setter
 * before the function is built.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.collections.SearchDataComputationSetFunction;

/**
 * Gets list of unique values
 *
 */
public class ListUniqueValuesFunctionSearchComputationOperation  extends ColumnFunctionSearchComputationOperation{
	private static final long serialVersionUID = -7891059196968538527L;
	protected int maxCollectionSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.operations.listuniquevalues.maxCollectionSize", 10000);

	@Override
	public String getType() {
		return "listuniquevalues";
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationSetFunction result = new SearchDataComputationSetFunction();
		result.setColumnsInfo(getOperationColumns());
		// The int cap is copied into the function, so later setter calls do not change functions
		// that were already created.
		result.setMaxCollectionSize(getMaxCollectionSize());
		return result;
	}

	public int getMaxCollectionSize() {
		return maxCollectionSize;
	}

	public void setMaxCollectionSize(int maxCollectionSize) {
		this.maxCollectionSize = maxCollectionSize;
	}
	

}
