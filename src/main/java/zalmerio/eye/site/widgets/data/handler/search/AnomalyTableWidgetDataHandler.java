/*
 * Builds the request for an anomaly table widget. It follows the same flow as the over-time
 * handler: basic settings, then the inherited query rewrite, and only on success the record limit,
 * time filter and user context. Its updateAnomalyLastPart ends the query with a display step. That
 * step lists the group columns, the anomaly time, the confidence shown as a Low/Medium/High
 * Severity and the anomaly description. The step is skipped when the query already has a display
 * operation of its own.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class AnomalyTableWidgetDataHandler extends AnomalyWidgetDataHandler
{
	
	public AnomalyTableWidgetDataHandler()
	{
		super();
		
		setAllowedResultType(6);
		setValidateComplexQuery(true);
	}
	
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest)
	{
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		// On a failed rewrite the request keeps only the basic settings and no record limit or
		// time filter.
		if(!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest))
		{
			return widgetDataHandlerRequest;
		}
		// Unlike the over-time handler, the record limit comes from the widget's parameters
		// through updateMaxNumOfRecords.
		updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);
		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
		updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);
		return widgetDataHandlerRequest;
	}
	

	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result)
	{
		if((result instanceof UISearchDataResult) && !result.isError())
		{
			GridValueWrapper gridLinkValueWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
			result.setGeneralLinkWrapper(gridLinkValueWrapper);
			populateComplexResultLinks(widgetDataHandlerRequest, result);
		}
	}
	
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		return 2;
	}
	
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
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
	
	/**
	 * Ignores overtimeOperationByType. complexQuery is the parse the parent made of the query
	 * before it appended any anomaly step; both calls check it for null first. When the last
	 * non-view query is missing, the query is returned unchanged.
	 */
	protected String updateAnomalyLastPart(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, ComplexSearchQuery complexQuery, SearchComputationOperation overtimeOperationByType)
	{
		ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
		if(lastNonViewQuery != null)
		{
			boolean foundDisplay = false;
			ArrayList operations = lastNonViewQuery.getOperations();
			// A case-insensitive substring check on each operation term, so any term containing
			// "display" counts; null terms are skipped.
			for(Object operation: operations)
			{
				SearchComputationOperation op = (SearchComputationOperation)operation;
				if(op.getOperationTerm() == null)
				{
					continue;
				}
				String s = op.getOperationTerm().toLowerCase();
				if(s.indexOf("display") >= 0)
				{
					foundDisplay = true;
				}
			}
			// Only add a default display when the query doesn't define one
			if(!foundDisplay)
			{
				// groups ends with a comma after each column, so it joins straight onto "anomaly
				// time". For example, "host," gives "| display Only host,anomaly time ,confidence
				// as ...", and an empty groups string gives "| display Only anomaly time ...".
				String groups = getGroupsFromComplexQuery(lastNonViewQuery);
				searchQuery += "| display Only " + groups + "anomaly time ,confidence as Severity in query format (\"2\",\"Low\",\"3\",\"Medium\",\"5\",\"High\"),anomaly description";
			}
		}
		return searchQuery;
	}
}
