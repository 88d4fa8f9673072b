/*
 * Aggregates analytics-stream events into one wrapper and renders it as a single table row.
 * processEvent and mergeFunction pass wrappers to mergeAnalyticsStreamWrapper, which clones the
 * first non-null one and merges each later one into that copy. getFunctionSerialiaze and
 * updateFromFunctionSerialiaze carry the wrapper across serialization. setColumns must run before
 * init, or before the lazy build in doFinal, for the table to get column metadata; doFinal then
 * writes type, name with optional link, risk and count as one row. Results are grouped by one key,
 * the wrapper's id.
 */
package zalmerio.eye.search.computation.function.analyticstream;

import java.io.Serializable;

import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.enhancements.bridge.analyticsstream.AnalyticsStreamWrapper;
import zalmerio.eye.search.data.impl.enhancements.bridge.analyticsstream.SearchDataModeAnalyticsStreamEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.StringUtil;

public class SearchDataComputationAnalyticStreamFunction extends SearchDataComputationFunction {


    private static final long serialVersionUID = -9045280953846577302L;

    /**
     * Accumulated state; it stays null until the first non-null wrapper arrives, and while it is
     * null doFinal adds no row.
     */
    protected AnalyticsStreamWrapper analyticsStreamWrapper = null;
    /**
     * Transient, so it is not serialized; if it is null when the model is built, createResultModel
     * sets no metadata.
     */
    protected transient SearchComputationColumnInfo[] operationColumns;

    @Override
	public int  getFunctionGroupByKeyCount()
    {
        return 1;
    }

    @Override
	public Object[] getFunctionGroupByKeys(SearchDataComputationFunctionQuery query) throws Exception
    {
        // Casts the event to SearchDataModeAnalyticsStreamEvent, so any other event type throws
        // ClassCastException. A null wrapper or null id gives the empty-string key, so all such
        // events share one group.
        AnalyticsStreamWrapper analyticsStreamWrapper = ((SearchDataModeAnalyticsStreamEvent) query.getEvent()).getAnalyticsStreamWrapper();
        return new Object[]{ (analyticsStreamWrapper !=null && analyticsStreamWrapper.getId() !=null) ? (analyticsStreamWrapper.getId()): ""};
    }

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        // resultModel is null when init has not run, so it is built here on demand.
        if (resultModel == null) {
            resultModel = createResultModel();
        }
        
        SearchResultTableDataModel model = (SearchResultTableDataModel) resultModel;
        // When reusable, rows from earlier doFinal calls are dropped so the model holds only this
        // call's row; otherwise each call appends another row.
        if(isReusable())
            model.clear();

        // With nothing merged, the model is left without a new row, and is empty if it was just
        // cleared.
        if (analyticsStreamWrapper == null)
            return;
        String link = analyticsStreamWrapper.getQueryFilter();

        SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();
        int len = 5;
        int i = 0;
        Object[] data = new Object[len];
        String type = analyticsStreamWrapper.getType();
        type = HealthViewModelHelper.getFormattedProblemType(type);
        data[i++] = type;
        // Index 1 holds the name; with a non-empty query filter the filter travels with it,
        // otherwise the name doubles as its own filter.
        data[i++] = StringUtil.isEmpty(link) ? new AnalyticsPredefinedColumnValue(analyticsStreamWrapper.getName()) : new AnalyticsPredefinedColumnValue(analyticsStreamWrapper.getName(), link);

        data[i++] = analyticsStreamWrapper.getRisk();
        data[i++] = analyticsStreamWrapper.getCount();
       
        tableDataRow.setData(data);

        // The link goes on cell index 1, the name column that createResultModel marks linkable and
        // as the group column.
        if (StringUtil.isNotEmpty(link))
        {
            GridValueWrapper linkWrapper = new GridValueWrapper();
            linkWrapper.setLinks(new String[]{link});
            tableDataRow.addLinkWrapper(1, linkWrapper);
        }

