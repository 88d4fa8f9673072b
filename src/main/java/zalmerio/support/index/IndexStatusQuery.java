/*
 * Carries the parameters of an index status request: the log ids expected to be indexed, a maximum
 * index size in bytes and as a percent, an indexing interval, and whether to read information from
 * the index documents. The no-argument constructor sets the inherited queryKey to indexInfo, and
 * the full constructor runs it first.
 */
package zalmerio.support.index;

import java.util.HashSet;

import zalmerio.support.SupportQuery;

public class IndexStatusQuery extends SupportQuery {

      /**
       * True only when the expected id set is null or empty and all three numeric fields equal -1;
       * readInfoFromDocuments is not consulted. The fields start at 0, so a freshly built query is
       * not default until all three are set to -1.
       */
      @Override
	public boolean isDefault() {		
		return ( (this.expectedIndexedLogIds==null || this.expectedIndexedLogIds.isEmpty())
				&& this.maxIndexSizeBytes == -1
				&& this.maxIndexSizePercent == -1
				&& this.indexingInterval == -1
		  );
	}


	public static final String READ_INFO_FROM_INDEX_DOCS="READ_INFO_FROM_INDEX_DOCS";
	
    private static final long serialVersionUID = -7099178145207159150L;

    protected HashSet expectedIndexedLogIds = new HashSet();
    
    protected long maxIndexSizeBytes = 0;

    protected float maxIndexSizePercent = 0;

    protected long indexingInterval = 0;
    
    protected boolean readInfoFromDocuments = false;
    
    
    public IndexStatusQuery(){
        queryKey = "indexInfo";
    }
    /**
     * Stores the given set itself, which may be null; isDefault accepts a null set.
     */
    public IndexStatusQuery(HashSet expectedIndexedLogIds, long maxIndexSizeBytes,
                            float maxIndexSizePercent, long indexingInterval)
    {
        this();
        this.expectedIndexedLogIds = expectedIndexedLogIds;
        this.maxIndexSizeBytes = maxIndexSizeBytes;
        this.maxIndexSizePercent = maxIndexSizePercent;
        this.indexingInterval = indexingInterval;
    }

    public HashSet getExpectedIndexedLogIds()
    {
        return expectedIndexedLogIds;
    }

    public void setExpectedIndexedLogIds(HashSet expectedIndexedLogIds)
    {
        this.expectedIndexedLogIds = expectedIndexedLogIds;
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

    public long getIndexingInterval()
    {
        return indexingInterval;
    }

    public void setIndexingInterval(long indexingInterval)
    {
        this.indexingInterval = indexingInterval;
    }
	public boolean isReadInfoFromDocuments() {
		return readInfoFromDocuments;
	}
	public void setReadInfoFromDocuments(boolean readInfoFromDocuments) {
		this.readInfoFromDocuments = readInfoFromDocuments;
	}
}
