/*
 * Carries a request's knowledge types, metadata, flags and the ordered items to analyse. Items
 * start as an empty array and can be replaced as a whole or appended one at a time.
 */
package zalmerio.eye.knowledge.common;

import java.util.List;

import zalmerio.eye.knowledge.KnowledgeRequest;

public class KnowledgeDataRequest extends KnowledgeRequest {
	static final long serialVersionUID = 6705685271142294184L;
	
	protected KnowledgeRequestMetaData requestMetData;
	protected KnowledgeRequestData[] requestData = new KnowledgeRequestData[0];
	protected boolean addUnknownInfo = false;
	protected boolean addMessages = false;
	protected int viewLevel = -1;
	
	/**
	 * Returns the inherited knowledgeTypes field; a null or empty value makes processing fall back
	 * to "syntax".
	 */
	public String[] getKnowledgeTypes() {
		return knowledgeTypes;
	}
	
	public void setKnowledgeTypes(String[] knowledgeTypes) {
		this.knowledgeTypes = knowledgeTypes;
	}
	
	public void clearData (){
		requestData = new KnowledgeRequestData[0];
	}
	/**
	 * Every list element must be a KnowledgeRequestData, or toArray throws ArrayStoreException.
	 */
	public void setRequestData(List list ){
		requestData = (KnowledgeRequestData[])list.toArray(new KnowledgeRequestData[list.size()]);
	}
	
	/**
	 * Copies into a new array one slot longer and puts the item last, so each add costs time in
	 * proportion to the current item count; a null item is stored as given.
	 */
	public void addRequestData(KnowledgeRequestData data) {
		KnowledgeRequestData[] tmpData = new KnowledgeRequestData[requestData.length + 1]; 
		if(tmpData.length > 0 ){
			System.arraycopy(requestData, 0, tmpData, 0, requestData.length);
		}
		tmpData[tmpData.length - 1] = data;
		requestData = tmpData;
	}
	/**
	 * Returns the internal array itself, not a copy.
	 */
	public KnowledgeRequestData[] getRequestDataArr() {
		return requestData;
	}
	public KnowledgeRequestMetaData getRequestMetData() {
		return requestMetData;
	}
	public void setRequestMetData(KnowledgeRequestMetaData requestMetData) {
		this.requestMetData = requestMetData;
	}
	
	public boolean isAddUnknownInfo() {
		return addUnknownInfo;
	}
	public void setAddUnknownInfo(boolean addUnknownInfo) {
		this.addUnknownInfo = addUnknownInfo;
	}
	public int getViewLevel() {
		return viewLevel;
	}
	public void setViewLevel(int viewLevel) {
		this.viewLevel = viewLevel;
	}
	
	public void setRequestData(KnowledgeRequestData[] requestData) {
		this.requestData = requestData;
	}
	public boolean isAddMessages() {
		return addMessages;
	}
	public void setAddMessages(boolean addMessages) {
		this.addMessages = addMessages;
	}
	
	

	
}
