/*
 * A single knowledge finding: name, key, description, repository, risk and confidence levels, plus
 * lazily created lists of messages and filters and an array of subjects. The key follows the name
 * unless it is set later, and the knowledge reference falls back to the key. Messages and filters
 * can be added one at a time or from lists, and each can be joined into one string.
 */
package zalmerio.eye.knowledge.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;

public class KnowledgeResult extends BasicKnowledgeResult implements Cloneable {
	static final long serialVersionUID = 2976458862196792284L;
	
	protected static final Logger log = Logger.getLogger(KnowledgeResult.class);
	
	protected String name;
	protected String description;
	
	protected String repositoryId;
	protected String key;
	protected String knowledgeRef;
	
	
	/**
	 * Both levels stay -1 until set; the comparator orders results by confidence, then by risk.
	 */
	protected int riskLevel = -1;
	protected int confidenceLevel = -1;
	
	protected List messages = null;
	
	protected List filters;
	
	protected String[] subjects = null;
	
	public KnowledgeResult() {
	}

	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	/**
	 * Also overwrites key, so call setKey afterwards to give the result a different key.
	 */
	public void setName(String name) {
		this.name = name;
		this.key = name;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	
	public int getRiskLevel() {
		return riskLevel;
	}

	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}

	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List getMessages() {
		return messages;
	}

	public void setMessages(List messages) {
		this.messages = messages;
	}
	
	/**
	 * Creates the list on first use; with checkIfExists, a message equal to one already present is
	 * not added again.
	 */
	public void addMessage(String message, boolean checkIfExists){
		if(messages == null ) {
			messages = new ArrayList();
		}
		
		if(checkIfExists && messages.contains(message)) {
			return;
		}
		
		messages.add(message);
	}
	
	/**
	 * A null list is ignored; each element must be a String.
	 */
	public void addMessages(List messages, boolean checkIfExists){
		if(messages == null ) {
			return;
		}
		
		for(int i=0; i < messages.size(); i++) {
			String message = (String)messages.get(i);
			addMessage(message, checkIfExists);
		}
	}
	
	/**
	 * Returns an empty string when there are no messages and uses a newline when sep is null;
	 * ["a", "b"] with ", " gives "a, b".
	 */
	public String getMessageAsStr(String sep ){
		if(messages == null || messages.size() == 0 ) {
			return ""; //$NON-NLS-1$
		}
		if(sep == null ) {
			sep = "\n"; //$NON-NLS-1$
		}
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i < messages.size(); i++) {
			String message = (String)messages.get(i);
			if(buffer.length() > 0 ) {
				buffer.append(sep);
			}
			buffer.append(message);
		}
		return buffer.toString();
	}

	public List getFiltersList() {
		return filters;
	}

	public void setFilters(List filters) {
		this.filters = filters;
	}
	
	/**
	 * Creates the list on first use.
	 */
	public void addFilter(KnowledgeResultFilter filter, boolean checkIfExists){
		if(filters == null ) {
			filters = new ArrayList();
		}
		
		filters.add(filter);
	}
	
	/**
	 * Each element of the list must be a KnowledgeResultFilter.
	 */
	public void addFilters(List filters, boolean checkIfExists){
		if(filters == null ) {
			return;
		}
		
		for(int i=0; i < filters.size(); i++) {
			KnowledgeResultFilter filter = (KnowledgeResultFilter)filters.get(i);
			addFilter(filter, checkIfExists);
		}
	}
	
	/**
	 * Returns an empty array, never null, when no filter has been added.
	 */
	public KnowledgeResultFilter[] getFilters(){
		return filters ==  null ? new KnowledgeResultFilter[0] 
		   : (KnowledgeResultFilter[])filters.toArray(new KnowledgeResultFilter[filters.size()]);
		
	}
	
	/**
	 * Joins each filter's toString with sep, which defaults to a newline; with no filters the
	 * result is an empty string.
	 */
	public String getFiltersAsStr(String sep ){
		if(filters == null || filters.size() == 0 ) {
			return "";
		}
		if(sep == null ) {
			sep = "\n"; //$NON-NLS-1$
		}
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i < filters.size(); i++) {
			KnowledgeResultFilter filter = (KnowledgeResultFilter)filters.get(i);
			if(buffer.length() > 0 ) {
				buffer.append(sep);
			}
			buffer.append(filter.toString());
		}
		return buffer.toString();
	}

	/**
	 * Falls back to the key when no reference has been set.
	 */
	public String getKnowledgeRef() {
		if(knowledgeRef != null ) {
			return knowledgeRef;
		}
		
		return key;
	}

	public void setKnowledgeRef(String knowledgeRef) {
		this.knowledgeRef = knowledgeRef;
	}
	
	/**
	 * Logs and returns null if super.clone throws CloneNotSupportedException.
	 */
	public Object clone() {
		KnowledgeResult result = null;
		try {
			result = (KnowledgeResult) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone KnowledgeResult", e);
		}
		return result;
	}

	public String[] getSubjects() {
		return subjects;
	}

	public void setSubjects(String[] subjects) {
		this.subjects = subjects;
	}
	
}
