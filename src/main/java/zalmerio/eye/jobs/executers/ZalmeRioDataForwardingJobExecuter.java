/*
 * Forwards a log's committed data to the data forwarders in its log collection policy. When
 * forwardNewDataOnly is on and the forwarding directory does not exist, onlySaveMetaData writes a
 * metadata snapshot and this run forwards nothing. Otherwise execute decides whether records must
 * be parsed and builds a ZalmerioCollectionAdapter with one writer per forwarder. It then
 * registers a process entry and runs init and then collect over the forwarding directory. The
 * adapter is kept in the ca field so stop can halt it, while dispose closes it and clears the
 * field.
 */
package zalmerio.eye.jobs.executers;

import com.zalmerio.logcollection.admin.helpers.LogCollectionAdminHelper;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionPolicy;
import com.zalmerio.logcollection.data.writers.DataForwarderPacketWriter;
import com.zalmerio.logcollection.data.writers.dataflow.DataFlowPacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import com.zalmerio.plugins.common.interfaces.dataflow.BasicDataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

import java.io.File;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmeRioDataForwardingJobExecuter extends ZalmeRioQueueJobExecuter {

	public static final String LOG_ID_ATT = "logId";
	public static final String DATA_FORWARDER_ADVANCED_PROP = "advanced";

	protected ZalmerioCollectionAdapter ca = null;
	protected boolean forwardNewDataOnly;
	
	public ZalmeRioDataForwardingJobExecuter() {
		super();
		
		// Read once per executer instance; it defaults to true when the property is absent.
		this.forwardNewDataOnly = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("data.forwarders.forwardNewDataOnly", true);
	}
	
	public ZalmeRioJobTaskResponse execute() throws Exception {
		String lbmId = (String) getDetailsData(LOG_ID_ATT);
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		
		boolean doForwarding = true;
		// An unknown log or one with no committed data is not forwarded, yet the job still returns
		// code 1.
		if (logInfo == null || !logInfo.hasDataCommit()) {
			doForwarding = false;
		}
		
		// This check runs even when forwarding is already disabled, so a missing directory still
		// gets its metadata written.
		if (forwardNewDataOnly && onlySaveMetaData(lbmId)) {
			doForwarding = false;
		}
			
		JobExecuterProcess executerProcess = null;
		if (doForwarding && logInfo != null) {

			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance()
					.getLogCollectionPolicy(logCollectionPolicyId);

			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
					"CHANGE", "Data forwarding", "DATA_STORE_COLLECTION", "Forwarding data of "+logInfo.getLbmNameAndId());
			
			FileLocationInfo writerLocationInfo = LogCollectionAdminHelper.createArchivingFileLocationInfo(lbmId,
					logCollectionPolicy);
			try {

				// Set when any enabled forwarder's query filter has an "advanced" value, or when
				// its dataFilterQuery parses without error and yields a non-empty query for this
				// log. A per-source map supplies this log's part. Without a map, the whole query
				// is used, or the raw text when getAllQuery is null. Example: a map with no entry
				// for this log gives null, so that forwarder does not force parsing.
				boolean shouldParseRecord = false;
				DataForwarderWrapper[] dataForwardersWrappers = logCollectionPolicy.getDataForwardersWrappersArray();
				if (dataForwardersWrappers != null) {
					for (int i = 0; i < dataForwardersWrappers.length; i++) {
						if(dataForwardersWrappers[i].isEnabled()) {
							DataFilterInfoWrapper queryFilterInfoWrapper = dataForwardersWrappers[i].getDataFilterInfoWrapperByType("queryDataFilter");
							if (queryFilterInfoWrapper != null) {
								Object advanced = queryFilterInfoWrapper.getConfigurationValue(DATA_FORWARDER_ADVANCED_PROP);
								//Set parse record data flag
								if (advanced != null) {
									shouldParseRecord = true;
								}
								
								if(!shouldParseRecord) {
									Object filterQueryObj = queryFilterInfoWrapper.getConfigurationValue("dataFilterQuery");
									if(filterQueryObj instanceof String) {
										String filterQuery = (String)filterQueryObj;
										SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(null, filterQuery);
										if((response.getErrorMessage() == null || response.getErrorMessage().length() == 0)) {
											//remove all queries for other logs from the combined query string
											HashMap<String, String> sourcesToQueries = response.getSourcesToQueries();
											String logSearchString = null;
											if(sourcesToQueries != null) {
												logSearchString = sourcesToQueries != null ? sourcesToQueries.get(lbmId) : null;
											} else { //single log
												logSearchString = response.getAllQuery();
												if(logSearchString == null) {
													logSearchString = filterQuery;
												}
											}
											
											if(logSearchString != null && logSearchString.length() > 0) {
												shouldParseRecord = true;
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				
				
				// Stored in the field so that stop and dispose, called from the finally block,
				// reach the adapter.
				ca = createZalmerioCollectionAdapter(lbmId, logCollectionPolicy, writerLocationInfo);

				AdapterCollectionRequest r = new AdapterCollectionRequest();
				File directory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId);
				r.setDirectory(directory.getAbsolutePath());
				r.setChId(lbmId);

				// Record-level results are requested only when some filter needs them.
				if(shouldParseRecord) {
					ca.setCreateLogRecordResults(true);
				}
				
				ca.setId("0");
				// The process entry is added before init and removed in the finally block, whether
				// collection succeeds or fails.
				executerProcess = new JobExecuterProcess("FORWARDERS JOB", "Execute data forwarding",
						"Execute data forwarding with log  " + logInfo.getLbmName() + " (" + lbmId + ")", lbmId,
						logInfo.getLbmName(), "Log");
				executerProcess.addProcessInfo();

				ca.init(r);

				ca.collect();

				return new ZalmeRioJobTaskResponse(1);

			} catch (Throwable e) {
				log.error("Failed to execute data forwarding job " + logInfo.getLbmName() + "(" + lbmId + ")", e);
				return new ZalmeRioJobTaskResponse(2, "Failed to execute data forwarding job " + logInfo.getLbmName() + "(" + lbmId + ")");
			} finally {
				if (executerProcess != null) {
					executerProcess.removeProcessInfo();
				}
				dispose();
			}
		}
		return new ZalmeRioJobTaskResponse(1);
	}

	/**
	 * Returns false only when the forwarding directory already exists. Otherwise it loads the log
	 * offline and moves its linear source (the store source of a multi-log source) to the end. It
	 * then writes that source's metadata, covering its full size, as a file named from the cleaned
	 * source name, "_", the current milliseconds and ".meta" in the "meta" folder. It returns true
	 * even when nothing was written or an exception occurred, and always disposes the log manager.
	 */
	protected boolean onlySaveMetaData(String lbmId) {
		File directory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId);
		
		//check if data exists
		if(!directory.exists()) {
			//init the source
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
			lbmRequest.setLbmId(lbmId);
			
			SiteManagment siteMgmt = SiteManagment.getInstance();
			LogBrowsingManager lbm = null;
			try {
				lbm = siteMgmt.getLogBrowserManager(lbmId, lbmRequest);
				if(lbm != null) {
					DataSource ds = lbm.getLinearDataBuilder().getDataSource();
					if(ds instanceof MultiLogDataSource) {
						ds = ((MultiLogDataSource)ds).getStoreDataSource();
					}
					if(ds instanceof LinearDataSource) {
						LinearDataSource lds = (LinearDataSource)ds;
						// Moving to the end first makes getRef return the end position, so the
						// metadata covers the whole source.
						lds.goEnd();
						
						DataReference ref = lds.getRef();
						DataSourceMetaData dsMetaData  = lds.getMetaData(null, ref, lds.getSize());
						
						//write meta data
						File metaDataDir = new File(directory, "meta");
						
						MetaDataWriter mdWriter = new MetaDataWriter(dsMetaData, metaDataDir);
						String metaDataMs = String.valueOf(System.currentTimeMillis());
						String fileName =ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName())+"_"+metaDataMs+".meta";
						mdWriter.writeMetaData(new File(metaDataDir, fileName));
					}
				}
			}catch(Exception e) {
				log.error("Failed to get lbm from id "+lbmId, e);
				return true;//do nothing
			}finally {
				if(lbm != null) {
					lbm.dispose();
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	
	protected ZalmerioCollectionAdapter createZalmerioCollectionAdapter(String lbmId,
			LogCollectionPolicy logCollectionPolicy, FileLocationInfo writerLocationInfo) {
		// The adapter reads this log by id with the online data source off, collects all data and
		// produces data-source results.
		ZalmerioCollectionAdapter ca = new ZalmerioCollectionAdapter();

		// set log location info
		ZalmerioLogLocationInfo zalmerioLogLocationInfo = new ZalmerioLogLocationInfo();
		zalmerioLogLocationInfo.setLbmId(lbmId);
		ca.setLocationInfo(zalmerioLogLocationInfo);

		// Every forwarder wrapper gets a writer, enabled or not; the enabled check in execute only
		// affects record parsing.
		updateCollectionAdapterProtcols(ca, logCollectionPolicy);

		// collect all data
		CollectionPolicy collectionPolicy = new CollectionPolicy();
		collectionPolicy.setCollectAllData(true);
		ca.setPolicy(collectionPolicy);
		ca.setUseOnlineDataSource(false);
		ca.setCreateDataSourceResults(true);
		return ca;

	}

	protected void updateCollectionAdapterProtcols(ZalmerioCollectionAdapter ca,
			LogCollectionPolicy logCollectionPolicy) {
		DataForwarderWrapper[] dataForwardersWrappers = logCollectionPolicy.getDataForwardersWrappersArray();
		if (dataForwardersWrappers != null) {
			for (int i = 0; i < dataForwardersWrappers.length; i++) {
				DataForwarderPacketWriter writer = new DataForwarderPacketWriter();
				writer.setDataForwarderWrapper(dataForwardersWrappers[i]);
				ca.addWriter(writer);
			}
		}
	}

	/**
	 * Puts all forwarders into one data-flow writer instead of one writer each; configurations
	 * that yield no flow component are skipped.
	 */
	protected void updateCollectionAdapterDataFlow(ZalmerioCollectionAdapter ca,
			LogCollectionPolicy logCollectionPolicy) {
		DataForwarderWrapper[] dataForwardersWrappers = logCollectionPolicy.getDataForwardersWrappersArray();
		if (dataForwardersWrappers != null) {
			DataFlowPacketWriter dataFlowWriter = new DataFlowPacketWriter();

			DataFlow dataFlow = new BasicDataFlow();
			for (int i = 0; i < dataForwardersWrappers.length; i++) {
				DataFlowTreeComponent dataFlowComp = DataFlowManager.getInstance()
						.createDataFlowTreeComponent(dataForwardersWrappers[i].getConfiguration());
				if (dataFlowComp != null) {
					dataFlow.addFlowTreeComponent(dataFlowComp);
				}
			}

			dataFlowWriter.setDataFlow(dataFlow);

			ca.addWriter(dataFlowWriter);
		}
	}

	@Override
	public void stop() throws Exception {
		// Does nothing before the adapter exists or after dispose has cleared it.
		if (ca != null) {
			ca.stop();
		}
	}

	@Override
	public void dispose() throws Exception {
		if (ca != null) {
			ca.close();
		}
		// Clearing the field makes a second dispose or a later stop do nothing.
		ca = null;
	}
}
