/*
 * Builds the JSON for a monitor's detailed view: a "monitorSummary" object with the trigger rate,
 * period, schedule, current status, risk and an over-time bar chart, plus the monitor's full query
 * when it is a search monitor. updateResult fills the summary through updateDetailedData, then
 * builds a chart model from the search result, or from an empty placeholder result when there is
 * none. It renders the chart to JSON and passes it to updateChart. updateChart recolors every bar
 * by its count, sets each bar to unit height, and adds a tooltip time range and a drill-down link
 * for each bucket. The inherited dataLink, read both as a field and through getDataLink(), is the
 * shared input.
 */
package zalmerio.middleware.bl.applications.gadgets.monitors;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.site.ui.charts.models.search.SearchOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifiersHelper;
import zalmerio.middleware.bl.applications.gadgets.common.executers.GadgetSearchBEExecuter;
import zalmerio.middleware.bl.applications.gadgets.monitors.pojo.GadgetMonitorSearchLink;
import zalmerio.tools.ZalmerioSystemInfo;

public class GadgetMonitorDetailedBEExecuter extends GadgetSearchBEExecuter {

	@Override
	protected SearchDataRequest createSearchDataRequest() {
		SearchDataRequest searchDataRequest = super.createSearchDataRequest();
		// A step of -1 with a known start time means no step was chosen, so a default one is
		// computed from the time range, passing the fixed argument 50.
		if (dataLink.getStep() == -1 && 
				dataLink.getStartTime() > 0) {
			// calculate default step
			searchDataRequest.setStep(DateUtil.getSteps(dataLink.getStartTime(), dataLink.getEndTime(), -1, -1, 50));
		}
		
		return searchDataRequest;
	}
	
	@Override
	protected Object updateResult(UISearchDataResult searchResult) throws Exception {
		// The summary is placed in the result before it is filled; updateDetailedData and the
		// chart step later add keys to the same object by reference.
		JSONObject result = new JSONObject();
		JSONObject summary = new JSONObject();
		
		result.put("monitorSummary", summary);
		
		// update data
		updateDetailedData(result, summary);
		
		//create fake empty result so that we can display the chart w/o actual data (basically it is dummy empty bucket)
		if (searchResult == null && dataLink != null) {
			searchResult = new UISearchOverTimeDataResult();
			SearchDataModelOverTimeMeta overTimeMeta = new SearchDataModelOverTimeMeta();
			overTimeMeta.setStartTime(dataLink.getStartTime());
			overTimeMeta.setEndTime(dataLink.getEndTime());
			
			// The placeholder uses the same default-step rule as createSearchDataRequest so its
			// buckets line up with a real search over the same range.
			if (dataLink.getStep() == -1 && 
					dataLink.getStartTime() > 0) {
				// calculate default step
				overTimeMeta.setStep(DateUtil.getSteps(dataLink.getStartTime(), dataLink.getEndTime(), -1, -1, 50));
			}
			// One "count" column and no rows; the chart then has only empty buckets to show.
			SearchDataMetaColumnInfo[] columns  = new SearchDataMetaColumnInfo[] {new SearchDataMetaColumnInfo("count", "string", "")};
			overTimeMeta.setColumns(columns);
			searchResult.setSearchDataModelMeta(overTimeMeta);
		}

		// Results that are not over-time results get no "chart" key; the summary is still
		// returned.
		if (searchResult instanceof UISearchOverTimeDataResult) {
			UISearchOverTimeDataResult uiSearchOverTimeDataResult = (UISearchOverTimeDataResult)searchResult;
			SearchOverTimeXYChartModel overTimeChartModel = new SearchOverTimeXYChartModel();


			overTimeChartModel.setOverTimeResult(uiSearchOverTimeDataResult);
			overTimeChartModel.setChartType("bar");
			overTimeChartModel.setCompleteAllEmptyData(true);
			overTimeChartModel.setDefaultEmptyPoints(Double.MIN_VALUE); // when there is no value just zero it...
			// The cast requires the link to be a GadgetMonitorSearchLink, otherwise a
			// ClassCastException is thrown.
			GadgetMonitorSearchLink dataLink = (GadgetMonitorSearchLink) getDataLink();
			String monitorId = dataLink.getMonitorId();
			String timezoneId = null;
			// update time zone id
			if (dataLink != null && dataLink.getTimezoneId() != null) {
				timezoneId = dataLink.getTimezoneId();
				overTimeChartModel.setTimeZoneId(timezoneId);
			}
			// When the link gives no time zone, the search result's zone id is used instead; only
			// the link's zone is set on the chart model.
			if (StringUtil.isEmpty(timezoneId)) {
				timezoneId = searchResult.getTimeZoneId();
			}
			overTimeChartModel.setNoDataUseDoCalculation(false);
			
			overTimeChartModel.init();

			ZalmeRioChartQuery query = new ZalmeRioChartQuery();
			query.setChartModel(overTimeChartModel);
			query.setChartViewType("js");
			// The same flag goes to updateChart so it can reverse the GMT shift when building
			// tooltip times.
			final boolean adjustTimestampsToGMT = true;
			query.setAdjustTimestampsToGMT(adjustTimestampsToGMT);
			Object json = createChartJson(query);
			// Only an object output is post-processed; whatever createChartJson returns is still
			// stored under "chart".
			if (json instanceof JSONObject) {
				// mark triggered
				updateChart((JSONObject)json, monitorId, adjustTimestampsToGMT, timezoneId);
			}
			summary.put("chart", json);
		}
		

		return result;
	}
	
