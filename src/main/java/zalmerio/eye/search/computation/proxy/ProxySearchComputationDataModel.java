/*
 * Runs a search computation on a remote cluster node on behalf of local inner models, then loads
 * the node's results back into them. run opens an HTTP channel and may start a background poller.
 * It then builds a request holding the query, the inner models' cached computation state with data
 * stripped, and index results re-keyed from local source ids to the node's ids through the lbm id
 * map. It sends the request as "runSearchComputation"; each inner model whose remote id appears in
 * the reply is marked static and reloaded from the returned state. Meanwhile the poller copies
 * per-source event counts into the inner models, and dispose unregisters the session and stops the
 * poller.
 */
package zalmerio.eye.search.computation.proxy;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.remote.com.HttpComManager;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.computation.MultiSearchComputationSerialiaze;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * This class is to run search computations requests on external zalmeRio node of the
 * cluster. The logs to process are splitted across cluster nodes and each part is processed on the respective node
 *
 */

public class ProxySearchComputationDataModel extends SearchComputationDataModel {
	private static final long serialVersionUID = 5379237106097371108L;
	
	/**
	 * Node whose host, port, context, protocol and compression setting configure comMgr.
	 */
	protected XplgNode xplgNode;
	/**
	 * Built anew by each init call and shared by run, the poller thread and dispose.
	 */
	protected HttpComManager comMgr;
	protected List<SearchComputationDataModel> innerModels;
	/**
	 * Maps each inner model's local input source id to the id the remote node uses. Sources
	 * without an entry are left out of requests and get no results or counts. It is set in run and
	 * again in getIndexSearchResults, and read by the poller thread.
	 */
	protected HashMap<String, String> lbmIdsToRemoteLbmIds = null;
	/**
	 * The poller and its future both stay null when polling is disabled, and dispose checks each
	 * for null.
	 */
	protected InnerModelsStatusCheckerThread statusCheckerThread = null;
	protected Future<?> future;
	
	/**
	 * Poll interval in milliseconds, default 1000; zero or less disables status polling entirely.
	 */
	protected long checkRemoteSearchDataStatusTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.computation.checkRemoteSearchDataStatusTime", 1000L);

	
	protected static final Logger log = Logger.getLogger(ProxySearchComputationDataModel.class);
	
	public ProxySearchComputationDataModel(XplgNode xplgNode,
										  List<SearchComputationDataModel> innerModels) {
		this.xplgNode = xplgNode;
		this.innerModels = innerModels;
	}

