/*
 * Builds the request for an over-time anomaly chart widget. createWidgetDataHandlerRequest copies
 * the basic settings and lets the inherited updateSearchQuery rewrite the search query. Only if
 * that rewrite succeeds does it add the chart parameters, time filter, user context and a fixed
 * record cap. During the rewrite the parent calls back into updateAnomalyLastPart, which here
 * appends a max-confidence Severity column and a time interval. Result links are added only to
 * search results that are not errors, and validation merges the complex-query messages into the
 * parent's list.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class AnomalyOverTimeWidgetDataHandler extends AnomalyWidgetDataHandler
{
	public final static String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
	public final static String PARAM_BASE_DIRECTORY = "baseDirectory";
	public final static String PARAM_WINDOW_WIDTH = "windowWidth";
	public final static String PARAM_WINDOW_HEIGHT = "windowHeight";
	
	public final static String DEFAULT_GRAPH_TYPE = "scatter";
	
	public AnomalyOverTimeWidgetDataHandler()
	{
		super();
		
		setAllowedResultType(ComplexSearchQuery.COMPLEX_OVERTIME_RESULT_TYPE);
		setValidateComplexQuery(true);
	}
	
 	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest)
	{
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		// When the rewrite fails, the request is returned with only the basic settings, so none of
		// the chart parameters below are set.
		if(!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest))
		{
			return widgetDataHandlerRequest;
		}
		// Graph type falls back to "scatter" when the incoming value is null or empty.
		String v = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		if(v != null && v.length() > 0)
		{
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, v, false);	
		}
		else
		{
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
		}
		v = widgetDataRequest.getParam("xplg_categoriesColumnsNames");
		if(v != null && v.length() > 0)
		{
			widgetDataHandlerRequest.addParam("xplg_categoriesColumnsNames", v);
		}
		// Both empty-point flags are added on every successful request, whatever the widget
		// parameters say.
		widgetDataHandlerRequest.addParam("xplg_skipEmptyPoints", "true");
		widgetDataHandlerRequest.addParam("xplg_ignoreEmptyPoints", "true");
		widgetDataRequest.getParam("xplg_autoScaleAxes");
		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
		updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);
		// Base directory, window size and no-limit are copied only when present; only null is
		// checked, so an empty string is still passed through.
		String baseDir = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
		if(baseDir != null)
		{
			widgetDataHandlerRequest.addParam(PARAM_BASE_DIRECTORY, baseDir, false);
		}
		String wWidth = widgetDataRequest.getParam(PARAM_WINDOW_WIDTH);
		if(wWidth != null)
		{
			widgetDataHandlerRequest.addParam(PARAM_WINDOW_WIDTH, wWidth, false);
		}
		String wHeight = widgetDataRequest.getParam(PARAM_WINDOW_HEIGHT);
		if(wHeight != null)
		{
			widgetDataHandlerRequest.addParam(PARAM_WINDOW_HEIGHT, wHeight, false);
		}
		String noLimit = widgetDataRequest.getParam("xplg_noLimit");
		if(noLimit != null)
		{
			widgetDataHandlerRequest.addParam("xplg_noLimit", noLimit, false);
		}
		// The record cap is fixed at 100000 here rather than read through updateMaxNumOfRecords,
		// as the table and summary handlers do.
		widgetDataHandlerRequest.addParam("xplg_maxNumOfRecords", String.valueOf(100000), false);
		return widgetDataHandlerRequest;
	}
	
	/**
	 * Takes the interval from the over-time operation found by the parent, or uses "auto" when
	 * there is none. The text is appended with no leading space, so "x | anomaly" becomes "x |
	 * anomaly| max confidence as Severity | interval auto". When getOperationData() returns D, it
	 * ends instead with "interval D".
	 */
	protected String updateAnomalyLastPart(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, ComplexSearchQuery complexQuery, SearchComputationOperation overtimeOperationByType)
	{
		if(overtimeOperationByType != null)
		{
			searchQuery += "| max confidence as Severity | interval " + overtimeOperationByType.getOperationData();
		}
		else
		{
			searchQuery += "| max confidence as Severity | interval auto";
		}
		return searchQuery;
	}
	
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result)
	{
		// Error results and results of other types are left without links.
		if((result instanceof UISearchDataResult) && !result.isError())
		{
			GridValueWrapper gridLinkValueWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
			result.setGeneralLinkWrapper(gridLinkValueWrapper);
			populateComplexResultLinks(widgetDataHandlerRequest, result);
		}
	}
	
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// The response type is always the line chart, whatever graph type was requested.
		return RESPONSE_TYPE_OVER_TIME_LINE_CHART;
	}
	
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// The parent's list may be null; a new list is created only when complex-query messages
		// exist, so null is returned when the parent gives null and there is nothing to add.
		List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);
		List cmplxQueryValidationMessages = validateComplexQuery(widgetDataHandlerRequest);
		if(cmplxQueryValidationMessages != null && cmplxQueryValidationMessages.size() > 0)
		{
			if(validationMessages == null)
			{
				validationMessages = new ArrayList();
			}
			validationMessages.addAll(cmplxQueryValidationMessages);
		}
		return validationMessages;
	}
	

	protected boolean isLimitSearchRecordsResult()
	{
		return true;
	}

}
