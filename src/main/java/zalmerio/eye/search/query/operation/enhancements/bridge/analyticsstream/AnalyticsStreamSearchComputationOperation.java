/*
 * Bridge operation that produces analytics-stream rows. Its function outputs a column list read
 * from configuration, and its input model is a SearchResultDataBridgeAnalyticsStreamModel.
 * updateData parses the configured comma-separated list after the parent's parsing.
 * createSearchDataComputationFunction returns null when that list gave no columns, or when
 * updateData has not run, so callers must handle a null function. The operation reports itself as
 * a function group that skips the index, gives no global cache key, disallows the global cache and
 * uses a five-minute minimum step.
 */
package zalmerio.eye.search.query.operation.enhancements.bridge.analyticsstream;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.analyticstream.SearchDataComputationAnalyticStreamFunction;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.enhancements.bridge.analyticsstream.SearchResultDataBridgeAnalyticsStreamModel;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.enhancements.bridge.common.BridgeOperation;

public class AnalyticsStreamSearchComputationOperation extends FunctionSearchComputationOperation implements BridgeOperation {

	private static final long serialVersionUID = -1285747473248150366L;

	/**
	 * Read once, when the object is created; without the property the function gets four columns:
	 * analytics type, analytics name, analytics risk and count.
	 */
	protected String funcAddedColumns = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.analyticsstream.funcCols",
			"analytics type,analytics name,analytics risk,count");

	protected SearchComputationColumnInfo[] searchComputationColumnInfos = null;

	public void updateData() throws Exception {
		super.updateData();
		searchComputationColumnInfos = SearchUtil.parseColumnNames(funcAddedColumns);
	}

	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationAnalyticStreamFunction result = null;
		// Still null until updateData runs, which also yields a null function.
		if (ArrayUtils.isNotEmpty(searchComputationColumnInfos)) {
			result = new SearchDataComputationAnalyticStreamFunction();
			result.setColumns(searchComputationColumnInfos);
		}

		return result;
	}

	public SearchResultDataModel createInputModel() {
		SearchResultDataBridgeAnalyticsStreamModel result = new SearchResultDataBridgeAnalyticsStreamModel();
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
		// 5 * 60 * 1000 = 300000 milliseconds; the long suffix keeps the product in long
		// arithmetic.
		return 5 * 60 * 1000l;
	}

	@Override
	public String getGlobalCacheKey() {
		return null;
	}

	@Override
	public boolean isAllowGlobalCache() {
		return false;
	}

}
