/*
 * Sends parsed log records to every forwarder configured in the log's collection policy. init
 * creates one forwarder per enabled policy entry, plus one data flow per entry when data flows are
 * enabled, each keyed by the entry id. write drains records until none remain or the run is
 * cancelled. Each record may be transformed by the entry's data flow before it is sent, and write
 * remembers the source reference and metadata of the last record. commit asks each forwarder to
 * commit, then records that last position as the log's data commit before the base commit runs;
 * close shuts the forwarders down.
 */
package zalmerio.eye.data.store.collection.forwarding;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyStatus;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.DataForwardersManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.store.collection.StoreCollectionWriter;
import zalmerio.eye.data.store.collection.StoreCollectionWriterRequest;
import zalmerio.eye.data.store.collection.StoreCollectionWriterResponse;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.data.store.log.LogFileDataInfo;
import zalmerio.eye.data.store.log.LogRecordPersistency;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;

public class StoreCollectionForwarder extends StoreCollectionWriter {
	/**
	 * Policy entries read in init; close uses their ids to find the forwarders to close.
	 */
	protected DataForwarderWrapper[] dataForwarderWrappers;
	/**
	 * Forwarders created in init, keyed by policy entry id; the map is null after close.
	 */
	protected HashMap<String, DataForwarder> dataForwarders = new HashMap<>();
	/**
	 * Data flow per entry id, filled only when data flows are enabled; a forwarder without a flow
	 * receives records unchanged.
	 */
	protected HashMap<String, DataFlow> dataFlows = new HashMap<>();
	/**
	 * Metadata built from lbmId and attached to each data flow event; init rebuilds it for every
	 * enabled entry, always from the same lbmId.
	 */
	protected JSONObject dataFlowEventMeta = null;

	/**
	 * Per forwarder id, the metadata and data reference last recorded by write, created on first
	 * use.
	 */
	protected HashMap<String, DataSourceMetaWrapper> dataForwardersMetaDataWrappers = new HashMap<>();

	protected boolean dataFlowEnabled = DataFlowManager.isEnabled();

	/**
	 * Source reference and metadata of the most recent record taken by write; commit uses them.
	 */
	protected DataReference lastDataRef = null;
	protected DataSourceMetaData lastMetaData = null;

	@Override
	public boolean init() {
		boolean result = super.init();
		
		if (!result) return false;
		
		lbmId = request.getLbmId();
		
		
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);

		// With no log info, no policy or no forwarder array, init succeeds with no forwarders, and
		// write then only drains records.
		if (logInfo != null) {
			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();

			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager
					.getInstance().getLogCollectionPolicy(
							logCollectionPolicyId);			

			if (logCollectionPolicy != null) {
				dataForwarderWrappers = logCollectionPolicy
						.getDataForwardersWrappersArray();
				if (dataForwarderWrappers != null) {
					boolean hasEnabledForwarder = false;
					boolean forwardersInitOk = true;
					// Disabled entries get neither a forwarder nor a data flow.
					for (DataForwarderWrapper dataForwarderWrapper : dataForwarderWrappers) {
						if (dataForwarderWrapper.isEnabled()) {
							hasEnabledForwarder = true;
							
							JSONObject configuration = dataForwarderWrapper.getConfiguration();
							
							String type = dataForwarderWrapper.getType();
							

							// An entry with no type, or one the manager cannot create, gets no
							// forwarder and does not fail init; a data flow may still be created
							// for it.
							if (type != null) {
								DataForwarder dataForwarder = DataForwardersManager
										.getInstance().createDataForwarder(type);

								if (dataForwarder != null) {
									// The forwarder is registered before its init runs, so it
									// stays in the map even if init fails.
									dataForwarders.put(dataForwarderWrapper
											.getId(), dataForwarder);

									try {
										// The forwarder gets its own map holding the entry
										// configuration plus the log metadata added for lbmId.
										JSONObject initRequest = new JSONObject();
										if (configuration!=null) initRequest.putAll(configuration);
										DataFlowUtil.addMetaDataToInitRequest(initRequest, lbmId);
										
										ForwarderInitResponse initResponse = dataForwarder
												.init(initRequest);

										// The ok flag is cleared when any forwarder fails to
										// initialize or its init throws, and is never set back.
										if (initResponse == null
												|| !initResponse.isInitOk()) {
											forwardersInitOk = false;
										}
									} catch (Exception e) {
										forwardersInitOk = false;
										log
												.error(
														"Failed to initialize data forwarder "
																+ dataForwarderWrapper
																		.getName(),
														e);
									}

								}
							}
							
							
							if (dataFlowEnabled) {
								dataFlowEventMeta = DataFlowUtil.createDataFlowMeta(lbmId);
								
								DataFlow dataFlow = DataFlowManager.getInstance()
										.createDataFlow(configuration);
								if (dataFlow != null) {
									dataFlows.put(dataForwarderWrapper.getId(), dataFlow);								
								}
							}
							

						}
					}

					// Example: two enabled entries where one init fails gives false; a non-null
					// array with no enabled entry also gives false.
					return hasEnabledForwarder && forwardersInitOk;
				}
			}
		}

