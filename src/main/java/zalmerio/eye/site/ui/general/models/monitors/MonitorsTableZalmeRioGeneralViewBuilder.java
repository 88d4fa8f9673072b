/*
 * Turns a MonitorsDataModel into the JSON the monitors table gadget consumes. update writes a
 * "widgets" array of ALERT/OK highlight counts and a "gridOptions" object, read from
 * configuration, that holds one row per monitor. Each row is built by createMonitorData from the
 * inherited cell and tooltip helpers. The row's overtime link is also serialized with Jackson and
 * re-parsed into json-simple.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewQuery;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.gadgets.common.pojo.GadgetLink;
import zalmerio.middleware.bl.applications.gadgets.monitors.GadgetMonitorDetailedBEExecuter;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetMonitorSearchLink;

public class MonitorsTableZalmeRioGeneralViewBuilder extends MonitorsSimpleTableZalmeRioGeneralViewBuilder 
{
	
	/**
	 * With no model the gadget gets an empty object, with neither widgets nor gridOptions.
	 */
	@Override
	protected JSONObject update(ZalmeRioGeneralViewQuery query)
	{
		MonitorsDataModel model = ((MonitorsDataModel)getModel());
		if (model == null)
			return new JSONObject();

		@SuppressWarnings("unchecked")
		JSONObject gadgetObject = new JSONObject();
		
		updateHeaderWidgets(model, gadgetObject);
		updateMonitors(model, gadgetObject);
		return gadgetObject;
	}
	
	@SuppressWarnings("unchecked")
	protected void updateHeaderWidgets(MonitorsDataModel model, JSONObject gadgetObject)
	{
		// A count of -1 means that count is absent, and its widget is left out. The "widgets" key
		// is still written, possibly as an empty array.
		long alert = model.getAlert(), ok = model.getOk();
		JSONArray arr = new JSONArray();
		JSONObject alertObj = (alert == -1) ? null : createHeaderWidget(alert, "#da030e", "ALERT");
		JSONObject okObj = (ok == -1) ? null : createHeaderWidget(ok, "#2d802d", "OK");
		if (alertObj != null)
			arr.add(alertObj);
		if (okObj != null)
			arr.add(okObj);
		
		gadgetObject.put("widgets", arr);
	}
	
	@SuppressWarnings("unchecked")
	protected void updateMonitors(MonitorsDataModel model, JSONObject gadgetObject)
	{
		// Without the "monitors.table" configuration the gadget gets no "gridOptions" key at all.
		// With it, the configured object gets its "data" replaced by the rows.
		JSONObject gridOptions = getJsonFromConfiguration("monitors.table");
		if (gridOptions == null)
			return;
		
		MonitorDataModelResult[] monitors = model.getMonitors();
		JSONArray arr = new JSONArray();
		// A null monitor array yields an empty data array, not a missing one.
		if (monitors != null)
		{
			for (int i=0; i<monitors.length; i++)
			{
				JSONObject monitorData = createMonitorData(monitors[i]);
				if (monitorData != null)
					arr.add(monitorData);
			}
		}
	
		gridOptions.put("data", arr);
		gadgetObject.put("gridOptions", gridOptions);
	}
	
	/**
	 * Builds one table row whose every cell is a {"value": ...} object.
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject createMonitorData(MonitorDataModelResult monitor)
	{
		JSONObject jsonObject = new JSONObject();
		JSONObject nameTooltip = null;
		
		long time = monitor.getLastExecution();
		
		addSimpleValue("monitor", monitor.getName(), jsonObject);
		addSimpleValue("monitorDesc", monitor.getMonitorDesc(), jsonObject);
		// A last execution of 0 or below is treated as never run, so the cell holds an empty
		// string.
		addSimpleValue("time", time > 0 ? getDateObj(time) : "", jsonObject);
		String sched = monitor.getSchedDesc();
		// The "sched" cell holds a boolean. When a schedule description exists, that text goes
		// into its tooltip.
		if (StringUtil.isNotEmpty(sched))
		{
			addSimpleValue("sched", true, jsonObject, 
					createTooltip("Scheduler", sched, null, null));
		}
		else
		{
			addSimpleValue("sched", false, jsonObject);
		}
		addSimpleValue("runs", monitor.getExecutions(), jsonObject);
		addSimpleValue("alerts", monitor.getTriggers(), jsonObject);
		addSimpleValue("risk", monitor.getRiskLevel(), jsonObject);
		
		
		GadgetLink overtimeLink = monitor.getOvertimeLink();
		// "dataLink" appears only when the link payload is a GadgetMonitorSearchLink, built from
		// its monitor id and time range.
		if (overtimeLink != null && overtimeLink.getData() instanceof GadgetMonitorSearchLink)
		{
			GadgetMonitorSearchLink monitorSearchLink = (GadgetMonitorSearchLink)overtimeLink.getData();
			String dataLink = GadgetMonitorDetailedBEExecuter.buildLinkStr(monitorSearchLink.getMonitorId(), 
				monitorSearchLink.getStartTime(), monitorSearchLink.getEndTime());
			addSimpleValue("dataLink", dataLink, jsonObject);
		}
		
		nameTooltip = null;
		// The state cell carries a "Last Trigger" tooltip with the formatted last execution time,
		// but only when that time is positive.
		if (time > 0)
			nameTooltip = createTooltip("Last Trigger", DateUtil.formatDate(time), null, null);
		addSimpleValue("currentState", monitor.getStatus(), jsonObject, nameTooltip);		
		
		// "overtimeInfo" is added only when the link could be turned into a JSON object.
		JSONObject linkObj = createMonitorDataLink(overtimeLink);
		if (linkObj != null)
			jsonObject.put("overtimeInfo", linkObj);
		
		return jsonObject;
	}

	/**
	 * Converts the link through its Jackson JSON text into a json-simple object. Returns null for
	 * a null link, empty output, or any failure.
	 */
	protected JSONObject createMonitorDataLink(GadgetLink overtimeLink)
	{
		if (overtimeLink != null)
		{
			ObjectMapper mapper = new ObjectMapper();
			try 
			{
				String str = mapper.writeValueAsString(overtimeLink);
				if (str != null && str.length() > 0)
				{
					JSONParser parser = new JSONParser();
					// Output that is not a JSON object fails this cast, is caught below and gives
					// null.
					return (JSONObject)parser.parse(str);
				}
			}
			catch (Exception e) 
			{
				log.error("Failed to create monitor link to json " + overtimeLink, e);
			}
		}
		return null;
	}
}
