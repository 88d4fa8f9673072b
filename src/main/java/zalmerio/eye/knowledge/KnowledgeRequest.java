/*
 * Groups the per-adapter requests, keyed by each request's adapter type, together with the
 * knowledge types asked for, so each adapter can look up its own part.
 */
package zalmerio.eye.knowledge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data for group of request that we need from each available knowledge
 *  
 *
 */
public class KnowledgeRequest implements Serializable , Cloneable {
    static final long serialVersionUID=-4450557052447581180L;
    protected HashMap adaptersRequestsMap=new HashMap(); // KnowledgeAdapterRequest map
    protected String[] knowledgeTypes;
    
    public void setAdapetersRequests(ArrayList adapetersRequests) {
        // Cleared first, so each call replaces the whole set; a null list leaves it empty, and
        // when two requests share a type the later one wins.
        adaptersRequestsMap.clear();
        KnowledgeAdapterRequest req; 
        if (adapetersRequests != null) {
            for (int i = 0; i < adapetersRequests.size(); i++) {
                req=(KnowledgeAdapterRequest)adapetersRequests.get(i);
                adaptersRequestsMap.put(req.getAdapterType() , req);
            }        
        }    
    }
    
    public KnowledgeAdapterRequest getAdapterRequest(String type) {
        return (KnowledgeAdapterRequest)adaptersRequestsMap.get(type);
    }
    
    public String[] getKnowledgeTypes() {
        return knowledgeTypes;
    }
    
    public void setKnowledgeTypes(String[] knowledgeTypes) {
        this.knowledgeTypes=knowledgeTypes;
    }
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field references, so the copy shares the same map and types array
        // with the original.
        return super.clone();
    }
}
