/*
 * Turns a monitors-alerts data model into the JSON a dashboard gadget renders. update checks the
 * model, then fills two keys in order: "widgets", one header widget per priority, and
 * "gridOptions", a configured table whose "data" holds one row per alert. Each alert row gets
 * formatted time and event counts, its entities split into source and other groups by the
 * configured name set, and a link that opens the matching search result.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewQuery;

public class MonitorsAlertsTableZalmeRioGeneralViewBuilder extends MonitorsSimpleTableZalmeRioGeneralViewBuilder
{
	/**
	 * Read once when the class loads; defaults to host, log and apptag. Entity keys are
	 * lower-cased before lookup, so only lower-case entries here can match.
	 */
	public static final Set<String> SOURCE_ENTITIES_NAME = Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("monitor.alert.gadget.sourceEntities", new HashSet<String>(Arrays.asList(new String[]{"host", "log", "apptag"})));
	
	@SuppressWarnings("unchecked")
	@Override
	protected JSONObject update(final ZalmeRioGeneralViewQuery query)
	{
		// No model yields an empty object with neither "widgets" nor "gridOptions".
		MonitorsAlertsDataModel model = (MonitorsAlertsDataModel)getModel();
		if(model ==  null)
		{
			return new JSONObject();
		}
		
		JSONObject gadgetObject = new JSONObject();
		
		updateHeaderWidgets(model, gadgetObject);
		updateMonitorsAlerts(model, gadgetObject);
		
		return gadgetObject;
	}

	@SuppressWarnings("unchecked")
	protected void updateHeaderWidgets(final MonitorsAlertsDataModel model, final JSONObject gadgetObject)
	{
		
		String[] priorities = model.getPriorities();
		JSONArray arr = new JSONArray();
		if(priorities != null)
		{
			// Priorities come from the array in its order, and counts come from this map; a
			// priority missing from the map counts as 0.
			Map<String, Long> prioritesMap = model.getPrioritesMap();
			for(String priority: priorities)
			{
				 long count = 0;
				 if(prioritesMap.containsKey(priority))
				 {
					 count = prioritesMap.get(priority);
				 }
				 
				 // A count of -1 drops that priority's widget, while 0 still shows one.
				 JSONObject priorityObj = (count == -1)?null:createHeaderWidget(count, "green", priority);
				 if(priorityObj != null)
				 {
					 arr.add(priorityObj);
				 }
			}
		}

		gadgetObject.put("widgets", arr);
	}
	
	@SuppressWarnings("unchecked")
	protected void updateMonitorsAlerts(final MonitorsAlertsDataModel model, final JSONObject gadgetObject)
	{
		JSONObject gridOptions = getJsonFromConfiguration("monitors.alerts.table");
		// Without the configured table options the gadget gets no "gridOptions" key at all, not an
		// empty grid.
		if(gridOptions == null)
		{
			return;
		}
		
		MonitorAlertDataModelResult[] alerts = model.getAlerts();
		JSONArray arr = new JSONArray();
		if(alerts != null)
		{
			for(int i = 0; i < alerts.length; i++)
			{
				JSONObject monitorData = this.createMonitorData(alerts[i]);
				if(monitorData != null)
				{
					arr.add(monitorData);
				}
			}
		}

		gridOptions.put("data", arr);
		
		gadgetObject.put("gridOptions", gridOptions);
	}
	
	@SuppressWarnings("unchecked")
	protected JSONObject createMonitorData(MonitorAlertDataModelResult monitorAlert)
	{
		JSONObject jsonObject = new JSONObject();
		
		long time = monitorAlert.getTime();
		// A time of 0 or less shows as an empty string rather than a date.
		this.addSimpleValue("time", (time > 0?getDateObj(time):""), jsonObject);
		this.addSimpleValue("monitor", monitorAlert.getMonitorName(), jsonObject);
		this.addSimpleValue("monitorDesc", monitorAlert.getMonitorDesc(), jsonObject);
		// Zero events shows blank; otherwise the count, with "+" when the result overflowed, so
		// 500 events with overflow reads "500+".
		this.addSimpleValue("events", (monitorAlert.getEvents() == 0? "" : monitorAlert.getEvents() + (monitorAlert.isOverflow()? "+" : "")), jsonObject);
		this.addSimpleValue("monitorRisk", monitorAlert.getRiskLevel(), jsonObject);
		
		boolean addDummy = true;
		Map<String, Set<String>> entities = monitorAlert.getEntities();
		if(entities != null)
		{
			this.addSimpleValue("sourceEntities", calculateEntitiesObject(entities, true), jsonObject);
			this.addSimpleValue("entities", calculateEntitiesObject(entities, false), jsonObject);
			addDummy = false;
		}
		
		// Null entities still yield both keys as empty arrays, so every row has the same fields.
		if(addDummy)
		{
			this.addSimpleValue("sourceEntities", new JSONArray(), jsonObject);
			this.addSimpleValue("entities", new JSONArray(), jsonObject);
		}
		
		this.addSimpleValue("triggers", monitorAlert.getTriggers(), jsonObject);
		// The link carries the monitor id as verifierId and the result id as resultId.
		String dataLink = "javascript:openGadgetLink('search/view/loadSearchModel.jsp?', 'verifierId=" + monitorAlert.getMonitorId() + "&resultId=" + monitorAlert.getResultId() + "')";
		this.addSimpleValue("dataLink", dataLink, jsonObject);
		
		return jsonObject;
	}
	
	@SuppressWarnings("unchecked")
	protected JSONArray calculateEntitiesObject(Map<String, Set<String>> monitorEntites, boolean onlySource)
	{
		JSONArray arr = new JSONArray();
		Set<String> keys = monitorEntites.keySet();
		for(String entityName: keys)
		{
			// Each key lands in exactly one of the two lists: a key "Host" lower-cases to "host",
			// which is in the default set, so it goes to the source list only, named "HOST".
			if((onlySource && SOURCE_ENTITIES_NAME.contains(entityName.toLowerCase())) || (!onlySource && !SOURCE_ENTITIES_NAME.contains(entityName.toLowerCase())))
			{
				Set<String> value = monitorEntites.get(entityName);
				arr.add(getJsonObject(entityName.toUpperCase(), value));
			}
		}
		return arr;
	}
	
	@SuppressWarnings("unchecked")
	private JSONObject getJsonObject(String name, Set<String> values)
	{
		JSONObject obj = new JSONObject();
		obj.put("name",  name);
		JSONArray valuesJsonArray = new JSONArray();
		// The values are copied into a new array, in the set's iteration order.
		valuesJsonArray.addAll(values);
		obj.put("values",  valuesJsonArray);
		
		return obj;
	}
	
	@SuppressWarnings("unchecked")
	protected JSONArray stringArrToJsonArray(String ...arr)
	{
		JSONArray jsonArray = new JSONArray();
		// A null or empty argument gives an empty array, never null.
		if(arr == null || arr.length == 0)
		{
			return jsonArray;
		}
		
		jsonArray.addAll(Arrays.asList(arr));
		return jsonArray;
	}
}