	/**
	 * Rewrites each point of each series: it sets color, y, "triggered", "className", "timeFrom",
	 * "timeTo", "timeFrame" and "link". It then merges the "monitors.table.detailed.overtime"
	 * configuration into the chart JSON, which happens even when there is no series array.
	 */
	protected void updateChart(JSONObject jsonObj, String monitorId, boolean adjustTimestampsToGMT, String timezoneId) {
		Object series = jsonObj.get("series");
		if (series instanceof JSONArray) {
			JSONObject jsonFromConfiguration = ZalmeRioWidgetsManager.getIntsance().getJsonFromConfiguration("monitors.table.detailed.overtime.colors");
			String[] colors = new String[] {"red","green","gray"}; // default for safety
			// read from configuration
			if (jsonFromConfiguration != null) {
				Object colorsValue = jsonFromConfiguration.get("colors");
				
				// The configured colors are used only as an array of exactly three entries, in the
				// order triggered, not triggered, disabled; a null entry keeps its default.
				if (colorsValue instanceof JSONArray &&
						((JSONArray)colorsValue).size() == 3) {
					JSONArray arr = (JSONArray)colorsValue;
					for (int i = 0; i < 3; i++) {
						Object colorValue = arr.get(i);
						if (colorValue != null) {
							colors[i] = colorValue.toString();
						}
					}
				}
			}
			
			// Every series element must be a JSONObject, and each data point must hold a Number
			// "y" (or none) and a Number "x".
			JSONArray arr = ((JSONArray)series);
			for (int i = 0; i < arr.size(); i++) {
				// update triggered..
				JSONObject seriesObj = (JSONObject) arr.get(i);
				Object data = seriesObj.get("data");
				if (data instanceof JSONArray) {
					JSONArray dataArr = (JSONArray)data;
					// Worked from the first two points of this series, so all points in a series
					// share one bucket size.
					long timeBucketSize = getTimeBucketSize(dataArr);
					

					for (int j = 0; j < dataArr.size(); j++) {
						JSONObject dataObj = (JSONObject)dataArr.get(j);
						Number number = (Number)dataObj.get("y");
						boolean triggered = false;
						final double bucketsUnitSize = 1; 
						if (number != null) {
							// The count is truncated, so y=3 gives colors[0] and triggered, y=0.5
							// gives 0 and colors[1], and any negative value gives colors[2]; every
							// bar gets y=1 so empty buckets still show.
							final int val = number.intValue(); 
							if (val >= 1) {
								dataObj.put("color", colors[0]);
								dataObj.put("y", bucketsUnitSize);
								triggered = true;
							}
							else if (val == 0) {
								dataObj.put("color", colors[1]);
								dataObj.put("y", bucketsUnitSize); // make it visible in chart
							}
							else {
								// disabled should be gray!
								dataObj.put("color", colors[2]);
								dataObj.put("y", bucketsUnitSize); // make it visible in chart
							}
						}
						else {
							// assume disabled   -no data
							dataObj.put("color", colors[2]);
							dataObj.put("y", bucketsUnitSize); // make it visible in chart
						}
						
						// since was shown into bars and when there is no data it shows no bars at all
						// use unit size
						dataObj.put("triggered", triggered);
						if (triggered) {
							dataObj.put("className", "triggered");
						}

						long dateFromOrig = ((Number)dataObj.get("x")).longValue();
						
						
						long dateFrom = dateFromOrig;
						// The times are zero placeholders; the real window goes into "timeFrame"
						// and "link".
						dataObj.put("timeFrom", 0);
						dataObj.put("timeTo", 0);
						if (adjustTimestampsToGMT) {
							// Reverses the GMT shift with the system time zone, so the tooltip
							// shows server-side times.
							dateFrom = undoAdjustTimestampToGMT(dateFrom, ZalmerioSystemInfo.getSystemTimeZone());
						}

						
						
						String timeStr = calculateTimesTooltipMessage(dateFrom, timeBucketSize);
						dataObj.put("timeFrame", timeStr);
						
						// all the buckets need to be adjusted taken from different time zone...
						long dateFromForLink = undoAdjustTimestampToGMT(dateFromOrig, DateUtil.getTimeZone(getUserContext().getTimeZoneId()));

						// must pass real link and not just number
						String linkStr = buildLinkStr(monitorId, dateFromForLink, dateFromForLink + timeBucketSize);
						// The link start reverses the shift with the user's time zone instead and
						// spans one bucket. When the bucket size is unknown (-1), the end falls
						// one millisecond before the start.
						dataObj.put("link", linkStr);
					}
				}
				
			}
			
		}
		
		// Applied after the color and link changes, so configured values are merged on top of the
		// processed chart.
		JSONObject jsonFromConfiguration = ZalmeRioWidgetsManager.getIntsance().getJsonFromConfiguration("monitors.table.detailed.overtime");
		if (jsonFromConfiguration != null) {
			ZalmerioUtil.mergeJson(jsonObj, jsonFromConfiguration);
		}
	}

