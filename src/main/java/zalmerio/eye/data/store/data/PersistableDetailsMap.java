/*
 * Keeps arbitrary details under string keys and hands out small integer ids to source names,
 * creating both maps on first use.
 */
package zalmerio.eye.data.store.data;

import java.util.HashMap;

public class PersistableDetailsMap
{
    protected HashMap<String, Object> details;
	
    protected HashMap<String, Integer> sourcesToIds;
    
    protected int sourceId = 0;
    
    public Object getData(String key)
    {
        return this.details == null ? null:this.details.get(key);
    }
    
    public void setData(String key, Object value)
    {
        if(this.details == null)
        {
            this.details = new HashMap<String, Object>();
        }
        
        this.details.put(key, value);
    }
    
    public HashMap<String, Integer> initSources()
    {
    	// Replaces the map but keeps the counter, so after ids 1 and 2 the next new source gets 3.
    	this.sourcesToIds = new HashMap<String, Integer>();
    	
    	return this.sourcesToIds;
    }
        
    public Integer getSourceId(String source)
    {
    	if(this.sourcesToIds == null)
    	{
    		this.sourcesToIds = new HashMap<String, Integer>();
    	}
    	
    	Integer id = this.sourcesToIds.get(source);
    	
        // A new source gets the next id, starting at 1; a known source keeps its id.
        if(id == null)
		{
			id = new Integer(++sourceId);
			
			this.sourcesToIds.put(source, id);
		}

		return id;
    }

	
	
	
	
	
    public HashMap<String, Integer> getSourcesToIds()
    {
        return this.sourcesToIds;
    }

}
