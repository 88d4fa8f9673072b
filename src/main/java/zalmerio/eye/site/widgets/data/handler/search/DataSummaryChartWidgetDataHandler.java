/*
 * Builds the request and fetches UI data for a summary chart widget.
 * createWidgetDataHandlerRequest runs the search-query update first. It then copies the graph type
 * (default "bar"), the x-axis, the range bounds, a stacking flag and the category columns. After
 * that it calls the updateRequestForSpecificGadget hook and applies the record limit, time filter
 * and user context. Two settable fields shape later calls: origQuery replaces the stored query
 * before result links are built, and errMsg, when set, makes getWidgetUIData return an error
 * result without calling the parent. The response type follows the chosen graph type.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class DataSummaryChartWidgetDataHandler extends SearchWidgetDataHandler
{
	public final static String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
	
	public final static String DEFAULT_GRAPH_TYPE = "bar";
	
	public final static String DONT_OVERRIDE_COLOR = "xplg_dontOverrideColor";
	
	/**
	 * Held on the handler instance, so once set these apply to every later call on the same
	 * instance until they are set back to null.
	 */
	private String origQuery = null;
	private String errMsg = null;
	
	public DataSummaryChartWidgetDataHandler()
	{
		super();
		
		setAllowedResultType(2);
		setValidateComplexQuery(true);
	}
	
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest)
	{
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		// On failure the request carries only the basic settings, including no graph type.
		if(!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest))
		{
			return widgetDataHandlerRequest;
		}
		String v = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		if(v != null && v.length() > 0)
		{
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, v, false);	
		}
		else
		{
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
		}
		String xAxis = widgetDataRequest.getParam("xplg_xAxis");
		if(xAxis != null && xAxis.length() > 0)
		{
			widgetDataHandlerRequest.addParam("xplg_xAxis", xAxis, false);
			
		}
		String rangeLow = widgetDataRequest.getParam("xplg_rangeLow");
		if(rangeLow != null && rangeLow.length() > 0)
		{
			widgetDataHandlerRequest.addParam("xplg_rangeLow", rangeLow, false);
		}
		String rangeHigh = widgetDataRequest.getParam("xplg_rangeHigh");
		if(rangeHigh != null && rangeHigh.length() > 0)
		{
			widgetDataHandlerRequest.addParam("xplg_rangeHigh", rangeHigh, false);
		}
		// column.type is checked first; when it is present, area.stack.type is ignored. For
		// example, column.type "normal" with area.stack.type "stacked" adds no stacking flag.
		String xColumnType = widgetDataRequest.getParam("column.type");
		String xAreaType = widgetDataRequest.getParam("area.stack.type");
		if(xColumnType != null)
		{
			if(xColumnType.contains("stacked"))
			{
				widgetDataHandlerRequest.addParam("xplg_stacked", "true");
			}
			
		}
		else if(xAreaType!= null)
		{
			if(xAreaType.contains("stacked"))
			{
				widgetDataHandlerRequest.addParam("xplg_stacked", "true");
			}
		}
	
		v = widgetDataRequest.getParam("xplg_categoriesColumnsNames");
		if(v != null && v.length() > 0)
		{
			widgetDataHandlerRequest.addParam("xplg_categoriesColumnsNames", v);
		}
		
		// The hook runs after the chart parameters are added and before the record limit, time
		// filter and user context.
		updateRequestForSpecificGadget(widgetDataRequest, widgetDataHandlerRequest);
		updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);
		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
		updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);
		return widgetDataHandlerRequest;
	}


	public void setOrigQuery(String origQuery)
	{
		this.origQuery = origQuery;
	}
	
	public void setErrMsg(String errMsg)
	{
		this.errMsg = errMsg;
	}
	
	/**
	 * Empty here; it is the hook that subclasses override to add their own parameters.
	 */
	public void updateRequestForSpecificGadget(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		
	}
	
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result)
	{
		if((result instanceof UISearchDataResult) && !result.isError())
		{
			// Replacing xplg_searchQuery before the wrapper is built makes the links use origQuery
			// instead of the rewritten query.
			if(this.origQuery != null)
			{
				widgetDataHandlerRequest.addParam("xplg_searchQuery", origQuery);
			}
			GridValueWrapper gridLinkValueWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
			result.setGeneralLinkWrapper(gridLinkValueWrapper);
			populateComplexResultLinks(widgetDataHandlerRequest, result);
		}
	}
	
	public UIDataResult getWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// A set errMsg short-circuits every data fetch with an error result of type 0.
		if(errMsg != null)
		{
			UIDataResult dataResult = new UIDataResult();
			dataResult.setErrorMessage(errMsg);
			dataResult.setErrorType(0);
			return dataResult;
		}
		return super.getWidgetUIData(widgetDataHandlerRequest);
	}
	
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// When the search update failed, no graph type was added, so null is passed on.
		String graphType = widgetDataHandlerRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		return getWidgetDataResponseTypeByDataGraphType(graphType);
	}

	
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// The merge follows the same rule as the anomaly handlers: null stays null unless there
		// are complex-query messages.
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