	/**
	 * Requires DateUtil.formatDate to produce a date and a time separated by a space. It shows
	 * "fromTime - toTime toDate", taking the date from the bucket end.
	 */
	private String calculateTimesTooltipMessage(long dateFrom, long bucketSize) {
		String[] splitFrom = DateUtil.formatDate(dateFrom).split(" ");
		String[] splitTo = DateUtil.formatDate(dateFrom + bucketSize).split(" ");
		return String.format("%s - %s %s", splitFrom[1], splitTo[1], splitTo[0]); 
	}
	
	/**
	 * The monitor id is escaped before it is put into the query text; the two times are raw
	 * millisecond values.
	 */
	public static String buildLinkStr(String monitorId, long dateFrom, long dateTo) {
		return "javascript:openGadgetLink('search/view/loadSearchModel.jsp?','searchQuery= * in logtype.executions | alerts | where monitorId = " + escapeScriptString(monitorId) +"&startTime="+ dateFrom +"&endTime="+ dateTo +"')";
	}

	private static String escapeScriptString(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * A null zone falls back to the JVM default. The zone's offset at that instant is subtracted
	 * before DateUtil converts the value back from GMT with a fresh Calendar.
	 */
	protected Long undoAdjustTimestampToGMT(long timestamp, TimeZone timeZone) {
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		timestamp -= DateUtil.getTimeDiff(timeZone, timestamp);
		long adjustedTimestamp = DateUtil.adjustTimestampFromGMT(Calendar.getInstance(), timestamp);
		return adjustedTimestamp;
	}

	/**
	 * The difference between the first two "x" values, e.g. 1000 and 61000 give 60000. Fewer than
	 * two points, a missing x or a non-object point throws inside the try and yields -1.
	 */
	private long getTimeBucketSize(JSONArray dataArr) {
		try {
			JSONObject firstObj = (JSONObject)dataArr.get(0);
			JSONObject secondObj = (JSONObject)dataArr.get(1);
			Number first = (Number) firstObj.get("x");
			Number second = (Number) secondObj.get("x");
			return second.longValue() - first.longValue();
		} catch (Exception e) {
			// ignore
		}
		
		return -1; // unknown
	}

	/**
	 * Writes nothing when there is no link, no monitor id, or no monitor registered under that id.
	 */
	protected void updateDetailedData(JSONObject result, JSONObject summary) {
		GadgetMonitorSearchLink dataLink = (GadgetMonitorSearchLink) getDataLink();
		if (dataLink != null) {
			String monitorId = dataLink.getMonitorId();
			Verifier monitor = monitorId == null ? null : VerifierManager.getInstance().getVerfierFromId(monitorId);
			if (monitor != null) {

				String triggeredPercent = "";
				// With no executions the rate stays empty instead of dividing by zero. Otherwise 3
				// triggers in 8 runs gives "37.5%" and 1 in 3 gives "33.33%", since "#.##" keeps
				// at most two decimals.
				if (dataLink.getExecutions() > 0) {
					double triggerRate = dataLink.getTriggers() * 100d / (double)dataLink.getExecutions();
				    DecimalFormat dec = new DecimalFormat("#.##");
				    triggeredPercent = dec.format(triggerRate) + "%";
				}
				summary.put("triggered", triggeredPercent);
				
				long startTime = dataLink.getStartTime();
				long endTime = dataLink.getEndTime();
				StringBuilder builder = new StringBuilder();
				
				
				// The period is shown only when both ends are set, converted from the system time
				// zone to the user's.
				if (startTime > 0 && endTime > 0) {
					startTime = DateUtil.adjustTimestampToTimezone(ZalmerioSystemInfo.getSystemTimeZone(), DateUtil.getTimeZone(getUserContext().getTimeZoneId()), startTime);
					endTime = DateUtil.adjustTimestampToTimezone(ZalmerioSystemInfo.getSystemTimeZone(), DateUtil.getTimeZone(getUserContext().getTimeZoneId()), endTime);
					builder.append(DateUtil.formatDate(startTime)).append(" - ").append(DateUtil.formatDate(endTime));
				}
				
				summary.put("period", builder.toString());
				
				summary.put("schedule", dataLink.getSched() == null ? "": dataLink.getSched());
				
				
				
				JSONObject currentStatus = new JSONObject();
				// A last execution of 0 or less counts as never run and shows an empty value.
				if (dataLink.getLastExecution()  > 0) {
					currentStatus.put("value", DateUtil.formatDate(dataLink.getLastExecution()));
				}
				else {
					currentStatus.put("value","");
				}
				
				
				currentStatus.put("status", dataLink.getMonitorStatus());
				
				
				summary.put("currentStatus", currentStatus);
		
				JSONObject monitorRiskType = new JSONObject();
				monitorRiskType.put("state", monitor.getRisk());
				summary.put("monitorRiskType", monitorRiskType);
				
				// Only search monitors add "query", and it sits at the top level of the result
				// rather than in the summary.
				if (monitor instanceof SearchVerifier) {
					SearchVerifier searchMonitor = (SearchVerifier)monitor;
					String searchQuery = VerifiersHelper.getFullQueryForMonitor(searchMonitor);
					JSONObject obj = new JSONObject();
					obj.put("value", searchQuery);
					result.put("query", obj);
				}
			}
		}
	}

}
