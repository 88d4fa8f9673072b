/*
 * Turns gadget request parameters into DateFilter objects, parses "last N unit" time-range keys,
 * builds the time and refresh caption for a gadget title from a configurable template, and parses
 * JSON band definitions and data-format specs. The date-filter overloads end in one of two paths.
 * A named time-range key goes to DateUtil.getDateFilterFromTimeFrameKey. A unit-plus-amount pair
 * becomes a window from a computed minimum date up to the current time. A "default" key is first
 * resolved through WidgetsDataHelper.getGadgetActualTimeRange. All members are static, and the
 * only shared state is the logger and the two rounding constants read from configuration when the
 * class loads.
 */
package zalmerio.eye.site.widgets.gadgets;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.gadgets.pojo.FilterBand;
import zalmerio.eye.site.widgets.gadgets.pojo.FilterBands;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBand;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBands;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class GadgetsHelper {
	private static final Logger log = Logger.getLogger( GadgetsHelper.class );
	
	/**
	 * Rounding granularity in milliseconds for ordinary time-range keys and for unit/amount
	 * windows, read once from "widgets.portal.msToRound" with DateUtil.MINUTE as the default;
	 * being static final, later changes to the property are not seen.
	 */
	public static final long MS_TO_ROUND = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.portal.msToRound", DateUtil.MINUTE);
	/**
	 * Rounding used instead for keys that start with "range", read from
	 * "widgets.portal.msToRoundRange" with a default of 1000 ms.
	 */
	public static final long MS_TO_ROUND_RANGE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.portal.msToRoundRange", 1000);
	
	/**
	 * A present xplg_timeRange wins over unit and amount. Unlike the WidgetDataHandlerRequest
	 * overload, a "default" key is passed to DateUtil as is, without being resolved first.
	 */
	public static DateFilter getDateFilter(HttpServletRequest request) {
		String timeUnit = request.getParameter("xplg_timeUnit");
		String timeAmountStr = request.getParameter("xplg_timeAmount");
		String timeRange = request.getParameter("xplg_timeRange");
		if (timeRange != null) {
			long msToRound = MS_TO_ROUND;
			// The prefix picks the rounding, so "range..." keys are rounded to MS_TO_ROUND_RANGE
			// and every other key to MS_TO_ROUND.
			if (timeRange.startsWith("range")) {
				msToRound = MS_TO_ROUND_RANGE;
			}
			return DateUtil.getDateFilterFromTimeFrameKey(timeRange, msToRound, true, true);
		} else {
			return getDateFilter(timeUnit, timeAmountStr);
		}
	}
	
	/**
	 * Same resolution as the servlet overload, except that a "default" key is first replaced by
	 * the gadget's actual time range.
	 */
	public static DateFilter getDateFilter(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String timeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
		String timeAmountStr = widgetDataHandlerRequest.getParam("xplg_timeAmount");
		String timeRange = widgetDataHandlerRequest.getParam("xplg_timeRange");
		if (timeRange != null) {
			// This runs before the prefix check, because the rounding choice depends on the
			// resolved key rather than on the literal "default".
			if (timeRange.equals("default")) {
				timeRange = WidgetsDataHelper.getGadgetActualTimeRange(timeRange, widgetDataHandlerRequest);
			}
			long msToRound = MS_TO_ROUND;
			if (timeRange.startsWith("range")) {
				msToRound = MS_TO_ROUND_RANGE;
			}
			return DateUtil.getDateFilterFromTimeFrameKey(timeRange, msToRound, true, true);
		} else {
			return getDateFilter(timeUnit, timeAmountStr);
		}
	}
	
	/**
	 * Returns null when either argument is null, when getGadgetMinDate returns null, or when
	 * parsing fails. Failures are only logged here, and, unlike the five-argument overload,
	 * amounts below 1 are not rejected.
	 */
	public static DateFilter getDateFilter(String timeUnit, String timeAmountStr) {
		DateFilter dateFilter = null;
		if (timeUnit != null && timeAmountStr != null) {
			try {
				int timeAmount = Integer.parseInt(timeAmountStr);
				// The sign is flipped, so "7" reaches getGadgetMinDate as -7. The result becomes
				// the window start and the current time its end.
				timeAmount *=( -1);
				Date gadgetMinDate = DateUtil.getGadgetMinDate(timeUnit, timeAmount);
				if (gadgetMinDate != null) {
					dateFilter = new DateFilter();
					dateFilter.setRoundMilliseconds(MS_TO_ROUND);
					dateFilter.setFloorMaxDate(false);
					dateFilter.setMinDate(gadgetMinDate);
					dateFilter.setMaxDate(Calendar.getInstance().getTime());
					// updateMinTime runs last, after the rounding, both dates and the max-date
					// flooring flag are set on the filter.
					dateFilter.updateMinTime();
				}
			} catch (Exception e) {
				log.error("Failed to get date filter, timeUnit=" + timeUnit + ", timeAmount=" + timeAmountStr, e);
			}
		}
		
		return dateFilter;
	}
	
	/**
	 * Passing no explicit range means only the request's own xplg parameters can produce a filter.
	 */
	public static DateFilter getDateFilter(WidgetDataRequest widgetDataRequest) throws Exception {
		return getDateFilterFromTimeRange(widgetDataRequest, null);
	}
	
	public static DateFilter getDateFilterFromTimeRange(WidgetDataRequest widgetDataRequest, String timeRange) throws Exception {
		return getDateFilterFromTimeRange(widgetDataRequest, timeRange, null);
	}
	
	/**
	 * Precedence, traced: with a null timeRange and a non-null request, the request's parameters
	 * decide and their result is returned even if null. With "live", the request's parameters are
	 * tried with liveStartTime 0, and the key "live" itself is used only if that gave null. Any
	 * other key skips the request and is resolved directly. A null timeRange with a null request
	 * ends at the last line with everything null and returns null.
	 */
	public static DateFilter getDateFilterFromTimeRange(WidgetDataRequest widgetDataRequest, String timeRange, String timeZoneId) throws Exception {
		DateFilter requestDateFilter = null;
		
		boolean isLive = timeRange != null && timeRange.equals( "live" );
		
		if (timeRange == null || isLive) {
			if (widgetDataRequest != null) {
				String timeUnit = widgetDataRequest.getParam( "xplg_timeUnit" );
				String timeAmountStr = widgetDataRequest.getParam( "xplg_timeAmount" );
				String timeRangeRequest = widgetDataRequest.getParam("xplg_timeRange");
				if ("default".equals(timeRangeRequest)) {
					timeRangeRequest = WidgetsDataHelper.getGadgetActualTimeRange(timeRangeRequest, widgetDataRequest);
				}
				
				// A live range passes 0 instead of the request's stored live start time.
				requestDateFilter = getDateFilterFromTimeRange(timeUnit, timeAmountStr, timeRangeRequest, isLive? 0 : widgetDataRequest.getLiveStartTime(), timeZoneId);
				// Only the "live" case can fall through here; with a null timeRange, the
				// request-derived result is final.
				if (!isLive || requestDateFilter != null) {
					return requestDateFilter;
				}
			}
		}
			
		// Resolves the explicit key (or "live") by itself, with liveStartTime -1 and no unit or
		// amount.
		return getDateFilterFromTimeRange(null, null, timeRange, -1l, timeZoneId);
	}
	
	public static DateFilter getDateFilterFromTimeRange(String timeUnit, String timeAmountStr, String timeRange, long liveStartTime) throws Exception {
		return getDateFilterFromTimeRange(timeUnit, timeAmountStr, timeRange, liveStartTime, null);
	}
	
	/**
	 * timeZoneId and liveStartTime reach only the key path; the unit/amount path always ends at
	 * the current local time. Returns null when neither a key nor a non-empty unit and amount are
	 * given, or when getGadgetMinDate returns null.
	 */
	public static DateFilter getDateFilterFromTimeRange(String timeUnit, String timeAmountStr, String timeRange, long liveStartTime, String timeZoneId) throws Exception {
		DateFilter dateFilter = null;
		
		if (timeRange != null) {
			long msToRound = MS_TO_ROUND;
			if (timeRange.startsWith("range")) {
				msToRound = MS_TO_ROUND_RANGE;
			}
			return DateUtil.getDateFilterFromTimeFrameKey(timeRange, msToRound, true, true, liveStartTime, timeZoneId);
		} else if (timeUnit != null && timeAmountStr != null && timeAmountStr.length() > 0) {
			try {
				int timeAmount = Integer.parseInt(timeAmountStr);
				// For example "0" or "-5" is refused. Because the exception is thrown inside the
				// try, it is logged and rethrown like a NumberFormatException from "abc".
				if (timeAmount < 1) {
					throw new IllegalArgumentException( "Invalid time range" );
				}
				
				timeAmount *=( -1);
				Date gadgetMinDate = DateUtil.getGadgetMinDate(timeUnit, timeAmount);
				if (gadgetMinDate != null) {
					dateFilter = new DateFilter();
					dateFilter.setRoundMilliseconds(MS_TO_ROUND);
					dateFilter.setFloorMaxDate(false);
					dateFilter.setMinDate(gadgetMinDate);
					dateFilter.setMaxDate(Calendar.getInstance().getTime());
					dateFilter.updateMinTime();
				}
			} catch (Exception e) {
				log.error("Failed to get date filter, timeUnit=" + timeUnit + ", timeAmount=" + timeAmountStr, e);
				throw e;
			}
		}
		
		return dateFilter;
	}
	
	/**
	 * timeRange must not be null. With useCurrentAsLast, "fixed#currentDay" becomes "last1Day" and
	 * then yields {"day", "1"}.
	 */
	public static String[] getTimeUnitAmountFromTimeRange(String timeRange, boolean useCurrentAsLast) {
		if (useCurrentAsLast && timeRange.startsWith( "fixed#current" )) {
			timeRange = "last1" + timeRange.substring( "fixed#current".length() );
		}
		
		return getTimeUnitAmountFromTimeRange(timeRange);
	}
	
	/**
	 * Returns a two-element {unit, amount} array whose entries may be null. "allData" gives {null,
	 * "allTime"}. Otherwise the text after the first '#' is kept, and "x#last15Minute" gives
	 * {"minute", "15"}. Keys that don't start with "last", or that have no digits followed by more
	 * text after it, give {null, null}.
	 */
	public static String[] getTimeUnitAmountFromTimeRange(String timeRange) {
		String timeAmount = null;
		String timeUnit = null;
		
		if (timeRange.equals("allData")) {
			timeAmount = "allTime";
		} else {
			int index = timeRange.indexOf( "#" );
			if (index != -1) {
				timeRange = timeRange.substring( index +1 );
			}
			
			boolean isLast = timeRange.startsWith( "last" );
			if (isLast) {
				String lastStr = timeRange.substring( 4 );
				// Group 1 is the leading digits, which become the amount. Group 2 is the
				// remainder, lowercased to become the unit.
				Pattern p = Pattern.compile("(\\d+)(.+)");//1 or more digits followed by any characters
				Matcher m = p.matcher(lastStr);
				if (m.matches()) {
					timeAmount = m.group(1);
					timeUnit = m.group(2).toLowerCase();
				}
			}
		}
		
		return new String[] {timeUnit, timeAmount};
	}
	
	/**
	 * Fills the template from "widgets.pdf.exportToPDFGadgetTitleInfoFormat", which defaults to
	 * "[SEP_LAST_REFRESHED]". Each placeholder has a plain form and a SEP_ form; the SEP_ form
	 * gets a " | " prefix. The range label comes from the request, start and end from the
	 * response, and the refresh time from the response timestamp. An empty template yields "".
	 */
	@SuppressWarnings("deprecation")
	public static String getGadgetTitleInfo(WidgetDataRequest widgetDataRequest, WidgetDataResponse widgetDataResponse) {
		String result = "";
		String exportToPDFGadgetTitleInfoFormat = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.exportToPDFGadgetTitleInfoFormat", "[SEP_LAST_REFRESHED]");
		String resultTime = "N/A";
		if (exportToPDFGadgetTitleInfoFormat != null && exportToPDFGadgetTitleInfoFormat.length() > 0) {
			boolean containsTimeRange = (exportToPDFGadgetTitleInfoFormat.indexOf("[SEP_TIME_RANGE]") >= 0 || exportToPDFGadgetTitleInfoFormat.indexOf("[TIME_RANGE]") >= 0);
			boolean containsStartTime = (exportToPDFGadgetTitleInfoFormat.indexOf("[SEP_START_TIME]") >= 0 || exportToPDFGadgetTitleInfoFormat.indexOf("[START_TIME]") >= 0);
			boolean containsEndTime = (exportToPDFGadgetTitleInfoFormat.indexOf("[SEP_END_TIME]") >= 0 || exportToPDFGadgetTitleInfoFormat.indexOf("[END_TIME]") >= 0);
			boolean containsLastRefreshed = (exportToPDFGadgetTitleInfoFormat.indexOf("[SEP_LAST_REFRESHED]") >= 0 || exportToPDFGadgetTitleInfoFormat.indexOf("[LAST_REFRESHED]") >= 0);
			
			String timeRange = "";
			boolean isAllTime = false;
			// The range label is only computed when the template asks for it.
			if (widgetDataRequest != null && containsTimeRange) {
				String timeType = widgetDataRequest.getParam("xplg_timeType");
				String timeAmount = widgetDataRequest.getParam("xplg_timeAmount");
				String timeUnit = widgetDataRequest.getParam("xplg_timeUnit");
				String timeRng = widgetDataRequest.getParam("xplg_timeRange");
				// A range key overrides the separate unit and amount params, even when it parses
				// to nulls. timeType must still be "last" or "allTime" for any label to be
				// produced.
				if (timeRng != null) {
					if (timeRng.equals("default")) {
						timeRng = WidgetsDataHelper.getGadgetActualTimeRange(timeRng, widgetDataRequest);
					}
					String[] timeUnitAndAmount = GadgetsHelper.getTimeUnitAmountFromTimeRange(timeRng);
					if (timeUnitAndAmount != null && timeUnitAndAmount.length == 2) {
						timeUnit = timeUnitAndAmount[0];
						timeAmount = timeUnitAndAmount[1];
					}
				}
				
				if (timeType != null) {
					if (timeType.equals("allTime")) {
						timeRange = "All Time";
						isAllTime = true;
					} else if (timeType.equals("last") && timeAmount != null && timeAmount.length() > 0 && timeUnit != null && timeUnit.length() > 0) {
						timeRange = "Last " + timeAmount + " " + timeUnit;
						try {
							int timeAmountInt = Integer.parseInt(timeAmount);
							if (timeAmountInt != 1) {
								timeRange = timeRange + "s";
							}
						} catch (Exception e) {}
					}
				}
			}
			
			String startTime = "";	
			String endTime = "";
			if (widgetDataResponse != null && (containsTimeRange || containsStartTime || containsEndTime)) {
				long startTimeLong = widgetDataResponse.getStartTime();
				long endTimeLong = widgetDataResponse.getEndTime();
				// Both bounds being zero or negative marks the response as all time, which
				// overrides whatever label the request produced.
				if (startTimeLong <= 0 && endTimeLong <= 0) {
					timeRange = "All Time";
					isAllTime = true;
				} else {
					if (startTimeLong > 0) {
						startTime = DateUtil.sdfMinutes.format(new Date(startTimeLong));
					}
					
					if (endTimeLong > 0) {
						endTime = DateUtil.sdfMinutes.format(new Date(endTimeLong));
					}
				}
			}
			
			// Refresh time is shown only when the response carries a data object and a positive
			// timestamp; otherwise "N/A" later blanks the refresh placeholders.
			if (widgetDataResponse != null && widgetDataResponse.getDataObject() != null) {
				long resultTimestamp = widgetDataResponse.getTimestamp();
				if (resultTimestamp > 0) {
					resultTime = DateUtil.sdfMinutes.format(new Date(resultTimestamp));
				}
			}
			
			boolean foundTimeRnage = (timeRange.length() > 0);
			boolean foundStartTime = startTime != null && startTime.length() > 0;
			boolean foundEndTime = endTime != null && endTime.length() > 0;

			// Example: template "[SEP_TIME_RANGE][SEP_LAST_REFRESHED]", a "last" type with 15 and
			// minute, positive start and end, and a timestamp give " | Last 15 minutes | Last
			// refreshed at " followed by the formatted time.
			if (containsLastRefreshed) {
				// A template with only refresh placeholders needs no range or start/end data, so
				// only those placeholders are substituted.
				if (!containsTimeRange && !containsStartTime && !containsEndTime) {
					if (resultTime.equals("N/A")) {
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_LAST_REFRESHED]", "");
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[LAST_REFRESHED]", "");	
					} else {
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_LAST_REFRESHED]", " | Last refreshed at " + resultTime);
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[LAST_REFRESHED]", "Last refreshed at " + resultTime);
					}
				} else {
					// For all time, the whole template is replaced by a fixed string, so any other
					// text or placeholders it held are dropped.
					if (isAllTime) {
						if (resultTime.equals("N/A")) {
							exportToPDFGadgetTitleInfoFormat = " | All Time";	
						} else {
							exportToPDFGadgetTitleInfoFormat = " | All Time | Last refreshed at " + resultTime;	
						}
					} else {
						if (foundTimeRnage) {
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_TIME_RANGE]", " | " + timeRange);
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[TIME_RANGE]", timeRange);
						} else {
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_TIME_RANGE]", "");
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[TIME_RANGE]", "");
						}
						
						// Start, end and dash placeholders are blanked together only when both
						// times are missing. If only the start exists, [SEP_END_TIME] still
						// becomes " | " and [SEP_DASH] " - ".
						if (!foundStartTime && !foundEndTime) {
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_START_TIME]", "");
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[START_TIME]", "");
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_END_TIME]", "");
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[END_TIME]", "");
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_DASH]", "");
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[DASH]", "");
						} else {
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_START_TIME]", " | " + startTime);
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[START_TIME]", startTime);
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_END_TIME]", " | " + endTime);
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[END_TIME]", endTime);
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_DASH]", " - ");
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[DASH]", "-");
						}
						
						if (resultTime.equals("N/A")) {
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_LAST_REFRESHED]", "");
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[LAST_REFRESHED]", "");	
						} else {
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_LAST_REFRESHED]", " | Last refreshed at " + resultTime);
							exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[LAST_REFRESHED]", "Last refreshed at " + resultTime);
						}
					}
				}
			} else {
				// No refresh placeholder here. All time replaces the template with "All Time",
				// prefixed by " | " if any "[SEP" placeholder appears.
				if (isAllTime) {
					if (exportToPDFGadgetTitleInfoFormat.indexOf("[SEP") >= 0) {
						exportToPDFGadgetTitleInfoFormat = " | All Time";
					} else {
						exportToPDFGadgetTitleInfoFormat = "All Time";
					}
				} else {
					if (foundTimeRnage) {
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_TIME_RANGE]", " | " + timeRange);
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[TIME_RANGE]", timeRange);
					} else {
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_TIME_RANGE]", "");
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[TIME_RANGE]", "");
					}
					
					if (!foundStartTime && !foundEndTime) {
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_START_TIME]", "");
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[START_TIME]", "");
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_END_TIME]", "");
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[END_TIME]", "");
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_DASH]", "");
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[DASH]", "");
					} else {
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_START_TIME]", " | " + startTime);
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[START_TIME]", startTime);
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_END_TIME]", " | " + endTime);
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[END_TIME]", endTime);
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[SEP_DASH]", " - ");
						exportToPDFGadgetTitleInfoFormat = ZalmerioUtil.replaceAll(exportToPDFGadgetTitleInfoFormat, "[DASH]", "-");
					}
				}
			}
			
			result = exportToPDFGadgetTitleInfoFormat;
		}
		
		return result;
	}
	
	/**
	 * Null or empty input gives null, while a top-level value that is not an array gives an empty
	 * FilterBands. Each element becomes a FilterBand whose label is label.text when non-empty,
	 * otherwise the color. A parse or cast error is logged and the bands added before it are still
	 * returned.
	 */
	public static FilterBands createFilterBandsFromJson(String json) {
		if (StringUtils.isEmpty( json )) {
			return null;
		}
		
		FilterBands filterBands = new FilterBands();
		JSONParser jsonParser = new JSONParser();
		Object obj = null;
		try {
			obj = jsonParser.parse( json );
			if (obj instanceof JSONArray arr) {
				for (int i=0; i<arr.size(); i++) {
					Object o = arr.get(i);
					// Elements must be JSON objects with string fields; anything else throws
					// ClassCastException and ends the loop.
					JSONObject filterBandObj = (JSONObject)o;
					String filter = (String)filterBandObj.get("filter");
					
					String color = (String)filterBandObj.get("color");
					String label = color;
					JSONObject labelObj = (JSONObject)filterBandObj.get("label");
					if (labelObj != null) {
						String text = (String)labelObj.get("text");
						if (StringUtil.isNotEmpty( text )) {
							label = text;
						}						
					}
					
					String colorIndex = (String)filterBandObj.get("colorIndex");
					
					filterBands.addFilterBand( new FilterBand(filter, label, color, colorIndex) );
				}
			}			
		} catch (Exception e) {
			log.error("Failed to parse json string "+json, e);
		}
		
		return filterBands;
	}
	
	/**
	 * Bands without a non-empty color are read but not added. from and to must be JSON strings
	 * holding numbers; for example {"from":"10","to":"20","color":"red"} yields one band from 10.0
	 * to 20.0. A numeric JSON value fails the String cast and, like a bad number, stops parsing
	 * while keeping earlier bands.
	 */
	public static PlotBands createPlotBandsFromJson(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		
		PlotBands result = new PlotBands();
		JSONParser jsonParser = new JSONParser();
		Object obj = null;
		try {
			obj = jsonParser.parse( json );
			if (obj instanceof JSONArray arr) {
				for (Object o : arr) {
					PlotBand band = new PlotBand();
					JSONObject plotBandJsonObj = (JSONObject)o;
					String from = (String)plotBandJsonObj.get( "from" );
					String to = (String)plotBandJsonObj.get("to");
					if (from != null && from.length() > 0) {
						Double d = Double.parseDouble( from );
						band.setFrom( d );
					}
					
					if (to != null && to.length() > 0) {
						Double d = Double.parseDouble( to );
						band.setTo( d );
					}
					
					String match = (String)plotBandJsonObj.get("match");
					band.setMatch( match );
					
					String color = (String)plotBandJsonObj.get("color");
					if (color != null && color.length() != 0) {
						band.setColor( color );
						JSONObject label = (JSONObject)plotBandJsonObj.get("label");
						if (label != null) {
							String text = (String)label.get("text");
							if (text != null && text.length() > 0) {
								band.setLabel( text );
							}						
						}
						
						result.addPlotBand( band );
					}
				}
			}			
		} catch (Exception e) {
			log.error("Failed to parse json string "+json, e);
		}
		
		return result;
	}
	
	/**
	 * A null or empty parameter string means no arguments; otherwise the whole string becomes a
	 * single argument.
	 */
	public static SearchDataFormat createDataFormat(String type, String paramsStr) {
		String[] params = null;
		if (paramsStr != null && paramsStr.length() > 0) {
			params = new String[] {paramsStr};
		}
		
		return createDataFormat( type, params );
	}
	
	/**
	 * Returns null for a null, empty or "none" type, or when SearchDataFormat rejects the spec; a
	 * rejection is only logged. Each parameter is wrapped in quotes with inner quotes
	 * backslash-escaped, so "dd/MM" becomes ("dd/MM"), and a null parameter becomes "".
	 */
	public static SearchDataFormat createDataFormat(String type, String[] params) {
		if (type == null || type.length() == 0 || type.equalsIgnoreCase("none")) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		if (params != null && params.length > 0) {
			builder.append("(");
			for (String param : params) {
				builder.append("\"");
				if (param != null) {
					param = ZalmerioUtil.replaceAll(param, "\"", "\\\"");
					builder.append( param );
				}
				builder.append("\"");
			}
			builder.append(")");
		}
		
		SearchDataFormat result = null;
		try {
			result = SearchDataFormat.getSearchDataFormat(type, builder.toString());
		} catch (Exception e) {
			log.error("Failed to create searc data format from type " + type + " and params " + builder.toString());
		}
		
		return result;
	}
}
