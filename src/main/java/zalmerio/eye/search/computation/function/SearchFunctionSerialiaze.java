/*
 * A serializable pair of two payloads, function data and delegate data, either of which may be
 * null.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;

public class SearchFunctionSerialiaze implements Serializable
{
    private static final long serialVersionUID = -3611014964906476401L;
    
    /**
     * Both fields are typed Serializable, so the holder can be written with Java serialization as
     * long as the payloads' own contents serialize.
     */
    protected Serializable functionData = null;
    protected Serializable delegateData = null;
    
    public SearchFunctionSerialiaze()
    {
    }
    
    public SearchFunctionSerialiaze(Serializable functionData, Serializable delegateData)
    {
        this.functionData = functionData;
        this.delegateData = delegateData;
    }

    public Serializable getFunctionData()
    {
        return functionData;
    }

    public void setFunctionData(Serializable functionData)
    {
        this.functionData = functionData;
    }

    public Serializable getDelegateData()
    {
        return delegateData;
    }

    public void setDelegateData(Serializable delegateData)
    {
        this.delegateData = delegateData;
    }
}
