/*
 * Holds the outcome of one collection handler's run: start and end times, last successful run and
 * alert times, a numeric status, per-adapter results, an optional flow status and an optional
 * error message. setConfiguration and getConfiguration map these to and from a CollectionResult
 * element, with adapter results nested under AdapterResults and the flow status as a child
 * element. getStatusString turns the state into display text, preferring the error message over
 * the status code.
 */
package com.zalmerio.logcollection.collection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class CollectionResult {
	public static final String COLLECTION_RESULT_TAG = "CollectionResult";
	public static final String COLLECTION_START_TIME_ATT = "startTime";
	public static final String COLLECTION_END_TIME_ATT = "endTime";
	public static final String LAST_SUCCESSFUL_RUN_ATT = "lastSuccessfulRun";
	public static final String LAST_ALERT_TIME_ATT = "lastAlertTime";
	public static final String STATUS_ATT = "status";
	public static final String ADAPTER_RESULTS_TAG = "AdapterResults";
	
	public static final String NA_DESC = "N/A";
	public static final String IDLE_DESC = "Idle";
	public static final String INIT_DESC = "Initialized";
	public static final String RUNNING_DESC = "Running";
	public static final String INTERRUPTED_DESC = "Interrupted";
	public static final String INITIALIZATION_ERROR_DESC = "Failed to initialize";	
	
	// Collection handler statuses 
	public static final int NA = 0;
	public static final int IDLE = 1;
	public static final int INIT = 2;
	public static final int RUNNING = 3;
	public static final int INTERRUPTED = 4;
	/**
	 * This code has no matching description constant; getStatusString returns a literal for it
	 * instead.
	 */
	public static final int FILE_INTEGRITY_ERROR= 5;
	public static final int INITIALIZATION_ERROR = 6;
	
	protected String collectionHandlerId;
	/**
	 * Keyed by adapter id, so a second result with the same id replaces the first.
	 */
	protected HashMap adapterResults = new HashMap();
	protected long collectionStartTime;
	protected long collectionEndTime;
	protected long lastSuccessfulRun;
	protected long lastAlertTime;
	protected int status = NA;
	protected CollectionFlowStatus cfStatus;
	/**
	 * When non-empty, this replaces the status-based text in getStatusString.
	 */
	protected String errorMessage = null;
	
	public CollectionResult() {}
	
	public CollectionResult(String collectionHandlerId, long startTime, int status) {
		this.collectionHandlerId = collectionHandlerId;
		this.collectionStartTime = startTime;
		this.status = status;
	}
	
	public String getCollectionHandlerId() {
		return collectionHandlerId;
	}

	public void setCollectionHandlerId(String collectionHandlerId) {
		this.collectionHandlerId = collectionHandlerId;
	}

	public long getCollectionStartTime() {
		return collectionStartTime;
	}

	public void setCollectionStartTime(long collectionStartTime) {
		this.collectionStartTime = collectionStartTime;
	}

	public long getCollectionEndTime() {
		return collectionEndTime;
	}

	public void setCollectionEndTime(long collectionEndTime) {
		this.collectionEndTime = collectionEndTime;
	}

	/**
	 * Builds a new array on each call, in the HashMap's iteration order, which is not fixed.
	 */
	public CollectionAdapterResult[] getAdapterResults() {
		return (CollectionAdapterResult[])adapterResults.values().toArray(
				new CollectionAdapterResult[adapterResults.size()]);
	}
	
	/**
	 * Null results are ignored.
	 */
	public void addCollectionAdapterResult(CollectionAdapterResult adapterResult) {
		if (adapterResult != null) {
			adapterResults.put(adapterResult.getAdapterId(), adapterResult);
		}
	}

	/**
	 * Missing time attributes default to 0 and a missing status to NA. Adapter results are added
	 * to the existing map rather than replacing it, so a second call merges entries by adapter id.
	 */
	public void setConfiguration(Element elem) {
		setCollectionStartTime(zalmerio.eye.util.XMLUtil.getAttribute(elem, COLLECTION_START_TIME_ATT, 0L));
		setCollectionEndTime(zalmerio.eye.util.XMLUtil.getAttribute(elem, COLLECTION_END_TIME_ATT, 0L));
		setLastSuccessfulRun(zalmerio.eye.util.XMLUtil.getAttribute(elem, LAST_SUCCESSFUL_RUN_ATT, 0L));
		setLastAlertTime(zalmerio.eye.util.XMLUtil.getAttribute(elem, LAST_ALERT_TIME_ATT, 0L));
		setStatus(zalmerio.eye.util.XMLUtil.getAttribute(elem, STATUS_ATT, NA));
		
		Element resultsElem = zalmerio.eye.util.XMLUtil.getFirstElementByTagName(elem, ADAPTER_RESULTS_TAG);
		if (resultsElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(resultsElem, "CollectionAdapterResult");
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element)list.get(i);
					
					CollectionAdapterResult r = new CollectionAdapterResult();
					if (r != null) {
						r.setConfiguration(e);
						addCollectionAdapterResult(r);
					}
				}
			}
		}
		
		// The flow status is set only when the element exists; otherwise the previous value is
		// kept.
		Element cfElem = XMLUtil.getFirstElementByTagName(elem, "CollectionFlowStatus");
		if (cfElem != null) {
			CollectionFlowStatus cfs = new CollectionFlowStatus();
			cfs.setConfiguration(cfElem);	
			setCfStatus(cfs);
		}		
	}
	
	/**
	 * Each number is written as a decimal string, so a RUNNING status becomes status="3". The
	 * AdapterResults element is always written, even when empty, while the flow status appears
	 * only when it is set.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COLLECTION_RESULT_TAG);
		elem.setAttribute(COLLECTION_START_TIME_ATT, String.valueOf(getCollectionStartTime()));
		elem.setAttribute(COLLECTION_END_TIME_ATT, String.valueOf(getCollectionEndTime()));
		elem.setAttribute(LAST_SUCCESSFUL_RUN_ATT, String.valueOf(getLastSuccessfulRun()));
		elem.setAttribute(LAST_ALERT_TIME_ATT, String.valueOf(getLastAlertTime()));
		elem.setAttribute(STATUS_ATT, String.valueOf(getStatus()));
		
		Element resultsElem = doc.createElement(ADAPTER_RESULTS_TAG);
		Iterator it = adapterResults.values().iterator();
		while (it.hasNext()) {
			CollectionAdapterResult r = (CollectionAdapterResult)it.next();
			Element e = r.getConfiguration(doc);
			if (e != null) {
				resultsElem.appendChild(e);
			}
		}		
		elem.appendChild(resultsElem);
		
		if (cfStatus != null) {
			Element cfElem = cfStatus.getConfiguration(doc);
			if (cfElem != null) {
				elem.appendChild(cfElem);					
			}			
		}
		
		return elem;				
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setIdle() {
		setStatus(IDLE);
	}
	
	public boolean isIdle() {
		return status == IDLE;
	}
	
	public void setInitialized() {
		setStatus(INIT);
	}
	
	public boolean isInitialized() {
		return status == INIT;
	}
	
	public void setRunning() {
		setStatus(RUNNING);
	}
	
	public boolean isRunning() {
		return status == RUNNING;
	}
	
	public void setInterrupted() {
		setStatus(INTERRUPTED);
	}
	
	public boolean isInterrupted() {
		return status == INTERRUPTED;
	}
	
	public void setFileIntegrityProblem() {
		setStatus(FILE_INTEGRITY_ERROR);
	}
	
	public boolean isFileIntegrityProblem() {
		return status == FILE_INTEGRITY_ERROR;
	}
	
	public void setInitializationError() {
		setStatus(INITIALIZATION_ERROR);
	}
	
	public boolean isInitializationError() {
		return status == INITIALIZATION_ERROR;
	}
	
	/**
	 * Checks run in a fixed order: error message, then each status code; NA or any unknown code
	 * falls through to "N/A".
	 */
	public String getStatusString() {
		String errMsg = getErrorMessage();
		if (errMsg != null && errMsg.length() > 0) {
			return errMsg;
		}
		
		// First, check collection handler status
		if (isIdle()) {
			return IDLE_DESC;
		} else if (isInitialized()) {
			return INIT_DESC;
		} else if (isRunning()) {
			return RUNNING_DESC;
		} else if (isFileIntegrityProblem()) {
			return "File Integrity Error";
		} else if (isInterrupted()) {			
			// Flow messages are joined with ", ": messages "a" and "b" give "Interrupted - a, b".
			// An empty message array yields an empty string, not null, so the text becomes
			// "Interrupted - " with nothing after the dash.
			String cfErrMsg = null;
			if (cfStatus != null) {
				String[] msgs = cfStatus.getMessages();
				if (msgs != null) {				
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < msgs.length; i++) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(msgs[i]);
					}				
					cfErrMsg = sb.toString();
				} 
			}
			
			return INTERRUPTED_DESC + (cfErrMsg != null? " - " + cfErrMsg : "");
		} else if (isInitializationError()) {
			return INITIALIZATION_ERROR_DESC;
		}
		
		return NA_DESC;
	}

	public CollectionFlowStatus getCfStatus() {
		return cfStatus;
	}

	public void setCfStatus(CollectionFlowStatus cfStatus) {
		this.cfStatus = cfStatus;
	}

	public long getLastSuccessfulRun() {
		return lastSuccessfulRun;
	}

	public void setLastSuccessfulRun(long lastSuccessfulRun) {
		this.lastSuccessfulRun = lastSuccessfulRun;
	}

	public long getLastAlertTime() {
		return lastAlertTime;
	}

	public void setLastAlertTime(long lastAlertTime) {
		this.lastAlertTime = lastAlertTime;
	}
	
	/**
	 * Uses the same test getStatusString uses to decide whether the error message wins.
	 */
	public boolean hasErrorMessage() {
		return errorMessage != null && errorMessage.length() > 0;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
}