        model.addRow(tableDataRow);

    }

    @Override
    public void init() {
        super.init();
        resultModel = createResultModel();
        resultModel.setCpuLimit(getCpuLimit());
    }

    private SearchResultDataModel createResultModel() {
        SearchResultTableDataModel model = new SearchResultTableDataModel();
        // Without operationColumns the model gets no metadata.
        if (operationColumns != null) {
            int length = operationColumns.length;
            SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[length];
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    columns[i] = operationColumns[i].createSearchMetaColumn();
                    // Column 0, where doFinal puts the formatted type, is set not linkable.
                    if (i == 0) {
                        columns[i].setLinkable(false);
                    }
                    if (i == 1)
                    {
                        // Column 1, the name, is the group column under the "analyticstream" key
                        // and is linkable.
                        columns[i].setGroupTypeKey("analyticstream");
                        columns[i].setGroupColumn(true);
                        columns[i].setLinkable(true);
                        columns[i].setIgnoreLinkColumnName();
                    }

                    // Columns from index 2 on, the positions doFinal fills with risk and count,
                    // are numeric function columns grouped by their show name.
                    boolean isFunctionColumn = i > 1;
                    if (isFunctionColumn) {
                        columns[i].setGroupTypeKey(operationColumns[i].getShowName());
                        columns[i].setColumnType("number");
                    }

                    columns[i].setFunctionColumn(isFunctionColumn);

                }
            }
            model.setMeta(columns);
        }
        return model;
    }

    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {

        AnalyticsStreamWrapper otherAnalyticsStreamWrapper = ((SearchDataModeAnalyticsStreamEvent) query.getEvent()).getAnalyticsStreamWrapper();
        mergeAnalyticsStreamWrapper(otherAnalyticsStreamWrapper);
    }

    private void mergeAnalyticsStreamWrapper(AnalyticsStreamWrapper otherAnalyticsStreamWrapper) throws CloneNotSupportedException
    {
        // A null incoming wrapper leaves the accumulated state unchanged.
        if (otherAnalyticsStreamWrapper == null)
            return;
        if (analyticsStreamWrapper == null) {
            if (otherAnalyticsStreamWrapper != null) {
                // The first wrapper is cloned so later merges change this function's own copy and
                // not the event's object.
                analyticsStreamWrapper = (AnalyticsStreamWrapper) otherAnalyticsStreamWrapper.clone();
            }
        }
        else{
            analyticsStreamWrapper.merge(otherAnalyticsStreamWrapper);
        }
    }

    @Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
    	// Functions of any other class are ignored.
    	if(func instanceof SearchDataComputationAnalyticStreamFunction){
    		SearchDataComputationAnalyticStreamFunction analyticsStreamFunction = (SearchDataComputationAnalyticStreamFunction) func;
            mergeAnalyticsStreamWrapper(analyticsStreamFunction.getAnalyticsStreamWrapper());
    	}
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        SearchDataComputationAnalyticStreamFunction clone = (SearchDataComputationAnalyticStreamFunction) super.clone();
        // The wrapper is cloned here so that merging into the clone does not also change this
        // instance's wrapper.
        if(analyticsStreamWrapper!= null)
            clone.analyticsStreamWrapper = (AnalyticsStreamWrapper) analyticsStreamWrapper.clone();
        // A non-reusable clone gets a new result model, built from the same operationColumns
        // array.
        if(!isReusable())
            clone.resultModel = clone.createResultModel();
        return clone;
    }

    @Override
	public Serializable getFunctionSerialiaze() throws Exception
    {
        // Only the wrapper is serialized, and it may be null.
        return analyticsStreamWrapper;
    }

    @Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception
    {
        // Accepts either a bare wrapper or a whole function and keeps the reference without
        // cloning it; any other value leaves the state unchanged.
        if (ser instanceof AnalyticsStreamWrapper)
        {
            analyticsStreamWrapper = (AnalyticsStreamWrapper) ser;
        }
        else{
            if (ser instanceof SearchDataComputationAnalyticStreamFunction){
                SearchDataComputationAnalyticStreamFunction analyticsFunction = (SearchDataComputationAnalyticStreamFunction) ser;
                analyticsStreamWrapper = analyticsFunction.getAnalyticsStreamWrapper();
            }
        }
    }


    public AnalyticsStreamWrapper getAnalyticsStreamWrapper()
    {
        return analyticsStreamWrapper;
    }

    public void setAnalyticsStreamWrapper(AnalyticsStreamWrapper analyticsStreamWrapper)
    {
        this.analyticsStreamWrapper = analyticsStreamWrapper;
    }

    public void setColumns(SearchComputationColumnInfo[] operationColumns) {
        this.operationColumns = operationColumns;
    }

    @Override
    public boolean isMergeFunction()
    {
        return true;
    }

    @Override
	public boolean isFunction()
    {
        return true;
    }

    @Override
	public boolean isAllowCache()
    {
        return false;
    }
}
