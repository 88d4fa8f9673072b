/*
 * Counts search events per monitor and turns those counts into one table row for each selected
 * verifier known to the site's verifier manager. Each incoming event goes through addEvent to
 * addMonitorEvent, which updates a MonitorDataResult keyed by the event's query id. Partial
 * results from other instances are folded in by mergeFunction or taken over by
 * updateFromFunctionSerialiaze. doFinal then walks the verifiers and calls addFinalResultMonitor,
 * which fills a row by output column name. The monitorDataResults list is the state shared by all
 * these steps; doFinal expects resultModel to be a SearchResultTableDataModel and builds rows only
 * when outputColumns is set.
 */
package zalmerio.eye.search.computation.function.monitors;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.ui.grid.types.LinkToWrapper;
import zalmerio.eye.site.ui.grid.types.LinkType;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;
import zalmerio.eye.verifiers.writers.MonitorWriterConfiguration;

public class SearchDataComputationMonitorsFunction extends
	SearchDataComputationMonitorsCommonFunction {

    private static final long serialVersionUID = 5027949863698689409L;

    /**
     * State string that getState returns for VerifierResult.ERROR; addFinalResultMonitor compares
     * against it to choose which time fills the last-execution column.
     */
    public static final String ERROR = "ERROR";

    /**
     * Stays null until the first result is added; lookups scan it linearly by id, so each id is
     * expected to appear once.
     */
    protected List<MonitorDataResult> monitorDataResults = null;
    
    /**
     * Being transient, it is null on an instance restored by Java serialization, and
     * addFinalResultMonitor then applies no executions filter.
     */
    protected transient MonitorFuncInitRequest monitorFuncInitRequest = null;

    public SearchDataComputationMonitorsFunction() {
    }

    public SearchDataComputationMonitorsFunction(
	    SearchComputationColumnInfo[] entityColumns,
	    MonitorFuncInitRequest monitorFuncInitRequest) {
	super(entityColumns);
	this.monitorFuncInitRequest = monitorFuncInitRequest;
    }


    @Override
    protected void addEvent(SearchDataModelEvent event) {
	addMonitorEvent(event);
    }

    /**
     * Events with no query id are dropped; the log meta is read only when the result for that id
     * is first created, so later events never change it.
     */
    protected void addMonitorEvent(SearchDataModelEvent event) {
	if (event == null) {
	    return;
	}
	String monitorId = ( String) event.getDataByMeta(META_QUERY_ID);
	if (StringUtil.isEmpty(monitorId)) {
	    return;
	}
	MonitorDataResult result = getDataResult(monitorId);
	if (result == null) {
	    result = new MonitorDataResult(monitorId);

	    String log = ( String) event.getDataByMeta(META_QUERY_LOG);
	    if (StringUtil.isNotEmpty(log)) {
		result.setLog(log);
	    }
	    addMonitorResult(result);
	}

	// Every accepted event counts as one execution, even one with no time or status.
	result.setExecutions(result.getExecutions() + 1);
	// isLast marks an event strictly newer than any seen so far; with a stored time of 100, an
	// event at 150 sets it, but another event at 100 does not, and a time of 0 or less never does.
	boolean isLast = false;
	long time = event.getTime();
	if (time > 0) {
	    if (result.getLastUpdateTime() > 0) {
		if (result.getLastUpdateTime() < time) {
		    result.setLastUpdateTime(time);
		    isLast = true;
		}
	    } else {
		result.setLastUpdateTime(time);
		isLast = true;
	    }
	}

	// Only a String status is parsed; a status stored as another type is ignored entirely.
	Object obj = event.getDataByMeta(META_MONITOR_STATUS);
	if (obj instanceof String) {
	    String statusStr =  obj.toString();
	    if (StringUtil.isNotEmpty(statusStr)) {
		try {
		    // Any event with status 1 adds a trigger whatever its order, but lastStatus follows
		    // only the newest event, so events arriving out of time order still leave the latest
		    // status.
		    int status = Integer.parseInt(statusStr);
		    // 1 - alert
		    if (status == 1) {
			result.setTriggers(result.getTriggers() + 1);
		    }
		    
		    if (isLast) {
			result.setLastStatus(status);
		    }
		} catch (Exception e) {
		    // non-numeric status is ignored
		}
	    }
	}

    }

    /**
     * Returns null for a null id or an empty list, which makes addMonitorEvent create a new entry.
     */
    protected MonitorDataResult getDataResult(String monitorId) {
	if (monitorDataResults == null || monitorId == null) {
	    return null;
	}
	for (MonitorDataResult monitor : monitorDataResults) {
	    if (monitorId.equals(monitor.getId())) {
		return monitor;
	    }
	}
	return null;
    }

    protected void addMonitorResult(MonitorDataResult result) {
	if (monitorDataResults == null) {
	    monitorDataResults = new ArrayList<MonitorDataResult>();
	}
	monitorDataResults.add(result);
    }

    @Override
    public void updateFromFunctionSerialiaze(Serializable ser)
	    throws Exception {
	super.updateFromFunctionSerialiaze(ser);

	if (ser instanceof SearchDataComputationMonitorsFunction) {
	    final SearchDataComputationMonitorsFunction func = ( SearchDataComputationMonitorsFunction) ser;
	    // Takes the other instance's list by reference rather than copying it, so both instances
	    // share the same list object afterwards.
	    monitorDataResults = func.monitorDataResults;
	}
    }

    @Override
    public void mergeFunction(SearchDataComputationFunction func)
	    throws Exception {
	if (func instanceof SearchDataComputationMonitorsFunction) {
	    final SearchDataComputationMonitorsFunction monitorsFunc = ( SearchDataComputationMonitorsFunction) func;
	    if (monitorsFunc.monitorDataResults != null) {
		// Indexes this instance's results by id so that each incoming entry either merges into a
		// match or is appended.
		HashMap< String, MonitorDataResult> map = new HashMap< String, MonitorDataResult>();
		if (monitorDataResults != null) {
		    for (MonitorDataResult monitor : monitorDataResults) {
			map.put(monitor.getId(), monitor);
		    }
		}
		for (MonitorDataResult monitor : monitorsFunc.monitorDataResults) {
		    MonitorDataResult current = map.get(monitor.getId());
		    if (current == null) {
			// Unmatched entries are cloned before being added, so later merges into them do not
			// alter the other function's data.
			monitor = (MonitorDataResult) monitor.clone();
			addMonitorResult(monitor);
		    } else {
			mergeMonitorResult(current, monitor);
		    }
		}
	    }
	}
    }

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
	SearchResultTableDataModel model = ( SearchResultTableDataModel) resultModel;
	// A reusable function may run doFinal more than once, so the model is cleared to avoid
	// repeating rows.
	if (isReusable()) {
	    model.clear();
	}
	
	Set< String> logIds = null;
	
	// searched log ids are used to check whether a monitor has executed
	if (getDataResult() != null && getDataResult().getIndexResults() != null) {
	    IndexSearchResults indexResults = getDataResult().getIndexResults();
	    logIds = indexResults.getAllSearchedLogIds();
	}
	

	// Maps each output column name to its position; if two columns share a name, the later index
	// wins.
	Map< String, Integer> indexes = new HashMap< String, Integer>();
	if (outputColumns != null) {
	    for (int i = 0; i < outputColumns.length; i++) {
		indexes.put(outputColumns[i].getColumnName(), i);
	    }

	    HashMap< String, MonitorDataResult> monitorIdToMonitorDataResult = new HashMap< String, MonitorDataResult>();
	    if (monitorDataResults != null) {
		for (MonitorDataResult monitor : monitorDataResults) {
		    monitorIdToMonitorDataResult.put(monitor.getId(), monitor);
		}
	    }
	    VerifierManager verifierMgr = SiteManagment.getInstance()
		    .getVerifierManager();
	    Verifier[] vs = null;
	    try {
		// Verifiers are fetched for the request's user context when one is present, and with null
		// otherwise.
		vs = verifierMgr.getAllVerifiers(
			getDataResult() != null
			&& getDataResult().getRequest() != null ? getDataResult()
				.getRequest().getUserContext() : null, false);
		if (vs != null) {
		    for (int i = 0; i < vs.length; i++) {
			Verifier monitor = vs[i];
			// The root verifier only holds the tree and gets no row.
			if (!monitor.getId().equals("rootVerifier")) {
			    VerifierResult verifierResult = verifierMgr
				    .getVerifierResult(monitor.getId());
			    String type = monitor.getType();
			    // skip group monitors (MultiVerifier)
			    if (!type.equals("MultiVerifier")) {
				boolean shouldAddMonitorToResult = false;
				// A monitor is listed if it received events, or else if its "executions" log id
				// was among the searched logs, so a monitor that was searched but had no events
				// still appears with zero counts.
				if (monitorIdToMonitorDataResult.get(monitor.getId()) != null) {
				    shouldAddMonitorToResult = true;
				} else if (CollectionUtils.isNotEmpty(logIds)) {
				    String monitorExecutionLogId = VerifierManager
					    .getMonitorLogIdWriter(monitor.getId(), "executions");
				    if (logIds.contains(monitorExecutionLogId)) {
					shouldAddMonitorToResult = true;
				    }
				}
				
				if (shouldAddMonitorToResult) {
				    this.addFinalResultMonitor(model,
					    monitorIdToMonitorDataResult.get(monitor.getId()),
					    monitor, verifierResult, indexes, verifierMgr);
				}
			    }
			}
		    }
		}
	    } catch (IOException e) {
		// Only IOException is caught; rows already added to the model before the failure stay
		// there.
		log.error("Failed to init verifiers", e);
	    }
	}

    }

    /**
     * Counts are summed, while log, log id, time and status come from whichever side is newer; for
     * example, a current entry at 100 with status 0 and another at 200 with status 1 ends at 200
     * with status 1, and equal times keep the current values.
     */
    protected void mergeMonitorResult(MonitorDataResult current,
	    MonitorDataResult other) {
	current.setExecutions(current.getExecutions() + other.getExecutions());
	current.setTriggers(current.getTriggers() + other.getTriggers());

	if (other.getLastUpdateTime() > 0) {
	    if (current.getLastUpdateTime() <= 0
		    || (current.getLastUpdateTime() < other.getLastUpdateTime())) {
		current.setLog(other.getLog());
		current.setLogId(other.getLogId());
		current.setLastUpdateTime(other.getLastUpdateTime());
		current.setLastStatus(other.getLastStatus());
	    }
	}

    }

    protected void addFinalResultMonitor(SearchResultTableDataModel model,
	    MonitorDataResult monitorData, Verifier monitor,
	    VerifierResult monitorResult, Map< String, Integer> indexes,
	    VerifierManager verifierMgr) {

	SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();

	// SHOULD SHOW ONLY MONITORS WITH EXECUTIONS > 0
	int numberOfExecutions = monitorData == null ? 0 : monitorData
		.getExecutions();
	// With the filter on, monitors that received no events are left out of the model entirely.
	boolean shouldShowOnlyMonitorsWithExecutions = (this.monitorFuncInitRequest != null
		&& this.monitorFuncInitRequest
		.isShouldShowOnlyMonitorsWithExecutions());
	if (shouldShowOnlyMonitorsWithExecutions && numberOfExecutions <= 0)
	    return;

	Object[] rowData = new Object[outputColumns.length];
	tableDataRow.setData(rowData);
	// Pre-filling with empty strings leaves any column that is not set below empty rather than
	// null.
	Arrays.fill(rowData, "");

	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorId",
		monitor.getId(), rowData);
	MonitorAlertsUtil.updateValueAtIndex(indexes,
		"Monitor Name", monitor.getName(), rowData);
	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorDesc",
		monitor.getDescription(), rowData);

	String monitorSchedDesc = getMonitorSchedDesc(monitor);
	if (monitorSchedDesc != null) {
	    MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorSched",
		    monitorSchedDesc, rowData);
	}

	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorRisk",
		monitor.getRisk(), rowData);

	// The risk title is looked up with the risk number, as a string, as the key into the risk
	// names properties.
	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorRiskTitle",
		MonitorAlertsUtil.getRisksNames().getProperty(String.valueOf(monitor.getRisk())),
		rowData);

	MonitorWriterConfiguration writerConfiguration = monitor
		.getWriterConfiguration();
	
	// tags come from the writer configuration or from metadata
	String tags = getTags(monitor, writerConfiguration);
	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorTags", tags,
		rowData);

	if (writerConfiguration != null && StringUtil.isNotEmpty(writerConfiguration.getLogTypesAsStr())) {
	    MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorLogTypes", writerConfiguration.getLogTypesAsStr(), rowData);
	}
	
	String appLinkName = monitor.getAppLinkName();
	if (StringUtil.isNotEmpty(appLinkName)) {
	    MonitorAlertsUtil.updateValueAtIndex(indexes, "appLinkName", appLinkName, rowData);
	}
	
	// Without a verifier result the status becomes 5 and no execution time is known, so the time
	// column and row time stay unset unless the error branch applies.
	int status = -1;
	String statusMessage = null;
	long lastExecution = -1;
	long lastUpdateTime = -1;
	if (monitorResult != null) {
	    status = monitorResult.getStatus();
	    statusMessage = monitorResult.getStatusMessage();
	    lastExecution = monitorResult.getUpdateTime();
	}else{
	    status = 5;
	}
	if (monitor instanceof SearchVerifier) {
	    SearchVerifier searchMonitor = ( SearchVerifier) monitor;
	    MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorSearchQuery",
		    searchMonitor.getSearchQuery(), rowData);
	    // look in verifyError
	    String error = searchMonitor.verifyError();
	    // A non-empty verify error on a search verifier overrides both the status and the message
	    // with that error.
	    if (StringUtil.isNotEmpty(error)) {
		status = VerifierResult.ERROR;
		statusMessage = error;
	    }
	}
	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorStatus",
		status == -1 ? 0 : status, rowData);
	MonitorAlertsUtil.updateValueAtIndex(indexes,
		"monitorStatusMessage",
		statusMessage == null ? "" : statusMessage, rowData);

	String state = getState(status);

	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorState", state,
		rowData);

	Object value = "";
	// In the error state the shown time is the newest event time collected here; otherwise it is
	// the verifier result's update time, and -1 becomes an empty cell.
	if (ERROR.equals(getState(status))) {
	    if (monitorData != null) {
		lastUpdateTime = monitorData.getLastUpdateTime();
	    }
	    value = lastUpdateTime == -1 ? "" : new Date(lastUpdateTime);
	} else {
	    value = lastExecution == -1 ? "" : new Date(lastExecution);
	}

	MonitorAlertsUtil.updateValueAtIndex(indexes,
		"monitorLastExecutionTime", value, rowData);
	MonitorAlertsUtil.updateValueAtIndex(indexes,
		"monitorExecutions", numberOfExecutions, rowData);
	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorTriggers",
		monitorData == null ? 0 : monitorData.getTriggers(), rowData);
	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorLog",
		monitorData == null ? "" : monitorData.getLog() != null ? monitorData.getLog() : "",
			rowData);
	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorLogId",
		monitorData == null ? "" : monitorData.getLogId() != null ? monitorData.getLogId() : "",
			rowData);

	String monitorGroupName = getMonitorGroupName(monitor, verifierMgr);
	MonitorAlertsUtil.updateValueAtIndex(indexes, "monitorGroupName",
		monitorGroupName, rowData);

	// The row time is set only when the verifier result supplied one.
	if (lastExecution >= 0)
	    tableDataRow.setTime(lastExecution);
	for (int i = 0; i < rowData.length; i++) {
	    updateDataFormat(tableDataRow, rowData, i);
	}
	GridValueWrapper linkWrapperRow = new GridValueWrapper();
	LinkToWrapper linkToWrapperFullRow = new LinkToWrapper(LinkType.Override);
	linkWrapperRow.setLinkToWrapper(linkToWrapperFullRow);
	
	String formatFromConfig = Configuration.getInstance()
		.getPropertiesManager().getProperty(
			"complexQuery.monitors.link.format",
			"monitor name = [MONITOR_NAME] AND query.simple | alerts");
	// Both placeholders are replaced in the configured format; with the default format and a
	// monitor named Disk, the link becomes "monitor name = Disk AND query.simple | alerts".
	String rowLink = formatFromConfig.replace("[MONITOR_ID]", monitor.getId());
	rowLink = rowLink.replace("[MONITOR_NAME]", monitor.getName());
	tableDataRow.setLinkWrapper(MonitorAlertsUtil.getRowGridValueWrapper(rowLink));
	model.addRow(tableDataRow);
    }

    /**
     * A parent that is the root verifier counts as no group, so top-level monitors and a null
     * manager both give an empty name.
     */
    private String getMonitorGroupName(Verifier monitor, VerifierManager verifierMgr) {
	if (verifierMgr != null) {
		Verifier parentVerifier = verifierMgr.getParentVerifier(monitor.getId());
		if (parentVerifier != null && parentVerifier.getId() != null && parentVerifier.getId().equalsIgnoreCase("rootVerifier")) {
			parentVerifier = null;
		}
		return parentVerifier != null
			&& parentVerifier.getName() != null ? parentVerifier.getName()
				: "";
	}

	return "";
}

	/**
	 * Statuses -1, 0, 2 and INITIALIZED map to OK, 1 maps to ALERT, and ERROR maps to ERROR; any
	 * other value gives an empty state.
	 */
	private String getState(int status) {
	String state = "";
	switch (status) {
	case -1:
	case 0:
	case 2:
	case VerifierResult.INITIALIZED: {
	    state = "OK";
	    break;
	}
	case 1: {
	    state = "ALERT";
	    break;
	}
	case VerifierResult.ERROR:  {
		    state = ERROR;
	    		break;
		}
	default: {
	    break;
	}
	}
	return state;

    }

    /**
     * A writer configuration's tags are returned as they are, even when empty; only monitors
     * without one fall back to the metadata names attached to the verifier.
     */
    private String getTags(Verifier monitor, MonitorWriterConfiguration writerConfiguration) {
    	String tags = "";
    	
    	if (writerConfiguration != null) {
    		return writerConfiguration.getTags();
    	}
    	
    	if (StringUtil.isEmpty(tags)) {
			MetaDataManager metaDataMgr = SiteManagment.getInstance()
				.getMetaDataMgr();

			HashSet set = metaDataMgr.getMetaDatasByXplgObject(
				"Verifier", monitor.getId(), true);
			if (set != null) {
				// The TreeSet removes duplicates and sorts the names, so the names b, a and b are
				// joined as "a, b".
				TreeSet <String> treeSet = new TreeSet<String>();
				StringJoiner apptagsJoiner = new StringJoiner(", ");
				
				Iterator iter = set.iterator();
				while (iter.hasNext()) {
					MetaData meta = (MetaData) iter.next();
				    treeSet.add(meta.getName());
				}
				
				Iterator <String> iter1 = treeSet.iterator();
				while (iter1.hasNext()) {
					apptagsJoiner.add(iter1.next());
				}
				
				String s = apptagsJoiner.toString();
				if (StringUtil.isNotEmpty(s)) {
				    tags = s;
				}
			}
		}
		
	return tags;
}

    /**
     * Returns null when there is no schedule, when the converted text is empty, or when conversion
     * throws, which is logged; the caller then leaves the schedule column empty.
     */
    private String getMonitorSchedDesc(Verifier monitor) {
	try {
	    if (monitor.getSchedOp() == null) {
		return null;
	    }

	    String schedStr = ZalmerioUtil
		    .convertSchedulerCronToDisplayFormat(monitor.getSchedOp());
	    if (!StringUtil.isNotEmpty(schedStr)) {
		return null;
	    }
	    return schedStr;
	} catch (Exception e) {
	    log.error("Failed to get sched comp " + monitor.getId(), e);
	}
	return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
	SearchDataComputationMonitorsFunction result = ( SearchDataComputationMonitorsFunction) super
		.clone();
	// Only a non-reusable clone gets its own result model and a copy of each MonitorDataResult, so
	// merging into the clone leaves this instance's counts unchanged; a reusable clone keeps the
	// fields as super.clone set them.
	if (!isReusable()) {
	    result.resultModel = result.createResultModel();

	    if (monitorDataResults != null) {
		result.monitorDataResults = new ArrayList<MonitorDataResult>();
		for (MonitorDataResult monitor : monitorDataResults) {
		    monitor = (MonitorDataResult) monitor.clone();
		    result.monitorDataResults.add(monitor);
		}
	    }
	}
	return result;
    }

}
