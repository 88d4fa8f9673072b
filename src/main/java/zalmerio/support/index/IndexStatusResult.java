/*
 * Holds index status figures for a query result: the expected number of indexed logs and the
 * maximum index size in bytes and as a percent, each set and read through its accessor.
 */
package zalmerio.support.index;

import zalmerio.support.SupportResult;

public class IndexStatusResult extends SupportResult
{
    private static final long serialVersionUID = 6412750828435149716L;

    
    /**
     * A count rather than the id set the query carries. It stays 0 until set.
     */
    protected int expectedNumOfIndexedLogs;
    
    protected long maxIndexSizeBytes;

    protected float maxIndexSizePercent;


    public int getExpectedNumOfIndexedLogs()
    {
        return expectedNumOfIndexedLogs;
    }


    public void setExpectedNumOfIndexedLogs(int expectedNumOfIndexedLogs)
    {
        this.expectedNumOfIndexedLogs = expectedNumOfIndexedLogs;
    }


    public long getMaxIndexSizeBytes()
    {
        return maxIndexSizeBytes;
    }


    public void setMaxIndexSizeBytes(long maxIndexSizeBytes)
    {
        this.maxIndexSizeBytes = maxIndexSizeBytes;
    }


    public float getMaxIndexSizePercent()
    {
        return maxIndexSizePercent;
    }


    public void setMaxIndexSizePercent(float maxIndexSizePercent)
    {
        this.maxIndexSizePercent = maxIndexSizePercent;
    }
}
