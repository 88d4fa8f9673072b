/*
 * Runs one collection handler's flow and records the outcome as a CollectionResult, saved through
 * the handlers manager. init must be called before start, because start writes to the result that
 * init creates. init carries the last successful run and alert times over from the previously
 * saved result. start registers the handler with the collector while the flow runs, then marks the
 * result idle, interrupted or as a file integrity problem, and saves it. update forwards admin
 * requests to the adapters and, for a removal, deletes the handler's saved files and optionally
 * its stored data.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.admin.helpers.ReaderAdapterHelper;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * CollectionHandler is the collection handler top class.
 * It executes the collection flow and accumulates the
 * result and status of the log collection.
 * The result is saved after a collection is executed.
 *
 */
public class CollectionHandler {

	public static final String COLLECTION_HANDLER_TAG = "CollectionHandler" ;
	public static final String ID_ATT = "id" ;
	public static final String NAME_ATT = "name" ;
	
	protected static final Logger log = Logger.getLogger(CollectionHandler.class);
	
	// collection handler id
	protected String id ;
	
	// name
	protected String name ;
	
	// log collection policy
	protected LogCollectionPolicy logCollectionPolicy ;
	
	// the collection flow of this collector
	protected CollectionFlow flow ;
	
	/**
	 * Created by init and used by start; the flow adds adapter results to it during a run.
	 */
	protected CollectionResult result ;
	
	// query
	protected CollectionQuery query ;
	
	/**
	 * Listeners are remembered here and also passed to the flow's current adapters.
	 */
	protected List listeners = new LinkedList() ;
	
	protected StatusInfo statusInfo ;
	
	public void init(){
		
		CollectionResult lastResult = 
			LogCollectionManager.getInstance().getCollectionHandlersMgr().getResult(this.getId()) ;
		
		// A new result is made on each init, stamped with the current time. Only the last
		// successful run and the last alert time carry over from the saved result.
		this.result = new CollectionResult(
				this.id,System.currentTimeMillis(),
				2);
		if (lastResult != null){
			result.setLastSuccessfulRun(lastResult.getLastSuccessfulRun());
			result.setLastAlertTime(lastResult.getLastAlertTime());
		}
	}
	
	public void start(){
		if (statusInfo != null)
			statusInfo.setStatus("start collecting " + this.name);
		
		CollectionFlowStatus status = null ;
		
		this.result.setRunning(); 
		
		// This single timestamp serves as the end time and, below, as the value for the last
		// successful run and the last alert time.
		long curr = System.currentTimeMillis() ;
		// The handler is unregistered in finally, so it leaves the collector even when the flow
		// throws. In that case the exception propagates and no result is saved.
		try {
			LogCollectionManager.getInstance().getCollector().registerCollectionHandler(this) ;

			// run the flow
			if (this.flow != null)
				status = this.flow.run() ;
			else if (log.isDebugEnabled())
				log.debug("Cannot start collector "
						+ this.getId() + " - no collection flow available");
			
			this.result.setCollectionEndTime(curr);
		} finally {
			LogCollectionManager.getInstance().getCollector().unRegisterCollectionHandler(this.getId()) ;
		}

		// With no flow, status stays null and the run counts as successful.
		if (status != null && status.isError()){
			// error key 2 marks a file integrity problem
			if (status.hasErrorKey(2))
				this.result.setFileIntegrityProblem() ;
			else
				this.result.setInterrupted();
			
			// Without a new alert, the alert time carried over by init is kept.
			if (status.isAlertSent())
				this.result.setLastAlertTime(curr);
			
			// initialize the last successful run to the current
			// time if it has not been initialized yet
			if (result.getLastSuccessfulRun() <= 0)
				result.setLastSuccessfulRun(curr);
		}else {
			
			// On success the alert time is cleared to -1 and the last successful run moves to
			// curr. A failing run sets it to curr only if it was 0 or below.
			this.result.setIdle();
			this.result.setLastAlertTime(-1);
			this.result.setLastSuccessfulRun(curr);
		}
		
		// The flow status, which may be null, is stored with the result before saving.
		this.result.setCfStatus(status);
		
		LogCollectionManager.getInstance().getCollectionHandlersMgr().saveResult(this.result);
		
		if (statusInfo != null)
			statusInfo.setStatus("finished collecting " + this.name);
	}
	
	public void stop(){
		if (flow != null)
			this.flow.stop() ;
	}
	
	public void stopAll(){
		if (flow != null)
			this.flow.stopAll();
	}
	
	public void dispose(){
		if (flow != null)
			flow.dispose() ;
	}
	
	public void addListener(CollectionAdapterListener listener){
		listeners.add(listener);
		if (flow != null)
			flow.addListener(listener);
	}
	
	protected void addCollectionAdapterResult(CollectionAdapterResult adapterResult){
		this.result.addCollectionAdapterResult(adapterResult) ;
	}
	
