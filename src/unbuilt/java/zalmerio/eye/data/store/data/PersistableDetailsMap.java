package zalmerio.eye.data.store.data;

import java.util.HashMap;

public class PersistableDetailsMap {
    protected HashMap<String, Object> details;
    
    /**
     * Source names to ids map.
     */
    protected HashMap<String,Integer> sourcesToIds;
    /**
     * Last id given out; ids start at 1 because it is pre-incremented.
     */
    protected int sourceId = 0;

    public Object getData(String id) {
        return details == null ? null : details.get(id);
    }

    public void setData(String id, Object data) {
        if(details == null) {
            details = new HashMap<String, Object>();
        }
        details.put(id, data);
    }

    /**
     * Replaces any existing mapping but keeps the counter, so ids assigned after a reset keep
     * counting from the last one.
     */
    public HashMap<String, Integer> initSources() {
         sourcesToIds = new HashMap<String, Integer>();
        return sourcesToIds;
    }

    /**
     * Returns the id of the given source, assigning the next free id if it has none yet.
     * 
     * @param sourceName the source name
     * @return the source id
     */
    public Integer getSourceId(String sourceName) {
        if (sourcesToIds == null) {
            sourcesToIds = new HashMap<String, Integer>();

        }
        Integer sourceId = sourcesToIds.get(sourceName);
        if (sourceId == null) {
            // First new name gets 1, second 2, and so on; repeat names get their stored id back.
            sourceId = ++this.sourceId;
            sourcesToIds.put(sourceName, sourceId);
        }
        return sourceId;
    }
    
    public HashMap<String,Integer> getSourcesToIds(){
        return sourcesToIds;
    }
    
}
