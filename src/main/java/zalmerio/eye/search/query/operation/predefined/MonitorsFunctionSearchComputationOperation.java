/*
 * Monitors query function: it reads an optional leading "show all" flag from the operation text,
 * supplies the configured list of output column names, and builds the monitors computation
 * function from the resulting request. The inherited updateData calls extractFunctionParams before
 * it reads column names, so the request already exists when createSearchDataComputationFunction
 * later reaches getFunction, as long as updateData ran first.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.monitors.MonitorFuncInitRequest;
import zalmerio.eye.search.computation.function.monitors.SearchDataComputationMonitorsCommonFunction;
import zalmerio.eye.search.computation.function.monitors.SearchDataComputationMonitorsFunction;

/**
 * Function that returns list of monitors.
 */
public class MonitorsFunctionSearchComputationOperation extends MonitorsCommonFunctionSearchComputationOperation {
	public static final String SHOW_ALL_PARAM = "show all"; //$NON-NLS-1$

	/**
	 * Stays null when the operation text is null, and getFunction then passes null on.
	 */
	protected MonitorFuncInitRequest monitorFuncInitRequest = null;

	@Override
	protected void extractFunctionParams() {
		if (operationData != null) {
			operationData = operationData.trim();

			monitorFuncInitRequest = new MonitorFuncInitRequest(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
					"complexQuery.monitors.shouldShowOnlyMonitorsWithExecutions", true)); //$NON-NLS-1$
			// Example: "show all  x" turns off the with-executions filter and leaves "  x", which
			// the inherited updateData then trims to "x".
			if (operationData.startsWith(SHOW_ALL_PARAM)) {
				monitorFuncInitRequest.setShouldShowOnlyMonitorsWithExecutions(false);
				operationData = operationData.substring(SHOW_ALL_PARAM.length());
			}
		}

	}

	@Override
	protected String[] getNamesArrByDataType() {
		// The default lists fifteen column names, and these become the leading output columns that
		// the inherited updateData builds.
		String[] defaultCols = Configuration
				.getInstance()
				.getPropertiesManager()
				.getPropertyAsStringArray(
						"complexQuery.monitors.outputColumns", //$NON-NLS-1$
						"monitorId,Monitor Name,monitorDesc,monitorLastExecutionTime,monitorStatus,monitorState,monitorExecutions,monitorTriggers,monitorLog,monitorTags,monitorRiskTitle,monitorRisk,monitorSched,monitorLogTypes,appLinkName"); //$NON-NLS-1$
		return defaultCols;
	}

	@Override
	protected SearchDataComputationMonitorsCommonFunction getFunction(SearchComputationColumnInfo[] entityColumns) {
		return new SearchDataComputationMonitorsFunction(entityColumns, monitorFuncInitRequest);
	}
}
