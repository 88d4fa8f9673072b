package zalmerio.eye.data;

import java.io.Serializable;

/**
 * The class is responsible for holding all parameters of a Data-Request or
 * Data-Query. The data-request will be passed from the GUI to the
 * data layer in order to generate the file records. All the parameters
 * passed by the user will be used by the data-layer to better display the records.
 * 
 */


public class DataQuery implements Cloneable, Serializable
{
	/**
	 * Operation status moves between these four values; a clone always starts back at
	 * NO_OPERATION.
	 */
	private static final long serialVersionUID = -6649484019431301023L;
	public final static int NO_OPERATION = 0;
	public final static int STARTED_OPERATION = 1;
	public final static int FINISHED_OPERATION = 2;
	public final static int CANCELED_OPERATION = 3;
	
    protected int type;
    protected RecordFilter filter;
    protected Object source;
    protected boolean addOriginaldata = false;
    protected int operationStatus = NO_OPERATION;
    
    public DataQuery(int type)
    {
        setType(type);
    }
    
    public DataQuery(int type, RecordFilter filter, Object source)
    {
        setType(type);
        setFilter(filter);
        setSource(source);
    }
    
    public void setType(int type)
    {
        this.type = type;
    }
    
    public int getType() {
        return type;
    }
    
    /**
     * sets the data filter
     * @param filter RecordFilter
     */
    public void setFilter(RecordFilter filter)
    {
        this.filter = filter;
    }
    
    /**
     * gets the data filter
     * @return RecordFilter
     */
    public RecordFilter getFilter()
    {
        return filter;
    }
    
    /**
     * detects if the filter is being used
     * @return boolean
     */
    public boolean isUsingFilter()
    {
        // A null filter means all records are taken without filtering.
        return filter != null;
    }
    
    /**
     * sets the data source
     * @param source Object
     */
    public void setSource(Object source)
    {
        this.source = source;
    }
    
    /**
     * gets the data source
     * @return Object
     */
    public Object getSource()
    {
        return source;
    }
	
	/**
	 * Shallow copy: filter and source are shared with the original, only the status is reset so
	 * the copy can run as a fresh operation.
	 */
	public Object clone() throws CloneNotSupportedException 
	{       
		DataQuery result = (DataQuery)super.clone();
		result.operationStatus = NO_OPERATION;
		return result;    		
	}
	
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        appendParametersString(buffer);
        
        return buffer.toString();
    }
    
    /**
     * Produces "source=...,type=...,filter=..."; a null source or filter prints as an empty value.
     */
    protected void appendParametersString(StringBuffer buffer)
    {
        appendParameter(buffer, "source", getSource());
        appendParameter(buffer, "type", String.valueOf(getType()));
        appendParameter(buffer, "filter", getFilter());
    }
    
    protected void appendParameter(StringBuffer buffer, String paramName, Object obj)
    {
        appendParameter(buffer, paramName, obj == null ? "" : obj.toString());
    }
    
    protected void appendParameter(StringBuffer buffer, String paramName, String param)
    {
        // The comma goes before every parameter except the first, so no trailing separator
        // appears.
        if (buffer.length() > 0)
        {
            buffer.append(",");
        }
        buffer.append(paramName);
        buffer.append("=");
        buffer.append(param);
    }

	public boolean isAddingOriginalDataToResult() {
		return addOriginaldata;
	}

	public void setAddOriginalDataToResult(boolean addOriginaldata) {
		this.addOriginaldata = addOriginaldata;
	}

	public int getOperationStatus() {
		return operationStatus;
	}

	public void setOperationStatus(int operationStatus) {
		this.operationStatus = operationStatus;
	}
	
	public boolean isStarted() {
		return operationStatus == STARTED_OPERATION;
	}
	
	public boolean isFinished() {
		return operationStatus == FINISHED_OPERATION;
	}
	
	public boolean isCanceled() {
		return operationStatus == CANCELED_OPERATION;
	}
	
	public boolean isNoOperation() {
		return operationStatus == NO_OPERATION;
	}
	
	public void resetStatus() {
		operationStatus = NO_OPERATION;
	}
}
