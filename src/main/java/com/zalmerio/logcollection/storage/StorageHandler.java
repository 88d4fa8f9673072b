/*
 * Top-level storage unit that owns one StorageFlow, built from the first StorageFlow child of a
 * StorageHandler element together with its id and name attributes. init, run and collection events
 * are delegated to the flow, and the adapter lookups search the flow's tasks. setConfiguration or
 * setFlow must be called before run or handleCollectionAdapterEvent, which use the flow without a
 * null check.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.collection.CollectionAdapterEvent;
import com.zalmerio.logcollection.collection.CollectionAdapterListener;
import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StorageHandler implements CollectionAdapterListener{
	
	protected static final Logger log = Logger
	.getLogger(StorageHandler.class);

	public static final String STORAGE_HANDLER_TAG = "StorageHandler";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	
	protected String id;
	protected String name;
	protected StorageFlow flow;
	protected boolean isSystem = false;


	protected	LogCollectionPolicy logCollectionPolicy;
	/**
	 * With no flow, the error is logged and true is still returned.
	 */
	public boolean init(){		
		if ( flow != null){
			return flow.init();
		}
		else{
			log.error("flow is null in StorageHandler");
		}
		return true;
	}
	public void run(){		
		flow.run();
	}
	
	public void stop(){
		
	}
	
	public void dispose(){
		
	}
	
	/**
	 * Always returns null, so callers must handle a missing status.
	 */
	public StatusInfo getStatusInfo(){
		return null;
	}
	
	public void setConfiguration(Element elem)
	{
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		// Only the first StorageFlow child is used; without one, any earlier flow is kept.
		Element e = XMLUtil.getFirstElementByTagName(elem, StorageFlow.STORAGE_FLOW_TAG); 
		if ( e != null){
			flow = new StorageFlow(this); 
			flow.setConfiguration(e);
		}
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(STORAGE_HANDLER_TAG);
		if ( id != null)
		{
			elem.setAttribute(ID_ATT, id);
		}
		if ( name != null)
		{
			elem.setAttribute(NAME_ATT, name);
		}
		
		if ( flow != null)
		{
			Element e = flow.getConfiguration(doc);  
			if ( e != null){				
				elem.appendChild(e);
			}
		}
		return elem;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void handleCollectionAdapterEvent(CollectionAdapterEvent event){
		flow.handleCollectionAdapterEvent(event);
	}
	
	/**
	 * Returns the adapter of the first task, whatever its listen flag. Returns null when there is
	 * no flow or no task.
	 */
	public StorageAdapter getStorageAdapter(){
		if ( flow == null){
			return null;
		}
		StorageAdapterTask task = flow.getFirstStorageTask();
		if ( task != null){
			return task.getAdapter();
		}
		
		return null;
	}
	/**
	 * Unlike getStorageAdapter, this search skips tasks whose listen flag is false.
	 */
	public StorageAdapter getStorageAdapterById(String id)
	{
		if ( flow == null){
			return null;
		}
		return flow.getStorageAdpaterById(id);
	}
	
	public StorageFlow getFlow() {
		return flow;
	}
	public void setFlow(StorageFlow flow) {
		this.flow = flow;
	}
	public boolean isSystem() {
		return isSystem;
	}
	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}
	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}
	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
	}
}