	/**
	 * run calls this itself. Each call creates a new comMgr and, with polling enabled, submits
	 * another poller task to the shared pool.
	 */
	@Override
	public void init() {
		initHttpComManager();
		if (checkRemoteSearchDataStatusTime > 0) {
			statusCheckerThread = new InnerModelsStatusCheckerThread();
			future = Configuration.generalCacheThreadPool.submit(statusCheckerThread);
		}
	}
	
	
	/**
	 * If getDataResult() is null, no request is sent and the inner models are left as they are. A
	 * failed remote call is logged inside getSearchComputationDataResponse and yields null, which
	 * also leaves them unchanged.
	 */
	public void run(ResourceConsumptionInfo resourceConsumptionInfo) {
		init();
		
		ProxySearchComputationDataRequest request = null;
				
		MultiSearchComputationSerialiaze multiSer = null;
		if (getDataResult() != null) {
			IndexSearchResults indexSearchResults = getDataResult().getIndexResults();			
			lbmIdsToRemoteLbmIds = indexSearchResults != null ? indexSearchResults.getLbmIdsToRemoteLbmIds() : null;
			for (SearchComputationDataModel inner : innerModels) {
				SearchComputationSerialiaze ser = inner.getComputationSer();
				if (ser != null) {
					// Created lazily from the data result's start time, end time and step. If no
					// inner model has computation state, it stays null and the request carries no
					// cache.
					if (multiSer == null) {
						multiSer = new MultiSearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
					}
					try {
						// Cloned so that clearing the data does not touch the inner model's own
						// state. If clone throws, setData is skipped and the original state, data
						// included, is what gets added.
						ser = (SearchComputationSerialiaze) ser.clone();
						ser.setData(null);
					} catch (Exception e) {						
					}
					
					String source = inner.getInputModelSource();
					String remoteSource = lbmIdsToRemoteLbmIds != null ? lbmIdsToRemoteLbmIds.get(source) : null;
					
					// Inner models whose source has no remote id are not sent.
					if (remoteSource != null) {
						multiSer.addSourceCache(remoteSource, ser);
					}
				}
			}
			
			request = new ProxySearchComputationDataRequest();
			request.setComplexQuery(getComputationQuery());
			request.setCacheSer(multiSer);
			request.setProxyCache(isProxyCache());
			request.setRequest(getDataResult().getRequest());			
			// Re-read here so the copy sent to the node is rebuilt with only mapped sources, keyed
			// by remote ids.
			indexSearchResults = getDataResult().getIndexResults();
			if (indexSearchResults != null) {
				indexSearchResults = getIndexSearchResults(indexSearchResults);				
			}
			request.setIndexResults(indexSearchResults);
		}

		// Blocking remote call; the response is read synchronously before any inner model is
		// updated.
		ProxySearchComputationDataResponse response = request != null ? (ProxySearchComputationDataResponse) getSearchComputationDataResponse(this.comMgr, request) : null;
		if (response != null) {
			Serializable serResult = response.getSerResult();
			if (serResult != null) {
				// Only a MultiSearchComputationSerialiaze reply is applied; any other type is
				// ignored.
				if (serResult instanceof MultiSearchComputationSerialiaze) {
					multiSer = (MultiSearchComputationSerialiaze) serResult;
					
					HashMap sourceToCache = multiSer.getSourceToCache();
					
					SearchComputationDataModel innerModel;					
					String remoteSource = null;
					String source = null;
					for (int i = 0; i < innerModels.size(); i++) {
						
						innerModel = innerModels.get(i);
						source = innerModel.getInputModelSource();
						
						remoteSource = lbmIdsToRemoteLbmIds != null ? lbmIdsToRemoteLbmIds.get(source) : null;
						SearchComputationSerialiaze innerSer = (SearchComputationSerialiaze) sourceToCache.get(remoteSource);
						if (innerSer != null) {
							try {
								// A failure for one inner model is logged and the loop carries on
								// with the rest.
								updateInnerModelsSer(innerModel, innerSer);
							} catch (Exception e) {
								log.error("Failed to update proxy inner model with external data for source " + innerModel.getInputModelSource(), e);
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Static mode and the external state are set before init and update, so both of those calls
	 * run with the remote state already in place.
	 */
	protected void updateInnerModelsSer(SearchComputationDataModel innerModel, SearchComputationSerialiaze searchCompSer) throws Exception {
		innerModel.setStatic(true);
		innerModel.setExternalSer(searchCompSer);
		innerModel.init();
		innerModel.update();
	}
	
	protected void initHttpComManager() {
		comMgr = new HttpComManager();
	
		
		comMgr.setHost(xplgNode.getHost());
		comMgr.setPort(xplgNode.getPort());
		comMgr.setContext(xplgNode.getContext());
		comMgr.setProtocol(xplgNode.getContype());
		comMgr.setCompressTraffic(xplgNode.isCompressTraffic());
		comMgr.initCom("");
	}	

	
	
	/**
	 * Returns a clone of origResults whose log array and four per-log maps keep only sources that
	 * have a remote id, keyed by that remote id. Example: with map {a→r1} and inner sources a and
	 * b, each map holds only r1 with a's values. Log results with id a are cloned and relabelled
	 * r1, and those for b are dropped. It returns null when origResults or its clone is null.
	 */
	protected IndexSearchResults getIndexSearchResults(IndexSearchResults origResults) {
		IndexSearchResults results = null;
		if (origResults != null) {
			results = (IndexSearchResults) origResults.clone(); 
			if (results != null) {
				
				List<LogSearchResult> logsResultsList = new ArrayList<LogSearchResult>();
				HashMap logsToResults = new HashMap();
				HashMap logsToSearchInfo = new HashMap();
				HashMap logsToDocScores = new HashMap();
				HashMap logsToLogSearchInfo = new HashMap();
	
				// Overwrites the shared map field with the one from the results passed in.
				lbmIdsToRemoteLbmIds = origResults.getLbmIdsToRemoteLbmIds();
				
				LogSearchResult[] origLogsResults = origResults.getLogsResults();
				HashMap origLogsToResults = origResults.getLogsToResults();
				HashMap origLogsToSearchInfo = origResults.getLogsToSearchInfo();
				HashMap origLogsToDocScores = origResults.getLogsToDocScores();
				HashMap origLogsToLogSearchInfo = origResults.getLogsToLogSearchInfo();
				if (innerModels != null && innerModels.size() > 0) {
					SearchComputationDataModel innerModel;
					
					String remoteSource = null;
					String source = null;
					for (int i = 0; i < innerModels.size(); i++) {
						innerModel = innerModels.get(i);
						source = innerModel.getInputModelSource();
						remoteSource = null;
						if (lbmIdsToRemoteLbmIds != null) {
							remoteSource = lbmIdsToRemoteLbmIds.get(source);
						}
						if (remoteSource != null) {
							// The key is added even when the original map has no value for the
							// source, in which case it maps to null.
							logsToResults.put(remoteSource, origLogsToResults.get(source));
							logsToSearchInfo.put(remoteSource, origLogsToSearchInfo.get(source));
							logsToDocScores.put(remoteSource, origLogsToDocScores.get(source));
							logsToLogSearchInfo.put(remoteSource, origLogsToLogSearchInfo.get(source));
						}
					}
				}
				if (origLogsResults != null) {
					
					LogSearchResult logSearchResult;
					String remoteSource = null;
					String source = null;
					for (int i = 0; i < origLogsResults.length; i++) {
						// Each entry is cloned so that relabelling its log id does not alter the
						// caller's results.
						logSearchResult = (LogSearchResult) origLogsResults[i].clone();
						source = logSearchResult.getLogId();
						remoteSource = null;
						if (lbmIdsToRemoteLbmIds != null) {
							remoteSource = lbmIdsToRemoteLbmIds.get(source);
						}
						if (remoteSource != null) {
							logSearchResult.setLogId(remoteSource);
							logsResultsList.add(logSearchResult);
						}						
					}
				}				
				
				results.setLogsResults(logsResultsList.toArray(new LogSearchResult[logsResultsList.size()]));
				results.setLogsToResults(logsToResults);
				results.setLogsToSearchInfo(logsToSearchInfo);
				results.setLogsToDocScores(logsToDocScores);
				results.setLogsToLogSearchInfo(logsToLogSearchInfo);
			}
		}
			
		
		return results;
	}
	
	/**
	 * Sends the request as "runSearchComputation", discards a leading int from the reply, and
	 * reads the response object. Any exception is logged and null is returned; the stream is
	 * closed on every path.
	 */
	public Object getSearchComputationDataResponse(HttpComManager comMgr, ProxySearchComputationDataRequest request) {

		ProxySearchComputationDataResponse response;

		ObjectInputStream objIn = null;
		try {

			objIn = comMgr.getObjStreamForParams("runSearchComputation", "", request, "");
			objIn.readInt();
			response = (ProxySearchComputationDataResponse) objIn.readObject();
			
			return response;
		} catch (Exception e) {
			log.error("Failed to run search computation for " + comMgr.getHost(), e);
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}		

	@Override
	public void dispose() {
		if (comMgr != null) {
			try {
				comMgr.unregistreSession("");
			} catch (Exception e) {
				log.error("Failed to unregister session for ProxySearchComputationDataModel of " + (xplgNode != null ? xplgNode.getHost() : "NA"), e);
			}			
		}
		if (statusCheckerThread != null) {
			statusCheckerThread.setCancel(true);
		}
		if (future != null) {
			future.cancel(true);
		}
	}		
	
	
	/**
	 * Fetches "getSearchComputationStatus", a map from remote id to a two-element array of index
	 * and process event counts, and copies the counts onto matching inner models. Always returns
	 * null; errors are logged, and the stream is closed on every path.
	 */
	public Object getInnerModelsStatus(HttpComManager comMgr) {
		
		HashMap<String, long[]> statuses;

		ObjectInputStream objIn = null;
		try {

			objIn = comMgr.getObjStreamForParams("getSearchComputationStatus", "", "");
			objIn.readInt();
			statuses = (HashMap<String, long[]>) objIn.readObject();
			
			if (statuses != null && innerModels != null) {
				SearchComputationDataModel innerModel;
				String remoteSource = null;
				String source = null;
				long[] counts;
				for (int i = 0; i < innerModels.size(); i++) {
					innerModel = innerModels.get(i);
					source = innerModel.getInputModelSource();
					remoteSource = null;
					// Without a source or a map, remoteSource stays null, so the lookup below asks
					// the status map for the null key.
					if (source != null && lbmIdsToRemoteLbmIds != null) {
						remoteSource = lbmIdsToRemoteLbmIds.get(source);
					} else {
						source = "this";
					}
					
					counts = statuses.get(remoteSource);
					// Arrays of any length other than two are ignored, leaving that model's counts
					// unchanged.
					if (counts != null && counts.length == 2) {
						innerModel.setIndexEventsCount(counts[0]);
						innerModel.setProcessEventsCount(counts[1]);
					}
				}
			}
			
		} catch (Exception e) {
			log.error("Failed to get search data statuses for " + comMgr.getHost(), e);
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}	
	
	/**
	 * Repeats the status fetch, sleeping checkRemoteSearchDataStatusTime between rounds, until
	 * cancelled or interrupted.
	 */
	class InnerModelsStatusCheckerThread implements Runnable {
		
		protected boolean isCancel = false;

		public InnerModelsStatusCheckerThread() {
		}

		public void run() {

			while (!isCancel) {
				try {
					getInnerModelsStatus(comMgr);
					// Rechecking here means a cancel that arrives during the status call skips the
					// final sleep.
					if (!isCancel) {
						Thread.sleep(checkRemoteSearchDataStatusTime);
					}
				} catch (InterruptedException ie) {
					// Interruption from future.cancel(true) in dispose ends the loop even if the
					// flag was not seen.
					break;
				} catch (Exception ex) {
					log.error("Failed check cluster activity directory");
				}
			}
		}
		
		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}		
	}

	
	
}
