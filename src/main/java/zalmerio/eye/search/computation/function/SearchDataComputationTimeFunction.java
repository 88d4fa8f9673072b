/*
 * Tracks the earliest and latest date among the values given to processData and reports the span
 * between them in milliseconds. Values arrive either as Date objects or as text parsed with a
 * SimpleDateFormat built from dateFormatStr. That formatter is transient, so createTableModel
 * rebuilds it when it is missing, and clone gives non-reusable copies their own instance.
 */
package zalmerio.eye.search.computation.function;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;

public class SearchDataComputationTimeFunction extends SearchDataComputationColumnFunction
{
    private static final long      serialVersionUID      = -2568985538810847650L;
    
    /**
     * Earliest accepted epoch time; -1 means no date has been accepted yet.
     */
    protected long                 startTime                     = -1;
    /**
     * Latest accepted epoch time; it starts at -1, so any valid time replaces it.
     */
    protected long                 endTime                       = -1;
    protected int numberOfEvents                   = 0;
    protected String dateFormatStr                 = null;
    /**
     * This field is null after deserialization, and neither createTableModel nor clone builds it
     * when dateFormatStr is null or empty, so only Date inputs count then.
     */
    protected transient SimpleDateFormat dateFormat = null;
    
    protected SearchResultTableDataModel createTableModel()
    {
        if (dateFormat == null && dateFormatStr != null && dateFormatStr.length() > 0)
            dateFormat = new SimpleDateFormat(dateFormatStr);
        return super.createTableModel();
    }

    public Object clone() throws CloneNotSupportedException
    {
        SearchDataComputationTimeFunction result = (SearchDataComputationTimeFunction) super.clone();
        // SimpleDateFormat is not thread safe, so a clone that is not reusable always gets its own
        // instance.
        if (!isReusable() && result.dateFormat != null)
            result.dateFormat = (SimpleDateFormat) result.dateFormat.clone();
        else if (!isReusable() && dateFormatStr != null && dateFormatStr.length() > 0)
            result.dateFormat = new SimpleDateFormat(dateFormatStr);
        return result;
    }
    
    protected Object getColumnDataResult()
    {
        long time = 0;
        // For dates at 1000, 3000 and 5000 ms the result is 5000 - 1000 = 4000; with no usable
        // date endTime stays -1 and the result is 0.
        if (endTime > 0)
            time = endTime - startTime;
        else if (startTime == -1)
            time = 0;
        return new Long(time);    
    }
    
    public void processData(Object data)
    {
        if (data != null)
        {
            Date d = null;
            if (data instanceof Date)
                d = (Date) data;
            else if (dateFormat != null)
            {
                String str = data.toString();
                if (str != null && str.length() > 0)
                {
                    // A text that fails to parse leaves d null, so that value is skipped.
                    try
                    {
                        d = dateFormat.parse(str);
                    }
                    catch (Exception e)
                    {
                        // Not Valid Date
                    }
                }
            }
            
            if (d != null)
            {
                long time = d.getTime();
                // Negative times are ignored, and the first valid time becomes the start; after
                // that, only a strictly earlier positive time replaces it.
                if (time > -1 && (getStartTime() == -1 || (time > 0 && time < getStartTime())))
                    setStartTime(time);
                if (time > -1 && time > getEndTime())
                    setEndTime(time);
            }
        }
    }
    
    protected void updateFunctionTime(SearchDataModelEvent event)
    {
        // The parent's time update runs only when no columns are configured.
        if (columnsInfo == null || columnsInfo.length == 0)
            super.updateFunctionTime(event);
    }
    
    protected SearchDataMetaColumnInfo getMetaColumnInfo()
    {
        // The result column is numeric, named Time and grouped under the time key.
        SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("Time", "number", "");
        result.setGroupTypeKey("time");
        return result;
    }
    
    public boolean isMergeFunction()
    {
        return true;
    }
    
    public void mergeFunction(SearchDataComputationFunction func) throws Exception
    {
        super.mergeFunction(func);
    }
    
    public long getStartTime()
    {
        return startTime;
    }
    
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
    
    public long getEndTime()
    {
        return endTime;
    }
    
    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }
    
    public int getNumberOfEvents()
    {
        return numberOfEvents;
    }

    public void setNumberOfEvents(int numberOfEvents)
    {
        this.numberOfEvents = numberOfEvents;
    }

    public String getDateFormatStr()
    {
        return dateFormatStr;
    }

    public void setDateFormatStr(String dateFormatStr)
    {
        this.dateFormatStr = dateFormatStr;
    }
}
