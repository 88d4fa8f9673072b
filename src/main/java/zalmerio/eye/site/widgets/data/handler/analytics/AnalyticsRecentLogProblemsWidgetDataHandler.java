/*
 * Builds a dashboard table of the top problems found by a health computation, one row per problem
 * with its source, name, count and a colored severity. createWidgetDataHandlerRequest copies the
 * entity-type and entity parameters and the time filter into an uncached handler request.
 * createWidgetUIData then builds a HealthViewModel from that request and reads the top results of
 * its root node. createTableMeta and getTableRows produce matching column layouts and data arrays,
 * so their column order must stay in step. The model is disposed once its results have been read.
 */
package zalmerio.eye.site.widgets.data.handler.analytics;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class AnalyticsRecentLogProblemsWidgetDataHandler extends AnalyticsWidgetDataHandler
{
    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest)
    {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
        // Caching is turned off, so each call recomputes the problems.
        widgetDataHandlerRequest.setUseCache(false);
        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
        // A missing or empty entity type is stored as "none", so the handler request always
        // carries this parameter.
        String xplgAnalyticsEntitiesType = widgetDataRequest.getParam("xplg_analyticsEntitiesType");
        if(xplgAnalyticsEntitiesType != null && xplgAnalyticsEntitiesType.length() > 0)
        {
            widgetDataHandlerRequest.addParam("xplg_analyticsEntitiesType", xplgAnalyticsEntitiesType, true);
        }
        else
        {
            widgetDataHandlerRequest.addParam("xplg_analyticsEntitiesType", "none", true);
        }
        String xplgAnalyticsEntities = widgetDataRequest.getParam("xplg_analyticsEntities");
        // The entities parameter is added only when present, and only after
        // updateXplgAnalyticsEntities has rewritten it. The time filter is applied last.
        if(xplgAnalyticsEntities != null && xplgAnalyticsEntities.length() > 0)
        {
            xplgAnalyticsEntities = updateXplgAnalyticsEntities(widgetDataRequest, xplgAnalyticsEntities);
            widgetDataHandlerRequest.addParam("xplg_analyticsEntities", xplgAnalyticsEntities, true);
        }
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
        return widgetDataHandlerRequest;
    }

    @Override
    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest)
    {
        // Stays null when no model or no current result can be built, so callers can get a null
        // result.
        UISearchDataResult dataResult = null;
        HealthViewModel model = createHealthViewModel(widgetDataHandlerRequest);
        if(model != null)
        {
            HealthViewResult currentResult = model.getCurrentResult();
            if(currentResult != null)
            {
                // Only the root node's top results become rows; child nodes are not walked here.
                TopComputationResult[] topResultsElements = currentResult.getRootNodeResultElement().getComputationResults().getTopResults();
                if(topResultsElements != null && topResultsElements.length > 0)
                {
                    dataResult = new UISearchTableDataResult();
                    SearchDataModelTableMeta tableMeta = createTableMeta(widgetDataHandlerRequest, model.getViewBy());
                    dataResult.setSearchDataModelMeta(tableMeta);
                    List<SearchResultTableDataRow> tableRows = getTableRows(widgetDataHandlerRequest, topResultsElements, tableMeta);
                    if(tableRows != null)
                    {
                        for(int i = 0; i < tableRows.size(); i++)
                        {
                            UISearchDataModelTableRowEventWrapper tableRowEventWrapper = new UISearchDataModelTableRowEventWrapper();
                            tableRowEventWrapper.setEvent(tableRows.get(i));
                            dataResult.addSearchResultEventWrapper(tableRowEventWrapper);
                        }
                    }
                }
                else
                {
                    // No top results gives a plain result with a message rather than an empty
                    // table.
                    dataResult = new UISearchDataResult();
                    dataResult.setErrorMessage("No problems were found");
                }
            }
            // Runs whenever a model exists, including when there is no current result, after every
            // value needed from it has been read.
            model.dispose();
        }
        return dataResult;
    }

    /**
     * Produces the four-column layout whose order (source, problem, count, severity) getTableRows
     * must fill in the same order.
     */
    private SearchDataModelTableMeta createTableMeta(WidgetDataHandlerRequest widgetDataHandlerRequest, String viewBy)
    {
        SearchDataModelTableMeta tableMeta = new SearchDataModelTableMeta();
        SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[4];
        // The first column's header follows the model's view mode. Any mode other than the three
        // below leaves it empty. viewBy must be non-null because equals is called on it.
        String sourceText = "";
        if(viewBy.equals("folders"))
        {
            sourceText = "Folder/Log";
        }
        else if(viewBy.equals("applications"))
        {
            sourceText = "AppTag";
        }
        else if(viewBy.equals("servers"))
        {
            sourceText = "Server";
        }
        columns[0] = new SearchDataMetaColumnInfo(sourceText, "string", "");
        columns[1] = new SearchDataMetaColumnInfo("Problem", "string", "");
        columns[2] = new SearchDataMetaColumnInfo("Count", "number", "");
        columns[3] = new SearchDataMetaColumnInfo("Severity", "string", "");
        tableMeta.setColumns(columns);
        // The link column appears only when zoom is allowed. Rows still carry a link wrapper
        // either way.
        tableMeta.setIncludeLinkColumn(widgetDataHandlerRequest.isAllowZoom());
        return tableMeta;
    }

    /**
     * Turns each top result into one row in array order, so the table keeps the order the
     * computation returned.
     */
    private List getTableRows(WidgetDataHandlerRequest widgetDataHandlerRequest, TopComputationResult[] topResultsElements, SearchDataModelTableMeta tableMeta)
    {
        List tableRows = new ArrayList();
        TopComputationResult topResults = null;
        SearchResultTableDataRow tableRow = null;
        // These stay empty strings when there is no request or no time filter, and are then passed
        // empty into the search link.
        String startTimestr = "";
        String endTimestr = "";
        if(widgetDataHandlerRequest != null)
        {
            DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
            if(timeFilter != null)
            {
                startTimestr = DateUtil.transformDateToString(timeFilter.getMinDate());
                endTimestr = DateUtil.transformDateToString(timeFilter.getMaxDate());
            }
        }
        for(int i = 0; i < topResultsElements.length; i++)
        {
            topResults = topResultsElements[i];
            tableRow = new SearchResultTableDataRow();
            tableRow.setMeta(tableMeta);
            // A result without a parent shows "N/A" as its source.
            String sourceName = topResults.getParent() == null ? "N/A" : topResults.getParent().getName();
            sourceName = ZalmerioUtil.updateAsHtmlString(sourceName);
            String name = topResults.getName();
            name = ZalmerioUtil.updateAsHtmlString(name);
            long total = topResults.getTotal();
            // The weight serves as the risk. HealthViewModelHelper turns it into both the
            // displayed text and the color, shown in bold.
            double risk = topResults.getWeight();
            String riskColor = HealthViewModelHelper.getRiskColor(risk);
            String formattedRisk = HealthViewModelHelper.getFormattedRisk(risk);
            GridValueWrapper riskWrapper = new GridValueWrapper();
            riskWrapper.setValue(formattedRisk);
            riskWrapper.addStyle("color", riskColor);
            riskWrapper.addStyle("font-weight", "bold");
            GridValueWrapper linkWrapper = null;
            // The type must be non-null because equals is called on it. Only "Filter" and
            // "knowledge" results get a search link; any other type leaves linkWrapper null.
            String type = topResults.getType();
            if(type.equals("Filter") || type.equals("knowledge"))
            {
                boolean isKnowledge = type.equals("knowledge");
                // The result's sources are joined with commas and passed as a single argument to
                // the JavaScript call.
                String sourceId = topResults.getSourcesStr(",");
                String id = topResults.getId();
                String idForJavaScript = id;
                idForJavaScript = ZalmerioUtil.updateAsHtmlString(idForJavaScript);
                // After the HTML conversion, each single quote becomes \' so the id cannot end the
                // single-quoted JavaScript argument early.
                idForJavaScript = ZalmerioUtil.replaceAll(idForJavaScript, "'", "\\'");
                int numberOfLinks = 1;
                String[] links = new String[numberOfLinks];
                String[] tooltips = new String[numberOfLinks];
                String[] imagePaths = new String[numberOfLinks];
                // The isKnowledge boolean is passed as the text 'true' or 'false'. The start and
                // end times bound the search to the widget's time range.
                links[0] = "javascript:openSearchFromDashboard('[BASE_DIRECTORY]','" + sourceId + "', '" + idForJavaScript + "', '" + isKnowledge + "', '" + startTimestr + "', '" + endTimestr + "', 'false',null,false,'HomePageHealthViewModel')";
                linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, null);
                linkWrapper.addClassName("magnifying-glass-icon");
                linkWrapper.setCustomType("link");
            }
            // Positions match the columns from createTableMeta. The count is boxed as a Long for
            // the number column.
            Object[] data = new Object[4];
            data[0] = sourceName;
            data[1] = name;
            data[2] = new Long(total);
            data[3] = riskWrapper;
            tableRow.setData(data);
            tableRow.setLinkWrapper(linkWrapper);
            tableRows.add(tableRow);
        }
        return tableRows;
    }

    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest)
    {
        return 2;
    }
}
