/*
 * Builds the data for a widget that charts analytics results over time.
 * createWidgetDataHandlerRequest copies chart parameters from the incoming widget request into an
 * uncached handler request, filling defaults for the entity type, graph type and view group type.
 * createWidgetUIData then builds a health view model from that request and wraps its current
 * result with the window size and background color. It also stores the model's time filter as ext
 * data so that createGeneralLinkWrapper can build a drill-down link over the same time range. The
 * graph type stored at request time later decides the response type.
 */
package zalmerio.eye.site.widgets.data.handler.analytics;

import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.reports.health.ui.model.result.UIAnalyticsOverTimeChartDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.ZalmerioUtil;

public class AnalyticsProblemsOverTimeWidgetDataHandler extends AnalyticsWidgetDataHandler {
	
	/**
	 * Parameter names that are copied from the widget request into the handler request and read
	 * back from it when the UI result is built.
	 */
	public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
	public static final String PARAM_XPLG_VIEW_GROUP_TYPE = "xplg_viewGroupType";
	public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
	public static final String PARAM_WINDOW_WIDTH = "windowWidth";
	public static final String PARAM_WINDOW_HEIGHT = "windowHeight";
	public static final String PARAM_BACKGROUND_COLOR = "backgroundColor";
	
	/**
	 * Defaults used when the graph type or view group type parameter is missing or empty.
	 */
	public static final String DEFAULT_GRAPH_TYPE = "line";
	public static final String DEFAULT_VIEW_GROUP_TYPE = "summary";
	
	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		widgetDataHandlerRequest.setUseCache(false);
		
		//update basic fields that are expected to be added by default
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		
		//update analytics entities type from request fields
		String xplgAnalyticsEntitiesType = widgetDataRequest.getParam("xplg_analyticsEntitiesType");
		// A missing or empty entities type is stored as "none", so later reads of this parameter,
		// such as in createLinkWrapper, find a non-empty value.
		if (xplgAnalyticsEntitiesType != null && xplgAnalyticsEntitiesType.length() > 0) {
			widgetDataHandlerRequest.addParam("xplg_analyticsEntitiesType", xplgAnalyticsEntitiesType, true);
		} else {
			widgetDataHandlerRequest.addParam("xplg_analyticsEntitiesType", "none", true);
		}
		
		//update analytics entities from request fields
		String xplgAnalyticsEntities = widgetDataRequest.getParam("xplg_analyticsEntities");
		// Entities are stored only when present, after passing through the inherited
		// updateXplgAnalyticsEntities; otherwise createLinkWrapper leaves the filter out of the
		// link.
		if (xplgAnalyticsEntities != null && xplgAnalyticsEntities.length() > 0) {
			xplgAnalyticsEntities = updateXplgAnalyticsEntities(widgetDataRequest, xplgAnalyticsEntities);
			widgetDataHandlerRequest.addParam("xplg_analyticsEntities", xplgAnalyticsEntities, true);
		}
		