	// return the collection adapters
	public CollectionAdapter[] getAdapters(){
		// Unlike CollectionFlow.getAdapters, this leaves out tasks that have no adapter.
		List list = new LinkedList() ;
		if (flow != null){
			CollectionAdapterTask[] tasks = flow.getTasks() ;
			if (tasks != null){
				for (int i = 0 ; i < tasks.length ; i++){
					CollectionAdapter ca = tasks[i].getAdapter() ;
					if (ca != null)
						list.add(ca);
				}
			}
		}
		return (CollectionAdapter[])list.toArray(new CollectionAdapter[list.size()]);
	}
	
	public void setConfiguration(Element elem){
		// Both attributes default to null when absent.
		this.setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		this.setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		
		Element cfElem = XMLUtil.getElementByTagName(elem, 
				CollectionFlow.COLLECTION_FLOW_TAG);
		if (cfElem != null){
			// A flow is created only when a CollectionFlow element exists; otherwise any existing
			// flow is kept. The handler is linked before the flow reads its element, so each new
			// task gets this handler's id and policy. A policy set later reaches the tasks through
			// setLogCollectionPolicy.
			this.flow = new CollectionFlow();
			this.flow.setCollectionHandler(this);
			this.flow.setConfiguration(cfElem);
		}
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(COLLECTION_HANDLER_TAG) ;
		
		if (this.id != null)
			elem.setAttribute(ID_ATT, id);
		
		if (this.name != null)
			elem.setAttribute(NAME_ATT, name);
		
		if (this.flow != null){
			Element flowElem = this.flow.getConfiguration(doc) ;
			if (flowElem != null)
				elem.appendChild(flowElem);
		}
		
		return elem ;
	}
	
	public CollectionAdapter getCollectionAdapterById(String caId){
		if (this.flow != null)
			return this.flow.getCollectionAdapterById(caId) ;
		return null ;
	}
	
	public void update(CollectionUnit cu , CollectionUnitAdminRequest request){
		// update all the collection adapters
		if (this.flow != null){
			// Every adapter receives the request first, whatever the action.
			CollectionAdapter[] adapters = this.flow.getAdapters() ;
			for (int i = 0 ; i < adapters.length ; i++)
				adapters[i].update(cu,request);
		}
		
		// check if this collection handler is removed (action 2)
		if (request != null
				&& request.getAction() == 2){
			
			// remove collection info files
			String dir = LogCollectionHelper.getCollectionInfosDirectory(this.getId(), null);
			// Deletion failures are logged and do not stop the remaining cleanup steps.
			if (dir != null){
				File infoDir = new File(dir) ;
				try {
					FileUtil.deleteFile(infoDir);
				} catch (IOException e){
					log.error("Failed to remove log collection directory " + dir,e);
				}
			}
			
			// remove the saved collection result
			File file = new File(Configuration.LOG_COLLECTION_INFOS_DIR 
					+ "results",this.id + ".xml") ;
			// The saved result is a file named after the handler id, under the results folder of
			// LOG_COLLECTION_INFOS_DIR.
			if (file.exists()){
				try {
					FileUtil.deleteFile(file);
				} catch (IOException e){
					log.error("Failed to delete collection result " 
							+ this.id,e);
				}
			}
			
			// remove storage data
			if (request != null && request.isRemoveCollectedData())
				this.removeStorageData();
			
		}
	
		// action 1 - nothing is done for moving the collected data
		else if (request != null
				&& request.getAction() == 1){
			
			if (request != null 
					&& request.isMoveCollectedData())
				;
		}
	}
	
	/**
	 * For each ReaderAdapter, deletes the subdirectory named after this handler id under the
	 * adapter's file location path, then removes its external writers' metadata directories. The
	 * metadata step runs even when no location info is found.
	 */
	protected void removeStorageData(){
		
		// remove the data from the reader adapters in case the
		// storage is set to the local filesystem
		if (this.getFlow() != null){
			CollectionAdapter[] adapters = this.getFlow().getAdapters() ;
			if (adapters != null){
				for (int i = 0 ; i < adapters.length ; i++){
					// check if the adapter is a reader adapter
					if (adapters[i] instanceof ReaderAdapter){
						ReaderAdapter ra = (ReaderAdapter)adapters[i] ;
						FileLocationInfo info = 
							ReaderAdapterHelper.getFileLocationInfo(ra) ;
						if (info != null){
							info.init();
							
							String path = info.getPath() ;
							 
							// remove the data
							File dir = new File(
								new File(path),this.getId());
							// A missing directory is skipped without logging.
							if (dir.isDirectory()){
								try {
									FileUtil.deleteFile(dir);
								} catch (IOException e){
									log.error("Failed to delete storage data from " 
											+ path,e);
								}
							}
						}
						
						// remove the external writers meta data dirs
						ra.removeExternalWritersMetaDataDirs(this.getId());
					}
				}
			}
		}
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

	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}

	/**
	 * Also pushed into the flow and from there to every task and adapter.
	 */
	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
		if (this.flow != null)
			this.flow.updateLogCollectionPolicy(logCollectionPolicy);
	}
	
	public CollectionResult getResult() {
		return result;
	}
	
	public CollectionFlow getFlow() {
		return flow;
	}

	public void setFlow(CollectionFlow flow) {
		this.flow = flow;
	}
	
}
