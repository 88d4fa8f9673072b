/*
 * Collects monitor alert records from search events and turns them into rows of a table result.
 * addEvent makes one AlertsDataResult per accepted event and appends it to alertsDataResultList.
 * doFinal sorts that list newest first, looks up each alert's monitor among the verifiers from
 * VerifierManager, and adds one row per matched alert to the shared result model. mergeFunction,
 * clone and updateFromFunctionSerialiaze move the collected alerts between instances, so alerts
 * gathered by separate instances can be combined before doFinal runs.
 */
package zalmerio.eye.search.computation.function.monitors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class SearchDataComputationAlertsFunction extends SearchDataComputationMonitorsCommonFunction {
	private static final long serialVersionUID = -5071080477805885089L;

	public static final SearchDataMetaQuery ENTITIES_META_QUERY = new SearchDataMetaQuery("Entities");
	public static final SearchDataMetaQuery START_TIME_META_QUERY = new SearchDataMetaQuery("startTime");
	public static final SearchDataMetaQuery END_TIME_META_QUERY = new SearchDataMetaQuery("endTime");
	public static final SearchDataMetaQuery NUM_OF_FAILED_ALERTS_META_QUERY = new SearchDataMetaQuery("numberOfFailAlerts");
	public static final SearchDataMetaQuery EVENTS_COUNT_META_QUERY = new SearchDataMetaQuery("numberOfEvents");
	public static final SearchDataMetaQuery LAST_UPDATE_META_QUERY = new SearchDataMetaQuery("lastUpdate");
	public static final SearchDataMetaQuery DATE_META_QUERY = new SearchDataMetaQuery("date");
	public static final SearchDataMetaQuery RESULT_ID_META_QUERY = new SearchDataMetaQuery("resultId");

	/**
	 * Alerts gathered by addEvent or merged in from other instances; stays null until the first
	 * alert is added, and doFinal reorders it in place.
	 */
	protected List<AlertsDataResult> alertsDataResultList = null;

	public SearchDataComputationAlertsFunction() {
	}

	public SearchDataComputationAlertsFunction(SearchComputationColumnInfo[] entityColumns) {
		super(entityColumns);
	}

	public List<AlertsDataResult> getAlertsDataResultList() {
		return alertsDataResultList;
	}

	public void setAlertsDataResultList(List<AlertsDataResult> alertsDataResultList) {
		this.alertsDataResultList = alertsDataResultList;
	}

	@Override
	protected void addEvent(SearchDataModelEvent event) {
		if (event == null) {
			return;
		}

		if (getAlertsDataResultList() == null) {
			setAlertsDataResultList(new ArrayList<>());
		}

		// Only a String status other than "1" rejects the event, so "0" is skipped while a missing
		// status or a non-String status such as Integer 0 lets it through.
		Object status = event.getDataByMeta(new SearchDataMetaQuery("status"));
		// skip events whose status is not 1
		if (status instanceof String && !status.equals(String.valueOf(1))) {
			return;
		}

		// An event without a monitor id is dropped, since doFinal can only build a row once the id
		// matches a verifier; a non-String value here throws ClassCastException.
		String monitorId = (String) event.getDataByMeta(META_QUERY_ID);
		if (StringUtil.isEmpty(monitorId)) {
			return;
		}

		AlertsDataResult result = new AlertsDataResult();
		result.setMonitorId(monitorId);

		// Each field below is copied only when it is a non-empty String, so absent or blank values
		// leave the alert's default in place.
		Object obj = event.getDataByMeta(ENTITIES_META_QUERY);
		if (obj instanceof String && StringUtil.isNotEmpty((String) obj)) {
			result.setEntities(MonitorAlertsUtil.getEntitiesFromExecutions((String) obj));
		}

		obj = event.getDataByMeta(START_TIME_META_QUERY);
		if (obj instanceof String && StringUtil.isNotEmpty((String) obj)) {
			result.setStartTime(obj.toString());
		}

		obj = event.getDataByMeta(END_TIME_META_QUERY);
		if (obj instanceof String && StringUtil.isNotEmpty((String) obj)) {
			String objStr = obj.toString();
			result.setEndTime(objStr);
		}

		obj = event.getDataByMeta(NUM_OF_FAILED_ALERTS_META_QUERY);
		if (obj instanceof String && StringUtil.isNotEmpty((String) obj)) {
			String objStr = obj.toString();
			
			// A count that is not a valid int, such as "12a" or "3000000000", is swallowed and the
			// count is left unset.
			try {
				int numberOfFailAlerts = Integer.parseInt(objStr);
				result.setNumberOfFailAlerts(numberOfFailAlerts);
			} catch (Exception e) {
				
			}
		}

		obj = event.getDataByMeta(EVENTS_COUNT_META_QUERY);
		if (obj instanceof String && StringUtil.isNotEmpty((String) obj)) {
			String objStr = obj.toString();
			
			try {
				int eventsCount = Integer.parseInt(objStr);
				result.setEventsCount(eventsCount);
			} catch (Exception e) {
				
			}
		}

		obj = event.getDataByMeta(LAST_UPDATE_META_QUERY);
		if (obj instanceof String && StringUtil.isNotEmpty((String) obj)) {
			String objStr = obj.toString();
			result.setLastUpdateTime(objStr);
		}

		obj = event.getDataByMeta(RESULT_ID_META_QUERY);
		if (obj instanceof String && StringUtil.isNotEmpty((String) obj)) {
			String objStr = obj.toString();
			result.setResultId(objStr);
		}
		
		// Unlike the other fields, the date must already be a Date object; it decides the sort
		// order in doFinal and the row time.
		obj = event.getDataByMeta(DATE_META_QUERY);
		if (obj instanceof Date) {
			result.setDate((Date) obj);
		}

		getAlertsDataResultList().add(result);
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		SearchResultTableDataModel model = (SearchResultTableDataModel) resultModel;
		// A reusable model is cleared so rows from an earlier doFinal are not kept alongside the
		// new ones.
		if (isReusable()) {
			model.clear();
		}

		// With no output columns set, no rows are produced at all.
		if (outputColumns != null) {
			// Maps each column name to its position for updateValueAtIndex; if two columns share a
			// name, the later index wins.
			Map<String, Integer> indexes = new HashMap<String, Integer>();
			for (int i = 0; i < outputColumns.length; i++) {
				indexes.put(outputColumns[i].getColumnName(), Integer.valueOf(i));
			}

			// extract entity columns indices
			Map<String, Integer> entityIndices = MonitorAlertsUtil.extreactEntityIndices(outputColumns.length, entityColumns);

			// get all available monitors.
			VerifierManager verifierMgr = SiteManagment.getInstance().getVerifierManager();

			try {
				// The user context comes from the data result's request when both exist, otherwise
				// null is passed; the verifier list is fetched once per doFinal.
				Verifier[] vs = verifierMgr.getAllVerifiers(getDataResult() != null && getDataResult().getRequest() != null ? getDataResult().getRequest().getUserContext() : null, false);
				Map<String, Verifier> verifierMap = new HashMap<String, Verifier>();
				for (int i = 0; i < vs.length; i++) {
					verifierMap.put(vs[i].getId(), vs[i]);
				}

				List<AlertsDataResult> alertsDataResultList = getAlertsDataResultList();
				if (CollectionUtils.isNotEmpty(alertsDataResultList)) {
					// newest first, alerts without a date last
					alertsDataResultList.sort(Comparator.comparing(AlertsDataResult::getDate, Comparator.nullsLast(Comparator.<Date>reverseOrder())));
					// Alerts whose monitor id matches no verifier are skipped without a row or a
					// log entry.
					for (AlertsDataResult alert : alertsDataResultList) {
						Verifier monitor = verifierMap.get(alert.getMonitorId());
						if (monitor != null) {
							addFinalAlert(model, alert, indexes, entityIndices, monitor);
						}
					}
				}
			} catch (Exception e) {
				// Any failure, while fetching verifiers or while building a row, stops all
				// remaining rows and is only logged; rows already added to the model stay.
				log.error("Failed to init verifiers", e);
			}
		}
	}

	/**
	 * Builds one row sized to outputColumns and adds it to the model. Alert fields and monitor
	 * fields are placed by column name through indexes, so names not present in the output columns
	 * are ignored.
	 */
	private void addFinalAlert(SearchResultTableDataModel model, AlertsDataResult alert, Map<String, Integer> indexes, Map<String, Integer> entityIndices, Verifier monitor) {
		Object[] row = new Object[outputColumns.length];
		// Every cell starts as an empty string, so columns that no value targets show blank rather
		// than null.
		Arrays.fill(row, "");

		MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorId", alert.getMonitorId(), row);
		MonitorAlertsUtil.updateValueAtIndex(indexes, "Monitor Name", monitor.getName(), row);
		MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorEntities", alert.getEntities(), row);
		// Risk comes from the monitor, not the alert. Its title is looked up in the risk names by
		// the risk number as text, so a risk of 3 reads property "3".
		MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorRisk", Integer.valueOf(monitor.getRisk()), row);
		MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorRiskTitle", MonitorAlertsUtil.getRisksNames().getProperty(String.valueOf(monitor.getRisk())), row);

		MonitorAlertsUtil.updateValueAtIndex(indexes, "triggers", Integer.valueOf(alert.getNumberOfFailAlerts()), row);
		MonitorAlertsUtil.updateValueAtIndex(indexes, "eventsCount", Integer.valueOf(alert.getEventsCount()), row);
		MonitorAlertsUtil.updateValueAtIndex(indexes, "executionTime", alert.getLastUpdateTime(), row);
		MonitorAlertsUtil.updateValueAtIndex(indexes, "resultId", alert.getResultId(), row);

		// Entity values are spread into the entity columns found by extreactEntityIndices in
		// doFinal.
		MonitorAlertsUtil.updateEntityValueAtIndices(entityIndices, alert.getEntities(), row);

		SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();
		tableDataRow.setData(row);
		// The row time is set only for dated alerts; undated ones sort last and keep the row's
		// default time.
		if (alert.getDate() != null) {
			tableDataRow.setTime(alert.getDate().getTime());
		}

		// Formatting runs after every cell is filled, replacing each raw value with its column
		// format's output.
		for (int i = 0; i < row.length; i++) {
			updateDataFormat(tableDataRow, row, i);
		}

		GridValueWrapper linkWrapperRow = MonitorAlertsUtil.getRowGridValueWrapperFromResultId(alert.getResultId());
		tableDataRow.setLinkWrapper(linkWrapperRow);

		model.addRow(tableDataRow);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// When the function is not reusable, the clone gets a new result model and a list of
		// cloned alerts, so adding to one instance does not change the other; a reusable one keeps
		// whatever super.clone gives it.
		SearchDataComputationAlertsFunction result = (SearchDataComputationAlertsFunction) super.clone();
		if (!isReusable()) {
			result.resultModel = result.createResultModel();
			if (getAlertsDataResultList() != null) {
				result.setAlertsDataResultList(new ArrayList<>());
				for (AlertsDataResult monitor : getAlertsDataResultList()) {
					monitor = (AlertsDataResult) monitor.clone();
					result.getAlertsDataResultList().add(monitor);
				}
			}
		}
		return result;
	}

	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		super.updateFromFunctionSerialiaze(ser);
		if (ser instanceof SearchDataComputationAlertsFunction) {
			SearchDataComputationAlertsFunction func = (SearchDataComputationAlertsFunction) ser;
			// Takes the other function's list reference itself rather than a copy, so later adds
			// on either instance show in both.
			setAlertsDataResultList(func.getAlertsDataResultList());
		}
	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		// Other function types are ignored. Incoming alerts are cloned and appended without any
		// duplicate check, so merging the same function twice doubles its alerts.
		if (func instanceof SearchDataComputationAlertsFunction) {
			SearchDataComputationAlertsFunction monitorsFunc = (SearchDataComputationAlertsFunction) func;
			if (monitorsFunc.getAlertsDataResultList() != null) {
				for (AlertsDataResult monitor : monitorsFunc.getAlertsDataResultList()) {
					monitor = (AlertsDataResult) monitor.clone();
					addAlertsResult(monitor);
				}
			}
		}
	}

	protected void addAlertsResult(AlertsDataResult result) {
		if (getAlertsDataResultList() == null) {
			setAlertsDataResultList(new ArrayList<>());
		}
		getAlertsDataResultList().add(result);
	}

	@Override
	public boolean isMergeFunction() {
		return true;
	}

}
