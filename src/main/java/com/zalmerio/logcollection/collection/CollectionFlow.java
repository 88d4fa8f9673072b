/*
 * Runs a handler's adapter tasks one after another in array order and reports a single
 * CollectionFlowStatus. The cursor currentTask records progress. run advances it through
 * getNextTask, stops early on cancel or when a task returns an error status, and passes each
 * successful adapter's result to the owning CollectionHandler. stop and dispose touch only tasks
 * the cursor has reached, while stopAll covers every task. Tasks are built from
 * CollectionAdapterTask child elements and take the handler's id and policy.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Represents the collection flow for a collection handler:
 * a chain of CollectionAdapter tasks where the execution
 * occurs per index. 
 *
 */
public class CollectionFlow {

	public static final String COLLECTION_FLOW_TAG = "CollectionFlow" ;
	
	protected CollectionHandler collectionHandler ;
	
	protected CollectionAdapterTask[] tasks ;
	
	/**
	 * Index of the last task handed out, -1 before the first. It only moves forward and nothing
	 * here resets it, so a second run on the same object finds no tasks left.
	 */
	protected int currentTask = -1 ;
	
	protected boolean cancel = false ;
	
	// log collection policy
	protected LogCollectionPolicy logCollectionPolicy ;
	
	public CollectionFlow(){}
	
	public CollectionFlow(CollectionHandler collectionHandler){
		this() ;
		this.collectionHandler = collectionHandler ;
	}
	
	/**
	 * Pre-increments the cursor. With three tasks, successive calls return tasks[0], tasks[1] and
	 * tasks[2], then null, because at currentTask 2 the test 2 < 2 fails.
	 */
	protected CollectionAdapterTask getNextTask(){
		if (this.tasks != null 
				&& this.currentTask < (this.tasks.length - 1))
			return this.tasks[++currentTask] ;
		return null ;
	}
	
	public CollectionFlowStatus run(){
		
		CollectionFlowStatus status = new CollectionFlowStatus() ;
		CollectionAdapterTask task = null ;
		CollectionAdapterStatus caStatus = null ;
		
		// cancel is checked only between tasks. A task that is already running is reached through
		// its own stop.
		while (!this.isCancel() &&
				(task = this.getNextTask()) != null){
			
			// run the task
			caStatus = task.run();
			
			// if the status is in error - return
			if (caStatus != null && caStatus.isError()){
				// Copies the failing adapter's message, error key and alert flag so that
				// CollectionHandler.start can classify the failure. The remaining tasks are not
				// run.
				status.setStatus(2);
				
				String msg = caStatus.getMessage() ;
				if (msg != null)
					status.addMessage(msg);
				
				String error = caStatus.getErrorKey() ;
				if (error != null)
					status.addErrorKey(error);
				
				status.setAlertSent(caStatus.isAlertSent()) ;
				
				return status ;
			}
			
			// add result
			this.collectionHandler.addCollectionAdapterResult(
					task.getAdapter().getResult());
		}
		
		// Reached when every task ran without an error status or the flow was cancelled, so the
		// status keeps its default of 1.
		return status ;
	}
	
	/**
	 * Stops tasks 0 through currentTask, which includes the one that may be running. Later tasks
	 * are kept from starting only by the cancel flag.
	 */
	public void stop(){
		this.cancel() ;
		if (this.tasks != null
				&& this.currentTask != -1){
			for (int i = 0 ; i <= this.currentTask ; i++)
				this.tasks[i].stop() ;
		}
	}
	
	/**
	 * Unlike stop, this calls stop on every task, including ones never reached.
	 */
	public void stopAll(){
		this.cancel() ;
		if (this.tasks != null)
			for (int i = 0 ; i < this.tasks.length ; i++)
				this.tasks[i].stop() ;
	}
	
	/**
	 * Closes the adapters of tasks 0 through currentTask. Tasks never reached were never connected
	 * by run, so they are skipped.
	 */
	public void dispose(){
		if (this.tasks != null
				&& this.currentTask != -1){
			for (int i = 0 ; i <= this.currentTask ; i++)
				this.tasks[i].close() ;
		}
	}
	
