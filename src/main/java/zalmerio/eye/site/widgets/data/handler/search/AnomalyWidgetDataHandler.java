/*
 * Rewrites an anomaly widget's search query so that it ends with an anomaly computation;
 * subclasses finish the query through updateAnomalyLastPart, which by default leaves it unchanged.
 * updateSearchQuery first runs the parent's update, then parses the stored xplg_searchQuery. If no
 * anomaly step is present, it appends "| anomaly" plus a group-by when the last non-view query has
 * an over-time operation, or "| statistics anomaly" otherwise. If an anomaly step is already
 * present, it looks for the over-time operation in the computation query just before it.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.util.StringUtil;

public abstract class AnomalyWidgetDataHandler extends SearchWidgetDataHandler
{
	/**
	 * Applied with find() to the lowercased query, so a pipe followed by optional spaces and
	 * "anomaly" anywhere counts. For example, "x |  Anomaly" matches.
	 */
	private Pattern anomalyFuncPattern = Pattern.compile("\\|\\s*(anomaly|statistics anomaly)");

    protected String updateAnomalyLastPart(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery, ComplexSearchQuery complexQuery, SearchComputationOperation overtimeOperationByType)
	{
		return searchQuery;
	}
	
    /**
     * Appends each group column's display name followed by a comma, so columns host and user give
     * "host,user,". A null or empty array gives "", which callers treat as no grouping.
     */
    protected String getGroupsFromComplexQuery(ComputationComplexQuery query)
	{
		String groups = "";
		SearchComputationColumnInfo[] operationColumns = query.getAllQueryFunctionGroupColumns();
		if(operationColumns != null)
		{
			StringBuilder sb = new StringBuilder();
			for(SearchComputationColumnInfo operationColumn:operationColumns)
			{
				sb.append(operationColumn.getDisplayName()).append(",");
			}
			groups = sb.toString();
		}
		return groups;
	}
	
	
	protected boolean updateSearchQuery(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		if(!super.updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest))
		{
			return false;
		}
		// Global-cache requests keep the parent's query untouched and still count as success.
		if(widgetDataRequest.isGlobalCache())
		{
			return true;
		}
		String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");
		if(searchQuery != null && searchQuery.length() > 0)
		{
			String s_lowCase = searchQuery.toLowerCase();
			// Query has no anomaly function yet: append one
			if(!anomalyFuncPattern.matcher(s_lowCase).find())
			{
				// The query is parsed only to inspect its last non-view computation. If parsing
				// yields null or an error message, the query is stored unchanged and true is still
				// returned.
				SearchDataRequest searchDataRequest = new SearchDataRequest();
				searchDataRequest.setQuery(searchQuery);
				searchDataRequest.updateComplexQuery();
				ComplexSearchQuery complexQuery = searchDataRequest.getComplexQuery();
				if(complexQuery != null && StringUtil.isEmpty(complexQuery.getErrorMessage()))
				{
					ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
					if(lastNonViewQuery != null)
					{
						boolean foundOvertimeOperation = false;
						SearchComputationOperation overtimeOperationByType = lastNonViewQuery.getOperationByType("overTime");
						if(overtimeOperationByType != null)
						{
							foundOvertimeOperation = true;
						}
						if(foundOvertimeOperation)
						{
							// The group-by keeps the trailing comma; with groups "host," the query
							// gains " | anomaly | group by host,".
							searchQuery += " | anomaly";
							String groups = getGroupsFromComplexQuery(lastNonViewQuery);
							if(StringUtil.isNotEmpty(groups))
							{
								searchQuery += " | group by " + groups;
							}
						}
						else
						{
							searchQuery += " | statistics anomaly";
						}
						
						// overtimeOperationByType is null here when the statistics branch was
						// taken.
						searchQuery = updateAnomalyLastPart(widgetDataRequest, widgetDataHandlerRequest, searchQuery, complexQuery, overtimeOperationByType);
					}
					
				}
				widgetDataHandlerRequest.addParam("xplg_searchQuery", searchQuery);
				return true;
			}
			else
			{
				SearchDataRequest searchDataRequest = new SearchDataRequest();
				searchDataRequest.setQuery(searchQuery);
				searchDataRequest.updateComplexQuery();
				ComplexSearchQuery complexQuery = searchDataRequest.getComplexQuery();
				
				if(complexQuery != null && StringUtil.isEmpty(complexQuery.getErrorMessage()))
				{
					// The anomaly step is itself the last computation, so the over-time operation
					// is looked for in the query before it. Either query counts only when it is
					// not view-changes-only.
					ComputationComplexQuery lastNonViewQuery = null;
					ComputationComplexQuery beforeLastNonViewQuery = null;
					List computationQueries = complexQuery.getComputationQueries();
					if(computationQueries != null && computationQueries.size() > 0)
					{
						lastNonViewQuery = (ComputationComplexQuery)computationQueries.get(computationQueries.size() - 1);
						if(lastNonViewQuery.isViewChangesOnly())
						{
							lastNonViewQuery = null;
						}
					}
					if(computationQueries != null && computationQueries.size() > 1)
					{
						beforeLastNonViewQuery = (ComputationComplexQuery)computationQueries.get(computationQueries.size() - 2);
						if(beforeLastNonViewQuery.isViewChangesOnly())
						{
							beforeLastNonViewQuery = null;
						}
					}
					
					if(lastNonViewQuery != null)
					{
						boolean foundAnomaly = false;
						ArrayList operations = lastNonViewQuery.getOperations();
						for(Object operation: operations)
						{
							SearchComputationOperation op = (SearchComputationOperation)operation;
							if(op.getOperationTerm() == null)
							{
								continue;
							}
							String s = op.getOperationTerm().toLowerCase();
							// Any operation term containing "anomaly" in any case marks the query
							// as already having an anomaly step.
							if(s.contains("anomaly"))
							{
								foundAnomaly = true;
							}
						}
						if(foundAnomaly)
						{
							SearchComputationOperation overtimeOperationByType = beforeLastNonViewQuery != null ? beforeLastNonViewQuery.getOperationByType("overTime") : null;
							searchQuery = updateAnomalyLastPart(widgetDataRequest, widgetDataHandlerRequest, searchQuery, complexQuery, overtimeOperationByType);
						}
						// The query is stored even when no anomaly term was found; it is then left
						// unchanged.
						widgetDataHandlerRequest.addParam("xplg_searchQuery", searchQuery);
						return true;
					}
				
				}
				
			}

		}
		// Reached for an empty query, or when an existing anomaly query fails to parse or its last
		// computation is missing or view-only. Callers then skip everything after the basic
		// settings.
		return false;
	}
}
