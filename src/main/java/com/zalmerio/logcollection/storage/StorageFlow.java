/*
 * Runs an ordered array of StorageAdapterTask objects one after another, built from the
 * StorageAdapterTask children of a StorageFlow element. run walks the array through getNextTask,
 * which advances currentTask, and stops early once the cancel flag is set. stop uses currentTask
 * to cancel only the tasks already started. Collection events go to every task whose listen flag
 * is true.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.collection.CollectionAdapterEvent;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StorageFlow {
	protected static final Logger log = Logger.getLogger(StorageFlow.class);
	public static final String STORAGE_FLOW_TAG = "StorageFlow";
	protected StorageHandler storageHandler;	 

	protected StorageAdapterTask[] tasks;
	protected int currentTask = -1;
	
	protected boolean cancel = false;
	
	public StorageFlow(){		
	}
	
	public StorageFlow(StorageHandler storageHandler){
		this();
		this.storageHandler = storageHandler;
	}

	/**
	 * Pre-increments currentTask. With three tasks and currentTask at -1, it returns tasks[0] and
	 * leaves currentTask at 0; at 2 it returns null without changing the index.
	 */
	protected StorageAdapterTask getNextTask() {		
		if ( tasks != null){ 
			if ( currentTask < (tasks.length-1)){				
				return tasks[++currentTask];
			}
		}
		return null;
	}
	
	public boolean init(){
		boolean result = true;
		if ( tasks != null){			
			for (int i = 0; i < tasks.length; ++i){				
				// Short-circuits: once one task's init returns false, the remaining tasks' init is
				// not called.
				result = result && tasks[i].init();
			}
		}
		return result;	
	}
	
	public void run(){
		currentTask = -1;		
		StorageAdapterTask task = null;
		
		
		if ( log.isDebugEnabled())
			log.debug("running StorageFlow, isCancel=" + isCancel() + ", tasks counts is " + (tasks == null? "N/A" : ("" + tasks.length)) + ", currentTask=" + currentTask);
		
		// Each task gets a null request, and cancel is checked only between tasks.
		while ( !isCancel() && ((task = getNextTask()) != null)){
			task.run(null);
		}
		
	}
	
	public void stop(){
		cancel();
		// currentTask is -1 before run starts, so at that point only the flow's own flag is set.
		if ( tasks != null && currentTask != -1){
			for (int i = 0; i <= currentTask; ++i){
				tasks[i].cancel();
			}
		}
	}
	
	public void setConfiguration(Element elem){
		List list = XMLUtil.getChildsElementsByTagName(elem, StorageAdapterTask.STORAGE_ADAPTER_TASK_TAG);
		List tasksList = new LinkedList();
		Element catElem = null;
		StorageAdapterTask t = null;
		for (int i = 0; list != null && i < list.size(); ++i){
			catElem = (Element)list.get(i);
			t = new StorageAdapterTask();
			t.setConfiguration(catElem);		
			tasksList.add(t);
		}
		// Replaces any earlier tasks. No matching children gives an empty array, not null.
		tasks = (StorageAdapterTask[])tasksList.toArray(new StorageAdapterTask[tasksList.size()]);
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(STORAGE_FLOW_TAG);
		if ( tasks != null){
			Element catElem = null;
			for (int i = 0; i < tasks.length; ++i){
				catElem = tasks[i].getConfiguration(doc);
				if(catElem != null){
					elem.appendChild(catElem);
				}
			}
		}
		return elem;
	}

	
	public boolean isCancel() {
		return cancel;
	}

	public void cancel() {
		cancel = true;
	}
	
	public void handleCollectionAdapterEvent(CollectionAdapterEvent event){
		if ( tasks != null){
			for (int i = 0; i < tasks.length; ++i){
				if (tasks[i].listen)
					tasks[i].handleCollectionAdapterEvent(event);
			}
		}
	}
	
	public StorageAdapterTask getFirstStorageTask(){
		if ( tasks != null){
			if ( tasks.length > 0){
				return tasks[0];
			}			
		}
		return null;	
	}
	
	/**
	 * Matches only the adapters of listening tasks and returns the first whose id equals the
	 * argument. A null id gives null.
	 */
	public StorageAdapter getStorageAdpaterById(String id)
	{
		StorageAdapter sa=null;
		if ( tasks != null && id != null){
			for (int i = 0; i < tasks.length; ++i){
				if ( tasks[i].listen){
					sa = tasks[i].getAdapter();
					if ( sa != null && sa.getId() != null
							&& sa.getId().equals(id)){
						return sa;
					}
				}
			}
		}
		return null;
	}
	
	public void setTasks(StorageAdapterTask[] tasks) {
		this.tasks = tasks;
	}
}
