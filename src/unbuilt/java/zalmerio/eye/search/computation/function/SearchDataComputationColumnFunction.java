/*
 * Base for functions that reduce events to one value held in a single-column table. processEvent
 * picks the first non-null value among the configured columns, either from a prepared
 * name-to-value map or from the event through each column's meta query, and hands it to
 * processData, which subclasses fill in. doFinal asks getColumnDataResult for the value and writes
 * it as the model's only row and as its total row. Merging goes through mergeFunction, which
 * subclasses extend with their own accumulators after calling this one.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationColumnFunction extends SearchDataComputationFunction {

	private static final long serialVersionUID = 7623591012193270737L;
	public static final String COLUMN_NUMBER_SEPARATOR = " ";
	
	protected  SearchComputationColumnInfo[]   columnsInfo = null;
	
	public SearchDataComputationColumnFunction()
	{
		setNumberOfInstances(1);
	}
	
	/**
	 * Uses the subclass's meta column, or a numeric "Total" column when it gives none, and lets
	 * the first column info update it.
	 */
	protected SearchResultTableDataModel createTableModel()
    {
        SearchResultTableDataModel  model = new SearchResultTableDataModel();
        SearchDataMetaColumnInfo column = getMetaColumnInfo();
        
        if ( column == null )//default
         column = new SearchDataMetaColumnInfo("Total","number","");
        
        if (  columnsInfo != null && columnsInfo.length > 0 )
        {
        	columnsInfo[0].updateSearchMetaColumn(column);
        }
        
        SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[]{  column } ;
        model.setMeta(columns);
        
        return model;
        
    }
	
	/**
	 * With prefix "simplefunc" and a first column named price, returns "simplefunc_price"; without
	 * columns the prefix comes back unchanged.
	 */
	protected String createGroupKeyWithColumn(String prefixKey)
	{
	      if ( columnsInfo != null && columnsInfo.length > 0 )
	        {
	        	prefixKey += "_"+ columnsInfo[0].getColumnName();
	        }
	      
	      return prefixKey;
	}
	
	public  Object clone() throws   CloneNotSupportedException 
    {
		SearchDataComputationColumnFunction result =  (SearchDataComputationColumnFunction)super.clone();

		// A non-reusable clone gets its own fresh table model instead of the one it was cloned
		// from.
		if ( this.isReusable()==false)
			result.resultModel = createTableModel();
		
        return result;
    }
	
    public void init()
    {
    	super.init();
    	// Each init starts a new model, so earlier rows are discarded, and passes on the current
    	// CPU limit.
    	resultModel = createTableModel();
    	if ( resultModel != null )
    		resultModel.setCpuLimit( getCpuLimit() );
    }	
    
    
    public void processEvent( SearchDataComputationFunctionQuery  query ) throws Exception
    {
    	if ( query == null || query.getEvent() == null ) return;
    	
    	// Runs for every non-null event, including events later stopped by a result-name mismatch.
    	updateEventData(query.getEvent());
    	
    	Object data = null;

    	if ( columnsInfo != null )
    	{
    		for ( int i=0; i<columnsInfo.length;i++)
    		{
    			SearchComputationColumnInfo columnInfo = columnsInfo[ i ];
    			
    			if ( query.getNamesToValues() != null )
    			{
    				// With a name-to-value map, lookup goes by the column's lower term, and no
    				// result-name check applies.
    				data = query.getNamesToValues().get(columnInfo.getLowerTerm());
    			}else
    			{
    				SearchResultDataModel model = query.getModel();
    				
    		    	// a column bound to another result model stops the event
    		    	if ( columnInfo.getResultName() != null && columnInfo.getResultName().length() > 0  )
    		    		if ( model.getName() == null || columnInfo.getResultName().equalsIgnoreCase(model.getName()) == false )
    		    			return;
    		    	
    				if ( isUsedGetEventByMeta())
    				{
    					SearchDataMetaQuery metaQuery = columnInfo.getMetaQuery();
    					
    					if ( metaQuery != null )
    					{
    		    			data = query.getEvent().getDataByMeta( metaQuery);
    		    		}    
    				}
    			}
    			
    			// Columns are tried in order and the first non-null value wins; if none has one,
    			// processData still receives null.
    			if ( data != null )  
    				break;
    		}
    	}
    	
		processData(data);    	
    }
    
    protected boolean isUsedGetEventByMeta()
    {
    	return true;
    }
    
    /**
     * Clears the ignore-empty flag, so subclasses handle an empty result as if an event had been
     * seen.
     */
    public void processEmptyEvent( SearchDataComputationFunctionQuery query ) throws Exception
    {
    	setIgnoreEmptyData(false);    
    }    
    
    public void processData(Object data)
    {
    	//empty functions
    }
    
    public Object getExternalColumnDataResult()
    {
    	return getColumnDataResult();
    }
    
    protected Object getColumnDataResult()
    {
    	return null;
    }
    
    protected Object getColumnDataResult(SearchDataDoFinalRequest request)
    {
    	return getColumnDataResult();
    }
    
    protected SearchDataMetaColumnInfo getMetaColumnInfo()
    {
    	return null;
    }

    /**
     * A reusable function clears the model first, so repeated calls keep a single row; a null
     * result leaves the model empty.
     */
    public void doFinal( SearchDataDoFinalRequest  request)
    {
        if ( resultModel == null  )
        	resultModel = createTableModel();
        
    	SearchResultTableDataModel  model = (SearchResultTableDataModel)resultModel;
    	
    	if ( isReusable() )
    		model.clear();
    	
		Object data = getColumnDataResult(request);
		
		if ( data != null )
		{
			SearchResultTableDataRow row = new SearchResultTableDataRow();
			row.setData( new Object[] { data });
			model.addRow(row);
			model.setTotalRowsEvent(row);
		}
    	
        setResultModel(model);
    	
    }    
    
    public void resume()
    {
        // Replaces only an existing model; a null model stays null until init or doFinal creates
        // one.
        if ( resultModel != null )
       	 resultModel = createTableModel();
    }       

    

	public SearchComputationColumnInfo[] getColumnsInfo() {
		return columnsInfo;
	}

	public void setColumnsInfo(SearchComputationColumnInfo[] columnsInfo) {
		this.columnsInfo = columnsInfo;
	}

	protected Object getDefaultValue()
    {
    	return null;
    }

    public void updateFromFunctionSerialiaze( Serializable ser) throws Exception
    {
    	// Serialized function state is merged into this one; any other serializable value is
    	// ignored.
    	if ( ser instanceof SearchDataComputationFunction)
    	{
    		SearchDataComputationFunction funcSer = (SearchDataComputationFunction)ser;
    		mergeFunction( funcSer);
    	}
    }


    public void mergeFunction( SearchDataComputationFunction func ) throws Exception
    {
    	mergeEventData(func);
    }	
    
    
    protected SearchComputationColumnInfo[]  getOutgoingUseColumns()
    {
    	return getColumnsInfo();
    }

    /**
     * Always 1, whatever value was passed to setNumberOfInstances.
     */
    public long getNumberOfInstances()
    {
    	return 1;
    }

    public long getMemorySize()
    {
    	return super.getMemorySize()+4;
    } 
    
    public void clearResultModel()
    {
    	super.clearResultModel();
    	// Also drops the column infos, so processEvent finds no columns until they are set again.
    	setColumnsInfo(null);
    }

    
    public boolean isFunction()
    {
    	return true;
    }

	public void printData(StringBuffer buffer,String prefix) {
		
		SearchDataMetaColumnInfo column = getMetaColumnInfo();
		String name = column != null ? column.getColumnName() : "value" ;
		Object dataResult = getColumnDataResult();

		// Appends name:value, with the name taken from the meta column or "value", or name:
		// followed by a newline when there is no result.
		buffer.append(prefix+ name+":"+( dataResult != null ? dataResult : "\n"));
	}
	
	/**
	 * Parses the trimmed text and on failure retries with the text before the first space: " 12.5
	 * kg" gives 12.5 and "abc def" gives NaN, while "abc" with no space and null both give 0.
	 */
	protected double convertToNumber(String data)
	{
		double dataNum = 0;
		
		if ( data != null )
		{
			String dataStr  = data.trim();
			
			try
			{
				dataNum=Double.parseDouble(dataStr);
			}catch ( Exception e)
			{
				//number as string
				int index = dataStr.indexOf(" ");
				if ( index >= 0 )
				{
					dataStr  = dataStr.substring(0,index);

					try {
						dataNum=Double.parseDouble(dataStr);
					} catch (Exception e1) {
						dataNum=Double.NaN;
					}
				}
			}
		}
		
		return dataNum;
	}
}
