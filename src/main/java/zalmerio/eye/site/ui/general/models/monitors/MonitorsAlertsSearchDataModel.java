/*
 * Converts a table search result into a list of alert records, filters that list, and publishes it
 * as a MonitorsAlertsDataModel. init loads risk names from a properties file under
 * Configuration.ZALMERIO_ROOT_PATH, then walks the result rows through addAlertEvent, then applies
 * the optional risk and name filters, and finally wraps what is left. This order matters because
 * addAlertEvent reads the risk names and the filters act on the list it builds. The events
 * template link and the filters map must be set before init, since they are read during it.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.general.models.SearchDataModel;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetMonitorAlertLink;
import zalmerio.tools.ZalmerioSystemInfo;

public class MonitorsAlertsSearchDataModel extends SearchDataModel {
	public static final SearchDataMetaQuery META_QUERY_ID = new SearchDataMetaQuery("monitorId");
	public static final SearchDataMetaQuery META_QUERY_EVENTS = new SearchDataMetaQuery("MONITOR_EVENTS_COUNT");
	public static final SearchDataMetaQuery META_QUERY_LOG = new SearchDataMetaQuery("ext.log id");
	public static final SearchDataMetaQuery MONITOR_ENTITIES_META_QUERY = new SearchDataMetaQuery("MonitorEntities");
	public static final SearchDataMetaQuery EVENTS_COUNT_META_QUERY = new SearchDataMetaQuery("eventscount");
	public static final SearchDataMetaQuery TRIGGERS_META_QUERY = new SearchDataMetaQuery("triggers");
	public static final SearchDataMetaQuery RESULT_ID_META_QUERY = new SearchDataMetaQuery("resultId");

	protected UISearchDataResult searchDataResult = null;
	/**
	 * Maps each monitor id to the first record built for it; later rows of that monitor copy name,
	 * description and risk from it instead of asking the verifier manager again.
	 */
	protected Map<String, MonitorAlertDataModelResult> alertsResultMap = new HashMap<String,MonitorAlertDataModelResult>();
	/**
	 * Holds every accepted record, including several per monitor, in result row order; filterModel
	 * replaces it with a filtered copy.
	 */
	protected List<MonitorAlertDataModelResult> alertsList = new ArrayList<MonitorAlertDataModelResult>();
	/**
	 * Maps a risk level, as a decimal string key, to the risk name shown in the grid; it stays
	 * empty when the file is missing.
	 */
	protected Properties risksNames = new Properties();
	protected GadgetMonitorAlertLink eventsTemplateLink;
	protected String templateRestLink;
	/**
	 * Null means no filtering; when set, monitortype and monitorname are read from it.
	 */
	protected Map<String,Object> filtersMap = null;

	public MonitorsAlertsSearchDataModel(){
	}

	public MonitorsAlertsSearchDataModel(UISearchDataResult searchDataResult) {
		super();
		this.searchDataResult = searchDataResult;
	}

	public void init(){
		File f = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/ui/mapping/system/alertsRisks.properties");
		if(f.exists()){
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				// Load errors are swallowed, leaving whatever was loaded, so records may then get
				// null risk names.
				risksNames.load(in);
			}  catch (Exception e) {
			} finally {
				if(in != null) try {
					in.close();
				} catch (IOException e) {}
			}
		}
		this.initSearchData();
		this.filterModel();
		this.initDataModel();
	}

	protected void filterModel() {
		if(filtersMap == null || alertsList == null || alertsList.size() == 0){
			return;
		}

		List<MonitorAlertDataModelResult> list = new ArrayList<MonitorAlertDataModelResult>();

		//filter by risk level
		Set<Integer> risksSet = new HashSet<Integer>();
		// monitortype may arrive as one string or an array of strings, each parsed as an int risk
		// level; a non-numeric value throws NumberFormatException out of init.
		Object obj = filtersMap.get("monitortype");
		if(obj instanceof String[]){
			String arr[] = (String[]) obj;
			for(String s : arr){
				risksSet.add(Integer.parseInt(s));
			}
		} else if(obj instanceof String){
			risksSet.add(Integer.parseInt(obj.toString()));
		}

		String monitorName = (String) filtersMap.get("monitorname");

		if(monitorName != null){
			monitorName = monitorName.toLowerCase();
		}

		for(MonitorAlertDataModelResult alertDataModelResult : alertsList){
			int risk = alertDataModelResult.getRiskLevel();
			// An empty risk set keeps every level. For example, monitortype 3 and monitorname
			// Login keep only records with risk 3 whose name contains login, ignoring case.
			if(!risksSet.isEmpty() && !risksSet.contains(risk)){
				continue;
			}
			if(StringUtil.isNotEmpty(monitorName) && !alertDataModelResult.getMonitorName().toLowerCase().contains(monitorName)){
				continue;
			}

			list.add(alertDataModelResult);
		}

		this.alertsList = list;
	}

	protected void initDataModel() {
		MonitorsAlertsDataModel alertsDataModel = new MonitorsAlertsDataModel();
		// A null list yields an empty array rather than null, so the data model always holds an
		// array.
		if(alertsList == null){
			alertsDataModel.setAlerts(new MonitorAlertDataModelResult[]{});
		} else {
			alertsDataModel.setAlerts(alertsList.toArray(new MonitorAlertDataModelResult[alertsList.size()]));
			long alert = 0;
			long l = 0;
		}
		this.setDataModel(alertsDataModel);
	}

	protected void initSearchData() {
		if(searchDataResult != null){
			List<UISearchDataModelEventWrapper> eventWrappers = searchDataResult.getSearchResultEventWrappers();

			if(eventWrappers != null && eventWrappers.size() > 0){
				SearchDataModelMeta dataMeta = searchDataResult.getSearchDataModelMeta();

				// Rows are read only when the result's metadata is table metadata; otherwise the
				// list stays empty.
				if(dataMeta instanceof SearchDataModelTableMeta){

					VerifierManager mgr = VerifierManager.getInstance();

					for(UISearchDataModelEventWrapper tableEventWrapper : eventWrappers){
						this.addAlertEvent(mgr,tableEventWrapper.getEvent());
					}
				}
			}
		}
	}

	protected void addAlertEvent(VerifierManager verifierMgr, SearchDataModelEvent event) {
		if(!(event instanceof SearchResultTableDataRow)){
			return;
		}

		SearchResultTableDataRow recEvent = (SearchResultTableDataRow) event;

		if(recEvent.getRealData() == null){
			return;
		}

		String monitorId = (String) event.getDataByMeta(META_QUERY_ID);
		MonitorAlertDataModelResult prevResult = alertsResultMap.get(monitorId);
		MonitorAlertDataModelResult result = new MonitorAlertDataModelResult(monitorId);
		long time = recEvent.getTime();

		// The row time is shifted from the system time zone to the zone of the events template
		// link; with no link the time zone id passed on is null.
		String timeZoneId = eventsTemplateLink != null ? eventsTemplateLink.getTimezoneId() : null;
		TimeZone timeZone = DateUtil.getTimeZone(timeZoneId);

		time = DateUtil.adjustTimestampToTimezone(ZalmerioSystemInfo.getSystemTimeZone(), timeZone, time);

		result.setTime(time);

		// Only the first row of a monitor consults the verifier manager; if it knows no such
		// monitor the row is dropped and nothing is cached, so the next row with that id tries
		// again.
		if(prevResult == null){
			Verifier monitor = verifierMgr.getVerfierFromId(monitorId);
			if(monitor == null){
				return;
			}
			result.setMonitorName(monitor.getName());
			result.setRiskLevel(monitor.getRisk());
			result.setMonitorDesc(monitor.getDescription());

			result.setRiskName(this.risksNames.getProperty(String.valueOf(monitor.getRisk())));
		} else {
			result.setMonitorName(prevResult.getMonitorName());
			result.setMonitorDesc(prevResult.getMonitorDesc());
			result.setRiskLevel(prevResult.getRiskLevel());
			result.setRiskName(prevResult.getRiskName());
		}

		// Each optional column is taken only when it has the expected type: entities as a HashMap,
		// triggers as an Integer, the result id as a String; otherwise the field keeps its
		// default.
		Object obj = event.getDataByMeta(MONITOR_ENTITIES_META_QUERY);

		if(obj instanceof HashMap){
			result.setEntities((Map<String, Set<String>>) obj);
		}

		obj = event.getDataByMeta(TRIGGERS_META_QUERY);

		if(obj instanceof Integer){
			result.setTriggers((Integer)obj);
		}

		obj = event.getDataByMeta(RESULT_ID_META_QUERY);

		if(obj instanceof String){
			result.setResultId(obj.toString());
		}

		// Event count text may end in +. For example, 150+ becomes 150 and sets overflow, then
		// events becomes min(0 + 150, 100) = 100 and overflow stays true since 150 > 100. Text
		// that is not a number leaves events at 0.
		obj = event.getDataByMeta(EVENTS_COUNT_META_QUERY);
		if(obj != null && obj.toString().length() > 0){
			String str = obj.toString();
			int numOfRecordsToRead = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("monitor.alerts.writer.maxEventsCount", -1);

			if(str.endsWith("+")){
				str = str.substring(0,str.length() - 1);
				result.setOverflow(true);
			}
			try{
				int i = Integer.parseInt(str);
				result.setOverflow(i > 100);
				result.setEvents(Math.min(result.getEvents() + i, 100));
			}catch (Exception e){
			}
			// A positive monitor.alerts.writer.maxEventsCount caps the count further: with 50, 100
			// events become 50 and overflow is set. The default -1 turns this cap off.
			if(numOfRecordsToRead > 0 && result.getEvents() > numOfRecordsToRead){
				result.setEvents(numOfRecordsToRead);
				result.setOverflow(true);
			}
		}


		alertsList.add(result);

		if(prevResult == null){
			alertsResultMap.put(monitorId, result);
		}
	}

	public UISearchDataResult getSearchDataResult() {
		return searchDataResult;
	}

	public void setSearchDataResult(UISearchDataResult searchDataResult) {
		this.searchDataResult = searchDataResult;
	}

	public String getTemplateRestLink() {
		return templateRestLink;
	}

	public void setTemplateRestLink(String templateRestLink) {
		this.templateRestLink = templateRestLink;
	}

	public Map<String, MonitorAlertDataModelResult> getAlertsResultMap() {
		return alertsResultMap;
	}

	public void setAlertsResultMap(Map<String, MonitorAlertDataModelResult> alertsResultMap) {
		this.alertsResultMap = alertsResultMap;
	}

	public List<MonitorAlertDataModelResult> getAlertsList() {
		return alertsList;
	}

	public MonitorAlertDataModelResult[] getAlertsArray() {
		// Returns a new array built from the current list, or null when the list is null.
		return alertsList == null ? null : alertsList.toArray(new MonitorAlertDataModelResult[alertsList.size()]);
	}

	public void setAlertsList(List<MonitorAlertDataModelResult> alertsList) {
		this.alertsList = alertsList;
	}

	public Properties getRisksNames() {
		return risksNames;
	}

	public void setRisksNames(Properties risksNames) {
		this.risksNames = risksNames;
	}

	public GadgetMonitorAlertLink getEventsTemplateLink() {
		return eventsTemplateLink;
	}

	public void setEventsTemplateLink(GadgetMonitorAlertLink eventsTemplateLink) {
		this.eventsTemplateLink = eventsTemplateLink;
	}

	public Map<String, Object> getFiltersMap() {
		return filtersMap;
	}

	public void setFiltersMap(Map<String, Object> filtersMap) {
		this.filtersMap = filtersMap;
	}

}
