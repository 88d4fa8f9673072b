/*
 * Configures a triggers function that outputs a configured set of monitor columns and, optionally,
 * entity columns. By default, and when configuration allows, updateData appends the
 * monitorEntities column to the defaults. Finding "skip entities" in any case turns entity
 * inclusion off, as does the configuration. Whenever inclusion is off, the remaining operator text
 * is parsed as a list of entity columns. createSearchDataComputationFunction joins the default
 * columns and any entity columns into one column list for the function.
 */
package zalmerio.eye.search.query.operation.predefined;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.monitors.SearchDataComputationTriggersFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.util.StringUtil;

public class TriggersFunctionSearchComputationOperation extends FunctionSearchComputationOperation {

	private static final long serialVersionUID = 3378586945805219111L;

	public static final String SKIP_ENTITIES = "skip entities";

	/**
	 * Comma-separated default output columns, parsed by SearchUtil.parseColumnNames in updateData.
	 */
	protected String defaultCols = Configuration.getInstance().getPropertiesManager().getProperty(
			"complexQuery.monitors.triggers.outputColumns",
			"monitorId,Monitor Name,monitorRisk,monitorRiskTitle,executionTime in date format,eventsCount,resultId");

	/**
	 * Set to false by updateData when configuration disables entities or the operator text
	 * contains "skip entities".
	 */
	protected boolean includeEntitiesInTriggerFunction = true;

	protected SearchComputationColumnInfo[] searchComputationColumnInfos = null;
	protected SearchComputationColumnInfo[] entityColumns;

	@Override
	public void updateData() throws Exception {
		super.updateData();

		boolean includeEntitiesInTriggerFunctionProp = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				"complexQuery.monitors.triggers.includeEntitiesInTriggerFunction", true);

		// The index comes from the lower-cased text and is applied to the raw
		// operationData, so both share the same offsets.
		int skipEntitiesIndex = operationData.toLowerCase().indexOf(SKIP_ENTITIES);
		boolean operationDataContainsSkipEntities = skipEntitiesIndex != -1;

		// keep only the entity columns that follow the skip entities keyword
		if (operationDataContainsSkipEntities) {
			// Example: "skip entities host, user" leaves " host, user", which is trimmed below and
			// parsed as the entity column list.
			operationData = operationData.substring(skipEntitiesIndex + SKIP_ENTITIES.length());
		}

		if (includeEntitiesInTriggerFunctionProp && !operationDataContainsSkipEntities) {
			defaultCols += ",monitorEntities";
		} else {
			includeEntitiesInTriggerFunction = false;
		}

		searchComputationColumnInfos = SearchUtil.parseColumnNames(defaultCols);

		if (StringUtil.isEmpty(operationData)) {
			operationData = "";
		} else {
			if (!includeEntitiesInTriggerFunction) {
				operationData = operationData.trim();
				// Entity columns are parsed only when inclusion is off; otherwise any remaining
				// text is left unparsed here.
				entityColumns = SearchUtil.parseColumnNames(operationData);
			}
		}

	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationTriggersFunction result = null;
		// Returns null when no default columns were parsed. Entity columns, if any, follow the
		// default columns in the final list.
		if (ArrayUtils.isNotEmpty(searchComputationColumnInfos)) {
			result = new SearchDataComputationTriggersFunction(entityColumns);
			SearchComputationColumnInfo[] columns = searchComputationColumnInfos;
			if (entityColumns != null && entityColumns.length != 0) {
				columns = ArrayUtils.addAll(searchComputationColumnInfos, entityColumns);
			}
			result.setColumns(columns);
			result.setIncludeEntitiesInTriggerFunction(includeEntitiesInTriggerFunction);
		}
		return result;
	}

	@Override
	public String getType() {
		return "function";
	}
}
