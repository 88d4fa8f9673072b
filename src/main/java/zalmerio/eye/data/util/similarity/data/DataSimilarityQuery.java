/*
 * Query over two records stored as Object arrays in the inherited obj1 and obj2 slots, with typed
 * accessors that cast them back. getNextObject goes through getNextString, the hook for streaming
 * input to bulk comparison, and DataSimilarityComputation casts whatever it returns to Object[].
 */
package zalmerio.eye.data.util.similarity.data;

import java.util.Set;

import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

public class DataSimilarityQuery  extends SimilarityQuery {
    public static final String DEFAULT_NUMBER_PATTERN =  "(\\p{Punct}?\\d\\p{Punct}?)+";
    
    public DataSimilarityQuery() {
        
    }
    
    public DataSimilarityQuery(Object data1,  Object data2)
    {
        super(data1, data2);
    }
     
    public LogRecord getNextRecord() {
        return null;
    }
    
    public Object[] getData1()
    {
        // Throws ClassCastException if obj1 was set to anything other than an object array.
        return (Object[]) super.getObj1();
    }
    
    public Object[] getData2()
    {
        return (Object[]) super.getObj2();
    }
    
    public Object getNextObject()  {
        return getNextString();
    }
    
    public String getNextString()
    {
        return null;
    }
    
    protected DataSimilarityQueryInfo getDataSimilarityQueryInfo()
    {
        // Throws ClassCastException if the query info is some other SimilarityQueryInfo subtype.
        return (DataSimilarityQueryInfo) queryInfo;
    }
    
    
    public Set getExcludeColumns()
    {
        DataSimilarityQueryInfo info = getDataSimilarityQueryInfo();
        if (info == null)
            return null;
        return null;
    }
    
    public Set getIncludeColumns()
    {
        DataSimilarityQueryInfo info = getDataSimilarityQueryInfo();
        if (info == null)
            return null;
        return null;
    }
}
