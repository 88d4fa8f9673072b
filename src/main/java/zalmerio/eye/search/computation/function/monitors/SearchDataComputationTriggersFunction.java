/*
 * Collects monitor trigger events into one TriggerWrapper and outputs it as a single table row.
 * processEvent reads each event's meta fields into a new wrapper and merges it into the
 * triggerWrapper field. mergeFunction folds in another instance's wrapper the same way. The
 * group-by key is monitor id, start time and result id. doFinal writes the collected wrapper into
 * one row, placing each cell by output column name, so setColumns must be called before doFinal
 * runs with a wrapper present. The wrapper is also the state that is serialized and restored.
 */
package zalmerio.eye.search.computation.function.monitors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class SearchDataComputationTriggersFunction extends SearchDataComputationFunction {
	private static final long serialVersionUID = -2121015195505724592L;
	/**
	 * Meta field names read from each event; the id, start-time and result-id queries also make up
	 * the group-by key.
	 */
	protected final static SearchDataMetaQuery MONITOR_ID_META_QUERY = new SearchDataMetaQuery("monitor id");
	protected final static SearchDataMetaQuery MONITOR_NAME_META_QUERY = new SearchDataMetaQuery("monitor name");
	
	protected final static SearchDataMetaQuery MONITOR_START_TIME_META_QUERY = new SearchDataMetaQuery("monitorStartTime");
	protected final static SearchDataMetaQuery MONITOR_END_TIME_META_QUERY = new SearchDataMetaQuery("monitorEndTime");
	protected final static SearchDataMetaQuery MONITOR_ENTITIES_META_QUERY = new SearchDataMetaQuery("monitorentities");
	protected final static SearchDataMetaQuery MONITOR_RISK_META_QUERY = new SearchDataMetaQuery("monitorRisk");
	protected final static SearchDataMetaQuery MONITOR_RESULT_ID = new SearchDataMetaQuery("resultId");


	/**
	 * When true, entities are parsed from every event and written to the "monitorEntities" column;
	 * entities are also parsed when entityColumns is set.
	 */
	protected boolean includeEntitiesInTriggerFunction = true;

	/**
	 * Shared result of processEvent, mergeFunction and updateFromFunctionSerialiaze; it stays null
	 * until the first event or merge.
	 */
	protected TriggerWrapper triggerWrapper = null;
	/**
	 * Transient, so it is left out of Java serialization and setColumns must supply it again on a
	 * deserialized instance.
	 */
	protected transient SearchComputationColumnInfo[] outputColumns;
	/**
	 * Built from outputColumns by setColumns and used as the meta of each new result model.
	 */
	protected transient SearchDataMetaColumnInfo[] funcColumns = null;
	protected transient SearchComputationColumnInfo[] entityColumns = null;
	

	public SearchDataComputationTriggersFunction() {
		
	}
	/**
	 * 
	 * @param entitiesGroups give indication to the list of columns that are from entities
	 */
 
	public SearchDataComputationTriggersFunction(SearchComputationColumnInfo[] entitiesGroups) {
		entityColumns = entitiesGroups;
	}

	
	/**
	 * @return the triggerWrapper
	 */
	public TriggerWrapper getTriggerWrapper() {
		return triggerWrapper;
	}


	/**
	 * @param triggerWrapper the triggerWrapper to set
	 */
	public void setTriggerWrapper(TriggerWrapper triggerWrapper) {
		this.triggerWrapper = triggerWrapper;
	}

	@Override
	public int getFunctionGroupByKeyCount() {
		// Must match the length of the array returned by getFunctionGroupByKeys.
		return 3;
	}

	
	@Override
	public Object[] getFunctionGroupByKeys(SearchDataComputationFunctionQuery query) throws Exception {
		// The casts need String values; any other non-null type throws ClassCastException.
		String monitorId = (String) query.getEvent().getDataByMeta(MONITOR_ID_META_QUERY);
		String monitorTime = (String) query.getEvent().getDataByMeta(MONITOR_START_TIME_META_QUERY);
		String resultId = (String) query.getEvent().getDataByMeta(MONITOR_RESULT_ID);
		return new Object[] { monitorId, monitorTime, resultId };
	}

	@Override
	public void init() {
		super.init();
		// doFinal can also create the model lazily, but only this path applies the CPU limit.
		resultModel = createResultModel();
		if (resultModel != null) {
			resultModel.setCpuLimit(getCpuLimit());
		}
	}
	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		if (resultModel == null) {
			resultModel = createResultModel();
		}
		// Relies on createResultModel returning a table model, so an override must keep that type.
		SearchResultTableDataModel model = (SearchResultTableDataModel) resultModel;
		// A reusable instance drops rows from earlier runs, so each doFinal leaves exactly one row
		// or none.
		if (isReusable()) {
			model.clear();
		}

		// With no events and no merges, the model stays empty.
		if (triggerWrapper == null) {
			return;
		}

		SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();
		int len = outputColumns.length;
		Object[] data = new Object[len];
		// Maps column name to position; if two columns share a name, the later index wins.
		Map<String, Integer> indexes = new HashMap<>();
		for (int j = 0; j < outputColumns.length; j++) {
			indexes.put(outputColumns[j].getColumnName(), j);
		}

		Map<String, Integer> entityIndices = MonitorAlertsUtil.extreactEntityIndices(len, entityColumns);

		addAlert(triggerWrapper, indexes, entityIndices, data);
		// A link wrapper is attached only when a result id exists.
		if (triggerWrapper != null && triggerWrapper.getResultId() != null) {
			GridValueWrapper linkWrapperRow = MonitorAlertsUtil
					.getRowGridValueWrapperFromResultId(triggerWrapper.getResultId());
			tableDataRow.setLinkWrapper(linkWrapperRow);
		}
		// merge never changes executionTime, so the row time comes from the first wrapper
		// collected.
		tableDataRow.setTime(triggerWrapper.getExecutionTime());
		tableDataRow.setData(data);
		model.addRow(tableDataRow);
	}

	/**
	 * Writes each wrapper field into the cell of the column with that exact, case-sensitive name,
	 * such as "Monitor Name" or "monitorRisk".
	 */
	protected void addAlert(TriggerWrapper triggerWrapper, Map<String, Integer> indexes,
			Map<String, Integer> entityIndices, Object[] data) {

			MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorId", triggerWrapper.getMonitorId(), data, resultModel);
			MonitorAlertsUtil.updateValueAtIndex(indexes, "Monitor Name", triggerWrapper.getMonitorName(), data,
					resultModel);
			MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorRisk", triggerWrapper.getRiskLevel(), data,
					resultModel);
			// The risk title is looked up by the risk level as a string; for example, level 3
			// reads property "3".
			MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorRiskTitle",
					MonitorAlertsUtil.getRisksNames().getProperty(String.valueOf(triggerWrapper.getRiskLevel())), data,
					resultModel);
			
			MonitorAlertsUtil.updateValueAtIndex(indexes, "eventsCount", triggerWrapper.getEventsCount(), data,
					resultModel);
			
			MonitorAlertsUtil.updateValueAtIndex(indexes, "executionTime", triggerWrapper.getExecutionTime(), data,
					resultModel);
			MonitorAlertsUtil.updateValueAtIndex(indexes, "resultId", triggerWrapper.getResultId(), data, resultModel);

			if (includeEntitiesInTriggerFunction) {
				MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorEntities", triggerWrapper.getEntities(), data,
						resultModel);
			}
			// Entity columns are filled whatever the include flag says.
			MonitorAlertsUtil.updateEntityValueAtIndices(entityIndices, triggerWrapper.getEntities(), data);

	
	}

	/**
	 * Meta is set only if setColumns was given non-null columns before this call; init, doFinal
	 * and clone all call it.
	 */
	protected SearchResultDataModel createResultModel() {
		SearchResultTableDataModel model = new SearchResultTableDataModel();
		if (funcColumns != null) {
			model.setMeta(funcColumns);
		}

		return model;
	}

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		// Events with no group-by keys add nothing to the result.
		if (query.getGroupByKeys() == null || query.getGroupByKeys().length == 0) {
			return;
		}
		TriggerWrapper other = getTriggerWrapperFromEvent(query.getEvent());
		mergeTriggerWrappers(other);
	}

	/**
	 * The new wrapper keeps eventsCount at 1, so each event adds one to the merged count.
	 */
	protected TriggerWrapper getTriggerWrapperFromEvent(SearchDataModelEvent event) {
		TriggerWrapper trigger = new TriggerWrapper();
		trigger.setMonitorId((String) event.getDataByMeta(MONITOR_ID_META_QUERY));
		trigger.setMonitorName((String) event.getDataByMeta(MONITOR_NAME_META_QUERY));
		Object dataByMeta = event.getDataByMeta(MONITOR_START_TIME_META_QUERY);
		// Times are parsed only from String values, so non-String values leave 0, and a
		// non-numeric string throws NumberFormatException out of processEvent.
		if (dataByMeta instanceof String) {
			trigger.setStartTime(Long.parseLong((String) dataByMeta));
		}
		dataByMeta = event.getDataByMeta(MONITOR_END_TIME_META_QUERY);
		if (dataByMeta instanceof String) {
			trigger.setEndTime(Long.parseLong((String) dataByMeta));
		}

		trigger.setExecutionTime(event.getTime());
		trigger.setResultId((String) event.getDataByMeta(MONITOR_RESULT_ID));
		// A missing or non-numeric risk value is logged and riskLevel stays 0; for example, "2"
		// gives 2.
		try {
			trigger.setRiskLevel(Integer.parseInt(event.getDataByMeta(MONITOR_RISK_META_QUERY).toString()));

		} catch (Exception e) {
			log.info("failed to parse risk level");
		}
		if (includeEntitiesInTriggerFunction || entityColumns != null) {
			Map<String, Set<String>> entitiesFromAlerts = MonitorAlertsUtil
					.getEntitiesFromAlerts((String) event.getDataByMeta(MONITOR_ENTITIES_META_QUERY));
			trigger.setEntities(entitiesFromAlerts);
		}
		return trigger;
	}

	/**
	 * The first wrapper is cloned so that later merges do not change an event's wrapper or another
	 * function's wrapper. Later merges add event counts and join entity sets.
	 */
	protected void mergeTriggerWrappers(TriggerWrapper otherTrigger) throws CloneNotSupportedException {
		if (otherTrigger == null) {
			return;
		}
		if (triggerWrapper == null) {
			triggerWrapper = (TriggerWrapper) otherTrigger.clone();
		} else {
			triggerWrapper.merge(otherTrigger);
		}

	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		// Functions of other types are ignored.
		if (func instanceof SearchDataComputationTriggersFunction) {
			SearchDataComputationTriggersFunction searchDataComputationTriggersFunction = (SearchDataComputationTriggersFunction) func;
			mergeTriggerWrappers(searchDataComputationTriggersFunction.getTriggerWrapper());
		}

	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataComputationTriggersFunction clone = (SearchDataComputationTriggersFunction) super.clone();
		// A non-reusable clone gets its own wrapper copy and a fresh model, so collecting data in
		// the clone leaves the original unchanged. A reusable clone keeps what super.clone copied.
		if (!isReusable()) {
			if (triggerWrapper != null) {
				clone.triggerWrapper = (TriggerWrapper) triggerWrapper.clone();
			}
			clone.resultModel = clone.createResultModel();
		}
		return clone;
	}

	@Override
	public Serializable getFunctionSerialiaze() throws Exception {

		// The wrapper alone is the serialized state, and it may be null.
		return triggerWrapper;
	}

	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {

		super.updateFromFunctionSerialiaze(ser);
		// A value that is not a TriggerWrapper leaves the current wrapper as it is.
		if (ser instanceof TriggerWrapper) {
			triggerWrapper = (TriggerWrapper) ser;
		}

	}

	/**
	 * Builds one meta column for each output column, in the same order. A result model created
	 * before this call keeps its old meta.
	 */
	public void setColumns(SearchComputationColumnInfo[] outputColumns) {
		this.outputColumns = outputColumns;
		if (outputColumns == null) {
			funcColumns = null;
		} else {
			funcColumns = new SearchDataMetaColumnInfo[outputColumns.length];

			for (int i = 0; i < outputColumns.length; i++) {
				funcColumns[i] = outputColumns[i].createSearchMetaColumn();
			}
		}
	}
	
	@Override
	public boolean isMergeFunction() {
		// Partial results are combined through mergeFunction.
		return true;
	}
	
	@Override
	public boolean isFunction() {
		return true;
	}

	public void setIncludeEntitiesInTriggerFunction(boolean includeEntitiesInTriggerFunction) {
		this.includeEntitiesInTriggerFunction = includeEntitiesInTriggerFunction;
	}
}
