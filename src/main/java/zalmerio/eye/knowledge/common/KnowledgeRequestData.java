/*
 * One request item, kept as the original object, as parsed values, or both; the text helper
 * prefers the original.
 */
package zalmerio.eye.knowledge.common;

import java.io.Serializable;

public class KnowledgeRequestData implements Serializable{
	static final long serialVersionUID = 4987712363122586071L;
	
	protected Object[] parsedData;
	protected Object origData;
	
	public KnowledgeRequestData() {
		
	}
	
	public KnowledgeRequestData(Object[] parsedData, Object origData){
		setParsedData(parsedData);
		setOrigData(origData);
	} 
	
	/**
	 * Parsed values stay null here, so the item's text comes from the original object alone.
	 */
	public KnowledgeRequestData(Object origData){
		setOrigData(origData);
	} 
	
	public Object getOrigData() {
		return origData;
	}
	public void setOrigData(Object origData) {
		this.origData = origData;
	}
	public Object[] getParsedData() {
		return parsedData;
	}
	public void setParsedData(Object[] parsedData) {
		this.parsedData = parsedData;
	}

	
	
}
