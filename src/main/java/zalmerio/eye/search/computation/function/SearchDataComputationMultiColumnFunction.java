/*
 * Combines an array of child computation functions into one result row whose columns are the
 * children's columns joined in array order. Each event query goes to every child, and at doFinal
 * the first event of each child's result model is copied into one shared buffer at a running
 * column offset. Most lifecycle and setting calls, such as clear, resume, reusable, ignore-empty,
 * info, merge and deserialization updates, are passed on to each child, and query methods combine
 * the children's answers. The table model built by createTableModel in init or clone must match
 * the column order that doFinal writes.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.simple.JSONObject;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationMultiColumnFunction
	extends SearchDataComputationFunction
{
	private static final long serialVersionUID = 6727213029335743604L;
	
	/**
	 * Children in column order; most methods check for null, but getNumberOfInstances,
	 * getMemorySize, setInfo, getStartTime and getEndTime do not.
	 */
	protected SearchDataComputationFunction[] functions=null;
    
    
    /**
     * Builds an empty table whose metadata lists every child's columns in array order, e.g.
     * children with 2 and 1 columns give 3 columns; a child with no model or no metadata adds
     * none.
     */
    protected SearchResultTableDataModel createTableModel()
    {
    	SearchResultTableDataModel model=new SearchResultTableDataModel();
    	ArrayList list=new ArrayList();
    	for (int i = 0; i < functions.length; i++)
		{			
    		SearchResultDataModel dataModel=functions[i].getResultModel();
    		// A child whose model is not built yet is initialized here so its columns can be read.
    		if (dataModel==null)
    		{
    			functions[i].init();
    			dataModel=functions[i].getResultModel();
    		}
    			
			if (dataModel!=null && dataModel.getMetaData()!=null)
			{
				SearchDataMetaColumnInfo[] columns=dataModel.getMetaData().getColumns();
				if (columns!=null)
					for (int j = 0; j < columns.length; j++)
					{
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[j];
						list.add(searchDataMetaColumnInfo);
						
					}				
			}				
		}
    	SearchDataMetaColumnInfo[] columns=(SearchDataMetaColumnInfo[])list.toArray(new SearchDataMetaColumnInfo[list.size()]);
    	model.setMeta(columns);
    	return model;
    }

    public void clearResultModel()
    {
    	
    	if (functions!=null)
			for (int i = 0; i < functions.length; i++)
				functions[i].clearResultModel();
    	super.clearResultModel();
    }

    /**
     * Children are cloned one by one so the copy does not share child state with this instance; a
     * non-reusable copy also gets a new table model built from its own children.
     */
    public Object clone()
    	throws CloneNotSupportedException
    {
    	SearchDataComputationMultiColumnFunction result=(SearchDataComputationMultiColumnFunction)super.clone();
    	if (functions!=null)
    	{
    		result.functions=new SearchDataComputationFunction[functions.length];
    		for (int i = 0; i < functions.length; i++)
    			result.functions[i]=(SearchDataComputationFunction)functions[i].clone();
    	}
    	if (!isReusable())
    		result.resultModel=result.createTableModel();
    	return result;
    }
    
    
    public void resume()
    {
       	if (functions!=null)
			for (int i = 0; i < functions.length; i++)
				functions[i].resume();
    }

    /**
     * Children only get localInit, not a full init, before the combined model is built from their
     * result models and given this function's CPU limit.
     */
    public void init()
    {
    	super.init();
    	if (functions!=null)
			for (int i = 0; i < functions.length; i++)
			{
				SearchDataComputationFunction func=functions[i];
				func.localInit();
			}
    	resultModel=createTableModel();
    	if (resultModel!=null)
    		resultModel.setCpuLimit(getCpuLimit());
    }
    

    /**
     * The same query goes to each child in array order; an exception from one child stops the
     * loop, so later children miss that event.
     */
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception
    {
    	if (functions!=null)
			for (int i = 0; i < functions.length; i++)
			{
				SearchDataComputationFunction func=functions[i];
				func.processEvent(query);
			}
    }

    
    public void doFinal(SearchDataDoFinalRequest request)
    {
    	super.doFinal(request);
    	if (functions!=null)
    	{    		
    		// A total function in the request is cast to a multi-column function, and its children
    		// are matched to these by index; the original is put back on the request at the end.
    		SearchDataComputationFunction origTotalFunction=request==null?null:request.getDirectOrTotalFunction();
    		SearchDataComputationFunction[] totalFuncs=null;
    		if (origTotalFunction!=null)
    			totalFuncs=((SearchDataComputationMultiColumnFunction)origTotalFunction).getFunctions();
    		SearchResultTableDataModel model=(SearchResultTableDataModel)resultModel;
    		// A reusable model is emptied first so that each doFinal leaves a single row.
    		if (isReusable())
    			model.clear();
    		// Buffer width comes from the model built at init, and count is the offset of the
    		// current child's first column.
    		Object[] data=new Object[model.getMetaData().getColumnsCount()];
    		int count=0;
    		for (int i = 0; i < functions.length; i++)
			{
				SearchDataComputationFunction func=functions[i];
				// Each child finishes against its own matching total child, so percent-style
				// children see the right total.
				if (totalFuncs!=null)
					request.setDirectTotalFunction(totalFuncs[i]);
				func.doFinal(request);
				SearchDataMetaColumnInfo[] columns=func.getMeta().getColumns();

				SearchResultDataModel dataModel=func.getResultModel();				
				if (dataModel!=null)
				{
					// UI preferences are copied only on the direct pass, when the request has no
					// total function.
					if (request!=null && request.getDirectOrTotalFunction()==null)
					{
						JSONObject uiPrefs=dataModel.getUiPrefs();
						if (uiPrefs!=null)
							model.addUIPrefs(uiPrefs, true);
					}						
					// Only the first event of each child's result is read, which holds the child's
					// single aggregate row.
					dataModel.goStart();
					SearchDataModelEvent event=dataModel.nextEvent();
					if (event!=null)
					{
						for (int j = 0; j < columns.length; j++)
						{
							// The value is read through a clone with its real name cleared; if
							// clone returns null, the original column is used.
							SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[j].clone();
							if (searchDataMetaColumnInfo==null)
								searchDataMetaColumnInfo=columns[j];
							else
								searchDataMetaColumnInfo.setRealName(null);
							data[count+j]=event.getDataByMeta(searchDataMetaColumnInfo.getMetaQuery());
						}
		    		}
				}				
				// The offset moves on by the child's column count even when the child gave no
				// model or event, so later columns keep their places and the gap stays null.
				count+=columns.length;
			}
    		if (data!=null)
    		{
    			boolean addRow=false;
    			// A row is added only if at least one cell is non-null; that row is also set as
    			// the totals event.
    			for (int i = 0; i < data.length; i++)
				{					
					Object object = data[i];
					if (object!=null)
					{
						addRow=true;	
						break;
					}
				}
    			if (addRow)
    			{
    				SearchResultTableDataRow row=new SearchResultTableDataRow();
    				row.setData(data);
    				model.addRow(row);
    				model.setTotalRowsEvent(row);
    			}
    				
    		}
    		setResultModel(model);
    		if (request!=null)
    			request.setDirectTotalFunction(origTotalFunction);
    	}
    		
    		
    	
    }

  

	public SearchDataComputationFunction[] getFunctions() {
		return functions;
	}

	public void setFunctions(SearchDataComputationFunction[] functions) {
		this.functions = functions;
	}

	
    /**
     * True only when the array is non-null and every child is a merge function; an empty array
     * gives true, a null array gives false.
     */
    public boolean isMergeFunction()
    {
    	
    	boolean result=false;
    	if (functions!=null)
    	{
    		result=true;
    		for (int i = 0; i < functions.length; i++)
    			if (!functions[i].isMergeFunction())
    			{
    				result=false;
    				break;
    			}
    	}
    	return result;
    }

    /**
     * Unlike isMergeFunction, a null array gives true here.
     */
    public boolean isMultiSourcesMergeFunction()
    {
    	
    	boolean result=true;
    	if (functions!=null)
    	{
    		result=true;
    		for (int i = 0; i < functions.length; i++)
    			if (!functions[i].isMultiSourcesMergeFunction())
    			{
    				result=false;
    				break;
    			}
    	}
    	return result;
    }
    
    public void setReusable(boolean reusable)
    {
    	super.setReusable(reusable);
    	if (functions!=null)
			for (int i = 0; i < functions.length; i++)
			{
				SearchDataComputationFunction func=functions[i];
				func.setReusable(reusable);
			}    	    	
    }

    public void setIgnoreEmptyData(boolean ignoreEmptyData)
    {
    	super.setIgnoreEmptyData(ignoreEmptyData);
    	if (functions!=null)
			for (int i = 0; i < functions.length; i++)
			{
				SearchDataComputationFunction func=functions[i];
				func.setIgnoreEmptyData(ignoreEmptyData);
			}    	    	
    }

    
    /**
     * Children are merged in pairs by index, and only when both arrays exist and have the same
     * length; any other argument changes nothing.
     */
    public void mergeFunction(SearchDataComputationFunction func) throws Exception
    {
    	if (func instanceof SearchDataComputationMultiColumnFunction)
    	{
    		SearchDataComputationMultiColumnFunction multiFunc=(SearchDataComputationMultiColumnFunction)func;
    		if (functions!=null && multiFunc.functions!=null && functions.length==multiFunc.functions.length)
    			for (int i = 0; i < functions.length; i++)
    			{
    				functions[i].mergeFunction(multiFunc.functions[i]);
    			}    				
    		
    	}
    }

	@Override
	public void updateFromFunctionSerialiaze(Serializable ser)
			throws Exception
	{
    	// Same pairing rule as mergeFunction: index by index, only for equal-length arrays.
    	if (ser instanceof SearchDataComputationMultiColumnFunction)
    	{
    		SearchDataComputationMultiColumnFunction multiSer=(SearchDataComputationMultiColumnFunction)ser;
    		if (functions!=null && multiSer.functions!=null && functions.length==multiSer.functions.length)
    			for (int i = 0; i < functions.length; i++)
    			{
    				functions[i].updateFromFunctionSerialiaze(multiSer.functions[i]);
    			}    				
    		
    	}
		
	}

    public long getNumberOfInstances()
    {    	
    	long numberOfInstances=0;
    			for (int i = 0; i < functions.length; i++)
    			{
    				SearchDataComputationFunction func=functions[i];
    				numberOfInstances+=func.getNumberOfInstances();
    			}    	    	
    	return numberOfInstances;
    }
    
    public long getMemorySize()
    {    	
    	long result=super.getMemorySize();
    			for (int i = 0; i < functions.length; i++)
    			{
    				SearchDataComputationFunction func=functions[i];
    				result+=func.getMemorySize();
    			}    	    	
    	return result;
    }
    
    public void setInfo(SearchDataComputationFunctionInfo info)
    {
		for (int i = 0; i < functions.length; i++)
		{
			SearchDataComputationFunction func=functions[i];
			func.setInfo(info);
		}
    }

    /**
     * Earliest non-negative child start time, or -1 if none; e.g. children reporting 50, -1 and 30
     * give 30.
     */
    public long getStartTime()
    {
    	long startTime=-1;
		for (int i = 0; i < functions.length; i++)
		{
			SearchDataComputationFunction func=functions[i];
			long st=func.getStartTime();
			if (st>=0 && (startTime==-1 || st<startTime))
				startTime=st;
		}
		
		return startTime;
    }

    /**
     * Latest non-negative child end time, or -1 if no child reports one.
     */
    public long getEndTime()
    {
    	long endTime=-1;
		for (int i = 0; i < functions.length; i++)
		{
			SearchDataComputationFunction func=functions[i];
			long et=func.getEndTime();
			if (et>=0 && (endTime==-1 || et>endTime))
				endTime=et;
		}
		
		return endTime;
    }
    
    /**
     * Any child that cannot be split per log makes the whole function unsplittable; a null array
     * allows splitting.
     */
    public boolean isAllowToSplitPerLog()
    {
    	boolean result=true;
    	if (functions!=null)
    	{
    		for (int i = 0; i < functions.length; i++)
    			if (!functions[i].isAllowToSplitPerLog())
    				return false;			
    	}
    	return result;
    	
    }

    /**
     * A total is needed if any child needs one, such as a percent child.
     */
    public boolean isTotalUsed()
    {
    	boolean result=false;
    	if (functions!=null)
    	{
    		for (int i = 0; i < functions.length; i++)
    			if (functions[i].isTotalUsed())
    				return true;    			
    	}
    	return result;
    	
    } 
    
    
    /**
     * Each child's output is wrapped in braces and indented one more tab.
     */
    public void printData(StringBuffer buffer,String prefix)
    {
    	if (functions!=null)
    	{
    		for (int i = 0; i < functions.length; i++)
    		{
    			buffer.append(prefix+" { \n");
    			functions[i].printData(buffer,prefix+"\t");
    			buffer.append(prefix+"}\n");
    		}
    	}
    }
    
    public int getFunctionGroupByKeyCount()
    {
    	int result=0;
    	if (functions!=null)
    		for (int i = 0; i < functions.length; i++)
    		{
    			result+=functions[i].getFunctionGroupByKeyCount();
    		}
    	return result;
    }

    /**
     * Joins the children's group-by keys into one array; e.g. counts 2, 0 and 1 give length 3,
     * with the first child filling slots 0 to 1 and the third child slot 2.
     */
    public Object[] getFunctionGroupByKeys(SearchDataComputationFunctionQuery query) throws Exception
    {
    	Object[] result=new Object[getFunctionGroupByKeyCount()];
    	if (functions!=null)
    	{
    		int index=0;
    		for (int i = 0; i < functions.length; i++)
    		{
    			int count=functions[i].getFunctionGroupByKeyCount();
    			if (count>0)
    			{
    				Object[] keys=functions[i].getFunctionGroupByKeys(query);
    				// If a child returns null, its slots stay null, but the index still moves past
    				// them.
    				if (keys!=null)
    					for (int i1 = 0; i1 < keys.length; i1++)
							result[index+i1]=keys[i1];
    				index+=count;
    			}    			
    		}
    	}
    	return result;
    	
    }
    
    /**
     * True if any child is a function; a null or empty array gives false.
     */
    public boolean isFunction()
    {
    	boolean result=false;
    	if (functions!=null)
			for (int i = 0; i < functions.length; i++)
			{
				result=result || functions[i].isFunction();
			}
    	return result;
    }  
}