		String xplgGraphType = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		// getWidgetDataResponseType reads this value back, so it always holds either the requested
		// type or "line".
		if (xplgGraphType!=null && xplgGraphType.length()>0) {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false);
		} else {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
		}
		
		String xplgViewGroupType = widgetDataRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
		if (xplgViewGroupType != null && xplgViewGroupType.length()>0) {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, xplgViewGroupType);
		} else {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, DEFAULT_VIEW_GROUP_TYPE);
		}
		
		//update time filter parameter
		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
		
		//update base directory
		String baseDirectory = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
		// These four values are copied only when non-null, so an empty string is still copied;
		// createWidgetUIData skips empty values when it reads them back.
		if (baseDirectory != null) {
			widgetDataHandlerRequest.addParam(PARAM_BASE_DIRECTORY, baseDirectory, false);
		}
		
		//update window size
		String windowWidth = widgetDataRequest.getParam(PARAM_WINDOW_WIDTH);
		if (windowWidth != null) {
			widgetDataHandlerRequest.addParam(PARAM_WINDOW_WIDTH, windowWidth, false);
		}
		String windowHeight = widgetDataRequest.getParam(PARAM_WINDOW_HEIGHT);
		if (windowHeight != null) {
			widgetDataHandlerRequest.addParam(PARAM_WINDOW_HEIGHT, windowHeight, false);
		}
		
		//update window background color
		String backgroundColor = widgetDataRequest.getParam(PARAM_BACKGROUND_COLOR);
		if (backgroundColor != null) {
			widgetDataHandlerRequest.addParam(PARAM_BACKGROUND_COLOR, backgroundColor, false);
		}
		
		return widgetDataHandlerRequest;
	}
	
	@Override
    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		
		UIAnalyticsOverTimeChartDataResult dataResult = null;
		
		// If createHealthViewModel returns null, the method skips everything below and returns
		// null.
		HealthViewModel model = createHealthViewModel(widgetDataHandlerRequest);
		
		//store analytics model meta objects
		if (model != null) {
			// The time filter has to be stored before populateResultLinks runs, because
			// createGeneralLinkWrapper reads it back under the same key to set the link's time
			// range.
			widgetDataHandlerRequest.addExtData("analyticsTimeFilter", model.getTimeFilter());
			HealthViewResult currentResult = model.getCurrentResult();
			if (currentResult != null) {
				dataResult = new UIAnalyticsOverTimeChartDataResult();
				dataResult.setCurrentResult(currentResult);
				dataResult.setShowMetrics(model.isShowMetrics());
				
				//set result timestamp if created
				long modelUpdateTime = currentResult.getModelUpdateTime();
				// Only a positive update time is copied; otherwise the result's own timestamp
				// settings are left untouched.
				if (modelUpdateTime > 0) {
					dataResult.setResultTimestamp(modelUpdateTime);
					dataResult.setNeedToUpdateResultTimestamp(false);
				}
				
				//set window width if specified
				try {
					String windowWidthStr = widgetDataHandlerRequest.getParam(PARAM_WINDOW_WIDTH);
					if (windowWidthStr != null && windowWidthStr.length() > 0) {
						// A non-numeric value throws NumberFormatException, which the catch
						// swallows, so the width stays unset; for example, "800" gives a chart
						// width of 770.
						int windowWidth = Integer.parseInt(windowWidthStr);
						//set java script width that will be slightly smaller than the actual
						int javaScriptWindowWidth = windowWidth - 30;
						dataResult.setWindowWidth(javaScriptWindowWidth);
					}
				} catch (Exception eSkip) {}
				
				//set window height if specified
				try {
					String windowHeightStr = widgetDataHandlerRequest.getParam(PARAM_WINDOW_HEIGHT);
					if (windowHeightStr != null && windowHeightStr.length() > 0) {
						// Same parsing as the width but without any reduction, so "400" gives 400,
						// and a bad value is silently ignored.
						int windowHeight = Integer.parseInt(windowHeightStr);
						dataResult.setWindowHeight(windowHeight);
					}
				} catch (Exception eSkip) {}
				
				//set background color if specified
				try {
					String backgroundColorStr = widgetDataHandlerRequest.getParam(PARAM_BACKGROUND_COLOR);
					if (backgroundColorStr != null && backgroundColorStr.length() > 0) {
						dataResult.setBackgroundColor(backgroundColorStr);
					}
				} catch (Exception eSkip) {}
				
				//populate data result with additional fields
				populateResultLinks(widgetDataHandlerRequest, dataResult);
			}
			
			//dispose used model resources
			model.dispose();
		}
		
		// Null when the model or its current result is null.
		return dataResult;
	}
	
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIAnalyticsOverTimeChartDataResult result) {
		// Error results get no drill-down link.
		if (!result.isError()) {
			//add general link wrapper
			GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
			result.setGeneralLinkWrapper(linkWrapper);
		}
	}
	
	protected GridValueWrapper createGeneralLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		
		// -1 stays in place for any bound the stored time filter lacks, and for both bounds when
		// no filter was stored, so the link still carries startTime=-1 or endTime=-1.
		long startTime = -1;
		long endTime = -1;
		
		DateFilter dateFilter = (DateFilter)widgetDataHandlerRequest.getExtData("analyticsTimeFilter");
		if (dateFilter != null) {
			Date minDate = dateFilter.getMinDate();
			if (minDate != null) {
				startTime = minDate.getTime();
			}
			Date maxDate = dateFilter.getMaxDate();
			if (maxDate != null) {
				endTime = maxDate.getTime();
			}
		}
		return createLinkWrapper(widgetDataHandlerRequest, startTime, endTime);
	}
	
	protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, long startTime, long endTime) {
		int numberOfLinks = 1;
		String[] links = new String[numberOfLinks];
		// The inner page address ends in "%3F", the URL-encoded "?", so its query does not mix
		// with the outer query of componentAction.jsp.
		String link = "[BASE_DIRECTORY]" + "componentAction.jsp?" + "selectedCompId=" + "Analytics" + "&" + "forward=" + "root.jsp?"+"mainPage="+"dashboard/view/loadObjectDashboardModel.jsp%3F";
		StringBuffer buffer = new StringBuffer();
		buffer.append("params=");
		buffer.append("startTime=");
		buffer.append(startTime);
		
		buffer.append("&");
		buffer.append("endTime=");
		buffer.append(endTime);
		
		String filterByType = widgetDataHandlerRequest.getParam("xplg_analyticsEntitiesType");
		// The filter pair is appended only when both the type and the ids are non-blank after
		// trimming; for example, start 100, end 200, type t and ids 3,5 give
		// params=startTime=100&endTime=200&filterByType=t&selectedAnalyticsEntitiesIds=3,5 before
		// the replacement below.
		if (filterByType != null && filterByType.trim().length() > 0) {
			String selectedAnalyticsEntitiesIds = widgetDataHandlerRequest.getParam("xplg_analyticsEntities");
			if (selectedAnalyticsEntitiesIds != null && selectedAnalyticsEntitiesIds.trim().length() > 0) {
				buffer.append("&");
				buffer.append("filterByType=");
				buffer.append(filterByType);
				
				buffer.append("&");
				buffer.append("selectedAnalyticsEntitiesIds=");
				buffer.append(selectedAnalyticsEntitiesIds);
			}
		}
		
		String queryString = buffer.toString();
		
		// Each "&" of the nested query becomes "XPLG_AMP", so the nested parameters stay separate
		// from the single "&" between selectedCompId and forward in the outer link.
		queryString = ZalmerioUtil.replaceAll(queryString, "&", "XPLG_AMP");
		link += queryString;
		links[0] = link;
		
		// The link text is "View in " followed by the configured analytics display name.
		String analyticsH = Configuration.getInstance().getString("analyticsHeaderDisplayName");
		
		GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper("View in " + analyticsH, links, null);
		linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
		return linkWrapper;
	}

	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// The response type follows the graph type set in createWidgetDataHandlerRequest, which
		// defaults to "line".
		String graphType = widgetDataHandlerRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		return getWidgetDataResponseTypeByOverTimeGraphType(graphType);
	}
}