	/**
	 * Replaces any previous tasks with a fresh array, which is empty rather than null when there
	 * are no matching children. The handler's policy and id are applied before each task reads its
	 * element, so the handler must be set first, as CollectionHandler.setConfiguration does.
	 */
	public void setConfiguration(Element elem){
		List list = XMLUtil.getChildsElementsByTagName(elem,
				CollectionAdapterTask.COLLECTION_ADAPTER_TASK_TAG);
		List tasksList = new LinkedList();
		Element catElem = null ;
		CollectionAdapterTask t = null ;
		for (int i = 0 ; list != null && i < list.size() ; i++){
			catElem = (Element)list.get(i);
			
			t = new CollectionAdapterTask() ;
			
			if (this.collectionHandler != null){
				t.setLogCollectionPolicy(this.collectionHandler.getLogCollectionPolicy());
				t.setChId(this.collectionHandler.getId());
			}
			
			t.setConfiguration(catElem);
			tasksList.add(t);
		}
		
		this.tasks = (CollectionAdapterTask[])tasksList.toArray(
				new CollectionAdapterTask[tasksList.size()]);
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(COLLECTION_FLOW_TAG) ;
		
		if (this.tasks != null){
			Element catElem = null ;
			for (int i = 0 ; i < this.tasks.length ; i++){
				catElem = this.tasks[i].getConfiguration(doc);
				if (catElem != null)
					elem.appendChild(catElem);
			}
		}
		
		return elem ;
	}
	
	public boolean isCancel() {
		return cancel;
	}

	public void cancel() {
		this.cancel = true ;
	}
	
	/**
	 * Only adapters that exist at call time receive the listener.
	 */
	public void addListener(CollectionAdapterListener listener){
		if (this.tasks != null){
			for (int i = 0 ; i < this.tasks.length ; i++){
				CollectionAdapter adapter = this.tasks[i].getAdapter() ;
				if (adapter != null)
					adapter.addListener(listener);
			}
		}
	}
	
	public CollectionHandler getCollectionHandler() {
		return collectionHandler;
	}

	/**
	 * Re-stamps the handler id onto existing tasks; the handler's policy is not copied here.
	 */
	public void setCollectionHandler(CollectionHandler collectionHandler) {
		this.collectionHandler = collectionHandler;
		
		if (this.collectionHandler != null 
				&& this.tasks != null){
			for (int i = 0 ; i < tasks.length ; i++)
				tasks[i].setChId(collectionHandler.getId());
		}
	}
	
	public CollectionAdapterTask[] getTasks() {
		return tasks;
	}

	public void setTasks(CollectionAdapterTask[] tasks) {
		this.tasks = tasks;
	}
	
	/**
	 * Linear search that returns the first adapter whose id matches, or null.
	 */
	public CollectionAdapter getCollectionAdapterById(String id){
		if (tasks != null)
			for (int i = 0 ; i < tasks.length ; i++)
				if (tasks[i].getAdapter().getId().equals(id))
					return tasks[i].getAdapter() ;
		
		return null ;
	}
	
	/**
	 * Keeps one entry per task in task order, including null adapters.
	 */
	public CollectionAdapter[] getAdapters(){
		List list = new LinkedList() ;
		if (tasks != null)
			for (int i = 0 ; i < tasks.length ; i++)
				list.add(tasks[i].getAdapter());
		
		return (CollectionAdapter[])list.toArray(new CollectionAdapter[list.size()]);
	}
	
	/**
	 * Stores the policy and pushes it to each task, which forwards it to its adapter.
	 */
	public void updateLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy){
		
		this.setLogCollectionPolicy(logCollectionPolicy);
		
		if (this.tasks != null){
			for (int i = 0 ; i < tasks.length ; i++)
				tasks[i].setLogCollectionPolicy(logCollectionPolicy);
		}
	}

	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}

	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
	}
	
}
