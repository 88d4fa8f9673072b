/*
 * Runs one configured collection adapter as a step of a collection flow. run builds an
 * AdapterCollectionRequest from the handler id, the policy, and the last successful run and last
 * alert time of the handler's saved result. It then calls init, connect and collect on the
 * adapter, either on the caller's thread or on a new thread. setConfiguration and getConfiguration
 * map the task to and from an XML element that holds a synchronic attribute and one
 * CollectionAdapter child.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Represents a CollectionAdapter's scheduled task.
 * Synchronic and asynchronic tasks are supported. 
 *
 */
public class  CollectionAdapterTask {

	public static final int NA = 0 ;
	public static final int INITIALIZED = 1 ;
	public static final int RUNNING = 2 ;
	public static final int FINISHED = 3 ;
	public static final int INTERRUPTED = 4 ;
	
	public static final String COLLECTION_ADAPTER_TASK_TAG = "CollectionAdapterTask" ;
	
	public static final String IS_SYNCHRONIC_ATT = "synchronic" ;
	
	protected static final Logger log = Logger.getLogger(CollectionAdapterTask.class) ;

	protected int status = NA ;
	
	// query
	protected CollectionQuery query ;
	
	// adapter
	protected CollectionAdapter adapter ;
	
	// if true the collection will be synch - default is true
	protected boolean isSynchronic = true ;
	
	// log collection policy
	protected LogCollectionPolicy logCollectionPolicy ;
	
	// collection handler id
	protected String chId ;
	
	// the asynch task thread
	protected Thread thread ;
	
	// cancel
	protected boolean cancel = false ;
	
	/**
	 * In synchronous mode this returns the adapter's final status, or the error status from init
	 * or connect. In asynchronous mode it returns null at once, because init, connect, collect and
	 * close all happen on the started thread.
	 */
	public CollectionAdapterStatus run(){
		
		CollectionAdapterStatus status = null ;
		// Cleared at the start of every run, so a stop from an earlier run does not carry over.
		cancel = false ;
		
		// create the collection request
		final AdapterCollectionRequest collectionRequest = new AdapterCollectionRequest() ;
		collectionRequest.setChId(chId);
		
		final CollectionHandlersManager chMgr = 
			LogCollectionManager.getInstance().getCollectionHandlersMgr() ;
		
		// set additional info to the collection request
		final CollectionResult result = chMgr.getResult(chId) ;
		if (result != null){
			collectionRequest.setLastSuccessfulRun(result.getLastSuccessfulRun());
			collectionRequest.setLastAlertSent(result.getLastAlertTime());
		}
		collectionRequest.setLogCollectionPolicy(logCollectionPolicy);
		if (this.adapter instanceof ZalmerioCollectionAdapter){
			// do not use the online data source
			((ZalmerioCollectionAdapter)this.adapter).setUseOnlineDataSource(false);
		}
		
		final AdapterCollectionRequest request = collectionRequest ;
		
		if (!this.isSynchronic()) {
			
			// run does not wait for this thread. A failed init or connect only ends the thread,
			// with a log entry in the connect case, and is not returned to the caller.
			this.thread = new Thread(){		
				public void run(){
					
					// initialize the adapter and check if the status is error
					CollectionAdapterStatus status = adapter.init(request);
					if (status.isError())
						return ;
					
					// connect
					try {	
						adapter.connect();
					} catch (Exception e){
						log.error("Adapter " + adapter 
								+ " failed to connect", e);
						return ;
					}
					
					// do the collection on this thread
					adapter.collect();
					
					// close
					adapter.close();
				}
			};
			
			// start the async thread
			this.thread.start();
			
		}else { // synchronic
			
			// initialize the adapter and check if the status is error
			status = this.adapter.init(request);
			// An error from init is returned as is, before any connect attempt.
			if (status.isError())
				return status ;
			
			// connect
			try {	
				this.adapter.connect();
			} catch (Exception e){
				log.error("Adapter " + this.adapter 
						+ " failed to connect", e);
				// The connect failure is reported through the status object that init returned,
				// set to code 2 with a message.
				status.setStatus(2);
				status.setMessage("Adapter " + this.adapter 
						+ " failed to connect");
				return status ;
			}
			
			// do the collection on this thread
			this.adapter.collect();
			
			// get the status
			status = this.adapter.getStatus();
		}
		
		return status ;
	}
	
	public void setConfiguration(Element elem){
		// The synchronic attribute defaults to true when absent.
		this.setSynchronic(XMLUtil.getAttribute(elem, IS_SYNCHRONIC_ATT, true));
		
		Element adapterElem = XMLUtil.getFirstElementByTagName(elem, 
				"CollectionAdapter");
		if (adapterElem != null){
			// Anything null or not a CollectionAdapter is ignored, and the previous adapter stays
			// in place.
			Object instance = Configurator.createInstance(adapterElem);
			if (instance != null 
					&& instance instanceof CollectionAdapter){
				this.adapter = (CollectionAdapter)instance ;
				// The policy is set before the adapter reads its element.
				// CollectionFlow.setConfiguration sets the task's policy before calling this
				// method, so the policy is already present here.
				this.adapter.setLogCollectionPolicy(this.logCollectionPolicy);
				this.adapter.setConfiguration(adapterElem);
			}
		}
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(COLLECTION_ADAPTER_TASK_TAG) ;
		
		elem.setAttribute(IS_SYNCHRONIC_ATT, String.valueOf(this.isSynchronic()));
		
		if (this.adapter != null){
			Element adapterElem = this.adapter.getConfiguration(doc);
			if (adapterElem != null)
				elem.appendChild(adapterElem);
		}
		
		return elem ;
	}
	
	public void stop(){
		this.cancel() ;
		if (this.adapter != null)
			this.adapter.stop();
	}
	
	public boolean isCancel() {
		return cancel;
	}

	public void cancel() {
		this.cancel = true ;
	}
	
	/**
	 * The synchronous path of run leaves the adapter open. CollectionFlow.dispose calls this for
	 * each task it reached.
	 */
	public void close(){
		if (this.adapter != null)
			this.adapter.close();
	}
	
	public boolean isSynchronic() {
		return isSynchronic;
	}

	public void setSynchronic(boolean isSynchronic) {
		this.isSynchronic = isSynchronic;
	}

	public CollectionAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(CollectionAdapter adapter) {
		this.adapter = adapter;
	}

	public String getChId() {
		return chId;
	}

	public void setChId(String chId) {
		this.chId = chId;
	}

	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}

	/**
	 * Also forwarded to an existing adapter, so a policy change made after configuration reaches
	 * it.
	 */
	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
		if (this.adapter != null)
			adapter.setLogCollectionPolicy(logCollectionPolicy);
	}
}
