/*
 * Wraps one StorageAdapter with settings that choose whether it runs synchronously on the caller's
 * thread or on a new thread. A run goes init, connect, audit entry, the adapter's run, close and a
 * closing audit entry. The XML configuration builds the adapter and copies the task's system flag
 * onto it. Collection events are passed straight to the adapter.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.collection.CollectionAdapterEvent;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class StorageAdapterTask {
	public static final String STORAGE_ADAPTER_TASK_TAG = "StorageAdapterTask";
	public static final String IS_SYNCHRONIC_ATT = "synchronic";
	public static final String IS_SYSTEM_ATT = "isSystem";
	protected static final Logger log = Logger.getLogger(StorageAdapterTask.class);
	protected StorageAdapter adapter;
	protected boolean isSynchronic = true;
	protected boolean isSystem = true;
	
	protected Thread thread;
	/**
	 * StorageFlow reads this field directly: it forwards events to, and searches adapters of, only
	 * the tasks where it is true.
	 */
	protected boolean listen = true;
	
	/**
	 * Set only by cancel and reported by isCancel.
	 */
	protected boolean cancel = false;
	
	public boolean init(){
		if ( adapter != null){
			return adapter.init();
		}
		return true;
	}

	/**
	 * Needs adapter to be set, since both branches call it without a null check. In the
	 * asynchronous branch the new thread is stored in the field and run returns at once, so a
	 * later asynchronous run overwrites that reference.
	 */
	public void run(final StorageRequest request){
		if ( log.isDebugEnabled())
			log.debug("running StorageAdapterTask, isSynchronic=" + isSynchronic());
			
		if ( !isSynchronic()){
			thread = new Thread(){
				public void run(){

					adapter.init();
					// A failed connect ends the thread after logging, so neither audit entry is
					// written and run and close are skipped. The synchronous branch below does the
					// same.
					try {
						adapter.connect();
					}
					catch (Exception ex) {
						log.error("Adapter " + adapter + " failed to connect", ex);
						return;
					}
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
							"storage task",  "LOG_COLLECTION", "start running storage task");
					adapter.run(request);
					adapter.close();	
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
							"storage task",  "LOG_COLLECTION", "storage task completed running");

				}
			};
			thread.start();
		}
		else{

			adapter.init();
			try {
				adapter.connect();
				
			}
			catch (Exception ex) {
				log.error("Adapter " + adapter + " failed to connect", ex);
				return;
			}
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
					"storage task",  "LOG_COLLECTION", "start running storage task");

			adapter.run(request);
			adapter.close();		
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
					"storage task",  "LOG_COLLECTION", "storage task completed running");

		}
	}
	/**
	 * Both flags are read with a default of true. The system flag is set before the adapter is
	 * built, so setSystemAdapter receives the new value. An element that Configurator does not
	 * turn into a StorageAdapter leaves the previous adapter in place.
	 */
	public void setConfiguration(Element elem){
		setSynchronic(XMLUtil.getAttribute(elem, IS_SYNCHRONIC_ATT, true));
		setSystem(XMLUtil.getAttribute(elem, IS_SYSTEM_ATT, true));
		Element adpaterElem = XMLUtil.getFirstElementByTagName(elem, StorageAdapter.STORAGE_ADAPTER_TAG);
		if ( adpaterElem != null){
			Object created = Configurator.createInstance(adpaterElem);
			if ( created != null && created instanceof StorageAdapter){
				adapter = (StorageAdapter)created;
				adapter.setConfiguration(adpaterElem);
				adapter.setSystemAdapter(isSystem());
			}
		}
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(STORAGE_ADAPTER_TASK_TAG);
		elem.setAttribute(IS_SYNCHRONIC_ATT, String.valueOf(isSynchronic()));
		elem.setAttribute(IS_SYSTEM_ATT, String.valueOf(isSystem()));
		if ( adapter != null ){
			Element adapterElem = adapter.getConfiguration(doc);
			if ( adapterElem != null){
				elem.appendChild(adapterElem);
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

	public boolean isSynchronic() {
		return isSynchronic;
	}

	public void setSynchronic(boolean isSynchronic) {
		this.isSynchronic = isSynchronic;
	}

	
	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public void setAdapter(StorageAdapter adapter) {
		this.adapter = adapter;
	}

	public StorageAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Ignored when no adapter is set.
	 */
	public void handleCollectionAdapterEvent(CollectionAdapterEvent event){
		if (adapter != null){
			adapter.handleCollectionAdapterEvent(event);
		}
	}
	public boolean isListen() {
		return listen;
	}

	public void setListen(boolean listen) {
		this.listen = listen;
	}
	
}
