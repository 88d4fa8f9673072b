/*
 * Runs indexing of one log as a ResourceConsumer. init obtains the default index adapter,
 * registers the request with it, and when the request carries only a log id string, loads that
 * log's browsing manager under a time check and puts it into the request. run then indexes, hands
 * the resulting IndexingInfo to the matching LogManager and disposes; stop cancels the adapter and
 * disposes. dispose releases the browsing manager and the adapter's per-request state only once,
 * guarded by the disposed flag.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.AbstractIndexingInfo;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class LogIndexerRunner implements ResourceConsumer {
	public static final String DEFAULT_INDEX_KEY = "DEFAULT_INDEXER"; 
	
	protected IndexAdapter indexer;
	protected LogIndexingRequest request;
	protected LogBrowsingManager lbm;
	/**
	 * Set once by dispose and never cleared, so later dispose calls return at once.
	 */
	protected boolean disposed = false;
	protected boolean saveLogInfo = false;
	protected final static Logger log = Logger.getLogger(LogIndexerRunner.class);
	
	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		
		if (init()) {
			// local copy, stop() may clear the field while indexing
			IndexAdapter indexer = this.indexer;
			if (indexer != null) {
				// Read before index() because a concurrent stop() may dispose and null lbm while
				// indexing runs.
				String lbmId = lbm == null ? null : lbm.getId();
				
				indexer.getStatus().setCurrentStatus("Starting index");
				indexer.index();
				
				AbstractIndexingInfo indexingInfo = indexer.getIndexingInfo();
				LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
				if (logManager != null) {
					// The cast needs the default adapter to return an IndexingInfo; any other
					// AbstractIndexingInfo throws ClassCastException.
					logManager.updateFromIndexingInfo((IndexingInfo)indexingInfo);
				}
			}
		}
		// Reached whether or not init succeeded, so process info registered in init is removed
		// either way.
		dispose();
	}
	
	@Override
	public void stop() {
		// Cancel first, since dispose clears the adapter and drops the reference.
		if (indexer != null) {
			indexer.cancel();
		}
		dispose();
	}
	
	/**
	 * Returns false when there is no default adapter, when loading the log fails, throws or is too
	 * slow; otherwise returns the adapter's answer from setIndexingRequest.
	 */
	public boolean init() {
		indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		if (indexer == null) {
			return false;
		}
		indexer.addProcessInfo(request);
		
		indexer.getStatus().setCurrentStatus("Loading log");
		Object o = request.getIndexedObject();
		// Loads only when the request still holds an id and no manager is loaded; a request
		// already holding a manager goes straight to setIndexingRequest.
		if (o != null && o instanceof String && lbm == null) {
			String lbmId = (String)o;
			try {
				PerformanceValidationManager performanceValidationManager = PerformanceValidationManager.getInstance();
				PerformanceValidationUnit performanceValidationUnit = null;
				// Defaults to 300000; a configured value of -1 or lower turns the time check off,
				// while 0 or more starts a validation unit around the load.
				long maxAllowedTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
						"performance.validation.index.loadLog", 
						300000L);
				if (maxAllowedTime > -1) {
					PerformanceValidationRequest performanceValidationRequest = performanceValidationManager.createPerformanceValidationRequest(
						"index", "loadLog", "Log", lbmId, "",
						"performance.validation.index.loadLog", maxAllowedTime);
					performanceValidationUnit = performanceValidationManager.createPerformanceValidationUnit(performanceValidationRequest);
					performanceValidationUnit.start();
				}
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
				if (performanceValidationUnit != null) {
					performanceValidationUnit.stop();
					if (!performanceValidationUnit.isValidated()) {
						// The log's name is added to the report only when the load produced a
						// manager.
						if (lbm != null) {
							performanceValidationUnit.getRequest().setObjectName(lbm.getName());
						}
						performanceValidationManager.handleValidationFailure(performanceValidationUnit);
						
						AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
								"CHANGE", "Index", "SEARCH_ENGINE", 
								"disable indexing of log " + lbmId + " because loadLog took too long (" + 
								performanceValidationUnit.getRunningTime() + " instead of " + maxAllowedTime + ")", lbm));
						// Marks this log id as not using indexing through the admin site manager,
						// then abandons this run.
						HashMap logIdToUseIndexing = new HashMap();
						logIdToUseIndexing.put(lbmId, new Boolean(false));
						SiteManagment.getAdminInstance().updateLogsUseIndexing(logIdToUseIndexing, null, false);
						
						return false;
					}
				}
				if (lbm == null) {
					log.error("Failed to get lbm for " + lbmId);
					return false;
				}
				lbm.setUsingProxy(false);
				lbm.setMaskData(false);//we don't want content to be masked during indexing
				// Replaces the id with the loaded manager so the adapter receives the manager
				// object.
				request.setIndexedObject(lbm);
				// For a re-index, the existing index for this id is removed before the request is
				// handed to the adapter.
				if (request.isReIndex()) {
					indexer.getStatus().setCurrentStatus("Removing Index");
					indexer.removeIndex(new IndexedObject(lbmId));
				}
				
			} catch (Exception e) {
				log.error("Failed to get log browsing manager " + lbmId, e);
				return false;
			}
		} 
		return indexer.setIndexingRequest(request);
	}
	
	@Override
	public synchronized void dispose() {
		if (disposed) {
			return;
		}
		
		if (lbm != null) {
			lbm.dispose();
			lbm = null;
		}
		
		if (indexer != null) {
			indexer.removeProcessInfo();
			indexer.clear();
			indexer = null;
		}
		disposed = true;
	}

	public LogIndexingRequest getRequest() {
		return request;
	}

	public void setRequest(LogIndexingRequest request) {
		this.request = request;
	}

	public IndexAdapter getIndexer() {
		return indexer;
	}

	public void setIndexer(IndexAdapter indexer) {
		this.indexer = indexer;
	}
	
}
