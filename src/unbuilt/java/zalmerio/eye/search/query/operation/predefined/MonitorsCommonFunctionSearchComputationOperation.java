/*
 * Shared flow for monitor-listing query functions: updateData runs the parameter hook, normalizes
 * the operation text, and builds the output column group from subclass names plus optional entity
 * columns, and createSearchDataComputationFunction then hands that group to the subclass's
 * function. funcColumns stays null until updateData runs, and the function method returns null in
 * that case, so updateData must come first. The operation always reports that it uses empty logs,
 * and it allows external use only when a configuration flag is set.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.monitors.SearchDataComputationMonitorsCommonFunction;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Common class for <code>monitors</code>-family functions.<br/>
 * This function must be able to access the complete list of monitors even if non-empty list of logs/blocks was given to the Shredder query.
 */
public abstract class MonitorsCommonFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {
	private static final long serialVersionUID = -6294269357270369675L;

	/**
	 * Helper info holder for output functions.
	 */
	protected SearchComputationColumnInfo[] entityColumns;

	/**
	 * Output group of columns.
	 */
	protected SearchComputationColumnInfo[] funcColumns;

	@Override
	public void updateData() throws Exception {
		// Runs before the emptiness check so that subclasses can strip their own prefixes from
		// operationData first.
		extractFunctionParams();

		if (StringUtil.isEmpty(operationData)) {
			// Empty data becomes "" so the later length checks never work on null; entity columns
			// are fetched only for non-empty data.
			operationData = "";
		} else {
			entityColumns = getEntityColumnNames();
			operationData = operationData.trim();
		}

		int dataType = 0;
		int firstNonWhiteSpacePos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);

		if ((operationData.length() > 0) && isUsingMarker()) {
		}

		String[] names = getNamesArrByDataType();

		// Example: 15 names and 2 entity columns give 17 slots, with the names at 0 to 14 and the
		// entity columns at 15 and 16.
		int newLen = names.length + (entityColumns == null ? 0 : entityColumns.length);

		funcColumns = new SearchComputationColumnInfo[newLen];
		for (int i = 0; i < names.length; i++) {
			funcColumns[i] = new SearchComputationColumnInfo();
			funcColumns[i].parseColumnInfo(names[i], null);
		}
		if (entityColumns != null) {
			for (int i = 0; i < entityColumns.length; i++) {
				funcColumns[names.length + i] = entityColumns[i];
			}
		}
	}

	/**
	 * Hook method for param extraction.
	 */
	protected void extractFunctionParams() {
	}

	/**
	 * The default hook returns null, so no entity columns are appended.
	 */
	protected SearchComputationColumnInfo[] getEntityColumnNames() throws Exception {
		return null;
	}

	/**
	 * @return array of output column names.
	 */
	protected abstract String[] getNamesArrByDataType();

	@Override
	public void verifyColumnName(Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames, SearchComputationColumnInfo columnInfo) throws Exception {
		super.verifyColumnName(globalResultsToColumnNames, inputColumnNames, outputColumnNames, columnInfo);
	}

	@Override
	public boolean isUsedEmptyLogs() {
		return true;
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationMonitorsCommonFunction result = getFunction(entityColumns);
		SearchComputationColumnInfo[] columnsGroup = funcColumns;

		if ((columnsGroup == null) || (columnsGroup.length <= 0)) {
			return null;
		} else {
			result.setOutputColumns(columnsGroup);
			return result;
		}
	}

	protected abstract SearchDataComputationMonitorsCommonFunction getFunction(SearchComputationColumnInfo[] entityColumns);

	@Override
	public boolean isExternalUseSupported() {
		// Off by default; when the flag is set, the parent's answer decides.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitors.allowShredderExternalUse", false)) {
			return super.isExternalUseSupported();
		}

		return false;
	}
}
