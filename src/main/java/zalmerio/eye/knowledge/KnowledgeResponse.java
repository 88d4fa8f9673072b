/*
 * Collects response data from the knowledge providers in the order it is added; the backing list
 * is created on the first add, and the readers treat a missing list as empty.
 */
package zalmerio.eye.knowledge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.common.KnowledgeResponseData;

/**
 * 
 * Class that are holding group of knowledge responses from knowledge providers
 * 
 * @see KnowledgeResponseData
 *
 */
public class KnowledgeResponse implements Serializable {
    static final long serialVersionUID=4207082503380947327L;
    protected List dataResults=null;
    
    public KnowledgeResponse() {
    }
    
    public KnowledgeResponseData[] getAllResultsData() {
        // Never returns null: with nothing added it returns a zero-length array.
        return (dataResults == null)?new KnowledgeResponseData[0]:(KnowledgeResponseData[])dataResults.toArray(new KnowledgeResponseData[dataResults.size()]);
    }
    
    public KnowledgeResponseData getResultDataAt(int index) {
        // An index outside the list, or a missing list, yields null instead of an exception.
        if (dataResults != null && index >= 0 && index < dataResults.size()) {
            return (KnowledgeResponseData)dataResults.get(index);
        }
        return null;
    }
    
    public void addResponseData(KnowledgeResponseData data) {
        if (dataResults == null) 
            dataResults=new ArrayList();
        dataResults.add(data);    
    }

    public List getDataResults() {
        return dataResults;
    }
    
    public void setDataResults(List dataResults) {
        // A null list is allowed; the readers then behave as if nothing had been added.
        this.dataResults=dataResults;
    }
}
