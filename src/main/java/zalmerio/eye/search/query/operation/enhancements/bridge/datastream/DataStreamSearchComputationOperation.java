/*
 * A function-style computation operation for data streams that works only once its column list has
 * been parsed. updateData first runs the parent's update and then parses a configured,
 * comma-separated column list into column infos. createSearchDataComputationFunction builds a data
 * stream function from those infos, so updateData has to run first or no function is produced.
 * Input goes through a bridge data stream model, and the fixed flags turn the operation into a
 * function group that skips the index and the global cache.
 */
package zalmerio.eye.search.query.operation.enhancements.bridge.datastream;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.datastream.SearchDataComputationDataStreamFunction;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.enhancements.bridge.SearchResultDataBridgeModel;
import zalmerio.eye.search.data.impl.enhancements.bridge.datastream.SearchResultDataBridgeDataStreamModel;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.enhancements.bridge.common.BridgeOperation;

public class DataStreamSearchComputationOperation extends FunctionSearchComputationOperation implements BridgeOperation{
	private static final long serialVersionUID = 9213735681220378445L;

	/**
	 * Read once per instance from configuration; updateData turns this text into
	 * searchComputationColumnInfos, so changing it afterwards has no effect until updateData runs
	 * again.
	 */
	protected String funcAddedColumns = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.datastream.funcCols", "count,data volume");

	/**
	 * Null until updateData has run; it is shared state between updateData and
	 * createSearchDataComputationFunction.
	 */
	protected SearchComputationColumnInfo[] searchComputationColumnInfos = null;

	@Override
	public void updateData() throws Exception {
		super.updateData();

		searchComputationColumnInfos = SearchUtil.parseColumnNames(funcAddedColumns);

	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationDataStreamFunction result = null;

		// With no parsed columns, because updateData was not called or the list parsed to nothing,
		// the method returns null instead of a function without columns.
		if (ArrayUtils.isNotEmpty(searchComputationColumnInfos)) {
			result = new SearchDataComputationDataStreamFunction();
			result.setColumns(searchComputationColumnInfos);
		}

		return result;
	}


	@Override
	public SearchResultDataModel createInputModel() {
		SearchResultDataBridgeModel result = new SearchResultDataBridgeDataStreamModel();

		return result;
	}

	@Override
	public String getType() {
		return "function";
	}

	@Override
	public boolean isFunctionGroup() {
		return true;
	}

	@Override
	public boolean isUseIndex() {
		return false;
	}

	@Override
	public long getMinStep() {
		return 300000;
	}

	/**
	 * No cache key is given, which matches isAllowGlobalCache returning false below.
	 */
	@Override
	public String getGlobalCacheKey() {
		return null;
	}

	@Override
	public boolean isAllowGlobalCache() {
		return false;
	}
}
