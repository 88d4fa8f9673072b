/*
 * Turns monitor search results and, optionally, live verifier state into a MonitorsDataModel of
 * per-monitor rows with alert and ok totals. init() runs a fixed order: load risk-level names,
 * build rows from the search result, optionally rebuild the list from live verifiers, apply UI
 * filters, then publish the totals. Search rows and verifiers meet in monitorsResultMap, which is
 * keyed by monitor id, so a monitor seen in several rows or in both sources updates one
 * MonitorDataModelResult. The useMonitorsFunction flag is switched per row by addMonitorEvent and
 * chooses which columns are read.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.general.models.SearchDataModel;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;
import zalmerio.eye.verifiers.writers.MonitorWriterConfiguration;
import zalmerio.middleware.bl.applications.gadgets.common.pojo.GadgetLink;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetMonitorSearchLink;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.tools.ZalmerioSystemInfo;

public class MonitorsSearchDataModel extends SearchDataModel {
	/**
	 * Column lookups for rows from the = operator query form; addMonitorEvent reads these when a
	 * row has a "monitor id" column.
	 */
	protected final static SearchDataMetaQuery META_QUERY_ID = new SearchDataMetaQuery("monitor id");
	protected final static SearchDataMetaQuery META_QUERY_COUNT = new SearchDataMetaQuery("count");
	protected final static SearchDataMetaQuery META_QUERY_FAILURES = new SearchDataMetaQuery("failures");
	protected final static SearchDataMetaQuery META_QUERY_LOG = new SearchDataMetaQuery("log");
	
	/**
	 * Column lookups for rows produced by the monitors() function; the name column is looked up as
	 * "monitor name" after lower-casing.
	 */
	protected final static SearchDataMetaQuery META_MONITORS_ID = new SearchDataMetaQuery("monitorId");
	protected final static SearchDataMetaQuery META_MONITORS_NAME = new SearchDataMetaQuery("Monitor Name".toLowerCase());	
	protected final static SearchDataMetaQuery META_MONITORS_DESC = new SearchDataMetaQuery("monitorDesc");
	protected final static SearchDataMetaQuery META_MONITORS_LAST_EXECUTION_TIME = new SearchDataMetaQuery("monitorLastExecutionTime");	
	protected final static SearchDataMetaQuery META_MONITORS_EXECUTIONS = new SearchDataMetaQuery("monitorExecutions");	
	protected final static SearchDataMetaQuery META_MONITORS_TRIGGERS = new SearchDataMetaQuery("monitorTriggers");
	protected final static SearchDataMetaQuery META_MONITORS_LOG = new SearchDataMetaQuery("monitorLog");
	
	protected final static SearchDataMetaQuery META_MONITORS_STATUS = new SearchDataMetaQuery("monitorStatus");
	protected final static SearchDataMetaQuery META_MONITORS_STATUS_MSG = new SearchDataMetaQuery("monitorStatusMessage");
	
	protected final static SearchDataMetaQuery META_MONITORS_TAGS = new SearchDataMetaQuery("monitorTags");
	protected final static SearchDataMetaQuery META_MONITORS_RISK= new SearchDataMetaQuery("monitorRisk");
	protected final static SearchDataMetaQuery META_MONITORS_RISK_TITLE= new SearchDataMetaQuery("monitorRiskTitle");
	protected final static SearchDataMetaQuery META_MONITORS_SCHED= new SearchDataMetaQuery("monitorSched");
	
	protected final static SearchDataMetaQuery META_MONITORS_ENTITIES = new SearchDataMetaQuery("monitorEntities");
	
	
	
	/**
	 * Search output that initSearchData reads; null yields an empty monitor list.
	 */
	protected UISearchDataResult searchDataResult = null;
	/**
	 * Results keyed by monitor id and shared by the search pass and the live pass, so both update
	 * one object per monitor; entries stay here even when they are left out of monitorsList.
	 */
	protected Map<String, MonitorDataModelResult> monitorsResultMap = new HashMap<String,MonitorDataModelResult>();
	/**
	 * Working list handed from stage to stage; initSearchData, initOnlineMonitors and filterModel
	 * each replace it with a new array.
	 */
	protected MonitorDataModelResult[] monitorsList = new MonitorDataModelResult[0];
	protected boolean updateWithOnline = true;
	/**
	 * When set, the live pass only refreshes monitors already found in the search rows instead of
	 * adding every verifier.
	 */
	protected boolean monitorsResultsOnly = false;
	
	
	protected SchedulerHelper schedHelper = new SchedulerHelper();
	
	/**
	 * Maps a risk level, as a decimal string key, to its display name; init loads it from the
	 * risks properties file.
	 */
	protected Properties risksNames = new Properties();
	
	/**
	 * Template cloned per monitor to build its over-time drill-down link; with no template no link
	 * is made.
	 */
	protected GadgetMonitorSearchLink overtimeTemplateLink;
	protected String templateRestLink;
	/**
	 * UI filter values keyed by monitortype, monitorstatus, monitortags and monitorname; each
	 * value may be a String or a String array.
	 */
	protected Map<String, Object> filtersMap = null;
	protected boolean useMonitorsFunction = true;//in case we use monitors() function and not = operator.
	
	protected boolean updateLastMonitorData = false;
	
	
	public MonitorsSearchDataModel() {
	}
	
	public MonitorsSearchDataModel(UISearchDataResult searchDataResult) {
		this.searchDataResult = searchDataResult;
	}
	
	public void init() {
		// A missing or unreadable file leaves risksNames empty, so risk names come only from the
		// rows or stay null; load errors are ignored.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/ui/mapping/system/alertsRisks.properties");
		if (f.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				risksNames.load(in);
			}
			catch (Exception e) {
				
			}
			finally {
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		// Search rows are read first because they set useMonitorsFunction and fill
		// monitorsResultMap, which the live pass then merges into.
		initSearchData();
		if(isUseMonitorsFunction() && isUpdateWithOnline()) {
			// The default of false replaces the caller's setting, and resultsOnly defaults to
			// true, so by default live data only refreshes monitors the search rows already found.
			boolean useLiveData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.gadget.useLiveData", false);
			setUpdateWithOnline(useLiveData);
			if(useLiveData) {
				setMonitorsResultsOnly(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.gadget.useLiveData.resultsOnly", true));
			}
		}
		// With the = operator, live verifiers are read whenever updateWithOnline is set. With the
		// monitors() function the rows already carry the monitor state, and the live state is
		// merged into them only when monitor.gadget.useLiveData is on.
		if (isUpdateWithOnline()) {
			initOnlineMonitors();
		}
		// Filtering runs after the live pass so it sees live status, risk and tags, and before
		// initDataModel so the totals count only the kept monitors.
		filterModel();  
		initDataModel();
		
	}

	
	
	
	/**
	 * Keeps only monitors that match every filter given; a filter with no values lets all pass,
	 * and a null filtersMap or an empty list leaves monitorsList untouched. Example: monitortype
	 * "3" with monitorstatus "ALERT" keeps a monitor only when its risk level is 3 and its status
	 * is 1.
	 */
	@SuppressWarnings("unchecked")
	protected void filterModel() {
		
		if(filtersMap != null && monitorsList != null && monitorsList.length > 0) {
			List<MonitorDataModelResult> list = new ArrayList<MonitorDataModelResult>();
			
			Set<Integer> risksSet = new HashSet<Integer>();
			Object obj = filtersMap.get("monitortype");
			if(obj instanceof String[]) {
				String[] arr = (String[])obj;
				for (String s : arr) {
					// Risk values must be integer strings; a non-numeric one throws
					// NumberFormatException out of init.
					risksSet.add(Integer.parseInt(s));
				}
			}
			else if(obj instanceof String) {
				risksSet.add(Integer.parseInt(obj.toString()));
			}
			
			Set<String> statesSet = new HashSet<String>();
			obj = filtersMap.get("monitorstatus");
			if(obj instanceof String[]) {
				String[] arr = (String[])obj;
				for (String s : arr) {
					// States are lower-cased so "Alert" and "ALERT" both match the mapped status
					// names.
					statesSet.add(s.toLowerCase());
				}
			}
			else if(obj instanceof String) {
				statesSet.add(obj.toString().toLowerCase());
			}
			
			Set<String> tagsSet = new HashSet<String>();
			obj = filtersMap.get("monitortags");
			if(obj instanceof String[]) {
				String[] arr = (String[])obj;
				for (String s : arr) {
					tagsSet.add(s);
				}
			}
			else if(obj instanceof String) {
				tagsSet.add(obj.toString());
			}
			

			// Matched as a case-insensitive substring, so "disk" keeps "Disk Usage".
			String monitorName = (String)filtersMap.get("monitorname");
			if(monitorName != null) {
				monitorName = monitorName.toLowerCase();
			}
			
			for (MonitorDataModelResult monitorDataModelResult : monitorsList) {
				int risk = monitorDataModelResult.getRiskLevel();
				
				if(!risksSet.isEmpty() && !risksSet.contains(risk)) {
					continue;
				}
				
				if(StringUtil.isNotEmpty(monitorName)) {
					String name = monitorDataModelResult.getName().toLowerCase();
					if(!name.contains(monitorName)) {
						continue;
					}
				}
				
				// Any status other than 0 or 1 maps to an empty string, so such monitors are
				// dropped whenever a state filter is given.
				if(!statesSet.isEmpty()) {
					int status = monitorDataModelResult.getStatus();
					// status 1 is an alert, status 0 is ok
					String str = status == 1 ? "alert" : 
						status == 0 ? "ok" : "";
					if(!statesSet.contains(str)) {
						continue;
					}
				}

				// Tags are stored joined by ", " (see createMonitorResult), so they are split on
				// that separator; one shared tag is enough, and a monitor with no tags passes the
				// tag filter.
				String tags = monitorDataModelResult.getTags();
				if(!tagsSet.isEmpty() && StringUtil.isNotEmpty(tags)) {
					String[] split = tags.split(", ");
					
					if(split != null) {
						boolean found = false;
						for (String s : split) {
							if(tagsSet.contains(s)) {
								found = true;
								break;
							}
						}
						if(!found) {
							continue;
						}
					}
				}
				
				list.add(monitorDataModelResult);
			}
			
			monitorsList = new MonitorDataModelResult[list.size()];
			monitorsList = list.toArray(monitorsList);
		}
	}
	
	/**
	 * Publishes the list with totals summed as long: alert is all triggers and ok is executions
	 * minus triggers. Example: two monitors with 10 and 5 executions and 2 and 1 triggers give
	 * alert 3 and ok 12.
	 */
	@SuppressWarnings("unchecked")
	protected void initDataModel() {
		MonitorsDataModel monitorsDataModel = new MonitorsDataModel();

		if(monitorsList == null) {
			monitorsDataModel.setMonitors(new MonitorDataModelResult[0]);
		}
		else {
			monitorsDataModel.setMonitors(monitorsList);
			
			long alert = 0;
			long count = 0;
			for (MonitorDataModelResult monitorDataModelResult : monitorsList) {
				count += (long)monitorDataModelResult.getExecutions();
				alert += (long)monitorDataModelResult.getTriggers();
			}
			
			monitorsDataModel.setAlert(alert);
			monitorsDataModel.setOk(count-alert);
		}

		setDataModel(monitorsDataModel);
	}
	

	/**
	 * Builds monitorsList with one entry per monitor id not already in monitorsResultMap, in order
	 * of first appearance. Table results pass each row with time -1, and over-time results pass
	 * each row of each slot with the slot time. A table with no columns, an unknown meta type or
	 * no rows gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	protected void initSearchData() {
		List<MonitorDataModelResult> list = new ArrayList<MonitorDataModelResult>();
		if (searchDataResult != null) {
			List<UISearchDataModelEventWrapper> tableEventWrappers = searchDataResult.getSearchResultEventWrappers();
			if (tableEventWrappers != null && tableEventWrappers.size() > 0) {
				SearchDataModelMeta dataMeta = searchDataResult.getSearchDataModelMeta();
				if (dataMeta instanceof SearchDataModelTableMeta) {
					SearchDataMetaColumnInfo[] columns = ((SearchDataModelTableMeta) dataMeta).getColumns();
					if (columns != null && columns.length > 0) {
						for (UISearchDataModelEventWrapper tableEventWrapper : tableEventWrappers) {
							addMonitorEvent(list, tableEventWrapper.getEvent(), -1);
						}
					}
				}
				else if(dataMeta instanceof SearchDataModelOverTimeMeta){
					for (UISearchDataModelEventWrapper tableEventWrapper : tableEventWrappers) {
						if (tableEventWrapper.getEvent() instanceof SearchDataModelSlotEvent) {
							SearchDataModelSlotEvent slotEvent = (SearchDataModelSlotEvent) tableEventWrapper.getEvent();
							long time = slotEvent.getTime();
							
							SearchResultTableDataModel slotTableModel = slotEvent.getRowsModel();
							if (slotTableModel != null) {
								long count = slotTableModel.eventsCount();
								for (int i = 0; i < count; i++) {
									addMonitorEvent(list, slotTableModel.getRowAt(i), time);
								}
							}
						}
					}
				}
			}
		}
		
		monitorsList = new MonitorDataModelResult[list.size()];
		monitorsList = list.toArray(monitorsList);
		
	}
	
	/**
	 * Merges one row into the result for its monitor id, creating and listing the result on the
	 * first row of that id. In monitors() mode counts add up across rows, while name, status and
	 * other text fields take the last non-null value.
	 */
	protected void addMonitorEvent(List<MonitorDataModelResult> list, SearchDataModelEvent event, long time) {
		if(event == null) {
			return;
		}
		// A "monitor id" column switches to = operator mode and a non-empty "monitorId" column
		// switches back, so the flag follows the last row and decides in init whether live data is
		// read. A row with neither column is keyed under a null id.
		String monitorId = (String)event.getDataByMeta(META_QUERY_ID);
		if(monitorId == null) {
			monitorId = (String)event.getDataByMeta(META_MONITORS_ID);
			if(StringUtil.isNotEmpty(monitorId)) {
				useMonitorsFunction = true;
			}
		}
		else if(useMonitorsFunction && monitorId != null) {
			useMonitorsFunction = false;
		}
		MonitorDataModelResult result = monitorsResultMap.get(monitorId);
		GadgetMonitorSearchLink link = null;
		if (result == null) {
			
			result = new MonitorDataModelResult(monitorId);
			if(list != null) {
				list.add(result);
			}
			String log = (String) event.getDataByMeta(useMonitorsFunction ? META_MONITORS_LOG: META_QUERY_LOG);
			// Links are made only for table rows (time -1) and once per monitor. The template, its
			// query and the rest link must all be set, and the row must have a log or come from
			// monitors().
			if ((StringUtil.isNotEmpty(log) || useMonitorsFunction) && overtimeTemplateLink != null && overtimeTemplateLink.getSearchQuery() != null && templateRestLink != null && time == -1) {
				try {
					link = (GadgetMonitorSearchLink) overtimeTemplateLink.clone();
				} catch (Exception e) {
				}
				if (link != null) {
					link.setMonitorId(monitorId);
					// The log value fills the [XPLG_LOG] placeholder in the template query; with
					// no log, a query that still holds the placeholder is cleared rather than sent
					// with it.
					if (StringUtil.isNotEmpty(log)) {
						link.setSearchQuery(ZalmerioUtil.replaceAll(overtimeTemplateLink.getSearchQuery(), "[XPLG_LOG]", log));
					} else if (link.getSearchQuery().contains("[XPLG_LOG]")) {
						link.setSearchQuery("");
					}
					GadgetLink gadgetLink = new GadgetLink();
					gadgetLink.setUrl(templateRestLink);
					gadgetLink.setData(link);
					result.setOvertimeLink(gadgetLink);
				}
			}
			monitorsResultMap.put(monitorId, result);
		}

		// link is non-null only on the row that created the result, so later rows of that monitor
		// neither refresh the link's copies below nor pass its time zone to the adjustment.
		if(useMonitorsFunction) {
			Object obj = event.getDataByMeta(META_MONITORS_NAME);
			if (obj != null) {
				result.setName(obj.toString());
			}
			
			obj = event.getDataByMeta(META_MONITORS_STATUS);
			if (obj instanceof Number) {
				result.setStatus(((Number) obj).intValue());
			}
			obj = event.getDataByMeta(META_MONITORS_DESC);
			if (obj instanceof String) {
				result.setMonitorDesc(obj.toString());
			}
			obj = event.getDataByMeta(META_MONITORS_STATUS_MSG);
			if (obj != null) {
				result.setStatusMessage(obj.toString());
			}
			obj = event.getDataByMeta(META_MONITORS_EXECUTIONS);
			if (obj instanceof Number) {
				// Executions and triggers add across rows, so rows with 4 and 6 executions give
				// 10.
				result.setExecutions(result.getExecutions() + getIntValue(obj));
			}
			obj = event.getDataByMeta(META_MONITORS_TRIGGERS);
			if (obj instanceof Number) {
				result.setTriggers(result.getTriggers() + getIntValue(obj));
			}
			obj = event.getDataByMeta(META_MONITORS_TAGS);
			if (obj != null) {
				result.setTags(obj.toString());
			}
			obj = event.getDataByMeta(META_MONITORS_RISK_TITLE);
			if (obj != null) {
				result.setRiskName(obj.toString());
			}
			obj = event.getDataByMeta(META_MONITORS_RISK);
			if (obj instanceof Number) {
				result.setRiskLevel(((Number) obj).intValue());
				// A risk title from the rows wins; otherwise the name comes from risksNames by
				// level.
				if(StringUtil.isEmpty(result.getRiskName())) {
					result.setRiskName(risksNames.getProperty(String.valueOf(result.getRiskLevel())));
				}
			}
			obj = event.getDataByMeta(META_MONITORS_LAST_EXECUTION_TIME);
			// A Number is taken as epoch milliseconds; any other value or a missing column leaves
			// 0, and each row overwrites the last execution.
			long tempLastExecution = 0;
			if (obj instanceof Number) {
				tempLastExecution = ((Number) obj).longValue();
			}
			else if (obj instanceof Date) {
				tempLastExecution = ((Date) obj).getTime();
			}
			// Shifts the time from the system time zone to the link's zone, which the link
			// supplies only on its creating row.
			tempLastExecution = DateUtil.adjustTimestampToTimezone(ZalmerioSystemInfo.getSystemTimeZone(), DateUtil.getTimeZone(link != null ? link.getTimezoneId() : null), tempLastExecution);
			result.setLastExecution(tempLastExecution);
			obj = event.getDataByMeta(META_MONITORS_SCHED);
			if (obj != null) {
				result.setSchedDesc(obj.toString());
			}
			if(link != null) {
				link.setMonitorStatus(result.getStatus());
				link.setTriggers(result.getTriggers());
				link.setExecutions(result.getExecutions());
				link.setLastExecution(result.getLastExecution());
				link.setSched(result.getSchedDesc());
			}
		
		}
		else {
			// In = operator mode only the count and failures columns are read, and they add to
			// executions and triggers.
			Object obj = event.getDataByMeta(META_QUERY_COUNT);
	
			if (obj instanceof Number) {
				result.setExecutions(result.getExecutions() + ((Number) obj).intValue());
			}
			
			obj = event.getDataByMeta(META_QUERY_FAILURES);
			if (obj instanceof Number) {
				result.setTriggers(result.getTriggers() + ((Number) obj).intValue());
			}
		}

	}
	
	/**
	 * Converts to int: a Number is truncated (2.7 gives 2), a String is parsed, and an unparsable
	 * String or any other type gives 0.
	 */
	protected int getIntValue(Object num) {
		if(num instanceof Number) {
			return ((Number)num).intValue();
		}
		else if(num instanceof String) {
			try {
				return Integer.parseInt(num.toString());
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}
	
	/**
	 * Rebuilds monitorsList from the verifiers visible to the user context, merging each into
	 * monitorsResultMap so values from the search rows carry over. Monitors found only in the
	 * search rows drop out of the list but stay in the map. On an IOException the error is logged
	 * and the list built from the search rows is kept.
	 */
	@SuppressWarnings("unused")
	protected void initOnlineMonitors() {
		VerifierManager verifierMgr = SiteManagment.getInstance().getVerifierManager();
		Verifier[] vs = null;
		try {
			vs = verifierMgr.getAllVerifiers(getUserContext(), false);
			
			List<MonitorDataModelResult> list = new LinkedList<MonitorDataModelResult>();
			Map<String, Verifier> groupMonitorsMap = new HashMap<String, Verifier>();
			Set<String> monitorsParentGroupMap = new HashSet<String>();
			if (vs != null) {
				for (int i = 0; i < vs.length; i++) {
					Verifier monitor = vs[i];
					// The root verifier is skipped.
					if (monitor.getId().equals("rootVerifier")) {
						continue;
					} else {
						VerifierResult r = verifierMgr.getVerifierResult(monitor.getId());
						String type = monitor.getType();
						// MultiVerifier results are updated in the map but never listed.
						if (type.equals("MultiVerifier")) {
							createMonitorResult(monitor, null, r, false);
						}
						else {
							MonitorDataModelResult result1 = createMonitorResult(monitor, null, r, false);
							// Null when resultsOnly is set and the search rows never named this
							// monitor.
							if(result1 != null) {
								list.add(result1);
							}
						}
					}
				}
			}
			
			monitorsList = new MonitorDataModelResult[list.size()];
			monitorsList = list.toArray(monitorsList);
			// Sorts by triggers, then executions, both highest first, then by name ascending when
			// both names are set. Example: triggers 5 and 2 put the 5 first; equal triggers with 9
			// and 3 executions put the 9 first.
			Arrays.sort(monitorsList, new Comparator<MonitorDataModelResult>() {
				@Override
				public int compare(MonitorDataModelResult o1, MonitorDataModelResult o2) {
					int result = o2.getTriggers() - o1.triggers;
					
					if(result == 0) {
						result = o2.getExecutions() - o1.getExecutions();
					}
					
					if(result == 0) {
						if(o1.getName() != null && o2.getName()!= null) {
							result = o1.getName().compareTo(o2.getName());
						}
					}
					return result;
				}
			});
		} catch (IOException e) {
			log.error("Failed to init verifiers", e);
		}
	}
	
	/**
	 * Fills the map entry for a verifier with its configuration and live state, creating the entry
	 * unless resultsOnly is set; forceNew skips the lookup and replaces any entry. The verifier's
	 * name, description and risk, and the result's status, message and update time, overwrite what
	 * the search rows set, while counts are kept.
	 */
	protected MonitorDataModelResult createMonitorResult(Verifier monitor, Verifier groupMonitor, VerifierResult monitorResult, boolean forceNew) {
		MonitorDataModelResult result = null;
		if(!forceNew) {
			result = monitorsResultMap.get(monitor.getId());
		}
		if (result == null) {
			if(isMonitorsResultsOnly()) {
				return null;
			}
			result = new MonitorDataModelResult(monitor.getId());
			monitorsResultMap.put(monitor.getId(), result);
		}
		result.setName(monitor.getName());
		result.setMonitorDesc(monitor.getDescription());
		
		if(groupMonitor != null) {
			result.setGroupId(groupMonitor.getId());
			result.setGroupName(groupMonitor.getName());
		}

		try {

			if(monitor.getSchedOp() != null) {
				
				// A conversion error is logged and leaves the schedule description as it was.
				String schedStr = ZalmerioUtil.convertSchedulerCronToDisplayFormat(monitor.getSchedOp());
				if(StringUtil.isNotEmpty(schedStr)) {
					result.setSchedDesc(schedStr);
				}
			}
		} catch (Exception e) {
			log.error("Failed to get sched comp " + monitor.getId(), e);
		}
		result.setRiskLevel(monitor.getRisk());
		// The risk name now comes only from risksNames and is null for a level with no entry.
		result.setRiskName(risksNames.getProperty(String.valueOf(monitor.getRisk())));
				
		MonitorWriterConfiguration writerConfiguration = monitor.getWriterConfiguration();
		if (writerConfiguration != null) {
			String tags = writerConfiguration.getTags();
			if (tags != null) {
				result.setTags(tags);
			}
		}
		
		// When neither the writer nor the search rows set tags, they come from the names of
		// metadata attached to the verifier, sorted and joined by ", ", the separator filterModel
		// splits on. Example: metadata named db and app gives "app, db".
		if(StringUtil.isEmpty(result.getTags())) {
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			HashSet set = metaDataMgr.getMetaDatasByXplgObject(Verifier.class.getSimpleName(), monitor.getId(), true);			
			Set<String> tags = new HashSet<String>();
			if (set != null) {
				TreeSet<String> treeSet = new TreeSet<String>();
				StringJoiner apptagsJoiner = new StringJoiner(", ");
				Iterator iter = set.iterator();
				while (iter.hasNext()) {
					MetaData meta = (MetaData) iter.next();
					treeSet.add(meta.getName());
				}

				Iterator<String> iter1 = treeSet.iterator();
				while (iter1.hasNext()) {
					apptagsJoiner.add(iter1.next());
				}
				String s = apptagsJoiner.toString();
				if (StringUtil.isNotEmpty(s)) {
					result.setTags(s);
				}
			}
		}

		if (monitor instanceof SearchVerifier) {
			SearchVerifier searchMonitor = (SearchVerifier)monitor;
			result.setQuery(searchMonitor.getSearchQuery());
		}

		if (monitorResult != null) {
			result.setStatus(monitorResult.getStatus());
			result.setStatusMessage(monitorResult.getStatusMessage());
			// The update time is stored as given, without the time zone shift applied to search
			// rows.
			result.setLastExecution(monitorResult.getUpdateTime());
		}
		
		GadgetLink overtimeLink = result.getOvertimeLink();
		GadgetMonitorSearchLink link = overtimeLink == null ? null : (GadgetMonitorSearchLink)overtimeLink.getData(); 
		
		// A link already made in addMonitorEvent is kept and only refreshed below. A null template
		// makes clone() throw, which is caught, so no link is made. A template without a query
		// leaves the cloned query as it is.
		if(link == null) {
			try {
				link = (GadgetMonitorSearchLink) overtimeTemplateLink.clone();
			} catch (Exception e) {
			}
			if(link != null) {
				link.setMonitorId(monitor.getId());
				if(overtimeTemplateLink.getSearchQuery() != null && overtimeTemplateLink.getSearchQuery().indexOf("[XPLG_LOG]") >= 0) {
					link.setSearchQuery("");
				}
				GadgetLink gadgetLink = new GadgetLink();
				gadgetLink.setUrl(templateRestLink);
				gadgetLink.setData(link);
				result.setOvertimeLink(gadgetLink);
			}
		}
		// Copies the merged values into the link so it shows the same status, counts, last
		// execution and schedule as the row.
		if(link != null) {
			link.setMonitorStatus(result.getStatus());
			link.setTriggers(result.getTriggers());
			link.setExecutions(result.getExecutions());
			link.setLastExecution(result.getLastExecution());
			link.setSched(result.getSchedDesc());
		}
		return result;
	}
	
	


	
	

	public UISearchDataResult getSearchDataResult() {
		return searchDataResult;
	}

	public void setSearchDataResult(UISearchDataResult searchDataResult) {
		this.searchDataResult = searchDataResult;
	}

	public Map<String, MonitorDataModelResult> getMonitorsResultMap() {
		return monitorsResultMap;
	}

	/**
	 * Entries present before init have search rows and verifiers merge into them, and
	 * addMonitorEvent does not add those ids to the list.
	 */
	public void setMonitorsResultMap(Map<String, MonitorDataModelResult> monitorsResultMap) {
		this.monitorsResultMap = monitorsResultMap;
	}

	public boolean isUpdateWithOnline() {
		return updateWithOnline;
	}

	/**
	 * In monitors() mode init replaces this with monitor.gadget.useLiveData.
	 */
	public void setUpdateWithOnline(boolean updateWithOnline) {
		this.updateWithOnline = updateWithOnline;
	}

	public MonitorDataModelResult[] getMonitorsList() {
		return monitorsList;
	}

	/**
	 * initSearchData always replaces the array, so a value set before init is discarded.
	 */
	public void setMonitorsList(MonitorDataModelResult[] monitorsList) {
		this.monitorsList = monitorsList;
	}

	public GadgetMonitorSearchLink getOvertimeTemplateLink() {
		return overtimeTemplateLink;
	}

	/**
	 * Must be set before init for any links to be built.
	 */
	public void setOvertimeTemplateLink(GadgetMonitorSearchLink overtimeTemplateLink) {
		this.overtimeTemplateLink = overtimeTemplateLink;
	}

	public String getTemplateRestLink() {
		return templateRestLink;
	}

	/**
	 * URL stored in every drill-down link; without it addMonitorEvent builds no links, while
	 * createMonitorResult still builds them.
	 */
	public void setTemplateRestLink(String templateRestLink) {
		this.templateRestLink = templateRestLink;
	}

	public boolean isMonitorsResultsOnly() {
		return monitorsResultsOnly;
	}

	/**
	 * init replaces this value when live data is enabled in monitors() mode.
	 */
	public void setMonitorsResultsOnly(boolean monitorsResultsOnly) {
		this.monitorsResultsOnly = monitorsResultsOnly;
	}

	public Map<String, Object> getFiltersMap() {
		return filtersMap;
	}

	public void setFiltersMap(Map<String, Object> filtersMap) {
		this.filtersMap = filtersMap;
	}

	public boolean isUseMonitorsFunction() {
		return useMonitorsFunction;
	}

	/**
	 * addMonitorEvent switches this per row, so a value set here holds only when no row carries an
	 * id column.
	 */
	public void setUseMonitorsFunction(boolean useMonitorsFunction) {
		this.useMonitorsFunction = useMonitorsFunction;
	}

	
}
