/*
 * Base query carrying the two objects to compare, a flag for all-versus-all comparison, a match
 * threshold and optional per-query info. Subclasses supply the type key that SimilarityManager
 * dispatches on and the iterator-style getNextObject that feeds bulk comparisons.
 */
package zalmerio.eye.data.util.similarity.admin;

public abstract class SimilarityQuery implements Cloneable{
    protected Object obj1, obj2;
    protected boolean compareAll;
    /**
     * Starts at 0.8 on its own, not from SimilarityManager.DEFAULT_THRESHOLD.
     */
    protected double threshold = 0.8;
    protected SimilarityQueryInfo queryInfo;

    public SimilarityQuery()
    {    }

    public SimilarityQuery(Object obj1, Object obj2)
    {
        this.obj1 = obj1;
        this.obj2 = obj2;
    }

    public String getSimilarityType()
    {
        // Returning null makes SimilarityManager reject the query, so a subclass meant for
        // dispatch has to override it.
        return null;
    }

    public Object getObj1()
    {
        return obj1;
    }

    public void setObj1(Object obj1)
    {
        this.obj1 = obj1;
    }

    public Object getObj2()
    {
        return obj2;
    }

    public void setObj2(Object obj2)
    {
        this.obj2 = obj2;
    }
    
    public abstract Object getNextObject();

    public boolean isCompareAll()
    {
        return compareAll;
    }

    public void setCompareAll(boolean compareAll)
    {
        this.compareAll = compareAll;
    }

    public Object clone()
    {
        SimilarityQuery query = null;
        try {
            // Shallow copy: the clone shares the obj1, obj2 and queryInfo references with the
            // original.
            query = (SimilarityQuery) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; if it did, null would be
            // returned.
            e.printStackTrace();
        }
        return query;
    }

    public double getThreshold()
    {
        return threshold;
    }

    public void setThreshold(double threshold)
    {
        this.threshold = threshold;
    }

    public SimilarityQueryInfo getQueryInfo()
    {
        return queryInfo;
    }

    public void setQueryInfo(SimilarityQueryInfo queryInfo)
    {
        this.queryInfo = queryInfo;
    }
}