		return true;
	}

	@Override
	public StoreCollectionWriterResponse write(
			StoreCollectionWriterRequest writeRequest) throws Exception {

		// The performance unit is created on the first call and reused; each call times one
		// start/stop span.
		if (performanceValidationUnit == null) {
			PerformanceValidationRequest performanceValidationRequest = PerformanceValidationManager
					.getInstance()
					.createPerformanceValidationRequest(
							"dataStoreCollection",
							"writeData",
							"Log",
							lbmId,
							lbmName,
							"performance.validation.dataStoreCollection.writeData",
							-1);
			performanceValidationUnit = PerformanceValidationManager
					.getInstance().createPerformanceValidationUnit(
							performanceValidationRequest);
		}
		performanceValidationUnit.start();

		StoreCollectionWriterResponse response = new StoreCollectionWriterResponse();
		response.setWriting();

		LogRecordPersistency logRecordPersistency = null;

		// Reset on each call and set only when records run out, to whether the parser had
		// completed by then.
		allDataConsumed = false;

		while (!cancel) {
			logRecordPersistency = nextLogRecordPersistency();

			if (logRecordPersistency == null) {
				allDataConsumed = parserComplete;
				break;
			}
			
			String data = logRecordPersistency.getData();
			DataReference logRecordPesistencyDataRef = logRecordPersistency.getDataReference();
		
			lastDataRef = logRecordPersistency.getSourceDataReference();
			lastMetaData = logRecordPersistency.getSourceMetaData();

			DataMessage dataMessage = new DataMessage();
			
			// The message is reset to the raw data on every pass, because a data flow may have
			// replaced it for the previous forwarder.
			for (Map.Entry<String, DataForwarder> dataForwarderEntry : dataForwarders.entrySet()) {						
				
				dataMessage.setMessage(data);
				
				String forwarderId = dataForwarderEntry.getKey();
				DataForwarder dataForwarder = dataForwarderEntry.getValue();
				
				
				if (dataFlowEnabled) {
					DataFlow dataFlow = dataFlows.get(forwarderId);
					if (dataFlow!=null) {
						DataFlowEvent dataFlowEvent = DataFlowUtil.createDataFlowEvent(dataMessage, dataFlowEventMeta);
						DataFlowApplyRequest applyRequest = DataFlowUtil.createApplyRequest(dataFlowEvent, null);
						
						DataFlowApplyResponse applyResponse = dataFlow.apply(applyRequest);
						// Any status other than Finished skips this forwarder for the record, and
						// its metadata wrapper is not updated either.
						if (applyResponse.getApplyStatus()!=DataFlowApplyStatus.Finished) {
							continue;
						} else {
							dataMessage.setMessage(applyResponse.getEvent().getResult().toString());
							
						}
					}
				}
				
				ForwardedDataResponse forwardedDataResponse = dataForwarder.forwardData(dataMessage);
		
		
				// A null response counts as a failed forward.
				boolean forwardOk = (forwardedDataResponse!=null && forwardedDataResponse.isStatusOk());
				
				DataSourceMetaWrapper dataSourceMetaWrapper = dataForwardersMetaDataWrappers.get(forwarderId);
				if (dataSourceMetaWrapper==null) {
					dataSourceMetaWrapper = new DataSourceMetaWrapper();
					dataForwardersMetaDataWrappers.put(forwarderId, dataSourceMetaWrapper);
				}
		
				dataSourceMetaWrapper.lastMetaData = lastMetaData;
				
				// On success the forwarder's reference becomes the record's own data reference; on
				// failure it becomes the record's source reference.
				if (forwardOk) {
					dataSourceMetaWrapper.lastDataRef = logRecordPesistencyDataRef;
	
				} else {
					dataSourceMetaWrapper.lastDataRef = lastDataRef;
	
				}
	
			}

		}

		// Running out of records after the parser completed, or a cancel, ends the write with an
		// error if parsing completed with errors and as finished otherwise; running out earlier
		// leaves the response in writing state for a later call.
		if (allDataConsumed || cancel) {
		
			if (parserCompleteWithErrors) {
				response.setError("Parsed completed with errors");
			} else {
				response.setFinishedWriting();
			}

			completed = true;

			if (print) System.out.println("Finished writing "+lbmName+" ("+lbmId+")");			
		}

		performanceValidationUnit.stop();
		return response;
	}

	@Override
	public boolean commit() throws Exception {
		// Only forwarders that extend AbstractDataForwarder are committed here.
		for (Iterator<Map.Entry<String, DataForwarder>> it = dataForwarders
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, DataForwarder> entry = it.next();
			String forwarderId = entry.getKey();

			DataForwarder dataForwarder = entry.getValue();
			if (dataForwarder instanceof AbstractDataForwarder) {
				((AbstractDataForwarder) dataForwarder).commit();
			}
		}

		// The commit points at the last record seen by write, with an empty file data info and log
		// data info for this lbmId; it is set on the log file writer before the base commit runs.
		LogFileDataCommit lastDataCommit = new LogFileDataCommit();
		lastDataCommit.setSourceDataRef(lastDataRef);
		lastDataCommit.setSourceMetaData(lastMetaData);
		
		lastDataCommit.setDataInfo(new LogFileDataInfo());
		
		LogDataInfo logDataInfo = new LogDataInfo(lbmId);
		
		lastDataCommit.setLogDataInfo(logDataInfo);		
		
		logFileWriter.setLastDataCommit(lastDataCommit);
		return super.commit();
	}
	
	@Override
	protected boolean isCreateLogDataHandler() {
		// Tells the base writer not to create a log data handler.
		return false;
	}

	@Override
	public void close() {
		// The base writer is closed before the forwarders.
		super.close();

		if (dataForwarders != null) {
			if (dataForwarderWrappers != null) {
				for (int i = 0; i < dataForwarderWrappers.length; i++) {
					DataForwarderWrapper dataForwarderWrapper = dataForwarderWrappers[i];

					DataForwarder dataForwarder = dataForwarders
							.get(dataForwarderWrapper.getId());
					if (dataForwarder != null) {
						// Each close is guarded, so a failing forwarder does not stop the rest
						// from closing.
						try {
							dataForwarder.close();
						} catch (Exception e) {
							String summary = dataForwarderWrapper.getType() + " - "
									+ dataForwarderWrapper.getName();
							log.error("Failed to close data forwarder " + summary,
									e);
						}
					}
				}
			}

			// write and commit iterate this map, so neither may be called after close.
			dataForwarders = null;
		}
	}

	/**
	 * Holds, for one forwarder, the last metadata and data reference that write recorded for it.
	 */
	static class DataSourceMetaWrapper {
		protected DataReference lastDataRef = null;
		protected DataSourceMetaData lastMetaData = null;

		public DataSourceMetaWrapper() {}
	}

	
}
