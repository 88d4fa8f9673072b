/*
 * Runs one queued forwarding job that pushes a single log's stored data through the outputs of an
 * extended data forwarder. execute reads the request from the job details and resolves the
 * forwarder and the log. It then decides whether to forward, which may first record a metadata
 * starting point through onlySaveMetaData. Next it fills in the output protocols and builds a
 * collection adapter with a date filter and writers, then calls init and collect. The adapter is
 * kept in the field ca so that stop and dispose can reach it, and execute's finally always calls
 * dispose.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.dataflow.builder.DataFlowBuilder;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.pojo.FilterUtil;
import zalmerio.eye.data.filters.pojo.TimeFrameFilter;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ExtendedForwarderState;
import zalmerio.eye.data.forwarders.extended.TimeFrameType;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.data.store.ZalmerioDataStoreHelper;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.file.DetailedFileBlockInfo;
import zalmerio.eye.data.store.file.FileBlockInfo;
import zalmerio.eye.data.store.file.FileBlocksInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.ZalmerioUtil;

public class ExtendedDataForwarderJobExecuter extends ZalmeRioQueueJobExecuter {
	/**
	 * Key under which the job details hold the ExtendedDataForwarderExecuterRequest; execute and
	 * getExtendedDataForwarder both read the request through it.
	 */
	public static final String REQUEST_ATT = "request";
	/**
	 * Key on a query data filter's configuration; any non-null value makes isShouldParseRecord
	 * return true.
	 */
	public static final String DATA_FORWARDER_ADVANCED_PROP = "advanced";

	/**
	 * Adapter for the run in progress: set in execute, stopped by stop, and closed and cleared by
	 * dispose.
	 */
	protected ZalmerioCollectionAdapter ca = null;

	/**
	 * Read once when the instance is created, default true; when true, non-ALL_DATA forwarders
	 * skip forwarding in any run where onlySaveMetaData returns true.
	 */
	protected boolean forwardNewDataOnly = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.forwarders.forwardNewDataOnly", true);

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		// The cast assumes the details entry under REQUEST_ATT holds this request type.
		ExtendedDataForwarderExecuterRequest request = (ExtendedDataForwarderExecuterRequest) getDetailsData(REQUEST_ATT);

		// Makes the manager re-check its forwarders before the lookup below, so the lookup sees
		// fresh definitions.
		if (request.isForceReload()) {
			ExtendedDataForwarderManager.getInstance()
                    .checkForChanged(true);
		}

		ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance()
                .getExtendedForwarderById(request.getExternalDataForwarderId());

		// Every exit of execute, including this one, returns the same response value.
		if (extendedForwarder == null) {
			return new ZalmeRioJobTaskResponse(1);
		}

		String lbmId = request.getLogId();

		LogInfo logInfo = LogsManager.getInstance()
                .getLogInfo(lbmId);

		// Forwarding needs a known log that has committed data; this also guarantees logInfo is
		// non-null wherever doForwarding is still true below.
		boolean doForwarding = (logInfo != null) && logInfo.hasDataCommit();

		// Because of short-circuiting, onlySaveMetaData runs only for non-ALL_DATA forwarders with
		// forwardNewDataOnly set. It has side effects (it writes metadata and deletes marker
		// files), and it runs even when doForwarding is already false.
		if (forwardNewDataOnly && (extendedForwarder.getTimeFrameType() != TimeFrameType.ALL_DATA)
				&& onlySaveMetaData(request)) {
			doForwarding = false;
		}

		// A request without protocols takes them from the forwarder's outputs, each cast to the
		// output wrapper type; with no outputs it proceeds with an empty list.
		if ((doForwarding) && (request.getProtocols() == null)) {
			doForwarding = false;
			if ((request.getExternalDataForwarderId() != null) && (extendedForwarder != null)) {

				List<DataForwarderWrapper> forwarderProtocols = new ArrayList<DataForwarderWrapper>();

				if (extendedForwarder.getOutputs() != null) {
					forwarderProtocols = extendedForwarder.getOutputs().stream()
							.map(output -> ((ExtendedDataForwarderOutputDataForwarderWrapper) output).getDataForwarderWrapper())
                            .collect(Collectors.toList());
				}

				request.setProtocols(forwarderProtocols);

				doForwarding = true;
			}
		}

		ZalmeRioQueueJobExecuter.JobExecuterProcess executerProcess = null;

		if (doForwarding) {
			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();

			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance()
                    .getLogCollectionPolicy(logCollectionPolicyId);

			// The audit entry is written before collection starts, so it is recorded even if
			// collection later fails.
			AuditManager.getInstance()
					.write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Data forwarding",
							"DATA_STORE_COLLECTION", "Forwarding data of " + logInfo.getLbmNameAndId()
									+ " with data forwarding " + request.getExternalDataForwarderId());

			FileLocationInfo writerLocationInfo = LogCollectionAdminHelper.createArchivingFileLocationInfo(lbmId,
					logCollectionPolicy);

			try {
				Collection<DataForwarderWrapper> dataForwarderWrappers = request.getProtocols();

				// Decided from the request's protocols before the adapter exists, then applied to
				// the adapter further down.
				boolean shouldParseRecord = isShouldParseRecord(lbmId, dataForwarderWrappers);
				// Null unless the forwarder is TIME_FRAME with a start or an end; the null case
				// also turns off both meta flags below.
				DateFilter dataDateFilter = createFilterFromDateTimeFilter();

				this.ca = createZalmerioCollectionAdapter(lbmId, logCollectionPolicy, writerLocationInfo, request,
						dataDateFilter);

				AdapterCollectionRequest collectionRequest = new AdapterCollectionRequest();

				File directory = null;

				// onlySaveMetaData picks the directory the same way, so the metadata it writes
				// under "meta" sits in the directory this collection request points to.
				if (request.getExternalDataForwarderId() == null) {
					directory = ZalmerioDataStoreManager.getInstance()
                            .getZalmerioLogDataForwardingDirectory(lbmId);
				} else {
					directory = ZalmerioDataStoreManager.getInstance()
							.getZalmerioLogDataForwardingDirectory(lbmId, request.getExternalDataForwarderId());
				}

				collectionRequest.setDirectory(directory.getAbsolutePath());
				collectionRequest.setChId(lbmId);

				// This can only turn record results on; the data-flow path has already turned them
				// on in updateCollectionAdapterDataFlow.
				if (shouldParseRecord) {
					this.ca.setCreateLogRecordResults(true);
				}

				// With the defaults (true, replayOnly false) the flag equals "a date filter
				// exists"; replayOnly further limits it to ad-hoc forwarders. When the outer
				// property is false, the setter is skipped and the request keeps its own default.
				if (Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("data.forwarders.dateFilter.saveNoEventsMeta", true)) {
					if (Configuration.getInstance().getPropertiesManager()
                            .getPropertyAsBoolean("data.forwarders.dateFilter.saveNoEventsMeta.replayOnly", false)) {
						collectionRequest.setSaveNoEventsMeta(extendedForwarder.isAdHoc() && (dataDateFilter != null));
					} else {
						collectionRequest.setSaveNoEventsMeta(dataDateFilter != null);
					}

				}

				// Same pattern as above, applied to forced metadata writes.
				if (Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("data.forwarders.dateFilter.forceSaveMeta", true)) {
					if (Configuration.getInstance().getPropertiesManager()
                            .getPropertyAsBoolean("data.forwarders.dateFilter.forceSaveMeta.replayOnly", false)) {
						collectionRequest.setForceWriteMeta(extendedForwarder.isAdHoc() && (dataDateFilter != null));
					} else {
						collectionRequest.setForceWriteMeta(dataDateFilter != null);
					}

				}

				this.ca.setId("0");

				// Registers the running job so it is visible while collecting; the finally block
				// removes it on every path that created it.
				executerProcess = new ZalmeRioQueueJobExecuter.JobExecuterProcess("FORWARDERS JOB",
						"Execute data forwarding",
						"Execute data forwarding with log  " + logInfo.getLbmName() + " (" + lbmId
								+ ") and with data forwarding " + request.getExternalDataForwarderId(),
						lbmId, logInfo.getLbmName(), "Log");

				executerProcess.addProcessInfo();

				// init must see the fully configured request before collect runs the collection
				// through the writers.
				this.ca.init(collectionRequest);

				this.ca.collect();
				// Returning inside try still runs the finally block, so process removal and
				// dispose also happen on success.
				return new ZalmeRioJobTaskResponse(1);

			} catch (Throwable e) {
				// Any Throwable, errors included, is only logged, and the job then returns the
				// same response as on success.
				this.log.error("Failed to execute data forwarding job " + logInfo.getLbmName() + "(" + lbmId + ")", e);
			} finally {

				if (executerProcess != null) {
					executerProcess.removeProcessInfo();
				}

				// Closes the adapter and clears ca so a later stop call does nothing.
				dispose();
			}
		}
		return new ZalmeRioJobTaskResponse(1);
	}

	/**
	 * Returns true as soon as any enabled wrapper has a "queryDataFilter" that either carries the
	 * advanced property or holds a dataFilterQuery string that parses cleanly into a non-empty
	 * query for this log. Example: query "error" with no per-source map and a null all-query falls
	 * back to "error", which gives true. A map without an entry for lbmId yields null, and the
	 * loop moves on.
	 */
	private static boolean isShouldParseRecord(String lbmId,
			Collection<DataForwarderWrapper> dataForwarderWrappers) {
		boolean shouldParseRecord = false;

		if (dataForwarderWrappers != null) {
			for (DataForwarderWrapper dataForwarderWrapper : dataForwarderWrappers) {
				// skip disabled
				if (!dataForwarderWrapper.isEnabled()) {
					continue;
				}

				@SuppressWarnings("rawtypes")
				DataForwarderPacketWriter writer = new DataForwarderPacketWriter();
				writer.setDataForwarderWrapper(dataForwarderWrapper);

				DataFilterInfoWrapper queryFilterInfoWrapper = dataForwarderWrapper
						.getDataFilterInfoWrapperByType("queryDataFilter");

				// if it has a query filter
				if (queryFilterInfoWrapper != null) {
					// an advanced filter always requires parsed records
					Object advanced = queryFilterInfoWrapper.getConfigurationValue(DATA_FORWARDER_ADVANCED_PROP);

					if (advanced != null) {
						return true;
					}

					Object filterQueryObj = queryFilterInfoWrapper
							.getConfigurationValue("dataFilterQuery");

					if (filterQueryObj instanceof String) {
						String filterQuery = (String) filterQueryObj;
						SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(null, filterQuery);

						// An error message that is null or empty counts as a successful parse;
						// wrappers whose query fails to parse are skipped.
						if ((response.getErrorMessage() == null) || (response.getErrorMessage().length() == 0)) {
							HashMap<String, String> sourcesToQueries = response.getSourcesToQueries();

							String logSearchString = null;

							if (sourcesToQueries != null) {
								logSearchString = (sourcesToQueries != null) ? sourcesToQueries.get(lbmId) : null;
							} else {
								logSearchString = response.getAllQuery();
								
								if(logSearchString == null) {
									logSearchString = filterQuery;
								}
							}

							// log search string mean we should only keep parsed records
							if ((logSearchString != null) && (logSearchString.length() > 0)) {
								return true;
							}
						}
					}
				}
			}
		}

		// Reached only when no wrapper needed parsed records, so the result is false.
		return shouldParseRecord;
	}

	/**
	 * Decides whether this run should only record a starting point instead of forwarding. Ad-hoc
	 * forwarders, and time frames whose min or max date is already past, return false. Otherwise a
	 * missing directory or a "delete" marker triggers writing a .meta file under directory/meta.
	 * The method then returns the negation of forceForwardingOnCreateMeta, which is false by
	 * default. An existing directory without a marker returns false.
	 */
	protected boolean onlySaveMetaData(ExtendedDataForwarderExecuterRequest request) {
		String lbmId = request.getLogId();

		// Looked up again from the job details; execute has already returned on a null forwarder
		// for the same id, and this line relies on that.
		ExtendedDataForwarder extendedForwarder = getExtendedDataForwarder();

		if (extendedForwarder.isAdHoc()) {
			return false;
		}

		if ((extendedForwarder.getTimeFrameType() != null)
				&& (extendedForwarder.getTimeFrameType() == TimeFrameType.TIME_FRAME)) {
			TimeFrameFilter timeFrameFilter = extendedForwarder.getTimeFrameFilter();
			DateFilter dateFilter = FilterUtil.getDateFilter(timeFrameFilter);

			// Example: a time frame whose min date was yesterday has min before now, so this
			// returns false and the job forwards the data already in range.
			if (((dateFilter.getMinDate() != null) && (dateFilter.getMinDate()
					.before(new Date()))) || ((dateFilter.getMaxDate() != null) && (dateFilter.getMaxDate()
							.before(new Date())))) {
				return false;
			}
		}

		File directory = null;

		if (request.getExternalDataForwarderId() == null) {
			directory = ZalmerioDataStoreManager.getInstance()
                    .getZalmerioLogDataForwardingDirectory(lbmId);
		} else {
			directory = ZalmerioDataStoreManager.getInstance()
					.getZalmerioLogDataForwardingDirectory(lbmId, request.getExternalDataForwarderId());
		}

		// A missing forwarding directory means nothing has been recorded yet for this log and
		// forwarder.
		boolean shouldGotToRef = !directory.exists();

		boolean isDelFile = false;

		File delFile = null;

		if (!shouldGotToRef) {
			// A "delete" marker in the directory requests a reset of the recorded starting point.
			delFile = new File(directory, "delete");

			if (delFile.exists()) {
				isDelFile = true;

				// For a named forwarder that is not ENABLED, the marker is left in place and true
				// is returned, so nothing is forwarded or rewritten until it is enabled.
				if ((request.getExternalDataForwarderId() != null)
						&& (extendedForwarder.getState() != ExtendedForwarderState.ENABLED)) {

					return true;
				}

				// Existing metadata files are removed before a new baseline is written, so only
				// the new one remains.
				File metaDataDir = new File(directory, "meta");

				if (metaDataDir.exists()) {
					File[] files = metaDataDir.listFiles();

					if (files != null) {
						for (File file : files) {
							file.delete();
						}
					}
				}

				shouldGotToRef = true;
			}
		}

		if (shouldGotToRef) {
			// The log is opened offline only to read its stored data source and position.
			LbmRequest lbmRequest = LogsManager.getInstance()
                    .getLoadOfflineLbmRequest();
			lbmRequest.setLbmId(lbmId);

			SiteManagment siteMgmt = SiteManagment.getInstance();

			LogBrowsingManager lbm = null;

			try {
				lbm = siteMgmt.getLogBrowserManager(lbmId, lbmRequest);

				if (lbm != null) {
					DataSource ds = lbm.getLinearDataBuilder().getDataSource();

					// A multi-log source is unwrapped to its store source, because only a
					// LinearDataSource can be positioned by reference.
					if (ds instanceof MultiLogDataSource) {
						ds = ((MultiLogDataSource) ds).getStoreDataSource();
					}

					if (ds instanceof LinearDataSource) {
						LinearDataSource lds = (LinearDataSource) ds;

						DataReference ref = null;

						DataReference refToLoad = getDataReferenceForLogId(lbmId);

						// Without a marker, the baseline starts at the first block read within the
						// look-back window. With a marker, or with no such block, it starts at the
						// current end of the data.
						if ((refToLoad != null) && (!isDelFile)) {
							lds.goToByRef(refToLoad);
						} else {
							lds.goEnd();
						}

						ref = lds.getRef();

						// The metadata spans from the chosen reference up to the source's current
						// size.
						DataSourceMetaData dsMetaData = lds.getMetaData(null, ref, lds.getSize());

						File metaDataDir = new File(directory, "meta");

						MetaDataWriter mdWriter = new MetaDataWriter(dsMetaData, metaDataDir);

						// The name ends in "_<millis>.meta", so each write gets its own file.
						String metaDataMs = String.valueOf(System.currentTimeMillis());

						String fileName = ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName()) + "_"
								+ metaDataMs + ".meta";

						mdWriter.writeMetaData(new File(metaDataDir, fileName));
					}
				}
				// The marker is deleted only after the metadata is written; an exception skips
				// this step, so the marker stays and the next run tries again.
				if (delFile != null) {
					delFile.delete();
				}
			} catch (Exception e) {
				this.log.error("Failed to get lbm from id " + lbmId, e);
			} finally {
				// The opened log is disposed whether or not writing succeeded.
				if (lbm != null) {
					lbm.dispose();
				}
			}

			// Returned even when the log could not be opened or writing failed; with the default
			// true, the result is false and forwarding goes ahead in the same run.
			return !Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("data.forwarders.forceForwardingOnCreateMeta", true);
		}

		return false;
	}

	/**
	 * Finds where a new baseline should start. The look-back defaults to 6 * 3600 = 21600 s, and a
	 * negative value disables it. With the default, the threshold is now minus 21,600,000 ms. The
	 * method returns the first DetailedFileBlockInfo whose read time is at or after that
	 * threshold, scanning store files in the order returned and blocks in sorted order. The
	 * reference carries only the block id.
	 */
	private DataReference getDataReferenceForLogId(String lbmId) {
		long timeToGoBackInSeconds = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("data.forwarders.newLog.timeToGoBackInSeconds", 6 * 3600);

		if (timeToGoBackInSeconds < 0) {
			return null;
		}

		// The multiplication happens in long, because timeToGoBackInSeconds is a long.
		long timeToGoBack = System.currentTimeMillis() - (timeToGoBackInSeconds * 1000);

		ZalmerioFilesInfo filesInfo = ZalmerioDataStoreHelper.getLogZalmerioFilesInfo0(lbmId, true);

		if (filesInfo == null) {
			return null;
		}

		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		if (storeFilesInfo == null) {
			return null;
		}

		StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();

		if (storeFileInfos == null) {
			return null;
		}

		for (StoreFileInfo storeFileInfo : storeFileInfos) {
			FileBlocksInfo fileBlocksInfo = storeFileInfo.getFileBlocksInfo();

			List<FileBlockInfo> fileBlockInfos = fileBlocksInfo.getSortedBlockInfosList();

			for (FileBlockInfo fileBlockInfo : fileBlockInfos) {
				if (fileBlockInfo instanceof DetailedFileBlockInfo) {
					DetailedFileBlockInfo detailedFileBlockInfo = (DetailedFileBlockInfo) fileBlockInfo;

					if (timeToGoBack <= detailedFileBlockInfo.getReadTime()) {
						long blockId = fileBlockInfo.getBlockId();

						StoreFileDataReference dataReference = new StoreFileDataReference();
						dataReference.setBlockId(blockId);

						return dataReference;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Looks the forwarder up on every call with no caching, so it can return null for an unknown
	 * id.
	 */
	private ExtendedDataForwarder getExtendedDataForwarder() {
		ExtendedDataForwarderExecuterRequest request = (ExtendedDataForwarderExecuterRequest) getDetailsData(REQUEST_ATT);

		return ExtendedDataForwarderManager.getInstance()
				.getExtendedForwarderById(request.getExternalDataForwarderId());
	}

	/**
	 * Builds an adapter that reads the log's stored data offline and collects all of it. A date
	 * filter, when given, is attached as a non-transient filter collection. Writers come from the
	 * data-flow path when DataFlowManager is enabled, and one packet writer per protocol
	 * otherwise.
	 */
	protected ZalmerioCollectionAdapter createZalmerioCollectionAdapter(String lbmId,
			LogCollectionPolicy logCollectionPolicy, FileLocationInfo writerLocationInfo,
			ExtendedDataForwarderExecuterRequest reqeust, DateFilter dataDateFilter) {
		ZalmerioCollectionAdapter ca = new ZalmerioCollectionAdapter();

		ZalmerioLogLocationInfo zalmerioLogLocationInfo = new ZalmerioLogLocationInfo();
		zalmerioLogLocationInfo.setLbmId(lbmId);

		if (dataDateFilter != null) {
			FilterCollection filterCollection = new FilterCollection();
			filterCollection.setTransientFilter(false);
			filterCollection.addFilter(dataDateFilter);

			zalmerioLogLocationInfo.setLbmFilterCollection(filterCollection);
		}

		ca.setLocationInfo(zalmerioLogLocationInfo);

		if (DataFlowManager.isEnabled()) {
			updateCollectionAdapterDataFlow(ca, logCollectionPolicy, reqeust);
		} else {
			updateCollectionAdapterProtcols(ca, logCollectionPolicy, reqeust);

		}

		CollectionPolicy collectionPolicy = new CollectionPolicy();

		collectionPolicy.setCollectAllData(true);
		ca.setPolicy(collectionPolicy);

		ca.setUseOnlineDataSource(false);
		ca.setCreateDataSourceResults(true);
		return ca;
	}

	/**
	 * Returns a date filter only for TIME_FRAME forwarders that have a start or an end; null means
	 * no date restriction.
	 */
	private DateFilter createFilterFromDateTimeFilter() {
		ExtendedDataForwarder extendedForwarder = getExtendedDataForwarder();
		TimeFrameFilter timeFrameFilter = extendedForwarder.getTimeFrameFilter();

		if ((extendedForwarder.getTimeFrameType() == TimeFrameType.TIME_FRAME) && (timeFrameFilter != null)
				&& ((timeFrameFilter.getStart() != null) || (timeFrameFilter.getEnd() != null))) {
			return FilterUtil.getDateFilter(timeFrameFilter);
		}

		return null;
	}

	/**
	 * Adds one DataForwarderPacketWriter for each wrapper in the request's protocols; a null
	 * collection adds no writers.
	 */
	@SuppressWarnings("rawtypes")
	protected void updateCollectionAdapterProtcols(ZalmerioCollectionAdapter ca, LogCollectionPolicy logCollectionPolicy,
			ExtendedDataForwarderExecuterRequest reqeust) {
		Collection<DataForwarderWrapper> dataForwardersWrappers = reqeust.getProtocols();

		if (dataForwardersWrappers != null) {
			for (DataForwarderWrapper dataForwardersWrapper : dataForwardersWrappers) {
				DataForwarderPacketWriter writer = new DataForwarderPacketWriter();
				writer.setDataForwarderWrapper(dataForwardersWrapper);

				ca.addWriter(writer);
			}
		}
	}

	/**
	 * Adds a single DataFlowPacketWriter that holds only the enabled wrappers and a builder keyed
	 * by the forwarder id. Record results are turned on even when the request has no protocols.
	 */
	protected void updateCollectionAdapterDataFlow(ZalmerioCollectionAdapter ca, LogCollectionPolicy logCollectionPolicy,
			ExtendedDataForwarderExecuterRequest request) {
		DataFlowBuilder dataFlowBuilder = DataFlowBuilder.builder()
				.extendedForwarder(request.getExternalDataForwarderId());
		Collection<DataForwarderWrapper> dataForwardersWrappers = request.getProtocols();

		if (dataForwardersWrappers != null) {
			DataFlowPacketWriter dataFlowWriter = new DataFlowPacketWriter();
			List<DataForwarderWrapper> list = new ArrayList<DataForwarderWrapper>();
			for (DataForwarderWrapper dataForwardersWrapper : dataForwardersWrappers) {
				if (dataForwardersWrapper.isEnabled()) {
					list.add(dataForwardersWrapper);
				}
			}
			dataFlowWriter.setDataFlowBuilder(dataFlowBuilder);
			dataFlowWriter.setDataForwarderWrappers(list);
			ca.addWriter(dataFlowWriter);
		}

		ca.setCreateLogRecordResults(true);
	}

	/**
	 * Builds a BasicDataFlow by turning each wrapper's configuration into a tree component. When
	 * "name" is missing, the wrapper's type is put into the configuration object the wrapper
	 * returns. Only wrappers whose component was created are handed to the writer.
	 */
	protected void updateCollectionAdapterDataFlowOutputs(ZalmerioCollectionAdapter ca,
			LogCollectionPolicy logCollectionPolicy, ExtendedDataForwarderExecuterRequest request) {
		Collection<DataForwarderWrapper> dataForwardersWrappers = request.getProtocols();

		if (dataForwardersWrappers != null) {
			// add basic flow to the collection
			DataFlowPacketWriter dataFlowWriter = new DataFlowPacketWriter();
			BasicDataFlow flow = new BasicDataFlow();
			List<DataForwarderWrapper> list = new ArrayList<DataForwarderWrapper>();
			for (DataForwarderWrapper dataForwardersWrapper : dataForwardersWrappers) {
				// get the forwarder configuration
				JSONObject configuration = dataForwardersWrapper.getConfiguration();
				// add name from forwarder type if it is missing
				if (!configuration.containsKey("name")) {
					configuration.put("name", dataForwardersWrapper.getType());
				}
				// wrap the configuration as a component
				JSONObject json = new JSONObject();
				json.put("component", configuration);
				// let the dataflow manager create the dataflow component from the configuration
				DataFlowTreeComponent dataFlowComp = DataFlowManager.getInstance()
						.createDataFlowTreeComponent(json);
				if (dataFlowComp != null) {
					((DataFlow) flow).addFlowTreeComponent(dataFlowComp);
					list.add(dataForwardersWrapper);
				}
			}
			dataFlowWriter.setDataFlow((DataFlow) flow);
			dataFlowWriter.setDataForwarderWrappers(list);
			ca.addWriter(dataFlowWriter);
		}

		ca.setCreateLogRecordResults(true);
	}

	@Override
	public void stop() throws Exception {
		if (this.ca != null) {
			this.ca.stop();
		}
	}

	@Override
	public void dispose() throws Exception {
		if (this.ca != null) {
			this.ca.close();
		}
		this.ca = null;
	}
}
