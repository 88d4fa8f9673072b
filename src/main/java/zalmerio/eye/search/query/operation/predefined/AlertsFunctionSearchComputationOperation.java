/*
 * Supplies the alerts variant of the monitors operation: the parent class drives the work and
 * calls back into the three overrides here for the entity columns, the output column names and the
 * computation function built from those entity columns.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.monitors.SearchDataComputationAlertsFunction;
import zalmerio.eye.search.computation.function.monitors.SearchDataComputationMonitorsCommonFunction;

public class AlertsFunctionSearchComputationOperation extends MonitorsCommonFunctionSearchComputationOperation{

	private static final long serialVersionUID = 3378586945805219111L;

	

	@Override
	protected SearchComputationColumnInfo[] getEntityColumnNames()  throws Exception {			
		// Entity columns are parsed straight from the operation text; any exception propagates to
		// the caller, as the method declares.
		return SearchUtil.parseColumnNames(operationData);
	}

	@Override
	protected String[] getNamesArrByDataType() {
		// The second argument is the fallback list of output column names, written as one
		// comma-separated string.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("complexQuery.monitors.alerts.summary.outputColumns", "monitorId,Monitor Name,monitorRisk,monitorRiskTitle,executionTime in date format,triggers,eventsCount,monitorEntities,resultId");		
	}

	@Override
	protected SearchDataComputationMonitorsCommonFunction getFunction(SearchComputationColumnInfo[] entityColumns) {		
		return new SearchDataComputationAlertsFunction(entityColumns);		
	}

}
