package zalmerio.eye.knowledge;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 
 * This object is used by the knowledge adapters to share cached data
 * that is not serialized
 *
 */
public class KnowledgeSharedData implements Serializable {
    static final long serialVersionUID=-8946036171388687639L;
    /**
     * Transient, so the cache is empty after deserialization; getCacheData recreates it on demand.
     */
    protected transient HashMap cacheData;
    
    public HashMap getCacheData() {
        if (cacheData == null)
            cacheData=new HashMap();
        return cacheData;    
    }
    
    public void clearCacheData() {
      cacheData=null;  
    }
}
