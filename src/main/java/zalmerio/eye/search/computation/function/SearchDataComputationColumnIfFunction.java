/*
 * Column function that passes only the events matching a filter query on to the inherited column
 * processing. The filter is built from dataQuery over dataColumnsInfo, or over the inherited
 * columnsInfo when that is null, either during init through localInit or lazily on the first
 * event. Because the filter is transient, a deserialized instance has none and rebuilds it from
 * the query on its next event. With no filter, for example when dataQuery is null, no event gets
 * through.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.delegate.view.SimpleSearchDataEventFilter;

public class SearchDataComputationColumnIfFunction extends SearchDataComputationColumnFunction {

	private static final long serialVersionUID = 5320607198829082883L;

	protected String dataQuery = "";
	protected SearchComputationColumnInfo[] dataColumnsInfo = null;

	protected transient SimpleSearchDataEventFilter eventsFilter = null;
	
	public void processEvent( SearchDataComputationFunctionQuery query ) throws Exception
	{
		if ( query == null  || query.getEvent() == null) return; 

    	if ( eventsFilter == null && dataQuery != null  )
    	{
    		eventsFilter = new SimpleSearchDataEventFilter();
    		eventsFilter.setColumns(this.dataColumnsInfo == null ? columnsInfo : dataColumnsInfo);
    		eventsFilter.setFilter(this.dataQuery);
    	}
    	
		// Events the filter rejects are dropped before any column lookup, so they add nothing to
		// the result.
		if ( eventsFilter != null && eventsFilter.accept(query.getEvent())  )
		{
			super.processEvent(query);
		}
	}

	public void localInit()
	{
    	// Unlike the lazy build in processEvent, this build turns reuse off on the filter.
    	if ( eventsFilter == null && dataQuery != null  )
    	{
    		eventsFilter = new SimpleSearchDataEventFilter();
    		eventsFilter.setAllowReuse(false);
    		eventsFilter.setColumns(this.dataColumnsInfo == null ? columnsInfo : dataColumnsInfo);
    		eventsFilter.setFilter(this.dataQuery);
    	}		
	}

	public void init()
	{
		super.init();
		localInit();
	}
	
    public void processEmptyEvent( SearchDataComputationFunctionQuery query ) throws Exception
    {
    	// Clears the ignore-empty flag, so averaging subclasses report 0.0 instead of the default
    	// value when nothing was counted.
    	setIgnoreEmptyData(false);    
    }  
    
    public boolean isMergeFunction()
    {
    	return true;	
    }

    
	public String getDataQuery() {
		return dataQuery;
	}

	public void setDataQuery(String dataQuery) {
		this.dataQuery = dataQuery;
	}

	public SearchComputationColumnInfo[] getDataColumnsInfo() {
		return dataColumnsInfo;
	}

	public void setDataColumnsInfo(SearchComputationColumnInfo[] dataColumnsInfo) {
		this.dataColumnsInfo = dataColumnsInfo;
	}

	public SimpleSearchDataEventFilter getEventsFilter() {
		return eventsFilter;
	}

	public void setEventsFilter(SimpleSearchDataEventFilter eventsFilter) {
		this.eventsFilter = eventsFilter;
	}


	public  Object clone() throws   CloneNotSupportedException 
    {
        Object result =  super.clone();

        if ( result instanceof SearchDataComputationColumnIfFunction )
        {
        }
        
        return result;
    }
    

}
