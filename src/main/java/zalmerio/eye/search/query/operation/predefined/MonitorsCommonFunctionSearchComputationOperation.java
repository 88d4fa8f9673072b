/*
 * Abstract base for monitor operations. updateData builds the list of output columns, and
 * createSearchDataComputationFunction hands that list to the function a subclass supplies.
 * Subclasses give the fixed column names through getNamesArrByDataType. They may also extract
 * parameters or return entity columns through two hooks, which do nothing or return null here.
 * updateData must run before the function is created, because it is what fills funcColumns.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.monitors.SearchDataComputationMonitorsCommonFunction;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class MonitorsCommonFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {

	private static final long serialVersionUID = -6294269357270369675L;
	
	protected SearchComputationColumnInfo[] entityColumns;
	protected SearchComputationColumnInfo[] funcColumns;
	
	@Override
	public void updateData() throws Exception {
		extractFunctionParams();
		if (StringUtil.isEmpty(operationData)) {
			operationData = "";
		} else {
			// Entity columns are fetched only when the operation data is non-empty. Otherwise the
			// field keeps whatever it held before, which is null on a fresh instance.
			entityColumns = getEntityColumnNames();
			operationData = operationData.trim();
		}
		
		int dataType = 0;
		int nonspacePos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		if (operationData.length() > 0 && isUsingMarker()) {
		}
		
		
		String[] names = getNamesArrByDataType();
		// Fixed names come first and entity columns follow. For example, 3 names and 2 entity
		// columns give 5 slots, with the entity columns at indexes 3 and 4.
		int newLen = names.length + (entityColumns == null ? 0 : entityColumns.length);
		funcColumns = new SearchComputationColumnInfo[newLen];
		for (int i = 0; i < names.length; i++) {
			funcColumns[i] = new SearchComputationColumnInfo();
			funcColumns[i].parseColumnInfo(names[i], null);
		}
		if (entityColumns != null){
			for (int i = 0; i < entityColumns.length; i++) {
				funcColumns[names.length + i] = entityColumns[i];
			}
		}
	}

	protected void extractFunctionParams() {
	}
	
	protected SearchComputationColumnInfo[] getEntityColumnNames() throws Exception {
		return null;
	}
	
	protected abstract String[] getNamesArrByDataType();

	@Override
	public boolean isUsedEmptyLogs() {
		return true;
	}

	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationMonitorsCommonFunction result = getFunction(entityColumns);		
		SearchComputationColumnInfo[] columnsGroup = funcColumns;
		if (columnsGroup != null && columnsGroup.length > 0){
			result.setOutputColumns(columnsGroup);
		}else{
			// With no output columns the method returns null instead of a function, even though
			// getFunction has already been called.
			result = null;//no data columns to show
		}
		return result;	
	}

	protected abstract SearchDataComputationMonitorsCommonFunction getFunction(SearchComputationColumnInfo[] columns);
	
	@Override
	public boolean isExternalUseSupported() {
		// External use needs this configuration flag, which defaults to false, and the parent's
		// check must also pass.
		boolean isSupported = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitors.allowShredderExternalUse", false);
		if (isSupported){
			return super.isExternalUseSupported();
		}else{
			return false;
		}
	}

	
}
