/*
 * Gathers, for one request item, each adapter's response along with a flat list of all their
 * results in adapter order.
 */
package zalmerio.eye.knowledge.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.KnowledgeAdapterResponse;

public class KnowledgeResponseData implements Serializable {
	static final long serialVersionUID = -3303987530632869418L;
	
	protected ArrayList adapersResponseData = new ArrayList();
	
	/**
	 * List of all results of all adapters
	 */
	protected ArrayList allDataResults = new ArrayList();
	
	public KnowledgeResponseData(){
		
	}
	
	public KnowledgeAdapterResponse[] getAdapetersResponse (){
		return (KnowledgeAdapterResponse[]) adapersResponseData.toArray(new KnowledgeAdapterResponse[adapersResponseData.size()]);
	}
	
	/**
	 * A null response is kept in the response list but adds no results.
	 */
	public void addAdapterResponse(KnowledgeAdapterResponse adapterResponse ) {
		adapersResponseData.add(adapterResponse);
		if(adapterResponse != null ) {
			allDataResults.addAll(adapterResponse.getResults());
		}
	}
	
	public KnowledgeResult[] getAllResponseData(){
		return (KnowledgeResult[]) allDataResults.toArray(new KnowledgeResult[allDataResults.size()]);
		
	}
	
	/**
	 * Returns the live list, unlike the array getters, which return new arrays.
	 */
	public List getAllResponseResults(){
		return allDataResults;
	}

	

	

}
